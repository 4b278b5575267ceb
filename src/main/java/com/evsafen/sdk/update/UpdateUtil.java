/*
 * Asks a version-check service whether a newer build exists and acts on the answer.
 * requestUpdateInfo formats the check URL and fetches it asynchronously with OkHttp. It parses the
 * JSON into UpdateInfo and passes its data to an UpdateCallback. checkUpdate and handleAppInfo
 * either show a native update dialog through an UpdateUtil instance, or store the info in the
 * static pendingAppInfo with jsUpdatePending set for a later script check. checkSilentUpdate
 * instead finds or downloads the package into the external cache and verifies its MD5. On the
 * native path, the dialog's download button leads through startDownload and DownloadManager to
 * downloadCallback, which drives a progress dialog and installs the package after a second MD5
 * check.
 */
package com.evsafen.sdk.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.common.annotation.GeneratedAnnotation;
import com.evsafen.ui.toast.ToastUtil;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.AppUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.DeviceUtils;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.InstallUtil;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.Md5Utils;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.sdk.utils.PartialInterceptor;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

public class UpdateUtil {

    public static final String TAG = "UpdateUtil";

    // 升级检测接口地址
    static final String VERSION_CHECK_URL = GlobalEnv.isProduct()
            ? "https://ms.retail-prod.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s"
            : "http://ms.retail-test.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s";

    /**
     * Used instead of VERSION_CHECK_URL when useDeviceParams is true. Its five placeholders are
     * filled in order: pid, vid, gid, udid, deviceId.
     */
    static final String VERSION_CHECK_DEVICE_URL = GlobalEnv.isProduct()
            ? "https://ms.retail-prod.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s&udid=%s&deviceId=%s"
            : "http://ms.retail-test.example/app/update/versionCheck?pid=%s&vid=%s&gid=%s&udid=%s&deviceId=%s";

    /**
     * 检查更新时是否带上 udid 和 deviceId 参数
     */
    public static boolean useDeviceParams = false;
    /**
     * Shared by every instance. Each constructor and the script branch overwrite it, and
     * exitListener, downloadListener and downloadCallback all read this field rather than a
     * per-instance copy, so they act on whichever info was stored last.
     */
    public static NewAppInfo pendingAppInfo; // 将要升级的 app info
    //新版本信息已保存，等待 JS 检查后处理
    public static boolean jsUpdatePending = false;

    /**
     * Holds the single retry loop that handleAppInfo may have queued. Keeping it static lets a
     * newer call cancel the older loop.
     */
    private static Runnable pendingCheckRunnable; //检查更新任务

    /**
     * A weak reference, so a pending update does not keep the activity alive. get() can return
     * null once the activity has been collected.
     */
    private WeakReference<Activity> activityRef;

    //用于判断是否正在静默下载，防止重复下载
    private static AtomicBoolean downloadRunning = new AtomicBoolean(false);

    /**
     * Besides remembering the activity, this replaces the shared pendingAppInfo that the dialog
     * buttons and download callback will use.
     */
    public UpdateUtil(Activity activity, NewAppInfo newAppInfo) {
        this.activityRef = new WeakReference<>(activity);
        UpdateUtil.pendingAppInfo = newAppInfo;
    }

    /**
     * Static, so a later instance can find and dismiss a dialog shown by an earlier one.
     */
    private static WeakReference<ChooseDialog> dialogRef;
    private static WeakReference<Activity> dialogActivityRef; //记录弹窗所属Activity，用于关闭弹窗

    /**
     * 弹窗提示用户升级
     */
    void showUpdateDialog() {
        if (activityRef == null) {
            return;
        }

        // The dialog is posted to the context's main looper because checkUpdate reaches this
        // method from an OkHttp callback thread, and Android views must be built on the UI thread.
        final Context context = activityRef.get();

        // 在 UI 线程显示弹窗
        new Handler(context.getMainLooper()).post(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                ChooseDialog.ChooseDialogBuilder builder = new ChooseDialog.ChooseDialogBuilder(context)
                        .setMessage(pendingAppInfo.updateMessage)
                        .setFirstButton("我知道了", exitListener)
                        .setSecondButton("立即下载", downloadListener);

                if (!pendingAppInfo.forceUpdate) {
                    builder = builder.setTitle("版本更新");
                } else {
                    builder = builder.setTitle("当前版本不再受支持,需要更新");
                }

                // An update dialog that is still showing is dismissed before the new one appears,
                // so at most one is on screen. Dismissal is only tried while the activity that
                // owns it is neither finishing nor destroyed.
                ChooseDialog dialog = null;
                if (dialogRef != null) {
                    dialog = dialogRef.get();
                }

                if (dialog != null && dialog.isShowing()) {
                    Activity activity = null;
                    if (dialogActivityRef != null) {
                        activity = dialogActivityRef.get();
                    }

                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        dialog.dismiss();
                    }
                }

                final ChooseDialog dlg = builder.create();
                // Back presses and outside taps cannot close the dialog, so the user has to choose
                // one of the two buttons.
                dlg.setCancelable(false);
                dlg.show();

                // Records this dialog and its activity so the next call can dismiss it.
                dialogRef = new WeakReference<ChooseDialog>(dlg);
                dialogActivityRef = UpdateUtil.this.activityRef;
            }
        });

    }

    /**
     * 检查升级
     */
    public static void checkUpdate(final Activity activity, String pid, String vid) {
        LogManager.debug(TAG, "checkUpdate pid=" + pid + ",vid=" + vid);
        // Delegates with a null callback, so the caller gets no report of the outcome.
        checkUpdate(activity, pid, vid, null);
    }

    /**
     * onSuccess receives the response's data, which may be null. The callers here treat null as no
     * newer version.
     */
    public interface UpdateCallback {

        void onSuccess(NewAppInfo newAppinfo);

        void onFailure();

    }

    /**
     * @param callback callback 的 param 会告知刚才 update 检查逻辑
     *                 是否成功完成.
     */
    public static void checkUpdate(final Activity activity, String pid, String vid, final ResultCallback callback) {
        requestUpdateInfo(pid, vid, new UpdateCallback() {
            @Override
            public void onSuccess(NewAppInfo newAppInfo) {

                // A null data object means the check worked but there is nothing to install, so it
                // is reported as a success.
                if (newAppInfo == null) {
                    LogManager.debug(TAG, "checkUpdate() success, newAppInfo null");
                    if (callback != null)
                        callback.onResult(true);
                    return;
                }

                // updateByNative picks the native dialog. Otherwise the info is kept for the
                // script side to pick up through pendingAppInfo and jsUpdatePending.
                if (newAppInfo.updateByNative) {
                    LogManager.debug(TAG, ":updateByNative");

                    UpdateUtil updateUtils = new UpdateUtil(activity, newAppInfo);
                    updateUtils.showUpdateDialog();
                } else {
                    LogManager.debug(TAG, ":js activityOnCreate complete send newAppInfo to JS.otherwise save to static,wait JS check");
                    // 保存新版本信息，等待 JS 检查
                    pendingAppInfo = newAppInfo;
                    jsUpdatePending = true;
                }

                // Both branches report true, because the result says the check completed, not that
                // an update exists.
                if (callback != null)
                    callback.onResult(true);
            }

            @Override
            public void onFailure() {
                LogManager.debug(TAG, ":checkUpdate() failed");
                if (callback != null)
                    callback.onResult(false);
            }
        });
    }

    /**
     * Makes the same native-or-script decision as checkUpdate for info obtained elsewhere. It has
     * no activity parameter and uses whichever activity is on top of the stack.
     */
    public static void handleAppInfo(final NewAppInfo newAppInfo){
        if (newAppInfo == null) {
            LogManager.debug(TAG, "checkUpdate() success, newAppInfo null");
            return;
        }

        if (newAppInfo.updateByNative) {
            // Cancels a loop queued by an earlier call, including its delayed reposts, because the
            // runnable reposts itself as the same object. Only the newest info ends up shown.
            HandlerUtil.getMainHandler().removeCallbacks(pendingCheckRunnable);
            pendingCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    Activity activity = ActivityStackUtil.getTopActivity();
                    // When no activity is on the stack yet, the same runnable is reposted every
                    // 300 ms until one appears.
                    if (activity != null) {
                        LogManager.debug(TAG, ":updateByNative");
                        UpdateUtil updateUtils = new UpdateUtil(activity, newAppInfo);
                        updateUtils.showUpdateDialog();
                    } else {
                        //稍后重试
                        HandlerUtil.getMainHandler().postDelayed(this, 300);
                    }
                }
            };

            // The first attempt runs as soon as the main thread gets to it.
            HandlerUtil.getMainHandler().post(pendingCheckRunnable);
        } else {
            LogManager.debug(TAG, ":js activityOnCreate complete send newAppInfo to JS.otherwise save to static,wait JS check");
            // 保存新版本信息，等待 JS 检查
            pendingAppInfo = newAppInfo;
            jsUpdatePending = true;
        }
    }

    /**
     * The callback receives the absolute path of a package whose MD5 matches the server checksum,
     * or null for no update, any failure, or a mismatch.
     */
    public static void checkSilentUpdate(String pid, String vid, final com.evsafen.sdk.utils.ResultCallback<String> callback) {
        //如果当前已经在下载中了，直接返回
        if (!downloadRunning.compareAndSet(false, true)) {
            // A silent check or download is already in progress, so this call returns without
            // invoking the callback.
            return;
        }

        // Each asynchronous exit path below sets downloadRunning back to false. This catch handles
        // only exceptions thrown synchronously while starting the request.
        try {
            requestUpdateInfo(pid, vid, new UpdateCallback() {
                @Override
                public void onSuccess(final NewAppInfo newAppInfo) {
                    if (newAppInfo == null) {
                        LogManager.debug(TAG, ":checkUpdate() success, newAppInfo null");
                        downloadRunning.set(false);
                        if (callback != null) {
                            callback.onResult(null);
                        }
                        return;
                    }

                    //先检查安装包是否已经下载完成
                    File cacheDir = ApplicationUtil.getApplication().getExternalCacheDir();
                    // getExternalCacheDir returns null when external storage is unavailable. In
                    // that case the check ends with a null result.
                    if (cacheDir == null) {
                        LogManager.debug(TAG, "检测是否有预计下载的文件时获取cacheDir为空");
                        downloadRunning.set(false);
                        if (callback != null) {
                            callback.onResult(null);
                        }
                        return;
                    }

                    // Any file in the cache directory whose MD5 matches the checksum is reused
                    // whatever its name, and no download happens.
                    File[] files = cacheDir.listFiles();
                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            if (Md5Utils.verifyMd5(newAppInfo.checksum, file)) {
                                downloadRunning.set(false);
                                if (callback != null) {
                                    LogManager.debug(TAG, "检测有预计下载的文件" + file.getAbsolutePath());
                                    callback.onResult(file.getAbsolutePath());
                                }
                                return;
                            }
                        }
                    }


                    LogManager.debug(TAG, "检测cache目录没有预计下载的文件，进行下载...");

                    // The download goes through the shared client from OkHttpClientProvider, not
                    // through the httpClient built with PartialInterceptor in requestUpdateInfo.
                    Request request = new Request.Builder()
                            .url(newAppInfo.updateUrl)
                            .addHeader("is-partical", "")
                            .build();

                    OkHttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            LogManager.debug(TAG, ":onFailure " + e.toString());
                            downloadRunning.set(false);
                            if (callback != null)
                                callback.onResult(null);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                            // A response that is not a success ends with a null result and clears
                            // the running flag.
                            if (!response.isSuccessful()) {
                                if (callback != null)
                                    callback.onResult(null);
                                LogManager.debug(TAG, ":onFailure code=" + response.code());
                                downloadRunning.set(false);
                                return;
                            }

                            ResponseBody responseBody = response.body();
                            Application application = ApplicationUtil.getApplication();
                            if (application == null) {
                                LogManager.debug(TAG, ":checkUpdateSilent application is null");
                                downloadRunning.set(false);
                                if (callback != null) {
                                    callback.onResult(null);
                                }
                                return;
                            }

                            BufferedSink sink = null;
                            try {
                                // The body is streamed to "<pid>.apk" in the external cache,
                                // replacing any earlier file of that name. The MD5 is checked only
                                // after the whole body has been written and flushed.
                                File cacheDir = application.getExternalCacheDir();
                                File apkFile = new File(cacheDir, GlobalEnv.getPid() + ".apk");
                                sink = Okio.buffer(Okio.sink(apkFile));
                                sink.writeAll(responseBody.source());
                                sink.flush();

                                if (Md5Utils.verifyMd5(newAppInfo.checksum, apkFile)) {
                                    if (callback != null)
                                        callback.onResult(apkFile.getAbsolutePath());
                                } else {
                                    if (callback != null)
                                        callback.onResult(null);

                                    LogManager.debug(TAG, ":checkMD5 failure!!!!");
                                }

                            } catch (IOException e) {
                                LogManager.debug(TAG, ":onResponse error:" + e.toString());
                                if (callback != null)
                                    callback.onResult(null);
                            } finally {
                                // The callback has already run by the time the flag is cleared
                                // here. A silent check started from inside the callback would
                                // therefore still see a download in progress and return.
                                downloadRunning.set(false);
                                if (responseBody != null) {
                                    try {
                                        responseBody.close();
                                    } catch (Exception e) {
                                    }
                                }
                                if (sink != null) {
                                    sink.close();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure() {
                    LogManager.debug(TAG, ":checkUpdate() failed");
                    downloadRunning.set(false);
                    if (callback != null)
                        callback.onResult(null);
                }
            });
        } catch (Exception e) {
            downloadRunning.set(false);
            LogManager.debug(TAG, ":Error when update app" + e.toString());
        }
    }

    /**
     * Built lazily by the first requestUpdateInfo call and reused for every later check.
     */
    private static OkHttpClient httpClient;


    /**
     * 拉取升级信息
     */
    private static void requestUpdateInfo(String pid, final String vid, final UpdateCallback callback) {

        ObjectMapper objectMapper = JsonMapperHolder.getMapper();

        // For example, pid "p" and vid "3" without device parameters give
        // ".../versionCheck?pid=p&vid=3&gid=" followed by the gid from GidHelper.
        String url = useDeviceParams
                ? String.format(VERSION_CHECK_DEVICE_URL, pid, vid, GidHelper.getInstance(ApplicationUtil.getApplication()).getGid(), GlobalEnv.getEnvironment("UDID"), DeviceUtils.getDeviceUuid())
                : String.format(VERSION_CHECK_URL, pid, vid, GidHelper.getInstance(ApplicationUtil.getApplication()).getGid());

        Request request = new Request.Builder().url(url).build();

        // The client is derived from the shared OkHttp client with PartialInterceptor added, so it
        // keeps the base configuration.
        if (httpClient == null) {
            httpClient = OkHttpClientProvider
                    .getClient()
                    .newBuilder()
                    .addInterceptor(new PartialInterceptor(ApplicationUtil.getApplication()))
                    .build();
        }

        // enqueue runs these callbacks on an OkHttp background thread. That is why UI work further
        // along is posted to the main thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogManager.debug(TAG, "connect fail: " + e.getMessage());
                if (callback != null)
                    callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = null;
                try {
                    responseBody = response.body();

                    if (!response.isSuccessful()) {
                        LogManager.debug(TAG, ":connect fail: " + response.code());
                        if (callback != null)
                            callback.onFailure();
                        return;
                    }

                    // string() reads the whole body into memory. A null body or JSON that cannot
                    // be parsed throws, and the catch below reports that as a failure.
                    String responseData = responseBody.string();
                    UpdateInfo updateInfo = objectMapper.readValue(responseData, UpdateInfo.class);
                    // A success needs both ret to be true and status to be 0. data is passed on
                    // even when it is null.
                    if (updateInfo.ret && updateInfo.status == 0) {
                        if (callback != null)
                            callback.onSuccess(updateInfo.data);
                    } else {
                        LogManager.debug(TAG, String.format("升级接口错误 错误码:%s msg:%s", updateInfo.status, (updateInfo.msg == null ? "" : updateInfo.msg)));
                        if (callback != null)
                            callback.onFailure();
                    }
                } catch (Exception e) {
                    LogManager.debug(TAG, ":onResponse" + e.toString());
                    if (callback != null)
                        callback.onFailure();
                } finally {
                    // Runs on every path, including the early return for a response that is not a
                    // success, so the body is always closed.
                    if (responseBody != null) {
                        try {
                            responseBody.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Created asynchronously on the main thread by showProgressDialog and replaced on each
     * download.
     */
    private ProgressDialog progressDialog;

    /**
     * 点击“我知道了”：强制更新时退出应用
     */
    ScreenDialog.Callbacks.OnExitListener exitListener = new ScreenDialog.Callbacks.OnExitListener() {
        // Only a forced update quits the app. Otherwise this listener does nothing, and
        // forceUpdate is read from the shared pendingAppInfo at click time.
        @Override
        public void onClick() {
            //强制更新时退出应用
            if (UpdateUtil.pendingAppInfo.forceUpdate) {
                if (activityRef != null) {
                    AppUtil.quitApp((Context) activityRef.get());
                }
            }
        }
    };
    /**
     * 点击“立即下载”：开始下载安装包
     */
    ScreenDialog.Callbacks.OnDownloadListener downloadListener = new ScreenDialog.Callbacks.OnDownloadListener() {
        // Downloads the URL of whatever info pendingAppInfo holds when the button is clicked.
        @Override
        public void onClick() {
            startDownload(UpdateUtil.pendingAppInfo.updateUrl);
        }
    };

    /**
     * 下载进度回调，可为空
     */
    private DownloadListener2 progressListener = null;

    /**
     * Starts the download with no extra progress listener, so only the progress dialog reports
     * progress.
     */
    public void startDownload(String url) {
        startDownload(url, null);
    }

    /**
     * @param url      to download.
     * @param listener if not null use this besides the default
     */
    public void startDownload(String url, DownloadListener2 listener) {

        progressListener = listener;
        showProgressDialog();

        if (TextUtils.isEmpty(url))
            return;

        if (activityRef == null) {
            return;
        }

        // The file name is everything after the last '/'. For example, ".../pkg/app-2.apk" gives
        // "app-2.apk", and a URL with no slash gives lastIndexOf -1 + 1 = 0, which keeps the whole
        // string.
        String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());

        // Progress and completion arrive through downloadCallback below.
        DownloadManager.getInstance((Context) activityRef.get()).download(url, fileName, true, downloadCallback);
    }

    /////////////////////////////////////////////////////////////////
    ///  下载管理回调
    ////////////////////////////////////////////////////////////////

    com.evsafen.sdk.update.DownloadListener downloadCallback = new com.evsafen.sdk.update.DownloadListener() {
        @Override
        public void onMessage(String... message) {
            // The message contents are ignored. The message only tells the optional listener that
            // the download started.
            if (progressListener != null) progressListener.onStart();
        }

        @Override
        public void onProgress(Integer... values) {
            // 已下载值/总值
            int progress = (int) (((float) values[0] / (float) values[1]) * 100);
            // The percentage is downloaded / total × 100 in float arithmetic, truncated to an int.
            // For example, 512 of 2048 gives 25.
            progressDialog.setProgress(progress);
            if (progressListener != null) progressListener.onProgress(progress);
        }

        @SuppressLint("NewApi")
        @Override
        public void onFinished(final String filePath, final int status) {
            // The optional listener hears the raw status before the main-thread handling below
            // runs.
            if (progressListener != null) progressListener.onFinish(status);

            //切换到主线程处理下载结果
            HandlerUtil.getMainHandler().post(new Runnable() {
                @Override
                public void run() {

                    // If the activity is gone, nothing below runs, and the progress dialog is not
                    // dismissed here.
                    Activity activity = UpdateUtil.this.activityRef.get();

                    if (activity == null) {
                        return;
                    }

                    // Only status -1, meaning failure, and status 2, meaning finished, are acted
                    // on. Any other status just falls through to the dismissal step.
                    if (status == -1) {
                        ToastUtil.show(Toast.makeText(activity, "下载安装包失败", Toast.LENGTH_SHORT));
                        //强制更新时关闭当前页面
                        if (pendingAppInfo.forceUpdate) {
                            activity.finish();
                        }
                    } else if (status == 2) {
                        File file = new File(filePath);
                        // The MD5 is checked again before installing. A mismatching file is
                        // deleted so a later silent check will not reuse it.
                        if (Md5Utils.verifyMd5(pendingAppInfo.checksum, file)) {
                            LogManager.debug(TAG, ":download start install");
                            LogManager.logVerbose("download", "start install");
                            InstallUtil.installApk(activity, file);
                        } else {
                            LogManager.debug(TAG, ":checkMD5 failure!!!!");
                            file.delete();
                            ToastUtil.show(Toast.makeText(activity, "下载安装包失败", Toast.LENGTH_SHORT));
                            //强制更新时关闭当前页面
                            if (pendingAppInfo.forceUpdate) {
                                activity.finish();
                            }
                        }
                    }

                    // The dialog is dismissed only while the activity is alive. After
                    // activity.finish() above, isFinishing() returns true, so this step is skipped
                    // in the forced-update failure case.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

        }
    };

    /**
     * Show download message box
     */
    void showProgressDialog() {

        // Posted to the main handler because ProgressDialog is a view and must be built on the UI
        // thread, whichever thread calls startDownload.
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activityRef == null) return;
                    progressDialog = new ProgressDialog(activityRef.get());
                    progressDialog.setMax(100);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setTitle("下载进度");
                    // Resets the bar to zero by adding the negative of the current progress. On a
                    // new dialog the progress is already zero.
                    progressDialog.incrementProgressBy(-progressDialog.getProgress());
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * 获取当前应用版本号
     */
    private static int getVersionCode(Context context) {
        int versionCode = 1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            LogManager.logError(TAG, e.getMessage(), e);
        }
        return versionCode;
    }

    /**
     * true means the version check completed, whether or not an update was found. false means the
     * request or parsing failed.
     */
    public interface ResultCallback {
        void onResult(boolean result);
    }

    /**
     * onProgress receives a percentage from 0 to 100. onFinish receives the DownloadManager status
     * unchanged.
     */
    public interface DownloadListener2 {
        void onStart();

        void onProgress(int value);

        void onFinish(int status);
    }

    /**
     * ignoreUnknown lets the server add fields without breaking parsing. requestUpdateInfo treats
     * the response as successful only when ret is true and status is 0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @GeneratedAnnotation
    public
    static class UpdateInfo {
        public String wtid;
        public boolean ret;
        public int status;
        public NewAppInfo data;
        public String msg;
    }
}
