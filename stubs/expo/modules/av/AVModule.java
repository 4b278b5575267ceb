// Stand-in for expo-av's module ExponentAV (see AVPackage): sounds load, play and report their status
// through the device's MediaPlayer; a sound that finishes sends didUpdatePlaybackStatus; the microphone
// permission goes through the Permissions module.
package expo.modules.av;

import android.Manifest;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.unimodules.core.ExportedModule;
import org.unimodules.core.ModuleRegistry;
import org.unimodules.core.Promise;
import org.unimodules.core.arguments.ReadableArguments;
import org.unimodules.core.interfaces.ExpoMethod;
import org.unimodules.core.interfaces.services.EventEmitter;
import org.unimodules.interfaces.permissions.Permissions;

public class AVModule extends ExportedModule {

    private final Map<Integer, MediaPlayer> mPlayers = new HashMap<>();
    private final Map<Integer, String> mUris = new HashMap<>();
    private ModuleRegistry mModuleRegistry;
    private boolean mAudioEnabled = true;
    private int mNextKey;

    public AVModule(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "ExponentAV";
    }

    @Override
    public void onCreate(ModuleRegistry moduleRegistry) {
        mModuleRegistry = moduleRegistry;
    }

    @ExpoMethod
    public void setAudioIsEnabled(Boolean value, Promise promise) {
        mAudioEnabled = value;
        if (!value) {
            for (MediaPlayer player : mPlayers.values()) {
                if (player.isPlaying()) player.pause();
            }
        }
        promise.resolve(null);
    }

    @ExpoMethod
    public void loadForSound(ReadableArguments source, ReadableArguments status, Promise promise) {
        String uri = source.getString("uri");
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(getContext(), Uri.parse(uri));
            player.prepare();
        } catch (Exception e) {
            player.release();
            promise.reject("E_LOAD_ERROR", "The AVPlayer could not be loaded: " + e.getMessage(), e);
            return;
        }
        final int key = mNextKey++;
        mPlayers.put(key, player);
        mUris.put(key, uri);
        // Only a finished sound sends didUpdatePlaybackStatus here. expo-av also sends status
        // updates on the progressUpdateIntervalMillis timer, which this stub ignores.
        player.setOnCompletionListener(mp -> {
            Bundle event = new Bundle();
            event.putInt("key", key);
            Bundle finished = status(key);
            finished.putBoolean("didJustFinish", true);
            event.putBundle("status", finished);
            mModuleRegistry.getModule(EventEmitter.class).emit("didUpdatePlaybackStatus", event);
        });
        apply(player, status);
        promise.resolve(Arrays.asList(key, status(key)));
    }

    @ExpoMethod
    public void setStatusForSound(Integer key, ReadableArguments status, Promise promise) {
        MediaPlayer player = mPlayers.get(key);
        if (player == null) {
            promise.reject("E_AUDIO_NOPLAYER", "Player does not exist.");
            return;
        }
        apply(player, status);
        promise.resolve(status(key));
    }

    @ExpoMethod
    public void getStatusForSound(Integer key, Promise promise) {
        if (!mPlayers.containsKey(key)) {
            promise.reject("E_AUDIO_NOPLAYER", "Player does not exist.");
            return;
        }
        promise.resolve(status(key));
    }

    @ExpoMethod
    public void unloadForSound(Integer key, Promise promise) {
        MediaPlayer player = mPlayers.remove(key);
        if (player == null) {
            promise.reject("E_AUDIO_NOPLAYER", "Player does not exist.");
            return;
        }
        player.release();
        mUris.remove(key);
        Bundle unloaded = new Bundle();
        unloaded.putBoolean("isLoaded", false);
        promise.resolve(unloaded);
    }

    @ExpoMethod
    public void getPermissionsAsync(Promise promise) {
        Permissions.getPermissionsWithPermissionsManager(mModuleRegistry.getModule(Permissions.class), promise, Manifest.permission.RECORD_AUDIO);
    }

    @ExpoMethod
    public void requestPermissionsAsync(Promise promise) {
        Permissions.askForPermissionsWithPermissionsManager(mModuleRegistry.getModule(Permissions.class), promise, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Rate and pitch correction, which expo-av applies, are ignored here.
     */
    private void apply(MediaPlayer player, ReadableArguments status) {
        if (status.containsKey("volume") || status.containsKey("isMuted")) {
            float volume = status.getBoolean("isMuted") ? 0 : (float) status.getDouble("volume", 1);
            player.setVolume(volume, volume);
        }
        if (status.containsKey("isLooping")) player.setLooping(status.getBoolean("isLooping"));
        if (status.containsKey("positionMillis")) player.seekTo(status.getInt("positionMillis"));
        if (status.containsKey("shouldPlay")) {
            if (status.getBoolean("shouldPlay") && mAudioEnabled) {
                player.start();
            } else if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    /**
     * Unlike expo-av's status, this one carries no volume, isMuted, rate or shouldPlay.
     */
    private Bundle status(int key) {
        MediaPlayer player = mPlayers.get(key);
        Bundle status = new Bundle();
        status.putBoolean("isLoaded", true);
        status.putString("uri", mUris.get(key));
        status.putInt("durationMillis", player.getDuration());
        status.putInt("positionMillis", player.getCurrentPosition());
        status.putBoolean("isPlaying", player.isPlaying());
        status.putBoolean("isLooping", player.isLooping());
        return status;
    }
}
