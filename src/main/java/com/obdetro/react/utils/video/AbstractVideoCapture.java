/*
 * Shared helpers for video-capture trackers that judge a scan by the per-frame sets of
 * DecodeCodeInfo they collect. isLocation asks whether any code in a frame was located, and
 * isRecognize asks whether any code decoded to text. getSuccessSourceType condenses a frame's
 * successful decodes into one source number. The VIDEO_TYPE constants label the outcome.
 * VideoMessage carries that label, the chosen code sets and loader info, and serialises them to
 * JSON.
 */
package com.obdetro.react.utils.video;

import android.graphics.Point;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.syletix.DecodeCodeInfo;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class AbstractVideoCapture implements VideoCaptureEvents {
    private static final String TAG = "VideoCapture_AbVideoCapture";
    protected static final int VIDEO_TYPE_SUCCESS = 1;
    protected static final int VIDEO_TYPE_SUCCESS_SUDDEN = 2;
    protected static final int VIDEO_TYPE_FAIL = 3;
    protected static final int VIDEO_TYPE_COMPOSITE = 4;


    /**
     * Keeps codes with a non-zero source and non-empty decoded text, then gathers their distinct
     * sources. The result is 0 when none remain, that source when exactly one remains, and 1 when
     * several differ: sources {2, 2} give 2, sources {2, 3} give 1. The one-element array lets the
     * lambda hand back its value. Without a scheduler, subscribe runs synchronously, so the value
     * is set before the return.
     */
    protected int getSuccessSourceType(Set<DecodeCodeInfo> infoCodes) {
        if (infoCodes == null || infoCodes.isEmpty()) {
            return 0;
        }
        final int[] source = new int[1];
        Flowable
                .fromIterable(infoCodes)
                .filter(it -> it.getSource() != 0 && !TextUtils.isEmpty(it.getDecodeResult()))
                .map(DecodeCodeInfo::getSource)
                .distinct()
                .toList()
                .subscribe(sList -> {
                    if (sList == null || sList.isEmpty()) {
                        source[0] = 0;
                        return;
                    }
                    if (sList.size() == 1) {
                        source[0] = sList.get(0);
                        return;
                    }
                    source[0] = 1;
                });
        return source[0];
    }

    /**
     * Copies entries from startIndex inclusive to endIndex exclusive. The result is empty when
     * startIndex is not below endIndex, and an index outside source throws
     * IndexOutOfBoundsException.
     */
    protected ArrayList<Set<DecodeCodeInfo>> getInfoCodes(ArrayList<Set<DecodeCodeInfo>> source, int startIndex, int endIndex) {
        ArrayList<Set<DecodeCodeInfo>> newSource = new ArrayList<>();
        for (int i = startIndex; i < endIndex; i++) {
            newSource.add(source.get(i));
        }
        return newSource;
    }

    /**
     * Needs a non-empty list; an empty one makes get(-1) throw.
     */
    protected boolean isLastRecognize(ArrayList<Set<DecodeCodeInfo>> infoCodeSets) {
        return isRecognize(infoCodeSets.get(infoCodeSets.size() - 1));
    }

    /**
     * True as soon as any code carries a non-empty location list; an empty set gives false.
     */
    protected boolean isLocation(Set<DecodeCodeInfo> infoCodeSets) {
        for (DecodeCodeInfo decodeCodeInfo : infoCodeSets) {
            List<Point> locations = decodeCodeInfo.getLocation();
            if (locations != null && !locations.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any code in the set has non-empty decoded text, whether or not it was located.
     */
    protected boolean isRecognize(Set<DecodeCodeInfo> infoCodeSets) {
        for (DecodeCodeInfo decodeCodeInfo : infoCodeSets) {
            if (!TextUtils.isEmpty(decodeCodeInfo.getDecodeResult())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Holder for the final classification. The getters are what Jackson reads to build the JSON.
     */
    static class VideoMessage {
        int videoType;
        String videoUrl;
        List<Set<DecodeCodeInfo>> codeInfosList;
        String videoPath;
        String loadedSoInfo;

        public List<Set<DecodeCodeInfo>> getCodeInfosList() {
            return codeInfosList;
        }

        public String getLoadedSoInfo() {
            return loadedSoInfo;
        }

        public String getVideoPath() {
            return videoPath;
        }

        public int getVideoType() {
            return videoType;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setCodeInfosList(List<Set<DecodeCodeInfo>> codeInfosList) {
            this.codeInfosList = codeInfosList;
        }

        public void setLoadedSoInfo(String loadedSoInfo) {
            this.loadedSoInfo = loadedSoInfo;
        }

        public void setVideoPath(String videoPath) {
            this.videoPath = videoPath;
        }

        public void setVideoType(int videoType) {
            this.videoType = videoType;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        /**
         * If Jackson fails, the error is recorded through UELogHelper and the toString form is
         * returned instead, so callers still get a string.
         */
        public String toJson() {
            ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writeValueAsString(this);
            } catch (JsonProcessingException e) {
                UELogHelper.getDefaultInstance(ApplicationUtil.getContext()).saveRnxMessage(TAG + "json转换失败" + e);
                e.printStackTrace();
            }
            return toString();
        }

        @Override
        public String toString() {
            return "VideoMessage{" +
                    "videoType=" + videoType +
                    ", videoUrl='" + videoUrl + '\'' +
                    ", codeInfosList=" + codeInfosList +
                    ", videoPath='" + videoPath + '\'' +
                    ", loadedSoInfo='" + loadedSoInfo + '\'' +
                    '}';
        }
    }
}
