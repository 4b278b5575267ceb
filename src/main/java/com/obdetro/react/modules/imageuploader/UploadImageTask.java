/*
 * Queued task for the caller-limited upload. It validates the id and server address, converts
 * params and headers into string maps, and builds ImageToUpload items that carry each image's
 * quality and size limits. It then calls module.upload. A throwable from any of these steps is
 * caught by CatchingRunnable and rejects the promise with "-1100".
 */
package com.obdetro.react.modules.imageuploader;

import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.obdetro.react.common.exception.ErrorType;
import com.evsafen.sdk.utils.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UploadImageTask extends ImageUploaderModule.CatchingRunnable {

  final ImageUploaderModule module;
  final String id;
  final String serverAddress;
  final ReadableMap serverParams;
  final ReadableMap headers;
  final ReadableArray images;
  final Promise promise;

  UploadImageTask(final ImageUploaderModule module, final String id, final String serverAddress,
      final ReadableMap serverParams, final ReadableMap headers, final ReadableArray images,
      final Promise promise) {
    // The enclosing module instance is required because CatchingRunnable is a non-static inner
    // class.
    module.super();
    this.module = module;
    this.id = id;
    this.serverAddress = serverAddress;
    this.serverParams = serverParams;
    this.headers = headers;
    this.images = images;
    this.promise = promise;
  }

  @Override
  public void execute() {
    LogManager.logKeyValue("ImageUploaderModule",
        "uploadImage() called with: id = [" + id
            + "], serverAddress = ["
            + serverAddress
            + "], serverParams = ["
            + serverParams
            + "], headers = ["
            + headers
            + "], images = ["
            + images
            + "]");
    // A missing id or address rejects with PARAM_NULL, and no HTTP call is registered under that
    // id.
    if (TextUtils.isEmpty(id) || TextUtils.isEmpty(serverAddress)) {
      promise.reject(ErrorType.PARAM_NULL.getCode(), "参数缺失");
      LogManager.logKeyValue("ImageUploaderModule",
          "uploadImage 参数缺失id:" + id + " serverAddress:" + serverAddress);
      return;
    }

    Map<String, String> params = new HashMap<>();
    if (serverParams != null) {
      ReadableMapKeySetIterator iterator = serverParams.keySetIterator();
      while (iterator.hasNextKey()) {
        String key = String.valueOf(iterator.nextKey());
        String value = serverParams.getString(key);
        params.put(key, value);
      }
    }

    // A null headers map yields an empty one, so the request carries only OkHttp's own headers.
    Map<String, String> headerMap = new HashMap<>();
    if (headers != null) {
      ReadableMapKeySetIterator iterator = headers.keySetIterator();
      while (iterator.hasNextKey()) {
        String key = String.valueOf(iterator.nextKey());
        String value = headers.getString(key);
        headerMap.put(key, value);
      }
    }

    List<ImageToUpload> fileList = new ArrayList<>();
    if (images != null) {
      int size = images.size();
      for (int i = 0; i < size; i++) {
        // Invalid entries are dropped here, not rejected, and the keys of later entries still
        // follow their array positions.
        ImageToUpload fileItem = module.getImageItem(images.getMap(i), "file" + i);
        if (fileItem != null) {
          fileList.add(fileItem);
        }
      }
    }

    module.upload(id, promise, serverAddress, params, headerMap, fileList);
  }

  @Override
  public void onError(Throwable error) {
    super.onError(error);

    // The base class logs the error, and this override also settles the promise so JS is not left
    // waiting.
    promise.reject("-1100", error);
  }
}
