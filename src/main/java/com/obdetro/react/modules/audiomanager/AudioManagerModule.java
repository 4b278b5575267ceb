package com.obdetro.react.modules.audiomanager;

import android.content.Context;
import android.media.AudioManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * JS access to the audio route: speakerphone on/off and whether a wired headset is plugged in.
 */
public class AudioManagerModule extends ReactContextBaseJavaModule {
    private final AudioManager audioManager;

    public AudioManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Looked up once when the module is created.
        audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public String getName() {
        // JS reaches this module under this name, so renaming it breaks JS callers.
        return "RNXAudioManager";
    }

    @ReactMethod
    public void setSpeakerphoneOn(boolean on) {
        // Nothing here resets the route. It stays as set until JS changes it again.
        audioManager.setSpeakerphoneOn(on);
    }

    @ReactMethod
    public void isSpeakerphoneOn(Promise promise) {
        promise.resolve(audioManager.isSpeakerphoneOn());
    }

    @ReactMethod
    public void isWiredHeadsetOn(Promise promise) {
        promise.resolve(audioManager.isWiredHeadsetOn());
    }
}
