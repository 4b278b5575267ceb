/*
 * Keeps decoded camera frames in memory and classifies a scan into a numeric video type, which is
 * logged as JSON. Frames arrive through addFrame. Once the newest frame decodes,
 * prepareMiddleResult fixes a success window in middleData, then finishVideo builds the
 * VideoMessage and reset clears everything. Without a middle result, finishVideo instead looks for
 * a run of located but undecoded frames and reports it as a failure. The methods share frames and
 * middleData without locking.
 */
package com.obdetro.react.utils.video;

import com.evsafen.soupdater.SoUpdateManager;
import com.evsafen.sdk.utils.LogManager;
import com.syletix.DecodeCodeInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class UnuploadedVideoCapture extends AbstractVideoCapture {
    /**
     * Lazily created single instance; getInstance locks on VideoCaptureUploader.class while
     * creating it.
     */
    private static UnuploadedVideoCapture instance;
    private static final String logTag = "VideoCapture_unuploadVideo";
    private MiddleSuccessData middleData;

    /**
     * Frames in arrival order, each stamped with its arrival time; trimmed in addFrame and
     * replaced in reset.
     */
    private List<FrameInfo> frames = new ArrayList<>(300);

    private UnuploadedVideoCapture() {
    }

    public static UnuploadedVideoCapture getInstance() {
        if (null == instance) {
            synchronized (VideoCaptureUploader.class) {
                if (null == instance) {
                    instance = new UnuploadedVideoCapture();
                }
            }
        }
        return instance;
    }

    @Override
    public void addFrame(int width, int height, Set<DecodeCodeInfo> pictureCodes, String frameId) {
        // While no middle result exists and the new frame has nothing located, a list longer than
        // invalidImageFrame + 20 (25 by default) is cut to its last invalidImageFrame entries. For
        // example, 26 frames keep indices 21 to 25, and the new frame then makes 6.
        if (!isLocation(pictureCodes) && null == middleData) {
            if (frames.size() > VideoCaptureConfig.invalidImageFrame + 20) {
                List<FrameInfo> minFrames = new ArrayList<>();
                for (int i = frames.size() - VideoCaptureConfig.invalidImageFrame; i < frames.size(); i++) {
                    minFrames.add(frames.get(i));
                }
                frames = minFrames;
            }
        }
        FrameInfo frame = new FrameInfo();
        frame.pictureCodes = pictureCodes;
        // Wall-clock time used by prepareMiddleResult and finishVideo to measure windows between
        // frames.
        frame.time = System.currentTimeMillis();
        LogManager.logDebug(logTag, "当前帧记录成功:" + frame);
        frames.add(frame);
    }

    @Override
    public boolean shouldRecord() {
        return VideoCaptureConfig.shouldRecord;
    }

    @Override
    public boolean shouldUpload() {
        return VideoCaptureConfig.shouldRecord;
    }

    /**
     * Works only when the newest frame decoded. Walking backwards from it, located frames within
     * locationImageExcludeSuccessMs are skipped. The first older located frame marks a start, and
     * the walk goes on through located frames up to include+exclude ms old. The first unlocated
     * frame moves the start just after itself: COMPOSITE if it is at least
     * locationImageIncludeSuccessMs old, else SUCCESS. Example with 3000 ms each, newest at 10000,
     * located back to 5000, unlocated at 4500: age 5500, so COMPOSITE. The start then moves back
     * invalidImageFrame frames and is clamped into the list.
     */
    @Override
    public void prepareMiddleResult() {
        if (null == frames || frames.isEmpty()) {
            return;
        }
        //result 类型下标,1黑码成功，2,一闪而过，3,识别完全失败，4,最后一部分是已识别，中间是未识别的
        int videoType = 0;
        final boolean isLastRecognize = isRecognize(frames.get(frames.size() - 1).pictureCodes);
        if (!isLastRecognize) {
            return;
        }
        //保存最后一帧时间，用于计算处在识别未成功时，与定位到未定位图片的时间差
        long acceptDiffTime = frames.get(frames.size() - 1).time;
        int codeStartIndex = -1;
        //获取第一张定位图的下标
        for (int i = frames.size() - 1; i >= 0; i--) {
            FrameInfo frame = frames.get(i);
            Set<DecodeCodeInfo> acceptCodes = frame.pictureCodes;
            //识别结果是否为可定位
            long time = acceptDiffTime - frame.time;
            if (isLocation(acceptCodes)) {
                if (time <= VideoCaptureConfig.locationImageExcludeSuccessMs) {
                    continue;
                }
                if (codeStartIndex == -1) {
                    codeStartIndex = i + 1;
                }
                if (time <= (VideoCaptureConfig.locationImageIncludeSuccessMs + VideoCaptureConfig.locationImageExcludeSuccessMs)) {
                    continue;
                }
                videoType = VIDEO_TYPE_SUCCESS;
                break;
            }
            codeStartIndex = i + 1;
            if (time >= VideoCaptureConfig.locationImageIncludeSuccessMs) {
                videoType = VIDEO_TYPE_COMPOSITE;
                break;
            }
            videoType = VIDEO_TYPE_SUCCESS;
            break;
        }

        // Reached when the walk found no boundary. The whole list is used, and the span from first
        // to newest frame decides: under locationImageIncludeSuccessMs gives SUCCESS, otherwise
        // COMPOSITE.
        if (videoType == 0) {
            final long diff = acceptDiffTime - frames.get(0).time;
            if (diff < VideoCaptureConfig.locationImageIncludeSuccessMs) {
                codeStartIndex = 0;
                videoType = VIDEO_TYPE_SUCCESS;
            } else if (diff < VideoCaptureConfig.locationImageIncludeSuccessMs + VideoCaptureConfig.locationImageExcludeSuccessMs) {
                //复合型
                codeStartIndex = 0;
                videoType = VIDEO_TYPE_COMPOSITE;
            } else {
                codeStartIndex = 0;
                videoType = VIDEO_TYPE_COMPOSITE;
            }
        }

        //如果找不到识别，那么识别图片，就为前INVALID_IMAGE_FRAME张
        if (codeStartIndex == frames.size() - 1) {
            videoType = VIDEO_TYPE_SUCCESS_SUDDEN;
        }
        codeStartIndex -= VideoCaptureConfig.invalidImageFrame;
        if (codeStartIndex < 0) {
            codeStartIndex = 0;
        } else if (codeStartIndex >= frames.size()) {
            codeStartIndex = frames.size() - 1;
        }

        middleData = new MiddleSuccessData();
        middleData.pictureCodesList = collectCodes(frames, codeStartIndex, frames.size());
        middleData.videoType = videoType;

        // Stores the newest frame's source type in the tens digit, so that finishVideo can add the
        // units and hundreds.
        middleData.videoSuccessFirst = getSuccessSourceType(frames.get(frames.size() - 1).pictureCodes) * 10;
        LogManager.logDebug(logTag, "中间识别成功:" + middleData);
    }

    /**
     * Without middleData, scans forward to the first located frame. The run ends at the next
     * unlocated frame, at the first frame more than locationImageExcludeSuccessMs after the run's
     * start, or at the list end. The run is widened back by invalidImageFrame and reported as
     * FAIL. If no frame was located, only the raw frames are logged and nothing is classified. Any
     * exception is caught and logged, so nothing propagates to the caller.
     */
    @Override
    public void finishVideo(long serverTimeMillis) {
        try {
            if (null == frames || frames.isEmpty()) {
                return;
            }
            VideoMessage videoMessage = new VideoMessage();
            int failStart = -1;
            int failEnd = -1;

            if (null == middleData) {
                long acceptDiffTime = frames.get(0).time;
                for (int i = 0, size = frames.size(); i < size; i++) {
                    Set<DecodeCodeInfo> acceptCodes = frames.get(i).pictureCodes;
                    long nowTime = frames.get(i).time;
                    if (isLocation(acceptCodes)) {
                        if (failStart == -1) {
                            failStart = i;
                            acceptDiffTime = nowTime;
                            continue;
                        }
                    } else if (failStart != -1) {
                        failEnd = i;
                        break;
                    }
                    if (failStart == -1) {
                        continue;
                    }
                    if (nowTime - acceptDiffTime > VideoCaptureConfig.locationImageExcludeSuccessMs) {
                        failEnd = i;
                        break;
                    }
                }
                if (failEnd == -1) {
                    failEnd = frames.size();
                }
                if (failStart != -1) {
                    failStart -= VideoCaptureConfig.invalidImageFrame;
                    if (failStart < 0) {
                        failStart = 0;
                    }
                    videoMessage.codeInfosList = this.collectCodes(frames, failStart, failEnd);
                    videoMessage.videoType = VIDEO_TYPE_FAIL;
                }
                else {
                    LogManager.logDebug(logTag, "无效的识别：" + this.frames);
                    return;
                }
            } else {
                ArrayList<Set<DecodeCodeInfo>> loc_uloc = new ArrayList<>(middleData.pictureCodesList);
                // True when the newest frame decoded but its set does not equal the last set held
                // in the middle result, meaning frames arrived after it.
                boolean isUnLocationRecognizeFinal = !middleData.pictureCodesList.get(middleData.pictureCodesList.size() - 1).equals(frames.get(frames.size() - 1).pictureCodes) && isRecognize(frames.get(frames.size() - 1).pictureCodes);
                if (isUnLocationRecognizeFinal) {
                    LinkedList<Set<DecodeCodeInfo>> unLocation = new LinkedList<>();
                    // Walks back to the middle result's last set, compared by reference, and
                    // prepends each newer set so order is kept. If that set is no longer in
                    // frames, every frame is added.
                    for (int i = frames.size() - 1; i >= 0; i--) {
                        Set<DecodeCodeInfo> Current = frames.get(i).pictureCodes;
                        if (Current == middleData.pictureCodesList.get(middleData.pictureCodesList.size() - 1)) {
                            break;
                        }
                        unLocation.addFirst(Current);
                    }
                    loc_uloc.addAll(unLocation);
                    // Packs three digits. For example, first source 2 gives 20, COMPOSITE gives 4
                    // and final source 1 gives 100, for 124 in total.
                    videoMessage.videoType = middleData.videoSuccessFirst + middleData.videoType + getSuccessSourceType(frames.get(frames.size() - 1).pictureCodes) * 100;
                } else {
                    videoMessage.videoType = middleData.videoSuccessFirst + middleData.videoType;
                }
                videoMessage.codeInfosList = loc_uloc;
            }
            videoMessage.loadedSoInfo = SoUpdateManager.getLoadedSoInfo();
            String msg = videoMessage.toJson();
            LogManager.logDebug(logTag, "识别类型确定成功:" + msg);
            LogManager.logMessage(logTag+msg);
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.logMessage(logTag+" handlerFinishEncoder:onResponse" + e.toString());
        }
    }

    @Override
    public void reset() {
        // Dropping middleData sends the next finishVideo back to the failure scan.
        middleData = null;
        frames = new ArrayList<>(100);
        VideoCaptureUploader.deleteCacheFiles();
    }

    /**
     * Same half-open range as getInfoCodes, reading each frame's code set.
     */
    private ArrayList<Set<DecodeCodeInfo>> collectCodes(List<FrameInfo> frames, int startIndex, int endIndex) {
        ArrayList<Set<DecodeCodeInfo>> codes = new ArrayList<>();
        for (int i = startIndex; i < endIndex; i++) {
            codes.add(frames.get(i).pictureCodes);
        }
        return codes;
    }

    @Override
    public String getSoInfo() {
        // No loader info is kept here; the interface marks this result nullable.
        return null;
    }

    /**
     * One frame's decoded codes and its arrival time in milliseconds.
     */
    private static class FrameInfo {
        Set<DecodeCodeInfo> pictureCodes;
        long time;

        @Override
        public String toString() {
            return "FrameInfo{" +
                    "pictureCodesList=" + pictureCodes +
                    ", time=" + time +
                    '}';
        }
    }

    /**
     * Window fixed by prepareMiddleResult. videoType fills the units digit and videoSuccessFirst
     * holds the newest frame's source type times ten.
     */
    private static class MiddleSuccessData {
        public List<Set<DecodeCodeInfo>> pictureCodesList;
        public int videoType;
        public int videoSuccessFirst;

        @Override
        public String toString() {
            return "MiddleSuccessData{" +
                    "pictureCodesList=" + pictureCodesList +
                    ", videoType=" + videoType +
                    ", videoSuccessFirst=" + videoSuccessFirst +
                    '}';
        }
    }
}
