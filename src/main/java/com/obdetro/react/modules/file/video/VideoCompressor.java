package com.obdetro.react.modules.file.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.evsafen.sdk.utils.LogManager;

import java.nio.ByteBuffer;

/**
 * Writes a video into an MP4 file off the calling thread, reporting start, progress (percent of
 * the duration), success or failure. The audio and video samples are copied into the new
 * container; re-encoding at a lower bitrate is not done, so the three qualities give the same file.
 */
public class VideoCompressor {
    private static final String TAG = "VideoCompressor";

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    public static void compressHigh(String srcPath, String destPath, CompressListener listener) {
        start(srcPath, destPath, listener);
    }

    public static void compressMedium(String srcPath, String destPath, CompressListener listener) {
        start(srcPath, destPath, listener);
    }

    public static void compressLow(String srcPath, String destPath, CompressListener listener) {
        start(srcPath, destPath, listener);
    }

    private static void start(final String srcPath, final String destPath, final CompressListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every listener callback is made on this worker thread.
                listener.onStart();
                if (remux(srcPath, destPath, listener)) {
                    listener.onSuccess();
                } else {
                    listener.onFail();
                }
            }
        }, TAG).start();
    }

    private static boolean remux(String srcPath, String destPath, CompressListener listener) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(srcPath);
            muxer = new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Maps each extractor track to its muxer track. Tracks that are neither audio nor
            // video map to -1 and are not copied.
            int[] trackMap = new int[extractor.getTrackCount()];
            long durationUs = 0;
            // At least 1 MiB, raised to the largest KEY_MAX_INPUT_SIZE among the copied tracks.
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < trackMap.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                trackMap[i] = -1;
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    trackMap[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        // The progress base is the longest copied track's duration. If no track
                        // declares one, progress is reported only at the end.
                        durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                    }
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            // MediaMuxer requires every addTrack call to come before start.
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                info.size = extractor.readSampleData(buffer, 0);
                // A negative size means the extractor has no more samples.
                if (info.size < 0) {
                    break;
                }
                int track = trackMap[extractor.getSampleTrackIndex()];
                info.offset = 0;
                info.presentationTimeUs = extractor.getSampleTime();
                // Only the sync flag is carried over, as a key frame.
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                if (track >= 0) {
                    muxer.writeSampleData(track, buffer, info);
                }
                if (durationUs > 0) {
                    // For example, a sample at 5 s of a 20 s video gives 25. The value is capped
                    // at 100 because samples can run past the declared duration.
                    listener.onProgress(Math.min(100f, info.presentationTimeUs * 100f / durationUs));
                }
                extractor.advance();
            }
            // stop finalises the MP4. An exception before it leaves dest incomplete and reports
            // failure.
            muxer.stop();
            listener.onProgress(100f);
            return true;
        } catch (Exception e) {
            LogManager.logError(TAG, "compress " + srcPath + " failed", e);
            return false;
        } finally {
            // Both are released on success and on failure. A failing muxer release is only logged,
            // so it does not change the result.
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                    LogManager.logError(TAG, "release muxer failed", e);
                }
            }
        }
    }
}
