/*
 * Builds and sends WeChat share requests for text, images, web links and mini programs.
 * shareToWeChat first checks that WeChat is installed and meets an API threshold. It then fills a
 * WXMediaMessage for the requested type and hands a shared "prepared" callback to a worker-handler
 * post or to a new thread that loads and compresses images. That callback blocks on a latch until
 * shareToWeChat has set the scene, transaction and message, then calls sendReq and settles the
 * promise. Full images are copied into a "share" folder in the external cache, which clearCache
 * deletes.
 */
package com.obdetro.react.modules.wxshare;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.wxapi.WXApiManager;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.HandlerUtil;
import com.evsafen.sdk.utils.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class WXShareSender {
  private static final String TAG = "WXShare";
  /**
   * The single shared instance. Per-share state lives only in locals and callbacks, not in fields.
   */
  public static final WXShareSender instance = new WXShareSender();

  private String generateFileName(String imgUrl) {
    long now = System.currentTimeMillis();
    int oss = imgUrl.lastIndexOf("/");
    if (oss < 0) {
      return "" + now;
    }
    int sts = imgUrl.indexOf("?");
    sts = sts < 0 ? imgUrl.length() : sts;
    // The pre-increment moves oss past the '/', so the segment starts after it and an empty
    // segment is caught here.
    if (sts <= ++oss) {
      return "" + now;
    }
    return now + "_" + imgUrl.substring(oss, sts);
  }


  /**
   * Returns the absolute path of a copy in the cache "share" folder. It returns null on empty
   * input, a missing local file, a failed copy or any exception. Anything not starting with "http"
   * is treated as a local path, and both http and https URLs are downloaded.
   */
  private String downloadToCache(String imgUrl) {
    if (imgUrl == null || imgUrl.equals("")) {
      return null;
    }

    File cacheFolder = new File(ApplicationUtil.getApplication().getExternalCacheDir(), "share");
    if (!cacheFolder.exists()) {
      cacheFolder.mkdir();
    }
    File defDst = new File(cacheFolder, generateFileName(imgUrl));
    BufferedSink sink = null;
    Source src = null;
    try {
      if (!imgUrl.startsWith("http")) {
        File dstFile = defDst;
        File source = new File(imgUrl);
        if (source.isFile()) {
          if (FileUtil.copyFile(source, defDst)) {
            return dstFile.getAbsolutePath();
          } else {
            return null;
          }
        } else {
          return null;
        }
      }
      URLConnection connection = new URL(imgUrl).openConnection();

      connection.setConnectTimeout(5000);
      // The response body is streamed straight into the destination file. Both streams are closed
      // in finally, whether or not the write succeeded.
      sink = Okio.buffer(Okio.sink(defDst));

      Source source = Okio.source(connection.getInputStream());
      src = source;
      sink.writeAll(source);
      return defDst.getAbsolutePath();
    } catch (Exception e) {
      return null;
    } finally {
      FileUtil.closeQuietly(src);
      FileUtil.closeQuietly(sink);
    }
  }


  /**
   * Decodes into memory instead of copying, using the same http-prefix rule as downloadToCache.
   * Returns null for empty input, a local path that is not a file, an undecodable image or any
   * exception.
   */
  private Bitmap loadBitmap(String imgUrl) {
    if (imgUrl == null || imgUrl.equals("")) {
      return null;
    }

    InputStream is = null;
    try {
      if (!imgUrl.startsWith("http")) {
        File f0 = new File(imgUrl);
        if (f0.isFile()) {
          return BitmapFactory.decodeFile(f0.getAbsolutePath());
        }
        return null;
      }
      URLConnection connection = new URL(imgUrl).openConnection();
      connection.setConnectTimeout(5000);
      is = connection.getInputStream();
      return BitmapFactory.decodeStream(is);
    } catch (Exception e) {
      return null;
    } finally {
      FileUtil.closeQuietly(is);
    }
  }


  /**
   * Returns true once the request is built and the latch is released. It returns false only after
   * rejecting the promise. Rejection codes are: "0" not installed, "1" below the API threshold,
   * "4" missing or bad parameter, "2" unknown type, "3" unknown target, "5" sendReq returned
   * false, "6" preparation failed.
   */
  public boolean shareToWeChat(final String target, final String type, ReadableMap args, final Promise promise) {
    if (!WXApiManager.getApi().isWXAppInstalled()) {
      promise.reject("0", "Unsupported share type " + target);
      return false;
    }

    boolean supportTimeline = supportsTimeline();
    if (!supportTimeline) {
      promise.reject("1", "Unsupported share type " + target);
      return false;
    }

    final WXMediaMessage msg = new WXMediaMessage();
    final SendMessageToWX.Req req = new SendMessageToWX.Req();
    // Media preparation on another thread may finish before target and transaction are set, so
    // prepared waits on this latch until the countDown at the end of this method.
    final CountDownLatch latch = new CountDownLatch(1);

    final Callback prepared = new Callback() {
      @Override
      public void invoke(Object... args) {
        try {
          // An interrupt is only logged; execution then falls through to sending as if the latch
          // had opened.
          latch.await();
        } catch (InterruptedException e) {
          LogManager.logError(TAG, e.toString());
        }

        // Status 0 means preparation succeeded. Any other value, such as the 1 passed by the fetch
        // helpers, rejects with "6" without sending.
        int status = (int) args[0];
        if (status == 0) {
          boolean result = WXApiManager.getApi().sendReq(req);
          if (!result) {
            promise.reject("5", "Send share fail ");
          } else {
            promise.resolve("success");
          }
        } else {
          promise.reject("6", "Send share fail ");
        }
      }
    };

    // Each branch validates its keys, fills msg and starts exactly one path that ends in prepared:
    // either a worker-handler post or a fetch thread. Every early return happens before such a
    // path is started.
    switch (type) {
      case "text":
        if (!args.hasKey("text")) {
          promise.reject("4", "Missing necessary param text");
          return false;
        }
        WXTextObject textObj = new WXTextObject();
        textObj.text = args.getString("text");
        msg.mediaObject = textObj;
        msg.description = textObj.text;
        HandlerUtil.getWorkerHandler().post(new Runnable() {
          @Override
          public void run() {
            prepared.invoke(0);
          }
        });
        break;

      case "image":
        if (!args.hasKey("imageUrl")) {
          promise.reject("4", "Missing necessary param imageUrl");
          return false;
        }
        final String imageUri = args.getString("imageUrl");
        String thumbRawUri = args.hasKey("thumb") ? args.getString("thumb") : null;
        final String thumbUri = thumbRawUri;

        final WXImageObject imgObj = new WXImageObject();
        msg.mediaObject = imgObj;

        // The thumbnail comes from the separate "thumb" key, not from the full image; without that
        // key the image goes out with no thumbData. Setting description after the thread starts is
        // harmless, because prepared reads msg only after the latch opens.
        fetchImageAsync(thumbUri, imageUri, prepared, msg, imgObj);
        if (args.hasKey("text")) {
          msg.description = args.getString("text");
        }
        break;

      case "link":
        if (!args.hasKey("linkUrl")) {
          promise.reject("4", "Missing necessary param linkUrl");
          return false;
        }
        String linkUrl = args.getString("linkUrl");
        WXWebpageObject linkObj = new WXWebpageObject();
        msg.mediaObject = linkObj;
        linkObj.webpageUrl = linkUrl;

        if (args.hasKey("thumb")) {
          String thumb = args.getString("thumb");
          fetchThumbAsync(thumb, prepared, msg);
        } else {
          HandlerUtil.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
              prepared.invoke(0);
            }
          });
        }

        if (args.hasKey("title")) {
          msg.title = args.getString("title");
        }

        if (args.hasKey("description")) {
          msg.description = args.getString("description");
        }

        break;

      case "mini_program":
        if (!args.hasKey("webpageUrl") ) {
          promise.reject("4", "Missing necessary param miniProgrameWebPageUrl");
          return false;
        }

        if (!args.hasKey("username") ) {
          promise.reject("4", "Missing necessary param userName");
          return false;
        }

        if (!args.hasKey("thumb") ) {
          promise.reject("4", "Missing necessary param thumb");
          return false;
        }

        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        msg.mediaObject = miniProgram;
        miniProgram.webpageUrl = args.getString("webpageUrl");
        String thumb = args.getString("thumb");
        // Only an http prefix is fetched remotely; anything else is a file: URI or a plain local
        // path, as taken elsewhere.
        if( thumb.startsWith("http") ) {
          fetchThumbAsync(thumb, prepared, msg);
        } else {
          // A "file:" prefix is parsed as a URI so its path maps to a File; any other string is
          // used directly as a path. A non-file path rejects before anything is posted, and a
          // valid one is decoded synchronously here.
          File f0 = thumb.startsWith("file:") ? new File(URI.create(thumb)) : new File(thumb);
          if (!f0.isFile()) {
            promise.reject("4", "Illegal thumb param: " + f0.getAbsolutePath());
            return false;
          }
          msg.setThumbImage(BitmapFactory.decodeFile(f0.getAbsolutePath()));
          HandlerUtil.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
              prepared.invoke(0);
            }
          });
        }

        miniProgram.userName = args.getString("username");

        if( args.hasKey("title") ) {
          msg.title = args.getString("title");
        }

        if( args.hasKey("description") ) {
          msg.description = args.getString("description");
        }

        if( args.hasKey("path") ) {
          miniProgram.path = args.getString("path");
        }

        if( args.hasKey("miniprogramType") ) {
          miniProgram.miniprogramType = args.getInt("miniprogramType");
        }

        break;
      default:
        promise.reject("2", "type " + type + " not supported yet");
        return false;  //暂时未实现
    }
    // scene selects the destination: chat session, timeline, or favorites.
    switch (target) {
      case "weixin":
        req.scene = SendMessageToWX.Req.WXSceneSession;
        break;
      case "weixin_circle":
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        break;
      case "weixin_favorite":
        req.scene = SendMessageToWX.Req.WXSceneFavorite;
        break;
      default:
        promise.reject("3", "Unsupported share type " + target);
    }

    // Tags the request with its type and the current millis; see appendTimestamp.
    req.transaction = appendTimestamp(type);
    req.message = msg;

    // Releases prepared. Every field of req is set by this point, so sendReq never sees a
    // half-built request.
    latch.countDown();
    return true;
  }

  /**
   * Deletes the whole "share" folder that downloadToCache writes to. Does nothing when the
   * external cache directory is unavailable.
   */
  public static void clearCache() {
    Application app = ApplicationUtil.getApplication();
    File cacheDir = app.getExternalCacheDir();
    if(cacheDir == null){ return; }
    File shareDir = new File(cacheDir, "share");
    if (shareDir.exists()) {
      FileUtil.deleteRecursively(shareDir);
    }
  }

  public boolean supportsTimeline() {
    // Compares the API level reported by the installed WeChat with a fixed minimum. shareToWeChat
    // applies this as a gate for every target, not only the timeline.
    return WXApiManager.getApi().getWXAppSupportAPI() >= 620823552;
  }

  private void fetchThumbAsync(final String thumbUri, final Callback callback, final WXMediaMessage msg) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        Bitmap bitmap = loadBitmap(thumbUri);
        // A thumbnail that fails to load is not an error; the message simply has no thumbData.
        // Only a failed compression reports status 1.
        if (bitmap != null) {
          byte[] imgData = compressThumb(bitmap, true, 32);
          if (imgData == null) {
            callback.invoke(1);
            return;
          }
          msg.thumbData = imgData;
        }
        callback.invoke(0);
      }
    }).start();
  }

  private void fetchImageAsync(final String thumbUri, final String imageUri, final Callback callback, final WXMediaMessage msg, final WXImageObject imgObj) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        LogManager.logDebug(TAG, "imageUri:" + imageUri);
        final Bitmap bitmap = loadBitmap(thumbUri);//主要用来生成略缩图
        final String imagePath = downloadToCache(imageUri);//路径
        // If the full image cannot be cached, preparation ends with status 1, which becomes
        // rejection "6".
        if(imagePath == null){ callback.invoke(1); return; }

        if (imgObj != null) {
          imgObj.setImagePath(imagePath);
        }
        if (bitmap != null) {
          // compressThumb recycles the bitmap here, so it must not be used after this call.
          msg.thumbData = compressThumb(bitmap, true, 32);
        }
        callback.invoke(0);
      }
    }).start();
  }

  // Encodes the bitmap as JPEG, lowering the quality step by step until it fits within limit KB
  private byte[] compressThumb(Bitmap bitmap, boolean recycle, int limit) {
    int quality = 100;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
    // Each pass re-encodes at the current quality and then lowers it by 10. Size is compared in
    // whole KB using integer division, so with limit 32 anything under 33 × 1024 bytes passes. The
    // loop also stops once quality reaches 0.
    while (bytes.toByteArray().length / 1024 > limit && quality > 0) {
      bytes.reset();
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
      quality -= 10;
    }
    if (recycle) {
      bitmap.recycle();
    }
    byte[] thumb = bytes.toByteArray();
    try {
      bytes.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return quality < 0 ? null : thumb;
  }

  public boolean isInstalled() {
    return WXApiManager.getApi().isWXAppInstalled();
  }

  /**
   * A null type yields just the millis, such as "1700"; otherwise the type is prepended, as in
   * "link1700".
   */
  public static String appendTimestamp(String type){
    if( type == null ){
      return String.valueOf(System.currentTimeMillis());
    }else{
      return type+System.currentTimeMillis();
    }
  }
}
