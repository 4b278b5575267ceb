/*
 * Adapts the screenshot helper's callback to a React Native promise. A successful capture resolves
 * the promise with the saved image file path. A failure rejects it with a short numeric string
 * code and the helper's message. Both outcomes are also written to the debug log.
 */
package com.obdetro.react.utils.screenshot;

import com.facebook.react.bridge.Promise;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.ScreenShotHelper;
import com.evsafen.sdk.utils.ScreenShotTools;

public class ScreenShotCallback implements ScreenShotHelper.ScreenShotCallback {
    private Promise promise;

    public ScreenShotCallback(Promise promise){
          this.promise = promise;
    }

    @Override
    public void onError(ScreenShotTools.ErrorCode errorCode, String msg, Exception e) {

        // Only these three error codes reject the promise. Other codes fall through to the debug
        // log alone.
        switch (errorCode){
            case SaveImageToCacheFailed:
                this.promise.reject("111",msg);
                break;
            case SaveImageToSystemPhotoFailed:
                this.promise.reject("110",msg);
                break;
            case ScreenShotFailed:
                this.promise.reject("107",msg);
                break;
            default:
                break;
        }
        LogManager.logDebug("screenshot", "error:" + msg);
    }

    @Override
    public void onSuccess(String imageFilePath) {
        // The saved file path is handed to the JavaScript side unchanged.
        this.promise.resolve(imageFilePath);
        LogManager.logDebug("screenshot", "success:" + imageFilePath);

    }
}
