/*
 * Plays downloaded audio clips one at a time for React Native JS, in priority order.
 * playAudioWithPath checks the 1–9 priority, then reuses a file named by the URL's MD5 or
 * downloads it with OkHttp. It hands the file to handleMusic, which on a dedicated HandlerThread
 * wraps it in a PrioritizedMediaPlayer and adds it to a static priority queue. playNextMusic polls
 * the queue, prepares and starts the clip, and arms a timeout of its duration plus one second.
 * Completion cancels that timeout, resolves the clip's promise, releases the player and plays the
 * next clip. JS methods post their work to the same handler to list, drop, pause, resume or clear
 * clips.
 */
package com.obdetro.react.modules.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.ReactEventSender;
import com.evsafen.sdk.tool.LogDogReporter;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.Md5Utils;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class MediaPlayerModule extends ReactContextBaseJavaModule {
    public static final String TAG = "MediaPlayerModule";
    /**
     * Created lazily by releaseMusic and used only for the one device model whose players are
     * released off the calling thread.
     */
    private static ExecutorService sExecutorService;

    private static final String MEDIA_DIR = "media";
    /**
     * Static, so the queue is shared by every instance of this module. Ordering comes from
     * PrioritizedMediaPlayer.compareTo, which puts the highest priority first and, within one
     * priority, the clip queued first.
     */
    private static Queue<PrioritizedMediaPlayer> mMediaQueue = new PriorityQueue<>();

    /**
     * The prepared and started clip, or null when nothing is loaded; cleared by dropCurrentMedia,
     * stopAndDropAllMedia and completion, but kept while paused so resumeMedia can restart it.
     */
    private PrioritizedMediaPlayer mCurrentMediaPlayer;
    /**
     * Looper of the HandlerThread started in the constructor; posting here serializes queue and
     * player work coming from JS calls and download callbacks.
     */
    private Handler mHandler;
    private AtomicInteger timeoutCount = new AtomicInteger();
    /**
     * Holds the wall-clock start time in milliseconds set by playNextMusic, not a duration; 0
     * means no valid start, which skips the completion check.
     */
    private AtomicLong playDuration = new AtomicLong();
    private boolean isPause = false;

    /**
     * Fires when a clip has not completed within its duration plus one second. The count must
     * reach 2 before JS hears of it: a first timeout leaves it at 1, and a second raises it to 2,
     * sends AudioTimeOut with 2 and resets it to 0; any completion also resets it.
     */
    Runnable playTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            LogDogReporter.logUserAction( TAG,"audio play timeout!");
            timeoutCount.getAndAdd(1);
            playDuration.set(0);
            if(timeoutCount.get() == 2){
                ReactEventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "AudioTimeOut", timeoutCount.get());
                timeoutCount.set(0);
                LogDogReporter.logUserAction( TAG,"send event to js: AudioTimeOut");
            }
        }
    };


    public MediaPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // App directory from Context.getDir, which creates it if missing; downloads made without
        // an explicit path end up here.
        mDir = reactContext.getDir(MEDIA_DIR, 0);
        HandlerThread handlerThread = new HandlerThread("MediaPlayer");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public String getName() {
        return TAG;
    }

    private File mDir;

    @ReactMethod
    public void dropCurrentMedia(final Promise promise) {
        // Releasing the current clip and then calling playNextMusic skips to the next queued clip
        // unless paused; promise is null when handleMusic calls this for a priority 9 clip.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogManager.logInfo(TAG, "dropCurrentMedia");
                if (mCurrentMediaPlayer != null) {
                    releaseMusic(mCurrentMediaPlayer);
                    mCurrentMediaPlayer = null;
                }
                playNextMusic();
                if (promise != null) {
                    promise.resolve("succ");
                }
            }
        });
    }

    @ReactMethod
    public void getAudioList(final Promise promise) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                WritableArray arr = Arguments.createArray();
                if (mMediaQueue == null || mMediaQueue.isEmpty()) {
                    promise.reject("NO_AUDIO", "Cannot find any element");
                    return;
                }
                // PriorityQueue iteration order is not sorted, so the URLs are not guaranteed to
                // be in play order; the playing clip is absent because playNextMusic polled it
                // out.
                for (PrioritizedMediaPlayer audio : mMediaQueue) {
                    arr.pushString(audio.url);
                }
                promise.resolve(arr);
            }
        });
    }

    @ReactMethod
    public void getCurrentAudioInfo(final Promise promise) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentMediaPlayer == null) {
                    promise.reject("NO_CURRENT_AUDIO", "No playing audio");
                    return;
                }
                WritableMap map = Arguments.createMap();
                map.putString("url", mCurrentMediaPlayer.url);
                // Both values are in milliseconds, as MediaPlayer reports them.
                map.putDouble("duration", mCurrentMediaPlayer.getDuration());
                map.putDouble("currentPosition", mCurrentMediaPlayer.getCurrentPosition());
                promise.resolve(map);
            }
        });
    }

    @ReactMethod
    public void playAudio(final String url, final int priority, final Promise promise) {
        playAudioWithPath(url, priority, null, promise);
    }

    @ReactMethod
    public void playAudioWithPath(final String url, final int priority, final String path, final Promise promise) {
        if (priority > 9 || priority < 1) {
            promise.reject("ERROR_LEVEL", "Level should between 1 ~ 9");
            return;
        }
        LogManager.logInfo(TAG, String.format("playAudio: url=%s level=%s", url, priority));
        // Naming the file by the URL's MD5 makes a repeated URL hit the cached file instead of
        // downloading again.
        final String md5String = Md5Utils.md5String(url);
        final File targetDir;
        final File mediaFile;
        // Without a path, the download is written to the cache dir and renamed into mDir; with a
        // path, the temp file and the final file are the same path, since targetDir is mediaFile's
        // parent.
        if (TextUtils.isEmpty(path)) {
            //default cache dir
            targetDir = getReactApplicationContext().getCacheDir();
            mediaFile = new File(mDir, md5String);
        } else {
            mediaFile = new File(path, md5String);
            targetDir = mediaFile.getParentFile();
        }

        if (mediaFile.isFile()) {
            final File file = mediaFile;
            handleMusic(file, priority, promise, url);
            return;
        }

        OkHttpClient okHttpClient = OkHttpClientProvider.getClient();
        Request request = (new Request.Builder()).url(url).build();
        Call call = okHttpClient.newCall(request);
        // Callbacks run on an OkHttp thread, so handleMusic re-posts the work to mHandler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogManager.logError(TAG, String.format("Download %s fail", url), e);
                promise.reject(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    LogManager.logError(TAG, String.format("Download %s fail, code=%s", url, response.code()));
                    promise.reject("Error code", "Wrong response code " + response.code());
                    return;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    promise.reject("Body no content", "Response do not have a body");
                    return;
                }
                try {
                    // Streaming into a temp file and then renaming means mediaFile only appears
                    // once the body is fully written, when the two paths differ; a failed rename
                    // rejects the promise.
                    File tempFile = new File(targetDir, md5String);
                    BufferedSource bufferedSrc = body.source();
                    BufferedSink bufferedSink = Okio.buffer(Okio.sink(tempFile));
                    bufferedSink.writeAll(bufferedSrc);
                    bufferedSink.close();
                    boolean copied = tempFile.renameTo(mediaFile);
                    if (copied) {
                        LogManager.logError(TAG, String.format("Download %s success", url));
                        handleMusic(mediaFile, priority, promise, url);
                    } else {
                        promise.reject("Cannot copy file", "Cannot copy file from tempDir to mediaedir");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removes the partial temp file so a failed write leaves nothing under the MD5
                    // name in targetDir.
                    new File(targetDir, md5String).delete();
                    promise.reject(e);
                } finally {
                    try {
                        // Closes the body after the write, whether it succeeded or threw; close
                        // errors are ignored.
                        if (body != null) {
                            body.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    private void handleMusic(final File mediaFile, final int priority, final Promise promise, final String url) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final PrioritizedMediaPlayer mediaPlayer = new PrioritizedMediaPlayer(priority, mediaFile, url);
                LogDogReporter.logInfo(TAG, "handleMusic play");
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        LogDogReporter.logUserAction( TAG, "play error, what:" + what + ",extra:" + extra);
                        ReactEventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "MediaPlayerError", what);
                        return false;
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer m) {

                        // Ignores callbacks from any player other than the one this listener was
                        // made for.
                        if (m != mediaPlayer) {
                            return;
                        }
                        LogDogReporter.logInfo(TAG, "remove playTimeOutRunnable");
                        // The clip finished, so its pending timeout is cancelled and the timeout
                        // streak restarts from 0.
                        mHandler.removeCallbacks(playTimeOutRunnable);
                        timeoutCount.set(0);

                        // finish the completed player on the handler thread
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LogDogReporter.logInfo(TAG, String.format("Play %s complete", ((PrioritizedMediaPlayer) m).url) + ",startTime:" + playDuration.get());
                                    if (playDuration.get() > 0) {
                                        try {
                                            // Elapsed time since playNextMusic started the clip;
                                            // for example, a 5000 ms clip completing 3200 ms after
                                            // start gives 3200 < 5000 and sends PlayDurationError
                                            // with 3200.
                                            int playDurationTime = (int)(System.currentTimeMillis() - playDuration.get());
                                            LogDogReporter.logInfo(TAG, "playDurationTime:" + playDurationTime + ",audio Duration:" + ((PrioritizedMediaPlayer) m).getDuration());
                                            if (playDurationTime < ((PrioritizedMediaPlayer) m).getDuration()) {
                                                LogDogReporter.logUserAction( TAG, "playDurationTime error");
                                                ReactEventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "PlayDurationError", playDurationTime);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    playDuration.set(0);
                                    ((PrioritizedMediaPlayer) m).promise.resolve(null);
                                    releaseMusic(mediaPlayer);
                                    mCurrentMediaPlayer = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    promise.reject(e);
                                }
                                // Outside the try, so the next clip starts even if resolving or
                                // releasing threw.
                                playNextMusic();
                            }
                        });

                    }
                });
                mediaPlayer.promise = promise;
                mMediaQueue.add(mediaPlayer);
                // With nothing playing, the queue starts now; otherwise the clip waits in the
                // queue until the current one ends.
                if (mCurrentMediaPlayer == null) {
                    playNextMusic();
                } else {
                    // Priority 9 drops the current clip. The newly queued clip sorts ahead of every
                    // lower priority and plays next.
                    if (priority == 9) {
                        dropCurrentMedia(null);
                    }
                }
            }
        });

    }

    private void playNextMusic() {
        // While paused, nothing is polled, and queued clips stay until resumeMedia.
        if (isPause) {
            return;
        }
        PrioritizedMediaPlayer nextMediaPlayer = mMediaQueue.poll();
        // An empty queue ends the chain; the next handleMusic call restarts it because
        // mCurrentMediaPlayer is then null.
        if (nextMediaPlayer == null) {
            return;
        }
        LogDogReporter.logInfo(TAG, "playNextMusic play");
        // Replaces the listener set in handleMusic with an identical one; returning false lets
        // MediaPlayer go on to call the completion listener, so an error also ends the clip and
        // advances the queue.
        nextMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogDogReporter.logUserAction( TAG, "play error, what:" + what + ",extra:" + extra);
                ReactEventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "MediaPlayerError", what);
                return false;
            }
        });
        // The start time is recorded before prepare, so the elapsed time measured at completion
        // includes preparation.
        playDuration.set(System.currentTimeMillis());
        LogDogReporter.logInfo(TAG, String.format("Play %s", nextMediaPlayer.url));
        LogDogReporter.logInfo(TAG, "remove playTimeOutRunnable");
        // Cancels a timeout left from a previous clip, for example after dropCurrentMedia, before
        // a new one may be armed.
        mHandler.removeCallbacks(playTimeOutRunnable);
        try {
            nextMediaPlayer.setDataSource(getReactApplicationContext(), Uri.fromFile(nextMediaPlayer.file));
            nextMediaPlayer.prepare();
            LogDogReporter.logInfo(TAG, "nextMediaPlayer.getDuration():" + nextMediaPlayer.getDuration());
            // MediaPlayer reports -1 when the duration is unknown, so no timeout is armed then;
            // for a 4000 ms clip the timeout is posted 5000 ms out.
            if(nextMediaPlayer.getDuration() > 0){
                LogDogReporter.logInfo(TAG, "add playTimeOutRunnable,delay:" + (nextMediaPlayer.getDuration() + 1000*1));
                mHandler.postDelayed(playTimeOutRunnable, nextMediaPlayer.getDuration() + 1000*1);
            }
        } catch (IOException | IllegalStateException e) {
            // On a failed prepare the clip is dropped and its promise rejected. The next queued
            // clip is then started.
            nextMediaPlayer.promise.reject(e);
            // Recurses once per failing clip; each call has polled one clip out, so the queue
            // shrinks until one clip prepares or the queue is empty.
            playNextMusic();
            return;
        }
        // Set only after prepare succeeds, so a failed clip never becomes current.
        mCurrentMediaPlayer = nextMediaPlayer;
        nextMediaPlayer.start();
    }

    private void releaseMusic(final MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.stop();
        // This model gets release on a pooled thread; elsewhere release runs on the caller's
        // thread.
        if ("MiBOX3_PRO".equals(Build.MODEL)) {
            // on this model the release runs on a background thread
            if (sExecutorService == null) {
                sExecutorService = Executors.newCachedThreadPool();
            }
            sExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.release();
                }
            });
        } else {
            mediaPlayer.release();
        }
    }

    @ReactMethod
    public void resumeMedia(final Promise promise) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogManager.logInfo(TAG, "resumeMedia");
                // Clearing the flag first lets playNextMusic run; a paused current clip resumes
                // from its position via start.
                isPause = false;
                if (mCurrentMediaPlayer != null) {
                    mCurrentMediaPlayer.start();
                } else {
                    playNextMusic();
                }
                promise.resolve("succ");
            }
        });
    }

    @ReactMethod
    public void stopAndDropAllMedia(final Promise promise) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogManager.logInfo(TAG, "stopAndDropAllMedia()");
                // The current clip is released, and the queued clips below are each rejected with
                // DROPPED and released.
                if (mCurrentMediaPlayer != null) {
                    releaseMusic(mCurrentMediaPlayer);
                    mCurrentMediaPlayer = null;
                }
                PrioritizedMediaPlayer queued;
                while ((queued = mMediaQueue.poll()) != null) {
                    queued.promise.reject("DROPPED", "Audio dropped before playing");
                    queued.release();
                }
                promise.resolve("succ");
            }
        });
    }

    @ReactMethod
    public void stopMedia(final Promise promise) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogManager.logInfo(TAG, "stopMedia");
                // The flag keeps playNextMusic from starting anything until resumeMedia, and the
                // current clip keeps its position.
                isPause = true;
                if (mCurrentMediaPlayer != null) {
                    mCurrentMediaPlayer.pause();
                }
                promise.resolve("succ");
            }
        });
    }

    /**
     * A MediaPlayer that carries its queue priority, its local file and source URL, and the JS
     * promise resolved when it completes.
     */
    private static class PrioritizedMediaPlayer extends MediaPlayer implements Comparable<PrioritizedMediaPlayer> {
        private static final AtomicLong sSequence = new AtomicLong();
        int priority;
        /**
         * Taken from a static counter at construction, so it increases in creation order and
         * breaks priority ties.
         */
        final long sequence = sSequence.getAndIncrement();
        public File file;
        public String url;
        Promise promise;

        public PrioritizedMediaPlayer(int level, File file, String url) {
            this.priority = level;
            this.url = url;
            this.file = file;
        }

        /**
         * Worked order: for priority 3 against 7 this returns 7 - 3 = 4, so the 7 sorts first; for
         * two priority 5 clips with sequences 10 and 11, Long.compare gives -1 and sequence 10
         * sorts first.
         */
        @Override
        public int compareTo(PrioritizedMediaPlayer p) {
            //优先级越高，值越大。排序算法是升序排序，因此两者交换值即可
            // Equal priorities keep the order they were queued in.
            return p.priority != priority ? p.priority - priority : Long.compare(sequence, p.sequence);
        }
    }

}
