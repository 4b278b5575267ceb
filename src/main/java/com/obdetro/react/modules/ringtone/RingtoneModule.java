/*
 * Exposes sound playback to JavaScript as the RNXRingManager module. It can play the user's
 * default notification sound, or a sound given by URL. A URL is hashed with MD5 into a file name
 * inside a private media directory, so a URL that was fetched before plays straight from disk.
 * Otherwise the shared OkHttp client downloads the sound into the cache directory, and the file is
 * renamed into the media directory before it plays. The promise resolves with "succ" once playback
 * has been started, and rejects on network, HTTP status, empty-body or rename failure.
 */
package com.obdetro.react.modules.ringtone;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evsafen.sdk.utils.Md5Utils;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class RingtoneModule extends ReactContextBaseJavaModule {

    /**
     * Private app directory named "media" that holds finished downloads. Each file is named by the
     * MD5 of its URL, and playRingWithURL checks this directory with isFile().
     */
    private File mDir;
    /**
     * Cache directory that receives the download first. A partly written file therefore never sits
     * under the final name that the cache check looks for.
     */
    private File mTempDir;
    private static final String MEDIA_DIR = "media";

    public RingtoneModule(ReactApplicationContext context) {
        super(context);
        mDir = context.getDir(MEDIA_DIR, Context.MODE_PRIVATE);
        mTempDir = context.getCacheDir();
    }

    @Override
    public String getName() {
        return "RNXRingManager";
    }

    /**
     * RingtoneManager.getRingtone returns null when it cannot build a player for the file; in that
     * case nothing plays, and callers resolve their promise anyway.
     */
    private void playRingtone(File file) {
        Ringtone r = RingtoneManager.getRingtone(getReactApplicationContext(), Uri.fromFile(file));
        if (r != null) {
            r.play();
        }
    }


    @ReactMethod
    public void playDefaultRingtone() {
        // Plays the user's chosen default notification sound (TYPE_NOTIFICATION), not the phone
        // ringtone. The call is fire-and-forget, with no promise.
        Ringtone r = RingtoneManager.getRingtone(getReactApplicationContext(),
                RingtoneManager.getActualDefaultRingtoneUri(getReactApplicationContext(), RingtoneManager.TYPE_NOTIFICATION));
        if (r != null) {
            r.play();
        }
    }

    @ReactMethod
    public void playRingWithURL(String mediaURL, final Promise promise) {
        // The same URL always maps to the same name, so the media directory works as a cache keyed
        // by exact URL text; any other URL for the same sound is downloaded again.
        final String fileName = Md5Utils.md5String(mediaURL);
        final File destFile = new File(mDir, fileName);
        // Cache hit: the file is played directly and no request is made.
        if (destFile.isFile()) {
            playRingtone(destFile);
            promise.resolve("succ");
            return;
        }
        Request request = new Request.Builder()
                .url(mediaURL)
                .build();
        // enqueue runs the callback on an OkHttp background thread, so the promise is settled from
        // there and not from the JS call.
        OkHttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                promise.reject(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // A non-2xx status is rejected with its code; for example, a 404 gives "Wrong
                    // response code 404".
                    promise.reject("Error code", "Wrong response code " + response.code());
                } else {
                    ResponseBody body = response.body();
                    if (body == null) {
                        promise.reject("Body no content", "Response do not have a body");
                    } else {
                        try {
                            // download into the cache dir first, then move into the media dir
                            File tempDestFile = new File(mTempDir, fileName);

                            BufferedSource source = body.source();
                            BufferedSink sink = Okio.buffer(Okio.sink(tempDestFile));
                            sink.writeAll(source);
                            sink.close();
                            // renameTo reports failure by returning false rather than by throwing,
                            // so that case is rejected here, separately from the catch below.
                            if (tempDestFile.renameTo(destFile)) {
                                playRingtone(destFile);
                                promise.resolve("succ");
                            } else {
                                promise.reject("Cannot copy file", "Cannot copy file from tempDir to mediaedir");
                            }
                        } catch (Exception e) {
                            promise.reject(e);
                        } finally {
                            // The body is closed whatever the try block did, which releases the
                            // connection. Errors from close are ignored because the promise has
                            // already been settled.
                            try {
                                if (body != null) {
                                    body.close();
                                }
                            } catch (Exception e1) {
                                // do nothing
                            }

                        }
                    }
                }
            }
        });
    }
}
