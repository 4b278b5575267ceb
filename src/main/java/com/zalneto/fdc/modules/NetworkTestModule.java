/*
 * Gives JavaScript a single sendRequest call that performs an HTTP request with OkHttp and
 * resolves with the status, message, body text and an optional network-event record. Headers
 * arrive as an array of name/value pairs and must include a content type. The OkHttp client is
 * created lazily on the first request and then reused. Its event listener moves each call's record
 * out of the listener's shared pendingRequests map into logMap, and the response callbacks take it
 * back out and attach it to the result. Network failures resolve with code -1 instead of
 * rejecting, so only bad arguments reject.
 */
package com.zalneto.fdc.modules;

import android.text.TextUtils;

import app.bridge.ArgumentsExt;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.errors.ThrowableFormatter;
import com.evsafen.sdk.network.OkHttpEventListener;
import com.evsafen.sdk.network.OkHttpEventListener.OkHttpRequestModel;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.LogManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.ByteString;

import org.json.JSONObject;

public class NetworkTestModule extends ReactContextBaseJavaModule {
  private static final String CONTENT_TYPE_HEADER_NAME = "content-type";
  private static final String TAG = "NetworkTestModule";

  private OkHttpClient mClient;
  /**
   * Keyed by Call and written by the event listener, then drained by the callbacks; OkHttp runs
   * both on its own threads, hence the concurrent map.
   */
  private Map<Call, OkHttpRequestModel> logMap= new ConcurrentHashMap<>();

  public NetworkTestModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Nullable
  private Headers extractHeaders(@Nullable ReadableArray headersArray) {
    // A null array yields null, which sendRequest rejects. An empty array yields empty headers,
    // which then fail the content-type check.
    if (headersArray == null) {
      return null;
    }
    Headers.Builder headersBuilder = new Headers.Builder();
    int size = headersArray.size();
    for (int i = 0; i < size; i ++) {
      ReadableArray header = headersArray.getArray(i);
      // A single malformed entry, such as ["Accept"] with one element, discards all headers, so
      // the request is rejected.
      if (header == null || header.size() != 2) {
        return null;
      }
      headersBuilder.add(header.getString(0), header.getString(1));
    }
    return headersBuilder.build();
  }

  /**
   * OkHttp requires a body for POST, PUT and PATCH, so these get a zero-length body with no media
   * type; for example "post" matches case-insensitively, and "GET" gets null.
   */
  private RequestBody getEmptyBody(String method) {
    if (method.equalsIgnoreCase("POST") ||
        method.equalsIgnoreCase("PUT") ||
        method.equalsIgnoreCase("PATCH")) {
      return RequestBody.create(null, ByteString.EMPTY);
    }
    return null;
  }

  @ReactMethod
  public void sendRequest(String url, String method, ReadableArray headersArray, String body, final Promise promise) {

    final Headers requestHeaders = extractHeaders(headersArray);

    if (requestHeaders == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(method)) {
      promise.reject("1001", "no header or url or method");
      return;
    }

    // OkHttp header lookup ignores case, so "Content-Type" or "CONTENT-TYPE" is found; the value
    // becomes the media type of any non-empty body.
    String contentType = requestHeaders.get(CONTENT_TYPE_HEADER_NAME);
    if(contentType==null){
      promise.reject("1001", "no content-type");
      return;
    }

    // Created once and shared by all later requests, so the listener below is installed only once.
    if (mClient == null) {
      mClient = new OkHttpClient.Builder()
        .eventListener(new OkHttpEventListener(null, null) {
        @Override
        protected void reportCall(Call call) {
          // Removing from pendingRequests hands ownership of the record to this module, so the
          // shared map does not keep it.
          OkHttpRequestModel okHttpRequestModel = OkHttpEventListener.pendingRequests.remove(call);
          if (okHttpRequestModel != null) {
            logMap.put(call, okHttpRequestModel);
          }
        }
      }).build();
    }

    Call myCall = mClient.newCall(new Request.Builder()
      .url(url)
      .headers(requestHeaders)
      .method(method,TextUtils.isEmpty(body)?getEmptyBody(method): RequestBody.create(MediaType.parse(contentType),body))
      .build());

    // Asynchronous: sendRequest returns at once, and the promise is settled on an OkHttp thread by
    // exactly one of the two callbacks.
    myCall.enqueue(new Callback() {
      private void attachProcessLog(OkHttpRequestModel requestModel, WritableMap resultMap){
        if(requestModel==null){
          return;
        }
        try {
         // Serializes the record to JSON text and re-parses it into a WritableMap under "process";
         // if any step throws, the error is logged and the result simply has no "process" key.
         String jsonString= JsonMapperHolder.getMapper().writeValueAsString(requestModel);
          resultMap.putMap("process", ArgumentsExt.jsonObjectToWritableMap(new JSONObject(jsonString)));
        }catch (Exception e){
          LogManager.logError(TAG, ThrowableFormatter.formatThrowable(e));
        }
      }

      @Override
      public void onFailure(Call call, IOException e) {
        OkHttpRequestModel okHttpRequestModel=logMap.remove(call);
        WritableMap map = Arguments.createMap();
        attachProcessLog(okHttpRequestModel,map);
        // A network failure still resolves: code -1 and the formatted exception as message tell it
        // apart from HTTP statuses.
        map.putInt("code", -1);
        map.putString("message", ThrowableFormatter.formatThrowable(e));
        promise.resolve(map);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        WritableMap map = Arguments.createMap();
        map.putInt("code", response.code());
        map.putString("message", response.message());
        // The body text is included only for 2xx codes; for example, a 404 resolves with code 404
        // and its message but no responseString.
        if (response.isSuccessful() && response.body() != null) {
          map.putString("responseString",response.body().string());
        }
        // Removing the record here, as in onFailure, keeps logMap from growing with finished
        // calls.
        attachProcessLog(logMap.remove(call),map);
        response.close();
        promise.resolve(map);
      }
    });
  }


  @Override
  public String getName() {
    return TAG;
  }
}
