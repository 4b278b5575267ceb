/*
 * Records scanner frames and packs a chosen run of them into a gzip file for upload. Every change
 * to the frame lists and the middle result runs as a task on one single-thread executor, so
 * addFrame, prepareMiddleResult, finishVideo and reset take effect in the order they are called.
 * addFrame appends a frame path with its recognition results, and prepareMiddleResult may snapshot
 * a tail of frames as the middle result. finishVideo compresses either that snapshot plus any
 * later frames or a span found by scanning from the oldest frame, then uploads or logs it and
 * queues a reset. Recording is switched off at class load when free storage looks too small.
 */
package com.obdetro.react.utils.video;

import android.os.Environment;
import android.text.TextUtils;

import com.obdetro.react.utils.HttpUtil;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.StorageUtil;
import com.evsafen.soupdater.SoUpdateManager;
import com.syletix.DecodeCodeInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPOutputStream;

public class VideoCaptureUploader extends AbstractVideoCapture {

    private static final String TAG = "VideoCapture_uploadVideo";
    private static VideoCaptureUploader instance;
    private static String picDir;
    private static String videoDir;

    /**
     * Chosen once at class load from GlobalEnv.isProduct(), so a later environment change does not
     * move uploads.
     */
    private static final String uploadUrl;

    /**
     * Only the storage check in the static block clears this. shouldUpload needs it together with
     * VideoCaptureConfig.shouldRecord, but shouldRecord ignores it.
     */
    private static boolean recordEnabled =  true;

    static {
        // The free-space text is judged by its unit. A KB reading disables recording, and an MB
        // reading without a comma is compared with minNeedSize. Any other form, such as GB or a
        // comma-grouped number, leaves recording on.
        String fromServer = StorageUtil.getDataAvailableSize();
        if(!TextUtils.isEmpty(fromServer)){
            if(fromServer.contains("KB")){
                recordEnabled = false;
            }else if(fromServer.contains("MB") && !fromServer.contains(",")){
                String number = fromServer.replace("MB","");
                // With 1000, 3000, 3000 and 5, the fallbacks used by refreshConfig, this is ((1000
                // + 3000 + 3000) × 0.03 × 1.4 + 5) × 2 = (294 + 5) × 2 = 598, so 598 MB or less
                // disables recording.
                double minNeedSize =((VideoCaptureConfig.diffTypeSuccessMaxInterval+VideoCaptureConfig.locationImageExcludeSuccessMs+VideoCaptureConfig.locationImageIncludeSuccessMs)*0.03*1.4+VideoCaptureConfig.invalidImageFrame)*2;
                if(!TextUtils.isEmpty(number) && Integer.valueOf(number) <= minNeedSize){
                    recordEnabled = false;
                    UELogHelper.getDefaultInstance(ApplicationUtil.getContext()).saveRnxMessage(TAG+"当前可用"+fromServer+",最少需要"+minNeedSize+"MB，空间不足,"+VideoCaptureConfig.describe());
                }
            }
        }
        // The external cache directory is used when storage is mounted or built in and that
        // directory exists; otherwise the internal files directory is used. Both paths end with a
        // slash, which getSoInfo strips.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            if (ApplicationUtil.getApplication().getExternalCacheDir() == null) {
                picDir = ApplicationUtil.getApplication().getFilesDir() + "/temp_pic/";
                videoDir = ApplicationUtil.getApplication().getFilesDir() + "/temp_mp4/";
                LogManager.logMessage(TAG + " dir: " + picDir);
            } else {
                picDir = ApplicationUtil.getApplication().getExternalCacheDir() + "/temp_pic/";
                videoDir = ApplicationUtil.getApplication().getExternalCacheDir() + "/temp_mp4/";
                LogManager.logMessage(TAG + " dir: " + picDir);
            }
        } else {
            picDir = ApplicationUtil.getApplication().getFilesDir() + "/temp_pic/";
            videoDir = ApplicationUtil.getApplication().getFilesDir() + "/temp_mp4/";
            LogManager.logMessage(TAG + " dir: " + picDir);
        }
        createDir(picDir);
        createDir(videoDir);
        instance = null;
        uploadUrl = GlobalEnv.isProduct() ? "https://api.prod.example/upload/scanVideo":"http://api.test.example/upload/scanVideo";
    }

    /**
     * The single worker confines the frame lists to one thread at a time. shouldRecord casts it to
     * ThreadPoolExecutor to read the queue length.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Frame file paths, oldest first, kept index-aligned with pictureCodes. Both lists are only
     * touched from executor tasks and are replaced rather than cleared when trimmed or reset.
     */
    private ArrayList<String> pictures = new ArrayList<>(100);
    private ArrayList<Set<DecodeCodeInfo>> pictureCodes = new ArrayList<>(100);//每一个像素帧对应的识别结果

    private VideoCaptureUploader() {}

    /**
     * 解析时间戳
     */
    private long parsePictureTimestamp(String path) {
        long timeStamp;
        try {
            // The text after the last slash must be a bare number such as 12345, with no
            // extension. Anything else, including a path ending in a slash, is logged and yields
            // 0, which addFrame rejects. Differences between these values are compared with the
            // millisecond settings in VideoCaptureConfig.
            String[] strings = path.split("/");
            timeStamp = Long.parseLong(strings[strings.length - 1]);
        } catch (Exception e) {
            e.printStackTrace();
            timeStamp = 0;
        }
        return timeStamp;
    }

    /**
     * Creates one directory level with mkdir and leaves an existing directory or an empty name
     * alone. A failed mkdir is not reported.
     */
    private static void createDir(String destDirName) {
        if (!TextUtils.isEmpty(destDirName)) {
            File dir = new File(destDirName);
            if (!dir.exists()) {
                dir.mkdir();
            }
        }
    }

    /**
     * Every file in the picture directory is deleted, but in the video directory only names ending
     * in tmp are removed, so compressed .gz videos waiting for upload survive. The method is
     * synchronized on the class.
     */
    synchronized static void deleteCacheFiles() {
        LogManager.logDebug(TAG, "删除所有缓存文件:" + System.currentTimeMillis());
        File file = new File(picDir);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.exists()) {
                        LogManager.logDebug(TAG, "删除文件：" + f.getAbsolutePath());
                        f.delete();
                    }
                }
            }
        }
        file = new File(videoDir);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f != null && f.getAbsolutePath().endsWith("tmp")) {
                        LogManager.logDebug(TAG, "删除文件：" + f.getAbsolutePath());
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Unlike deleteCacheFiles, this removes every file in the video directory, finished .gz files
     * included. VideoCaptureUtil.clearVideoFiles calls it.
     */
    public static void deleteVideoFiles() {
        LogManager.logDebug(TAG, "删除视频文件:" + System.currentTimeMillis());
        File file = new File(videoDir);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f != null) {
                        LogManager.logDebug(TAG, "删除文件：" + f.getAbsolutePath());
                        f.delete();
                    }
                }
            }
        }
    }

    public static VideoCaptureUploader getInstance() {
        if (instance == null) {
            synchronized (VideoCaptureUploader.class) {
                if (instance == null) {
                    instance = new VideoCaptureUploader();
                }
            }
        }
        return instance;
    }

    /**
     * Snapshot built by prepareMiddleResult. It holds the tail of frames to keep, their code sets
     * at matching indexes, a type of 1, 2 or 4, and ten times the success source type of the
     * newest frame.
     */
    private static class MiddleSuccessData {
        List<String> pictures;
        List<Set<DecodeCodeInfo>> pictureCodesList;
        int videoType;
        int videoSuccessFirst;

        @Override
        public String toString() {
            return "MiddleSuccessData{" +
                    "pictures=" + pictures +
                    ", pictureCodesList=" + pictureCodesList +
                    ", videoType=" + videoType +
                    ", videoSuccessFirst=" + videoSuccessFirst +
                    '}';
        }
    }

    /**
     * This stays null until prepareMiddleResult succeeds, and reset clears it. While it is set,
     * addFrame stops trimming old frames, so the snapshot's pictures stay on disk for finishVideo.
     */
    private MiddleSuccessData middleResult;

    @Override
    public void prepareMiddleResult() {
        // Queued behind earlier addFrame tasks, so it sees every frame added before this call.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pictures == null || pictures.isEmpty()) {
                        return;
                    }
                    // Nothing is snapshotted unless isLastRecognize accepts the current code list.
                    if (!isLastRecognize(pictureCodes)) {
                        return;
                    }
                    // These locals alias the fields rather than copy them. That is enough here
                    // because no other task runs while this one does.
                    ArrayList<String> pictures = VideoCaptureUploader.this.pictures;
                    ArrayList<Set<DecodeCodeInfo>> list = VideoCaptureUploader.this.pictureCodes;
                    String originalLast = pictures.get(pictures.size() - 1);
                    long originalTimestamp = parsePictureTimestamp(originalLast);
                    boolean isLocation;
                    //从后往前遍历
                    int videoType = 0;
                    // Scans backward from the newest frame, measuring each frame's age against it.
                    // A located frame only counts once it is older than
                    // locationImageExcludeSuccessMs: the first such frame sets lastIndex just
                    // after itself, and one older than include plus exclude ends the scan as type
                    // 1. The first frame that is not located ends the scan with lastIndex just
                    // after it: type 4 if it is at least locationImageIncludeSuccessMs old, type 1
                    // otherwise.
                    int i = pictures.size() - 1;
                    int lastIndex = -1;
                    for (; i >= 0; i--) {
                        Set<DecodeCodeInfo> set = list.get(i);
                        String path = pictures.get(i);
                        long timestamp = originalTimestamp - parsePictureTimestamp(path);
                        isLocation = isLocation(set);
                        if (isLocation) {
                            if (timestamp > VideoCaptureConfig.locationImageExcludeSuccessMs) {
                                if (lastIndex == -1) {
                                    lastIndex = i + 1;
                                }
                                if (timestamp > VideoCaptureConfig.locationImageIncludeSuccessMs + VideoCaptureConfig.locationImageExcludeSuccessMs) {
                                    videoType = 1;
                                    break;
                                }
                            }
                        } else {
                            lastIndex = i + 1;
                            if (timestamp >= VideoCaptureConfig.locationImageIncludeSuccessMs) {
                                videoType = 4;
                                break;
                            }
                            videoType = 1;
                            break;
                        }

                    }
                    // Type 0 here means every frame was located and the scan never stopped. The
                    // whole list is then kept from index 0: type 1 when the oldest frame is
                    // younger than locationImageIncludeSuccessMs, type 4 otherwise.
                    if (videoType == 0) {
                        String lastPath = pictures.get(0);
                        long timestamp = originalTimestamp - parsePictureTimestamp(lastPath);
                        if (timestamp < VideoCaptureConfig.locationImageIncludeSuccessMs) {
                            lastIndex = 0;
                            videoType = 1;
                        } else {
                            long successTime = VideoCaptureConfig.locationImageIncludeSuccessMs + VideoCaptureConfig.locationImageExcludeSuccessMs;
                            int needTime = timestamp < successTime ? -1 : (timestamp == successTime ? 0 : 1);
                            lastIndex = 0;
                            videoType = 4;
                        }

                    }
                    // Type 2 means the stop frame was second-newest, so only the newest frame lay
                    // after it. A stop at the newest frame itself gives lastIndex equal to the
                    // size and is not type 2.
                    if (lastIndex == pictures.size() - 1) {
                        videoType = 2;
                    }

                    // Worked example with invalidImageFrame 5 and include 3000 ms: among ten
                    // frames, frames 7 to 9 are located and recent, and frame 6 is unlocated and
                    // 500 ms older than frame 9. Then lastIndex becomes 7 with type 1, and backing
                    // off five frames gives 2, so frames 2 to 9 are kept. The clamp keeps the
                    // start inside the list.
                    lastIndex = lastIndex - VideoCaptureConfig.invalidImageFrame;
                    lastIndex = lastIndex < 0 ? 0 : (lastIndex >= pictures.size() ? pictures.size() - 1 : lastIndex);
                    ArrayList<String> resultPictures = new ArrayList<>();
                    ArrayList<Set<DecodeCodeInfo>> resultCodeInfo = new ArrayList<>();
                    for (int j = lastIndex; j < pictures.size(); j++) {
                        resultCodeInfo.add(list.get(j));
                        resultPictures.add(pictures.get(j));
                    }

                    middleResult = new MiddleSuccessData();
                    middleResult.pictureCodesList = resultCodeInfo;
                    middleResult.pictures = resultPictures;
                    middleResult.videoType = videoType;
                    // This becomes the tens part of the combined type that finishVideo builds.
                    middleResult.videoSuccessFirst = getSuccessSourceType(list.get(list.size() - 1)) * 10;
                    LogManager.logDebug(TAG, "中间识别成功:" + middleResult);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogManager.logMessage(TAG + "#recognizeSuccessMiddle:" + e.toString());
                }
            }
        });
    }

    @Override
    public String getSoInfo() {
        if (shouldUpload()) {
            // Returns the picture directory without its trailing slash, or null when uploading is
            // off.
            return picDir.substring(0, picDir.length() - 1);
        }
        return null;
    }

    @Override
    public boolean shouldUpload() {
        //需要同时满足客户端和服务端
        //客户端开服务端开::true； 客户端开，服务端关：false； 客户端关：false
        //服务端开客户端可能为空，为空时也满足
        return VideoCaptureConfig.shouldRecord && recordEnabled;
    }

    @Override
    public boolean shouldRecord() {
        boolean shouldRecord = VideoCaptureConfig.shouldRecord;
        if (!shouldRecord) {
            return false;
        }
        // Reports false while more than two tasks wait behind the running one, so callers skip
        // frames instead of queueing more work.
        boolean enable = ((ThreadPoolExecutor) executor).getQueue().size() <= 2;
        if (!enable) {
            LogManager.logDebug(TAG, "queue此时不可用");
        }
        return enable;
    }

    @Override
    public void reset() {
        // New lists are assigned rather than cleared, on the executor after the tasks already
        // queued, so frames added before the reset do not land in the new lists.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                pictures = new ArrayList<>(100);
                pictureCodes = new ArrayList<>(100);
                middleResult = null;
                deleteCacheFiles();
            }
        });
    }

    /**
     * Appends the raw bytes of pictures first to last - 1 (last is exclusive) back to back into
     * one gzip stream, with no names or boundaries between files. A missing file throws
     * NullPointerException, which finishVideo's catch logs before its reset.
     */
    private void gzipFiles(File target, List<String> pictures, int first, int last) throws IOException {
        byte[] buf = new byte[1024];
        //输出流
        GZIPOutputStream gzip = new GZIPOutputStream(
                new FileOutputStream(target));
        //遍历files
        for (int i = first; i < last; i++) {
            String path = pictures.get(i);
            File file = new File(path);
            if (!file.exists()) {
                throw new NullPointerException("文件" + path + "不存在");
            }
            FileInputStream in = new FileInputStream(path);
            int len;
            while ((len = in.read(buf)) > 0) {
                gzip.write(buf, 0, len);
            }

            in.close();
        }

        gzip.finish();
        gzip.close();
    }

    @Override
    public void addFrame(final int width, final int height, final Set<DecodeCodeInfo> codeInfo, final String picture) {
        // These checks run on the calling thread. The path must name an existing file whose name
        // parses to a positive timestamp.
        if (TextUtils.isEmpty(picture) || !new File(picture).exists() || parsePictureTimestamp(picture) <= 0) {
            LogManager.logDebug(TAG, "无效的文件路径,picture:" + picture + " ; codeInfo:" + codeInfo);
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Checked again on the executor because a reset queued earlier may have deleted
                // the picture before this task runs.
                if (!new File(picture).exists()) {
                    return;
                }
                //没识别出来&&长时间没有成功时，清掉前面很早的片
                if (!isLocation(codeInfo) && middleResult == null
                        && pictures.size() > VideoCaptureConfig.invalidImageFrame + 20) {
                    // Trimming happens only for an unlocated frame, with no middle result, while
                    // more than invalidImageFrame + 20 frames are held. The newest
                    // invalidImageFrame frames are kept and older files are deleted from disk.
                    // With invalidImageFrame 5, a 26-frame list gives lastIndex 21: frames 0 to 20
                    // are deleted, 21 to 25 are kept, and the new frame makes six.
                    ArrayList<String> subPictures = new ArrayList<>();
                    ArrayList<Set<DecodeCodeInfo>> subCodeInfos = new ArrayList<>();
                    int lastIndex = pictures.size() - VideoCaptureConfig.invalidImageFrame;
                    for (int i = lastIndex; i < pictures.size(); i++) {
                        subPictures.add(pictures.get(i));
                        subCodeInfos.add(pictureCodes.get(i));
                    }
                    long count = -1;
                    // The delete loop is timed only outside production; -1 marks timing as off.
                    if (!GlobalEnv.isProduct()) {
                        count = System.currentTimeMillis();
                    }
                    for (int i = 0; i < lastIndex; i++) {
                        String path = pictures.get(i);
                        File file = new File(path);
                        file.delete();
                    }
                    if (count != -1) {
                        LogManager.logDebug(TAG, "删除" + lastIndex + "个无用图片耗时：" + (System.currentTimeMillis() - count));
                    }
                    // Both fields get fresh lists together so they stay index-aligned.
                    pictures = subPictures;
                    pictureCodes = subCodeInfos;
                    LogManager.logDebug(TAG, "deletePictures:" + pictureCodes);
                }
                pictures.add(picture);
                pictureCodes.add(codeInfo);
                LogManager.logDebug(TAG, "图片保存成功,picture:" + picture + " ; codeInfo:" + codeInfo);
            }
        });
    }

    @Override
    public void finishVideo(final long endCaptureChaneleState) {
        executor.submit(new Runnable() {
            @Override
            public void run() {

                try {
                    LogManager.logDebug(TAG, "停止视频采集");
                    if (pictures == null || pictures.isEmpty()) {
                        return;
                    }
                    // Shallow copies of the lists; the path strings and code sets inside them are
                    // shared with the fields.
                    ArrayList<String> pictures = (ArrayList<String>) VideoCaptureUploader.this.pictures.clone();
                    ArrayList<Set<DecodeCodeInfo>> list = (ArrayList<Set<DecodeCodeInfo>>) pictureCodes.clone();
                    if (pictures.isEmpty() || list.isEmpty()) {
                        return;
                    }
                    long timeStamp = System.currentTimeMillis();
                    // Data is written under a .tmp name and renamed to .gz only after compression.
                    // deleteCacheFiles removes .tmp names, so it can drop an unfinished file but
                    // not a finished one.
                    String video = videoDir + timeStamp + ".tmp";
                    File videoFile = new File(video);
                    //提取最优到最后
                    VideoMessage message = new VideoMessage();
                    // Without a middle result, the span starts at the first located frame. It ends
                    // at the first later frame that is unlocated or more than
                    // locationImageExcludeSuccessMs after that start frame. The ending frame is
                    // left out because lastIndex is exclusive in gzipFiles, and if no frame ends
                    // the span it runs to the end of the list.
                    if (middleResult == null) {//中间结果为空，直接走以前的策略
                        long originalTimestamp = parsePictureTimestamp(pictures.get(0));
                        int firstIndex = -1;
                        int lastIndex = pictures.size();
                        //直接遍历取出开始-结束的索引
                        for (int i = 0; i < lastIndex; i++) {
                            Set<DecodeCodeInfo> set = list.get(i);
                            String path = pictures.get(i);
                            boolean isSuccess = false;//是否符合规范
                            if (isLocation(set)) {
                                if (firstIndex == -1) {
                                    firstIndex = i;
                                    //图片生成时间，替换掉开始时间
                                    originalTimestamp = parsePictureTimestamp(path);
                                }
                            } else {
                                isSuccess = firstIndex != -1;
                            }
                            if (firstIndex != -1) {
                                //有开始的，去掉策略时间长的
                                long timestamp = parsePictureTimestamp(path);
                                long lastSuccessTime = timestamp - originalTimestamp;
                                if (lastSuccessTime > VideoCaptureConfig.locationImageExcludeSuccessMs) {
                                    isSuccess = true;
                                }
                            }
                            if (isSuccess) {
                                lastIndex = i;
                                break;
                            }
                        }
                        // With no located frame there is nothing to send, though the finally block
                        // still queues a reset.
                        if (firstIndex == -1) {
                            LogManager.logDebug(TAG, "无效的识别：" + list);
                            return;
                        }
                        // Worked example with exclude 3000 ms and invalidImageFrame 5: if frame 4
                        // is first located at time 10000 and frame 9 is located at 14000, then
                        // 4000 > 3000 makes lastIndex 9. The start 4 - 5 clamps to 0, so frames 0
                        // to 8 are compressed.
                        firstIndex = firstIndex - VideoCaptureConfig.invalidImageFrame;
                        firstIndex = firstIndex < 0 ? 0 : firstIndex;
                        //将所有的图片压缩到文件中
                        gzipFiles(videoFile, pictures, firstIndex, lastIndex);
                        message.codeInfosList = getInfoCodes(list, firstIndex, lastIndex);
                        // Type 3 marks this fallback path.
                        message.videoType = 3;
                    } else {//中间结果不为空

                        ArrayList<Set<DecodeCodeInfo>> codes = new ArrayList<>(middleResult.pictureCodesList);
                        ArrayList<String> paths = new ArrayList<>(middleResult.pictures);
                        //中间结果结束时间不等于结果集合结束时间，进行追加
                        if (!middleResult.pictures.get(middleResult.pictures.size() - 1).equals(pictures.get(pictures.size() - 1))) {
                            // Runs when frames arrived after the snapshot and isLastRecognize
                            // accepts the full list. The frames newer than the snapshot's last
                            // path are appended in order, found by walking back from the newest
                            // frame until that path is met.
                            if (isLastRecognize(list)) {
                                LinkedList<Set<DecodeCodeInfo>> addiCodes = new LinkedList<>();
                                LinkedList<String> addipaths = new LinkedList<>();
                                for (int i = pictures.size() - 1; i >= 0; i--) {
                                    if (pictures.get(i).equals(middleResult.pictures.get(middleResult.pictures.size() - 1))) {
                                        break;
                                    }
                                    addiCodes.addFirst(list.get(i));
                                    addipaths.addFirst(pictures.get(i));
                                }
                                codes.addAll(addiCodes);
                                paths.addAll(addipaths);
                                // Combined type: 100 × the newest frame's source type, plus the
                                // snapshot's tens part and its type. For example, source types 3
                                // and 2 with snapshot type 1 give 300 + 20 + 1 = 321.
                                message.videoType = 100 * getSuccessSourceType(list.get(list.size() - 1)) + middleResult.videoType + middleResult.videoSuccessFirst;
                            }else{
                                // Later frames exist but are not appended here, so the type has no
                                // hundreds part.
                                message.videoType = middleResult.videoType + middleResult.videoSuccessFirst;
                            }
                        }else{
                            message.videoType = middleResult.videoType + middleResult.videoSuccessFirst;
                        }


                        message.codeInfosList = codes;
                        gzipFiles(videoFile, paths, 0, paths.size());
                    }

                    String videoGz = videoDir + timeStamp + ".gz";
                    videoFile.renameTo(new File(videoGz));
                    message.videoPath = videoGz;

                    LogManager.logDebug(TAG, "视频压缩成功:" + message);
                    uploadVideo(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogManager.logMessage(TAG + " handlerFinishEncoder:onResponse" + e.toString());
                } finally {
                    // reset only queues a task, which runs after this one on the executor. That
                    // task drops the lists and middle result and deletes the pictures and any .tmp
                    // file; the .gz is not touched.
                    reset();
                }
            }
        });
    }

    /**
     * HttpUtil sends the file with callbacks. On success the message carries the returned URL
     * instead of the local path, the day's count in VideoCaptureUtil goes up, and the .gz is
     * deleted; on failure the file is deleted as well. A missing file is skipped. With uploading
     * off, only the message JSON is logged and the .gz stays until deleteVideoFiles runs.
     */
    private void uploadVideo(final VideoMessage message) {
        if (VideoCaptureConfig.shouldUpload) {
            LogManager.logDebug(TAG, "视频开始上传");
            final File videoFile = new File(message.videoPath);
            if (videoFile.exists()) {

                HttpUtil.uploadFile(uploadUrl, new File(message.videoPath), new HttpUtil.UploadCallback() {
                    @Override
                    public void onSuccess(String videoUrl) {
                        message.videoUrl = videoUrl;
                        message.videoPath = null;
                        message.loadedSoInfo = SoUpdateManager.getLoadedSoInfo();
                        String msg = message.toJson();
                        LogManager.logDebug(TAG, "视频上传成功：" + msg);
                        VideoCaptureUtil.incrementUploadCount();
                        LogManager.logMessage(TAG + msg);
                        if (videoFile.exists()) {
                            videoFile.delete();
                        }
                    }

                    @Override
                    public void onFailure() {
                        LogManager.logDebug(TAG, "视频上传失败");
                        if (videoFile.exists()) {
                            videoFile.delete();
                        }
                        LogManager.logMessage(TAG + ":video capture upload fail");
                    }
                });
            }
        } else {
            message.loadedSoInfo = SoUpdateManager.getLoadedSoInfo();
            LogManager.logDebug(TAG, "视频配置为不上传:" + message.toJson());
            LogManager.logMessage(TAG + message.toJson());
        }

    }
}
