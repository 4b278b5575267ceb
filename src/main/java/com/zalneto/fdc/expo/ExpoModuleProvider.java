/*
 * Builds the Expo unimodule package list that the React Native module registry adapter is given.
 * Each call to getExpoModules creates twelve new package instances in a fixed order and returns
 * them as a fixed-size list from Arrays.asList.
 */
package com.zalneto.fdc.expo;

import expo.modules.av.AVPackage;
import expo.modules.barcodescanner.BarCodeScannerPackage;
import expo.modules.imagepicker.ImagePickerPackage;

import java.util.Arrays;
import java.util.List;

import org.unimodules.core.interfaces.Package;

import r.a.f.h_2;
import r.a.g.w_2;

public class ExpoModuleProvider {

  public List<Package> getExpoModules() {

    return Arrays.asList(new AVPackage(),
      new BarCodeScannerPackage(),
      new r.a.c.b_2(),
      new expo.modules.camera.CameraPackage(),
      new expo.modules.constants.ConstantsPackage(),
      new expo.modules.filesystem.FileSystemPackage(),
      new r.a.d.c_2(),
      new ImagePickerPackage(),
      new h_2(),
      new w_2(),
      new expo.modules.permissions.PermissionsPackage(),
      new r.a.h.c_2());

  }

}
