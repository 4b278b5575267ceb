/*
 * Takes screenshots of a WebView, a ScrollView, any View or the whole screen, crops them and saves
 * them to the system photo album and/or a cache folder. Each capture path draws or reads pixels
 * into a Bitmap inside a runnable posted to the handler from HandlerUtil.getMainHandler(). The
 * bitmap then goes to a CropTask and then a SaveTask, both submitted to TaskExecutor's executor,
 * and results reach ShotOptions.callback. Whole-screen capture on Lollipop and later is split in
 * two: captureActivity launches the system consent intent, and the host activity must forward its
 * result to onActivityResult. One ShotOptions object is shared and changed along the way:
 * startTime, savePath, clipRect and format may all be rewritten.
 */
package com.evsafen.sdk.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * 截图工具：截取View、WebView、ScrollView或整个屏幕，并保存到系统相册或缓存目录
 */
public class ScreenShotTools {
    /**
     * 截webView
     *
     * @param webView
     * @param options
     */
    public static void captureWebView(WebView webView, ShotOptions options) {
        // webViewMode selects drawing the whole web content, including parts scrolled out of view;
        // otherwise only the view's measured area is drawn through captureView. Before KitKat the
        // content is taken with capturePicture; from KitKat on the WebView draws itself into a
        // bitmap sized to its scaled content.
        if (options.webViewMode) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                captureWebViewPicture(webView, options);
            } else {
                captureWebViewContent(webView, options);
            }
        } else {
            ScreenShotTools.captureView(webView, options);
        }
    }

    /**
     * 获取状态栏高度
     */
    private static int getStatusBarHeight() {
        Resources resources = ApplicationUtil.getApplication().getResources();
        // getIdentifier returns 0 when the system dimension is not found, so result stays 0 and no
        // status bar offset is applied.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int result = 0;
        if (resourceId > 0) {
            result = ApplicationUtil.getApplication().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * 快照存放的目录
     *
     * @return
     */
    private static File getScreenShotDir() {
        // The "screenshots" folder under the app cache dir is not created here; saveToCache
        // creates it with mkdirs when saving.
        File cacheDir = new File(ApplicationUtil.getApplication().getCacheDir(), "screenshots");
        return cacheDir;
    }

    /**
     * 通过capturePicture截取WebView内容
     */
    private static void captureWebViewPicture(final WebView webView, final ShotOptions options) {
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The capture runs inside the posted runnable, so the WebView is read on that
                // handler's thread and the crop and save work goes to the executor afterwards.
                Picture picture = webView.capturePicture();
                // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height,
                // so an empty picture is reported as ScreenShotFailed before any bitmap is made.
                if (picture.getWidth() <= 0
                        || picture.getHeight() <= 0) {
                    if (options.callback != null) {
                        options.callback.onError(ErrorCode.ScreenShotFailed,
                                "webvie content is empty", null);
                    }
                    return;
                }
                // RGB_565 takes 2 bytes per pixel and has no alpha; a 1080 by 5000 page needs
                // about 10.8 MB instead of 21.6 MB with ARGB_8888.
                final Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(),
                        picture.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                picture.draw(canvas);
                if (bitmap == null) {
                    if (options.callback != null) {
                        options.callback.onError(ErrorCode.ScreenShotFailed,
                                "src bitmap is null", null);
                    }
                    return;
                }
                CropTask task = new CropTask(bitmap, options);
                TaskExecutor.getExecutor().submit(task);
            }
        });
    }

    private static int getContentWidth(WebView webView) {
        // The measured width is the fallback result. If getContentWidth cannot be found on WebView
        // or the reflective call throws, the stack trace is printed and the measured width is
        // returned.
        int width = webView.getMeasuredWidth();
        Method method = null;
        try {
            //noinspection JavaReflectionMemberAccess
            method = WebView.class.getDeclaredMethod("getContentWidth");
            try {
                width = (Integer) method.invoke(webView);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return width;
    }

    private static void captureWebViewContent(final WebView webView, final ShotOptions options) {
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                float scale = webView.getScale(); //获取缩放比例
                // Content sizes are multiplied by the zoom scale to get bitmap pixels, and the
                // cast truncates: a content height of 1333 at scale 1.5 gives 1999.5, stored as
                // 1999 rows.
                int webViewContentHeight = (int) (webView.getContentHeight() * scale); //webViewContent为webview高
                int webViewContentWidth = (int) (getContentWidth(webView) * scale); //webViewWidth为webview宽
                // A page with no content yet gives zero here, which is reported as an error
                // instead of letting createBitmap throw.
                if (webViewContentHeight <= 0
                        || webViewContentWidth <= 0) {
                    if (options.callback != null) {
                        options.callback.onError(ErrorCode.ScreenShotFailed,
                                "webvie content is empty", null);
                    }
                    return;
                }
                Bitmap bitmap = Bitmap.createBitmap(webViewContentWidth,
                        webViewContentHeight, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                webView.draw(canvas);
                if (bitmap == null) {
                    if (options.callback != null) {
                        options.callback.onError(ErrorCode.ScreenShotFailed,
                                "src bitmap is null", null);
                    }
                    return;
                }
                CropTask task = new CropTask(bitmap, options);
                TaskExecutor.getExecutor().submit(task);
            }
        });
    }

    public static void captureView(final View view, final ShotOptions options) {
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // A view that has not been measured gives 0 here, and createBitmap then throws
                // IllegalArgumentException inside the runnable, so no callback is reached.
                int w = view.getMeasuredWidth();
                int h = view.getMeasuredHeight();
                // ARGB_8888 keeps transparency at 4 bytes per pixel, so a 1080 by 1920 view needs
                // about 8.3 MB.
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                view.draw(canvas);
                if (bitmap == null) {
                    if (options.callback != null) {
                        options.callback.onError(ErrorCode.ScreenShotFailed,
                                "src bitmap is null", null);
                    }
                    return;
                }
                CropTask task = new CropTask(bitmap, options);
                TaskExecutor.getExecutor().submit(task);
            }
        });
    }

    /**
     * 请用户自己对ScrollView进行绘制
     * 包括内部child View计算过大小和位置
     *
     * @param scrollView
     * @param options
     */
    private static void captureScrollViewContent(
            final ScrollView scrollView,
            final ShotOptions options) {
        HandlerUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                int h = 0;
                // 获取scrollview实际高度
                for (int i = 0; i < scrollView.getChildCount(); i++) {
                    h += scrollView.getChildAt(i).getMeasuredHeight();
                }
                Bitmap bitmap = Bitmap.createBitmap(scrollView.getMeasuredWidth(), h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The canvas is filled white first, so transparent areas of the content come out
                // white and not transparent in the image.
                canvas.drawColor(Color.parseColor("#ffffff"));
                scrollView.draw(canvas);
                if (bitmap == null) {
                    if (options.callback != null) {
                        options.callback.onError(ErrorCode.ScreenShotFailed,
                                "src bitmap is null", null);
                    }
                    return;
                }
                CropTask task = new CropTask(bitmap, options);
                TaskExecutor.getExecutor().submit(task);
            }
        });
    }


    public static void captureScrollView(ScrollView scrollView, ShotOptions options) {
        // The same webViewMode flag used for WebView selects full-content drawing for a
        // ScrollView.
        if (options.webViewMode) {
            captureScrollViewContent(scrollView, options);
        } else {
            ScreenShotTools.captureView(scrollView, options);
        }
    }

    public static void captureActivity(Activity activity, ShotOptions options) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // startTime is set to the launch moment here and turned into the elapsed consent time
            // in processProjectionResult. The options reach that method only through
            // ScreenShotHelper.getRequest, which is keyed by request code.
            options.startTime = System.currentTimeMillis();
            MediaProjectionManager manager = (MediaProjectionManager) activity
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent captureIntent = manager.createScreenCaptureIntent();
            activity.startActivityForResult(captureIntent, options.requestCode);
        } else {
            // Before Lollipop the decor view is drawn, which covers only this activity's own
            // window and not other apps or system bars.
            ScreenShotTools.captureView(activity.getWindow().getDecorView(), options);
        }
    }

    /**
     * 处理屏幕截图结果
     *
     * @param activity
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A result with no data returns here without calling any callback.
        if (data == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            processProjectionResult(activity, data, requestCode, resultCode);
        }
    }

    /**
     * 处理录屏结果
     *
     * @param activity
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void processProjectionResult(Activity activity, Intent data, int requestCode, int resultCode) {
        // Only an approved request with code 20001 goes on; any other code or a denied request
        // returns without a callback.
        if (data != null && resultCode == Activity.RESULT_OK && requestCode == 20001) {
            final ShotOptions options = ScreenShotHelper.getRequest(requestCode);
            if (options == null) {
                return;
            }
            // startTime changes from a timestamp to an elapsed time: launched at 1000 ms and
            // answered at 1350 ms gives 350, which later selects the 200 ms delayed read.
            options.startTime = System.currentTimeMillis() - options.startTime;
            // The reader and the virtual display both take the default display's size in pixels,
            // so one frame matches the screen.
            int mImgWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
            int mImgHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            final MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, data);
            // With maxImages 1 the reader holds at most one frame, and acquireLatestImage returns
            // the newest.
            final ImageReader imageReader = ImageReader.newInstance(mImgWidth, mImgHeight, PixelFormat.RGBA_8888, 1);
            // AUTO_MIRROR makes the virtual display copy the default display's content into the
            // reader's surface; no display callback is given.
            final VirtualDisplay virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror",
                    mImgWidth, mImgHeight, Resources.getSystem().getDisplayMetrics().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(), null, null);
            final Handler handler = HandlerUtil.getMainHandler();
            // Passing the handler makes onImageAvailable run on that handler's thread. Each
            // available frame posts one runnable; a run that happens after the reader was closed
            // gets IllegalStateException from acquireLatestImage and returns without a callback.
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(final ImageReader imageReader) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            final String savePath = options.savePath;
                            final ScreenShotHelper.ScreenShotCallback callback = options.callback;
                            Image image;
                            try {
                                image = imageReader.acquireLatestImage();
                            } catch (IllegalStateException e) {
                                releaseProjection(virtualDisplay, imageReader, mediaProjection);
                                return;
                            }
                            if (image == null) {
                                if (callback != null) {
                                    callback.onError(ErrorCode.ScreenShotFailed,
                                            String.format("读取Image失败:image is null"), null);
                                }
                                releaseProjection(virtualDisplay, imageReader, mediaProjection);
                                return;
                            }
                            // A row in the plane buffer can hold more bytes than the visible
                            // pixels. With width 1080, pixelStride 4 and rowStride 4352,
                            // rowPadding is 4352 - 4320 = 32 bytes, and the bitmap is made 1080 +
                            // 32 / 4 = 1088 pixels wide, so copyPixelsFromBuffer can copy the
                            // buffer row for row.
                            int width = image.getWidth();
                            int height = image.getHeight();
                            final Image.Plane[] planes = image.getPlanes();
                            final ByteBuffer bufferData = planes[0].getBuffer();
                            int pixelStride = planes[0].getPixelStride();
                            int rowStride = planes[0].getRowStride();
                            int rowPadding = rowStride - pixelStride * width;
                            Bitmap bitmap;
                            try {
                                // The pixelStride check keeps the width formula from dividing by
                                // zero.
                                bitmap = Bitmap.createBitmap(
                                        pixelStride == 0 ? width : (width + rowPadding / pixelStride),
                                        height,
                                        Bitmap.Config.ARGB_8888
                                );
                            } catch (IllegalArgumentException e) {
                                if (callback != null) {
                                    callback.onError(ErrorCode.ScreenShotFailed,
                                            String.format("创建bitmap失败:%s", e.getMessage()), e);
                                }
                                releaseProjection(virtualDisplay, imageReader, mediaProjection);
                                return;
                            }
                            if (bitmap == null && callback != null) {
                                callback.onError(ErrorCode.ScreenShotFailed,
                                        "bit map is null", null);
                                releaseProjection(virtualDisplay, imageReader, mediaProjection);
                                return;
                            }

                            try {
                                // copyPixelsFromBuffer throws when the buffer holds fewer bytes
                                // than the bitmap needs. That error is reported and ends the
                                // capture.
                                bitmap.copyPixelsFromBuffer(bufferData);
                            } catch (IllegalStateException e) {
                                if (callback != null) {
                                    callback.onError(ErrorCode.ScreenShotFailed,
                                            String.format("创建bitmap失败:%s", e.getMessage()), e);
                                }
                                releaseProjection(virtualDisplay, imageReader, mediaProjection);
                                return;
                            }
                            if (TextUtils.isEmpty(options.savePath)) {
                                // The default folder is filled in here as well as in CropTask, and
                                // it stays stored in the shared options.
                                options.savePath = getScreenShotDir().getAbsolutePath();
                            }
                            // From API 24 the default clip rectangle covers the real image width,
                            // leaving out the padding columns on the right. A caller-supplied
                            // clipRect is kept as given.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                if (options.clipRect == null) {
                                    options.clipRect = new RectF(0, 0, width, height);
                                }
                            }
                            // The crop works on the bitmap's copied pixels, not on the reader's
                            // buffer, so the reader can be released right after submitting.
                            CropTask task = new CropTask(bitmap, options);
                            TaskExecutor.getExecutor().submit(task);
                            // The virtual display, the reader and the projection are released here
                            // and on every earlier return.
                            releaseProjection(virtualDisplay, imageReader, mediaProjection);
                        }
                    };
                    // 请求到返回超过200ms时，延迟200ms再读取图像
                    if (options.startTime > 200) {
                        // The value compared is the elapsed consent time from above: 350 ms posts
                        // the read 200 ms later, while 150 ms posts it at once.
                        handler.postDelayed(runnable, 200);
                    } else {
                        handler.post(runnable);
                    }

                }
            }, handler);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void releaseProjection(VirtualDisplay virtualDisplay, ImageReader imageReader,
                                          MediaProjection mediaProjection) {
        // The virtual display is released before the reader whose surface it draws into is closed,
        // and the projection is stopped last.
        virtualDisplay.release();
        imageReader.close();
        mediaProjection.stop();
    }

    /**
     * One mutable object carries a request through capture, crop and save. processProjectionResult
     * and CropTask may fill in savePath and clipRect, and SaveTask may rewrite format to PNG.
     */
    public static class ShotOptions {
        /**
         * 裁剪图片，为null表示截取整个屏幕
         */
        public RectF clipRect;
        /**
         * 裁剪区域的纵坐标是否加上状态栏高度
         */
        public boolean includeStatusBar = true;
        /**
         * 截图回调
         */
        public ScreenShotHelper.ScreenShotCallback callback;
        /**
         * 保存路径
         */
        public String savePath;
        /**
         * 图片质量
         */
        public int quality = 100;
        /**
         * 图片输出格式
         */
        public Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        /**
         * 截图结果保存位置
         */
        public SavePosition savePosition;
        /**
         * 请求码
         */
        public int requestCode;

        /**
         * When true, WebView and ScrollView captures draw their whole content instead of only the
         * measured view area.
         */
        public boolean webViewMode;

        /**
         * Holds the launch timestamp until processProjectionResult replaces it with the elapsed
         * milliseconds.
         */
        private long startTime = 0;
    }

    /**
     * SaveTask.run treats a null savePosition the same as SystemPhotoDirectoryAndCache and saves
     * to both places.
     */
    public static enum SavePosition {
        OnlySystemPhotoDirectory, /* 只保存到系统相册 */
        SystemPhotoDirectoryAndCache, /* 保存到系统相册并在缓存目录中保存一份 */
        OnlyCache, /* 只保存到缓存目录 */
    }

    /**
     * Passed as the first argument of callback.onError, so callers can tell a failed capture from
     * a failed album or file save.
     */
    public enum ErrorCode {
        ScreenShotFailed, /* 截图失败 */
        SaveImageToSystemPhotoFailed, /* 保存至系统相册失败 */
        SaveImageToCacheFailed, /* 保存至缓存失败 */
    }

    /**
     * 裁剪bitmap
     */
    private static class CropTask implements Runnable {
        private Bitmap bitmap;
        private ShotOptions options;

        public CropTask(Bitmap bitmap, ShotOptions options) {
            this.bitmap = bitmap;
            this.options = options;
        }


        @Override
        public void run() {
            Bitmap clipBitmap;
            try {
                // Without clipRect the whole bitmap is copied. With one, the top edge is shifted
                // down by the status bar height when includeStatusBar is true: clipRect (0, 100,
                // 500, 600) with a 72 px status bar gives x 0, y 172, width 500, height 500. The
                // float edges are truncated to int.
                if (options.clipRect == null) {
                    clipBitmap = Bitmap.createBitmap(bitmap);
                } else {
                    int x = (int) options.clipRect.left;
                    int y = (int) options.clipRect.top +
                            (options.includeStatusBar ? getStatusBarHeight() : 0);
                    int width = (int) options.clipRect.width();
                    int height = (int) options.clipRect.height();
                    clipBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
                }
            } catch (Exception e) {
                if (options.callback != null) {
                    options.callback.onError(ErrorCode.ScreenShotFailed,
                            String.format("create bitmap error:%s", e.getMessage()),
                            e);
                }
                return;
            }
            if (clipBitmap == null) {
                if (options.callback != null) {
                    options.callback.onError(ErrorCode.ScreenShotFailed,
                            "created bitmap is null",
                            null);
                }
                return;
            }
            // For View, WebView and ScrollView captures this is where an empty savePath gets the
            // cache folder default.
            if (TextUtils.isEmpty(options.savePath)) {
                options.savePath = getScreenShotDir().getAbsolutePath();
            }
            // Only the cropped bitmap goes on; SaveTask recycles it after saving.
            SaveTask task = new SaveTask(clipBitmap, options);
            TaskExecutor.getExecutor().submit(task);
        }
    }


    /**
     * save bitmap to system photo album and/or cache directory
     */
    private static class SaveTask implements Runnable {
        /**
         * Holds the outcome of one save target: the URI of the saved image and whether that save
         * worked.
         */
        private class SaveResult {
            Uri uri;
            boolean success;
        }

        private Bitmap bitmap;
        private ShotOptions options;

        public SaveTask(Bitmap bitmap, ShotOptions options) {
            this.bitmap = bitmap;
            this.options = options;
        }

        private SaveResult saveToSystemPhotos(Bitmap bitmap, ShotOptions options) {
            SaveResult saveResult = new SaveResult();
            // A random UUID makes each album entry's name unique, and the same string is used as
            // title and description.
            String displayName = "shotapp_screenthos_" + UUID.randomUUID();
            // insertImage returns the new entry's content URI as a string, or null when the insert
            // fails. Only a non-empty result counts as a success.
            String resultPath = MediaStore.Images.Media.insertImage(
                    ApplicationUtil.getApplication().getContentResolver(),
                    bitmap,
                    displayName,
                    displayName);
            if (!TextUtils.isEmpty(resultPath)) {
                Uri uri = Uri.parse(resultPath);
                // The media scanner broadcast is sent for the new URI so gallery apps can see the
                // image.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(uri);
                ApplicationUtil.getApplication().sendBroadcast(intent);
                saveResult.uri = uri;
                saveResult.success = true;
            } else {
                if (options.callback != null) {
                    options.callback.onError(ErrorCode.SaveImageToSystemPhotoFailed,
                            "保存系统相册失败", null);
                }
                saveResult.success = false;
            }
            return saveResult;
        }

        private SaveResult saveToCache(Bitmap bitmap, ShotOptions options) {
            BufferedOutputStream bos = null;
            SaveResult saveResult = new SaveResult();
            String saveTo = options.savePath;
            ScreenShotHelper.ScreenShotCallback callback = this.options.callback;
            // The return value of mkdirs is not checked; the second exists check is what finds out
            // whether the folder could be made.
            File savePath = new File(saveTo);
            if (!savePath.exists()) {
                savePath.mkdirs();
            }
            if (!savePath.exists()) {
                if (callback != null) {
                    callback.onError(ErrorCode.SaveImageToCacheFailed,
                            String.format("创建目录失败:%s", saveTo),
                            null);
                }
                saveResult.success = false;
                return saveResult;
            }
            String extend;
            // Any format other than JPEG or WEBP goes to the default branch, which also sets
            // options.format to PNG so the compressed bytes match the .png extension.
            switch (options.format) {
                case JPEG:
                    extend = ".jpg";
                    break;
                case WEBP:
                    extend = ".webp";
                    break;
                case PNG:
                default:
                    options.format = Bitmap.CompressFormat.PNG;
                    extend = ".png";
                    break;
            }
            // A random UUID file name keeps repeated screenshots in the same folder from
            // overwriting each other.
            File imageFile = new File(savePath, UUID.randomUUID() + extend);
            try {
                bos = new BufferedOutputStream(new FileOutputStream(imageFile));
                // quality runs from 0 to 100; PNG is lossless and ignores it, so it only matters
                // for JPEG and WEBP.
                bitmap.compress(options.format, options.quality, bos);
                bos.flush();
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(ErrorCode.SaveImageToCacheFailed,
                            String.format("bitmap保存文件失败:%s", e.getMessage()),
                            e);
                }
                saveResult.success = false;
                return saveResult;
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            saveResult.success = true;
            saveResult.uri = Uri.fromFile(imageFile);
            return saveResult;
        }

        @Override
        public void run() {
            SaveResult saveSystemResult;
            SaveResult saveCacheResult;
            // In the OnlyCache branch saveSystemResult holds the cache result. When both targets
            // are used, the overall save works if either half worked, and the album URI is
            // preferred. A failed half still sends its own onError even when the overall result is
            // a success.
            if (options.savePosition == SavePosition.OnlySystemPhotoDirectory) {
                saveSystemResult = saveToSystemPhotos(bitmap, options);
            } else if (options.savePosition == SavePosition.OnlyCache) {
                saveSystemResult = saveToCache(bitmap, options);
            } else {
                saveSystemResult = saveToSystemPhotos(bitmap, options);
                saveCacheResult = saveToCache(bitmap, options);
                saveSystemResult.success = saveSystemResult.success || saveCacheResult.success;
                //如果保存系统相册失败，使用保存到cache的uri
                saveSystemResult.uri = saveSystemResult.uri != null ?
                        saveSystemResult.uri : saveCacheResult.uri;
            }
            ScreenShotHelper.ScreenShotCallback callback = options.callback;
            // onSuccess gets the URI as a string and is called only when a save worked and a
            // callback is set.
            if (saveSystemResult.success && callback != null) {
                callback.onSuccess(saveSystemResult.uri.toString());
            }
            // The cropped bitmap is recycled once it has been saved, and System.gc asks for its
            // memory to be collected.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
                System.gc();
            }
        }
    }
}
