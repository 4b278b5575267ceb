/*
 * Cancels a pending upload on the module's executor. It looks up the OkHttp call stored under the
 * id, cancels and unregisters it, then resolves the promise. An unknown id rejects with
 * PARAM_INVALID, and any thrown error rejects with "-1100".
 */
package com.obdetro.react.modules.imageuploader;

import com.facebook.react.bridge.Promise;
import com.obdetro.react.common.exception.ErrorType;
import com.evsafen.sdk.utils.LogManager;

import okhttp3.Call;

class CancelUploadTask extends ImageUploaderModule.CatchingRunnable {

  final ImageUploaderModule module;
  final String id;
  final Promise promise;

  CancelUploadTask(final ImageUploaderModule module, final String id, final Promise promise) {
    module.super();
    this.module = module;
    this.id = id;
    this.promise = promise;
  }

  @Override
  public void execute() {
    Call call = module.mHttpCalls.get(id);
    if (call == null) {
      LogManager.logKeyValue("ImageUploaderModule", "call_is_null");
      promise.reject(ErrorType.PARAM_INVALID.getCode(), "参数错误");
      return;
    }

    call.cancel();
    module.mHttpCalls.remove(id);
    promise.resolve(null);
  }

  @Override
  public void onError(Throwable error) {
    super.onError(error);

    promise.reject("-1100", error);
  }
}
