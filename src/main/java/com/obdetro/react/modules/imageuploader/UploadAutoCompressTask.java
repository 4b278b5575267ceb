/*
 * Queued task for the automatic-compression upload. On the executor thread it checks that the id
 * and server address are present, copies the JS params and headers into string maps, and turns
 * each image entry into an ImageToUpload. It then passes everything to uploadAutoCompress.
 * Anything thrown along the way is caught by CatchingRunnable and rejects the promise with code
 * "-1100".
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

class UploadAutoCompressTask extends ImageUploaderModule.CatchingRunnable {

  final ImageUploaderModule module;
  final String id;
  final String serverAddress;
  final ReadableMap serverParams;
  final ReadableMap headers;
  final ReadableArray images;
  final Promise promise;

  UploadAutoCompressTask(final ImageUploaderModule module, final String id,
      final String serverAddress,
      final ReadableMap serverParams, final ReadableMap headers,
      final ReadableArray images,
      final Promise promise) {
    // CatchingRunnable is an inner class of the module, so its constructor needs the enclosing
    // instance supplied this way.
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
    // An empty or null id or address rejects with PARAM_NULL before anything is converted or
    // uploaded.
    if (TextUtils.isEmpty(id) || TextUtils.isEmpty(serverAddress)) {
      promise.reject(ErrorType.PARAM_NULL.getCode(), "参数缺失");
      LogManager.logKeyValue("ImageUploaderModule",
          "uploadByAutoCompress 参数缺失id:" + id + " serverAddress:" + serverAddress);
      return;
    }

    // A null serverParams yields an empty map, so only image parts are sent.
    Map<String, String> params = new HashMap<>();
    if (serverParams != null) {
      ReadableMapKeySetIterator iterator = serverParams.keySetIterator();
      while (iterator.hasNextKey()) {
        String key = String.valueOf(iterator.nextKey());
        String value = serverParams.getString(key);
        params.put(key, value);
      }
    }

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
        // Entries that getImageItem rejects are skipped without failing the task. The default
        // field key keeps the original index, e.g. "file2" for the third entry.
        ImageToUpload fileItem = module.getImageItem(images.getMap(i), "file" + i);
        if (fileItem != null) {
          fileList.add(fileItem);
        }
      }
    }

    // Even an empty fileList is passed on, and the request still goes out.
    module.uploadAutoCompress(id, promise, serverAddress, params, headerMap, fileList);
  }

  @Override
  public void onError(Throwable error) {
    super.onError(error);

    // The base handler logs first, and then the promise is rejected with "-1100" and the
    // throwable.
    promise.reject("-1100", error);
  }
}
