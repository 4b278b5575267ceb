/*
 * Intercepts WebView requests and can answer them itself. On Lollipop and above, GET requests over
 * http or https are fetched through a shared OkHttp client that has a disk cache and redirects
 * turned off, and the response is handed back to the WebView. Redirects and I/O failures return
 * null, and the WebView then loads the URL on its own. Below Lollipop, the string-URL callback
 * instead serves the resource from the FenlaTix QP package when the package has it. All other
 * requests fall through to the default handling.
 */
package app.webview;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import app.mime.MimeTypes;

import com.obdetro.fenlatix.core.FenlaTix;
import com.evsafen.config.ConfigCenter;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FenlatixWebViewClient extends WebViewClient {

    private static final String TAG = "FenlatixWebViewClient";

    /**
     * 1024 * 1024 * 50 = 52,428,800 bytes, the size limit of the OkHttp disk cache.
     */
    public final static int CACHE_SIZE = 1024 * 1024 * 50;

    /**
     * Built lazily on the first fetch; because the field is static, every instance then shares it.
     */
    private static OkHttpClient httpClient;

    /**
     * Read once per instance when it is constructed; any value other than "enable", compared
     * case-insensitively, turns off host logging.
     */
    private String hostLogEnabled = ConfigCenter.getInstance().getString("enableRequestHostLog", "enable");

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private WebResourceResponse fetchResource(String url, Map<String, String> requestHeaders) {
        Request.Builder requestBuilder = new Request.Builder().get().url(url);

        if (requestHeaders != null) {
            requestBuilder.headers(Headers.of(requestHeaders));
        }

        if (httpClient == null) {
            OkHttpClient.Builder clientBuilder = OkHttpClientProvider.getClient().newBuilder();
            // With redirects disabled, a 3xx reaches the status check below, and returning null
            // there lets the WebView follow the redirect itself.
            clientBuilder.followRedirects(false);
            clientBuilder.followSslRedirects(false);

            //WebViewClient cache
            File cacheDir = new File(ApplicationUtil.getContext().getExternalCacheDir(), "webview_cache");
            clientBuilder.cache(new Cache(cacheDir, CACHE_SIZE));
            httpClient = clientBuilder.build();
        }
        try {
            Response response = httpClient.newCall(requestBuilder.build()).execute();

            int statusCode = response.code();
            // Any 3xx, for example a 302, closes the response and returns null instead of passing
            // the redirect body to the WebView.
            if (statusCode >= 300 && statusCode <= 399) {
                response.close();
                return null;
            }
            Headers headers = response.headers();
            Map<String, String> responseHeaders = new HashMap<String, String>();

            // The map keeps one value per name, so repeated headers collapse to the last one; with
            // two Set-Cookie headers, only the second survives.
            for (int i = 0; i < headers.size(); i++) {
                String name = headers.name(i);
                String value = headers.value(i);
                responseHeaders.put(name, value);

            }
            String mimeType = null;
            String encoding = null;
            InputStream inputStream = null;
            ResponseBody body = response.body();
            if (body != null) {
                MediaType contentType = body.contentType();
                if (contentType != null) {
                    // Parameters are dropped; "text/html; charset=UTF-8" gives mimeType text/html
                    // and encoding UTF-8.
                    mimeType = contentType.type() + "/" + contentType.subtype();
                    Charset charset = contentType.charset();
                    if (charset != null) {
                        encoding = charset.name();

                    }
                }
                // The body stream is handed to the WebView unread, so the response stays open
                // until that stream is consumed.
                inputStream = body.byteStream();
            }

            // An empty reason phrase is replaced by "OK" because this constructor rejects an empty
            // one.
            WebResourceResponse webResponse = new WebResourceResponse(mimeType, encoding, statusCode, TextUtils.isEmpty(response.message()) ? "OK" : response.message(), responseHeaders, inputStream);

            return webResponse;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Only used below Lollipop; there it serves files from the QP package when FenlaTix has the
     * resource.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        // On API 21 and above, the overload that takes a request object handles interception
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.shouldInterceptRequest(view, url);
        }
        Uri uri = Uri.parse(url);
        if (uri == null) {
            LogManager.logError(TAG, "Cannot parse url " + url);
            return super.shouldInterceptRequest(view, url);
        }
        // Null means the QP package has no entry for this URL, so default loading goes ahead.
        InputStream res = FenlaTix.getInstance().getResourceStream(url);
        if (res == null) {
            return super.shouldInterceptRequest(view, url);
        }
        LogManager.logInfo(TAG, "Get resource from qp pacakge: " + url);
        // The MIME type is derived from the URL, and the encoding is fixed to utf-8 for every
        // package resource.
        return new WebResourceResponse(MimeTypes.getMime(url), "utf-8", res);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return super.shouldInterceptRequest(view, request);
        }

        Uri uri = request.getUrl();

        // The host is logged for every request seen here, including those that are not fetched
        // below.
        if ("enable".equalsIgnoreCase(hostLogEnabled)) {
            LogManager.logDebug("webview_request_host", uri.getHost());
        }

        String scheme = uri.getScheme();
        // Only GET over http or https is proxied, since fetchResource always issues a GET with no
        // body; other methods and schemes such as data or file are left to the WebView.
        if ("GET".equalsIgnoreCase(request.getMethod()) && ("http".equals(scheme) || "https".equals(scheme))) {
            return fetchResource(uri.toString(), request.getRequestHeaders());
        }
        return super.shouldInterceptRequest(view, request);
    }

}
