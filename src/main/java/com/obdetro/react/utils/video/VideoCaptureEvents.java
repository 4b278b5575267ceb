/*
 * Contract for a video-capture tracker, plus the settings its implementations read. The methods
 * cover gating (shouldRecord, shouldUpload), feeding frames, settling an intermediate result,
 * finishing, resetting and reporting loader info, which may be null. In UnuploadedVideoCapture,
 * frames go through addFrame, then prepareMiddleResult and finishVideo, and finally reset.
 */
package com.obdetro.react.utils.video;

import androidx.annotation.Nullable;

import com.syletix.DecodeCodeInfo;

import java.util.Set;

public interface VideoCaptureEvents {
    String NAME = "VideoCapture";

    boolean shouldRecord();

    boolean shouldUpload();

    void addFrame(int width, int height, Set<DecodeCodeInfo> pictureCodes, String frameId);

    void prepareMiddleResult();

    void finishVideo(long serverTimeMillis);

    void reset();

    @Nullable String getSoInfo();

    /**
     * Mutable public statics shared by every reader in the process, so a change shows on the next
     * read. invalidImageFrame counts frames. The two locationImage values are milliseconds
     * compared with differences between frame timestamps.
     */
    class VideoCaptureConfig {
        public static boolean shouldRecord = true;
        public static boolean shouldUpload = true;
        public static int invalidImageFrame = 5;
        public static int locationImageIncludeSuccessMs = 3000;
        public static int locationImageExcludeSuccessMs = 3000;
        public static int maxUploadVideoOneDay = 3;
        public static int diffTypeSuccessMaxInterval = 1000;

        public static String describe() {
            return "VideoCaptureConfig{" +
                    "shouldRecord=" + shouldRecord +
                    ", shouldUpload=" + shouldUpload +
                    ", invalidImageFrame=" + invalidImageFrame +
                    ", locationImageIncludeSuccessMs=" + locationImageIncludeSuccessMs +
                    ", locationImageExcludeSuccessMs=" + locationImageExcludeSuccessMs +
                    ", maxUploadVideoOneDay=" + maxUploadVideoOneDay +
                    ", diffTypeSuccessMaxInterval=" + diffTypeSuccessMaxInterval +
                    '}';
        }
    }
}
