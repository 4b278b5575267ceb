/*
 * Native React module that compresses local images and posts them, with form fields and headers,
 * as one multipart request. Each bridge call becomes a task object queued on a single-thread
 * executor. The task validates and converts the JS arguments, calls getImageItem for each image,
 * then hands off to upload or uploadAutoCompress. Those methods write each processed image to an
 * upload-*.jpg cache file, emit a compressedImageInfo event, and enqueue an OkHttp call whose
 * callback settles the promise and cleans the cache files. Running calls are kept in mHttpCalls by
 * id so cancel can reach them.
 */
package com.obdetro.react.modules.imageuploader;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.facebook.common.internal.Predicate;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.obdetro.react.common.exception.ErrorType;
import com.obdetro.react.utils.BitmapUtils;
import com.obdetro.react.utils.ReactEventSender;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@SuppressWarnings("unused")
public class ImageUploaderModule extends ReactContextBaseJavaModule {

  private static final String TAG = "ImageUploaderModule";

  private static final String KEY_URI = "uri";

  /**
   * 压缩图片的质量(1~100): 输入参数,默认100
   */
  private static final String KEY_QUALITY = "quality";
  /**
   * 压缩图片的宽度: 输入参数,默认-1
   */
  private static final String KEY_MAX_WIDTH = "maxWidth";
  /**
   * 压缩图片的高度: 输入参数,默认-1
   */
  private static final String KEY_MAX_HEIGHT = "maxHeight";

  /**
   * Form field name for an image part. When this key is absent, getImageItem uses the
   * caller-supplied default, such as "file0".
   */
  private static final String KEY_FILE_KEY = "fileKey";

  /**
   * Built in initialize from the shared client with 60-second read and write timeouts. It is null
   * until initialize has run.
   */
  private OkHttpClient mOkHttpClient;

  /**
   * Calls still waiting for a response, keyed by the JS-supplied id. Entries are written on the
   * executor thread and removed on OkHttp callback threads, hence the concurrent map. Registering
   * a second upload under an id already present replaces the earlier entry.
   */
  Map<String, Call> mHttpCalls = new ConcurrentHashMap<>();

  /**
   * Zero core threads, at most one worker and an unbounded queue, so tasks run one at a time in
   * submission order and the idle worker exits after 60 seconds. Because upload only enqueues the
   * HTTP call and returns, a cancel queued after an upload finds its call registered, provided
   * that upload got as far as enqueueing.
   */
  private ThreadPoolExecutor mExecutor =
      new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

  public ImageUploaderModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNXImageUploader";
  }

  @Override
  public void initialize() {
    // newBuilder derives a separate client, so these longer timeouts leave the shared client
    // unchanged.
    mOkHttpClient = OkHttpClientProvider.getClient().newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build();
  }

  @SuppressWarnings({"checkstyle:parametername","checkstyle:linelength"})
  @ReactMethod
  public void uploadImage(final String id, final String serverAddress,
      final ReadableMap serverParams,
      final ReadableMap headers,
      final ReadableArray images, final Promise promise) {

    // The work is deferred to the executor so image decoding and file I/O stay off the calling
    // thread. The promise is settled later, either by the task or by the HTTP callback.
    mExecutor.submit(
        new UploadImageTask(this, id, serverAddress, serverParams, headers, images, promise));
  }

  @SuppressWarnings({"checkstyle:parametername","checkstyle:linelength"})
  @ReactMethod
  public void uploadByAutoCompress(final String id, final String serverAddress,
      final ReadableMap serverParams,
      final ReadableMap headers,
      final ReadableArray images, final Promise promise) {

    // Queued the same way as uploadImage, but the task takes the size-driven compression path.
    mExecutor.submit(
        new UploadAutoCompressTask(this, id, serverAddress, serverParams, headers, images,
            promise));
  }

  @ReactMethod
  public void cancel(final String id, final Promise promise) {
    // Runs behind any pending upload tasks, so it executes only after they have registered their
    // calls or failed before doing so.
    mExecutor.submit(new CancelUploadTask(this, id, promise));
  }

  /**
   * 处理图片:等比例按照设定压缩图片(多队少不补),输出按照质量压缩(未设定100)
   */
  private File processPicture(String fileName, int maxWidth, int maxHeight, int quality) {
    // Decodes the image scaled to the requested bounds, applies the rotation read from the file,
    // and writes the result as JPEG at the given quality into a new cache file. Only IOException
    // is caught here, and it is logged. Other exceptions reach CatchingRunnable.onError. The
    // result is null when rotation yields no bitmap, or when an IOException occurs before the
    // cache file object is created.
    Bitmap originBitmap = null;
    Bitmap rotateBitmap = null;
    File cacheFile = null;
    FileOutputStream fos = null;

    try {

      originBitmap = BitmapUtils.scaleImage(fileName, maxWidth, maxHeight);

      int degree = BitmapUtils.readPictureDegree(fileName);
      rotateBitmap = BitmapUtils.rotateBitmap(originBitmap, degree);

      if (rotateBitmap == null) {
        LogManager.logKeyValue(TAG, "processPicture rotateBitmap_is_null");
        return null;
      }

      // The name is "upload-" plus the hex of the UUID's low 64 bits, e.g.
      // upload-9c1e04a7b2d35f68.jpg. deleteImageFile matches exactly this prefix and suffix.
      cacheFile =
          new File(
              getReactApplicationContext().getCacheDir(),
              "upload-" + Long.toHexString(UUID.randomUUID().getLeastSignificantBits()) + ".jpg");

      fos = new FileOutputStream(cacheFile);
      rotateBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
      LogManager.logKeyValue(TAG, "processPicture: degree=" + degree
          + " height=" + rotateBitmap.getHeight()
          + " width=" + rotateBitmap.getWidth()
          + " fileSize=" + cacheFile.length());
    } catch (IOException error) {
      LogManager.logReport(TAG, "process image error", error);

    } finally {
      //回收bitmap空间
      if (originBitmap != null) {
        originBitmap.recycle();
      }
      if (rotateBitmap != null) {
        rotateBitmap.recycle();
      }

      // Closing in finally covers both a successful compress and an exception after the stream was
      // opened. A failure to close is ignored.
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          //ignore
        }
      }
    }

    return cacheFile;
  }

  /**
   * 处理图片:按计算得到的宽高和质量自动压缩图片
   */
  private File processPicture(String fileName) {
    // Picks the target width, height and quality from BitmapUtils.computeScaledSize instead of
    // caller limits. It returns null for a null or missing source, a null parameter array, a
    // failed decode or a failed rotation. Otherwise it returns a new cache file, or the source
    // file itself for small JPEGs.
    if (fileName == null) {
      LogManager.logKeyValue(TAG, "processPicture fileName_is_null");
      return null;
    }

    File originFile = new File(fileName);
    if (!originFile.exists()) {
      LogManager.logKeyValue(TAG, "processPicture sourceFile_not_exists");
      return null;
    }

    Bitmap originBitmap = null;
    Bitmap scaleBitmap = null;
    Bitmap rotateBitmap = null;
    File cacheFile = null;
    FileOutputStream fos = null;

    try {

      //小于500K的jpg图片不压缩
      if (originFile.length() < 1024 * 500 && (fileName.endsWith(".jpg") || fileName
          .endsWith(".jpeg"))) {
        // The shortcut applies when the source is under 512000 bytes (1024 * 500) and its path
        // ends in lowercase .jpg or .jpeg. For example, a 300 KB photo.jpg is sent as is, while a
        // photo.JPG or a 300 KB .png is compressed. The returned source is not an upload-*.jpg
        // cache file, so deleteImageFile does not remove it.
        LogManager
            .logKeyValue(TAG, "file_illegal" + originFile
                .getAbsolutePath());

        return originFile;
      }

      double scale = 100 * 1024 * 1024;

      // A non-null result is read as width, height and quality, in that order.
      double[] compressParam = BitmapUtils
          .computeScaledSize(originFile, scale);

      if (compressParam == null) {
        LogManager.logKeyValue(TAG, "compressParam_is_null");
        return null;
      }
      // The casts truncate, so a computed 1279.8 becomes a width of 1279.
      int width = (int) compressParam[0];
      int height = (int) compressParam[1];
      int quality = (int) compressParam[2];

      LogManager
          .logKeyValue(TAG, String.format("compressParam: width:%s  height:%s  quality:%s", width,
              height, quality));

      originBitmap =
          BitmapUtils.decodeScaledBitmap(
              fileName,
              width,
              height);
      if (originBitmap == null) {
        LogManager.logKeyValue(TAG, "decodeBitmap is_null");
        return null;
      }

      scaleBitmap =
          BitmapUtils.resizeBitmap(originBitmap, width, height);

      // This check allows resizeBitmap to return its own input. Recycling only when the two differ
      // keeps the bitmap that rotation still needs, and scaleBitmap itself is recycled in finally.
      if (originBitmap != scaleBitmap) {
        originBitmap.recycle();
      }

      int degree = BitmapUtils.readPictureDegree(fileName);
      rotateBitmap = BitmapUtils.rotateBitmap(scaleBitmap, degree);

      if (rotateBitmap == null) {
        LogManager.logKeyValue(TAG, "rotateBitmap_is_null");
        return null;
      }

      cacheFile =
          new File(
              getReactApplicationContext().getCacheDir(),
              "upload-" + Long.toHexString(UUID.randomUUID().getLeastSignificantBits()) + ".jpg");

      fos = new FileOutputStream(cacheFile);
      rotateBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
      LogManager.logKeyValue(TAG, "processPicture: degree=" + degree
          + " height=" + rotateBitmap.getHeight()
          + " width=" + rotateBitmap.getWidth()
          + " fileSize=" + cacheFile.length());
    } catch (Throwable error) {
      // Any failure, including out-of-memory, is logged here rather than thrown. If the cache file
      // was already named, the source bytes are copied into it, so the upload still sends the
      // original image. If the failure came earlier, cacheFile stays null and the caller rejects
      // the promise.
      LogManager.logKeyValue(TAG, ThrowableFormatter.formatThrowable(error));
      if (cacheFile != null) {
        boolean copyFile = FileUtil.copyFile(originFile, cacheFile);
        LogManager.logKeyValue(TAG, "processPicture fail ,use origin file:" + copyFile);
      }

    } finally {
      //回收bitmap空间
      if (scaleBitmap != null) {
        scaleBitmap.recycle();
      }
      if (rotateBitmap != null) {
        rotateBitmap.recycle();
      }
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          //ignore
        }
      }
    }

    return cacheFile;
  }

  /**
   * Builds a multipart form from params plus one part per image, each processed with that image's
   * size and quality limits, then enqueues the POST. It relies on mOkHttpClient, so it must run
   * after initialize. An image that fails processing rejects the promise with EXCEPTION and
   * returns before the event and the request. An empty images list still posts the form fields.
   */
  final void upload(final String id, final Promise promise, final String url,
      Map<String, String> params,
      Map<String, String> headers,
      List<ImageToUpload> images) {

    MultipartBody.Builder formBody = new MultipartBody.Builder();
    formBody.setType(MultipartBody.FORM);

    // A null or empty params map adds no text parts.
    if (params != null && params.size() > 0) {
      for (String key : params.keySet()) {
        formBody.addFormDataPart(key, params.get(key));
      }
    }

    WritableArray fileInfoList = Arguments.createArray();

    for (ImageToUpload image : images) {
      LogManager.logKeyValue(TAG, "process image " + image.toString());
      File compressFile = processPicture(image.fileName, image.maxWidth, image.maxHeight, image.quality);
      if (compressFile == null) {
        promise.reject(ErrorType.EXCEPTION.getCode(), "图片处理失败");
        LogManager.logKeyValue(TAG, "upload图片处理失败");
        return;
      }

      formBody.addFormDataPart(image.fileKey, compressFile.getName(),
          RequestBody.create(MediaType.parse("image/*"), compressFile));

      WritableMap fileInfoMap = Arguments.createMap();
      fileInfoMap.putString("fileName", image.fileName);
      fileInfoMap.putInt("quality", image.quality);
      fileInfoMap.putString("uri", image.originUri);
      // fileLength is the size in bytes of the processed file, not of the source.
      fileInfoMap.putDouble("fileLength", compressFile.length());
      fileInfoList.pushMap(fileInfoMap);
    }

    WritableMap uploadInfo = Arguments.createMap();
    uploadInfo.putArray("files", fileInfoList);
    uploadInfo.putString("id", id);
    // The event is sent before the request starts, so JS receives the file sizes even if the
    // upload later fails or is cancelled.
    ReactEventSender.sendEvent(getReactApplicationContext(),
        getReactApplicationContext().getProjectId(),
        "compressedImageInfo", uploadInfo);

    Request request =
        new Request.Builder().url(url).headers(Headers.of(headers)).post(formBody.build()).build();

    final Call call = mOkHttpClient.newCall(request);
    // The call is registered before enqueue, so a cancel task can find it as soon as this method
    // returns.
    mHttpCalls.put(id, call);
    // Callbacks run on OkHttp's threads. Each path removes the id from mHttpCalls and then deletes
    // the cached upload files. A call cancelled through CancelUploadTask ends in onFailure, which
    // rejects this promise with the network-error code.
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        mHttpCalls.remove(id);

        promise.reject(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(), "网络错误", e);
        LogManager.logReport(TAG, "upload", e);

        deleteImageFile();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        mHttpCalls.remove(id);

        // Success resolves with the raw response body as a string. A non-2xx status rejects with
        // the HTTP code and message in the user-info map.
        if (response.isSuccessful()) {
          promise.resolve(response.body().string());
        } else {
          promise.reject(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(), "图片上传失败",
              Arguments.fromMap(
                  MapBuilder.of("http_code", response.code(),
                      "http_message", response.message())));
          LogManager.logKeyValue(TAG, "upload code: " + response.code() + " message: " + response.message());
        }

        deleteImageFile();
      }
    });
  }

  /**
   * Removes upload-*.jpg files from the cache directory through ImageFileHandle.cleanFiles. The
   * predicate matches only names built like those processPicture generates, so source images and
   * other cache files are left out.
   */
  private void deleteImageFile() {
    ImageFileHandle fileHandle = ImageFileHandle.getInstance();
    fileHandle.cleanFiles(getReactApplicationContext().getCacheDir(), 10, new Predicate<File>() {
      @Override
      public boolean apply(File t) {
        return t != null && t.exists()
            && t.getName().startsWith("upload-") && t
            .getName().endsWith(".jpg");
      }
    });
  }

  /**
   * Same flow as upload, except that each image goes through the size-driven
   * processPicture(String). Per-image maxWidth and maxHeight are therefore ignored, and the
   * reported quality is the requested value, not the computed one. Small JPEGs are sent as their
   * source file.
   */
  final void uploadAutoCompress(final String id, final Promise promise, final String url,
      Map<String, String> params,
      Map<String, String> headers,
      List<ImageToUpload> images) {

    MultipartBody.Builder formBody = new MultipartBody.Builder();
    formBody.setType(MultipartBody.FORM);

    if (params != null && params.size() > 0) {
      for (String key : params.keySet()) {
        formBody.addFormDataPart(key, params.get(key));
      }
    }

    WritableArray fileInfoList = Arguments.createArray();

    for (ImageToUpload image : images) {
      LogManager.logKeyValue(TAG, "process image " + image.toString());
      File compressFile = processPicture(image.fileName);
      if (compressFile == null) {
        promise.reject(ErrorType.EXCEPTION.getCode(), "图片处理失败");
        LogManager.logKeyValue(TAG, "图片处理失败");
        return;
      }

      formBody.addFormDataPart(image.fileKey, compressFile.getName(),
          RequestBody.create(MediaType.parse("image/*"), compressFile));

      WritableMap fileInfoMap = Arguments.createMap();
      fileInfoMap.putString("fileName", image.fileName);
      fileInfoMap.putString("uri", image.originUri);
      fileInfoMap.putInt("quality", image.quality);
      fileInfoMap.putDouble("fileLength", compressFile.length());
      fileInfoList.pushMap(fileInfoMap);
    }

    WritableMap uploadInfo = Arguments.createMap();
    uploadInfo.putArray("files", fileInfoList);
    uploadInfo.putString("id", id);
    ReactEventSender.sendEvent(getReactApplicationContext(),
        getReactApplicationContext().getProjectId(),
        "compressedImageInfo", uploadInfo);

    Request request =
        new Request.Builder().url(url).headers(Headers.of(headers)).post(formBody.build()).build();

    final Call call = mOkHttpClient.newCall(request);
    mHttpCalls.put(id, call);
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        mHttpCalls.remove(id);

        promise.reject(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(), "网络错误", e);
        LogManager.logReport(TAG, "uploadAutoCompress", e);

        deleteImageFile();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        mHttpCalls.remove(id);

        if (response.isSuccessful()) {
          promise.resolve(response.body().string());
        } else {
          promise.reject(ErrorType.REMOTE_SERVICE_UNAVAILABLE.getCode(), "图片上传失败",
              Arguments.fromMap(
                  MapBuilder.of("http_code", response.code(),
                      "http_message", response.message())));
          LogManager.logKeyValue(TAG, "uploadAutoCompress code: " + response.code() + " message: " + response.message());
        }

        deleteImageFile();
      }
    });
  }

  @Override
  public boolean canOverrideExistingModule() {
    // Returning true lets this module replace another registered module that has the same name.
    return true;
  }

  //获取上传image的相关信息
  final ImageToUpload getImageItem(
      ReadableMap readableMap
      , String defaultKey) {
    // Converts one JS image map into an ImageToUpload. It returns null when the map or its uri is
    // missing, the uri resolves to no path, quality is outside 1..100, or a given maxWidth or
    // maxHeight is below 1. Missing optional keys default to quality 100 and to -1 for each size
    // limit. For example, {uri, quality: 0} yields null, and the task drops that image.
    if (readableMap == null || !readableMap.hasKey(KEY_URI)) {
      LogManager.logKeyValue(TAG, "getImageItem options_is_null");
      return null;
    }

    String uriString = readableMap.getString(KEY_URI);
    String fileName =
        BitmapUtils.getPathFromUriString(getReactApplicationContext(), uriString);
    if (TextUtils.isEmpty(fileName)) {
      LogManager.logKeyValue(TAG, "getImageItem file_name_is_null");
      return null;
    }

    ImageToUpload uriItem = new ImageToUpload();

    uriItem.fileName = fileName;
    // defaultKey is "file" plus the entry's index in the JS array. If entry 1 is invalid, the
    // valid entries keep the keys file0 and file2.
    uriItem.fileKey =
        readableMap.hasKey(KEY_FILE_KEY) ? readableMap.getString(KEY_FILE_KEY) : defaultKey;
    uriItem.originUri = uriString;

    if (readableMap.hasKey(KEY_QUALITY)) {
      uriItem.quality = readableMap.getInt(KEY_QUALITY);

      if (uriItem.quality <= 0 || uriItem.quality > 100) {
        LogManager.logKeyValue(TAG, "getImageItem quality_illegal " + uriItem.quality);
        return null;
      }
    } else {
      uriItem.quality = 100;
    }

    if (readableMap.hasKey(KEY_MAX_WIDTH)) {
      uriItem.maxWidth = readableMap.getInt(KEY_MAX_WIDTH);

      if (uriItem.maxWidth < 1) {
        LogManager
            .logKeyValue(TAG, "getImageItem maxWidth_illegal " + uriItem.maxWidth);
        return null;
      }
    } else {
      uriItem.maxWidth = -1;
    }

    if (readableMap.hasKey(KEY_MAX_HEIGHT)) {
      uriItem.maxHeight = readableMap.getInt(KEY_MAX_HEIGHT);

      if (uriItem.maxHeight < 1) {
        LogManager
            .logKeyValue(TAG, "getImageItem maxHeight_illegal " + uriItem.maxHeight);
        return null;
      }
    } else {
      uriItem.maxHeight = -1;
    }

    return uriItem;
  }

  /**
   * Base class for the queued tasks. run wraps execute so nothing thrown escapes to the executor,
   * and it passes the throwable to onError, which subclasses extend to reject their promise.
   * Because this is an inner class, each subclass binds to a module instance through
   * module.super().
   */
  abstract class CatchingRunnable implements Runnable {

    public void onError(Throwable error) {
      LogManager.logReport(TAG, "RunnableCatch", error);
    }

    @Override
    public final void run() {
      try {
        execute();
      } catch (Throwable error) {
        onError(error);
      }
    }

    /**
     * Does the task's work. It may throw, because run catches every Throwable.
     */
    public abstract void execute();
  }

}
