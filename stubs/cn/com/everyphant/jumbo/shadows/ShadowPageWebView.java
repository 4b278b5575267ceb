// Stand-in for the device's web engine behind android.webkit.WebView, as a Robolectric shadow over
// Robolectric's own ShadowWebView (which loads nothing). A page load runs as the engine runs it,
// without a JavaScript engine: onPageStarted; on a network thread shouldInterceptRequest for the
// document, fetched over http by the engine when the client answers null (the JVM's proxy setting
// leads to the backend stand-in), then for each resource its script, img and link tags name;
// onReceivedError when the document can't be fetched, onReceivedHttpError for a 4xx/5xx answer;
// onReceivedTitle from its <title>, progress, doUpdateVisitedHistory, onPageFinished. Script the
// app runs in the page ("javascript:" URLs, evaluateJavascript) is printed as "page TAG js SCRIPT":
// the page's side is the console's, which also makes the page's own moves (WebPageCommands).
package cn.com.everyphant.jumbo.shadows;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);
    private static final Pattern RESOURCE = Pattern.compile(
            "<(?:script|img|link)\\b[^>]*?\\b(?:src|href)\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "web-engine");
        t.setDaemon(true);
        return t;
    });

    @RealObject
    private WebView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Counts the loads; a newer load or stopLoading drops what an older one still has to report. */
    private volatile int generation;
    private volatile int progress = 100;
    private String url;
    private String title;

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        if (url.startsWith("javascript:")) {
            super.evaluateJavascript(url.substring("javascript:".length()), null);
            runScript(url.substring("javascript:".length()));
            return;
        }
        super.loadUrl(url, headers);
        load(url, "GET", headers == null ? Collections.<String, String>emptyMap() : headers, null);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        super.loadUrl(url, null);
        load(url, "POST", Collections.<String, String>emptyMap(), postData);
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        show(baseUrl == null ? "about:blank" : baseUrl, data);
    }

    @Override
    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        show("data:" + mimeType + "," + data, data);
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        runScript(script);
    }

    @Implementation
    protected void stopLoading() {
        generation++;
        progress = 100;
    }

    /** The engine fills the space its parent gives it. */
    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec's size is taken whatever its mode, while a device's WebView under wrap_content
        // measures to its content.
        ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
                ClassParameter.from(int.class, View.MeasureSpec.getSize(widthMeasureSpec)),
                ClassParameter.from(int.class, View.MeasureSpec.getSize(heightMeasureSpec)));
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    @Override
    @Implementation
    protected String getUrl() {
        return url;
    }

    @Override
    @Implementation
    protected String getTitle() {
        return title;
    }

    /**
     * The page navigates (a link, a location change): the client may take the URL over
     * (shouldOverrideUrlLoading), else the engine loads it. Returns whether the client took it.
     */
    public boolean navigate(String target) {
        WebViewClient client = getWebViewClient();
        if (client != null && client.shouldOverrideUrlLoading(view, new Request(target, "GET", Collections.<String, String>emptyMap(), true))) {
            return true;
        }
        loadUrl(target, null);
        return false;
    }

    /**
     * The page's script calls a method of an object the app added with addJavascriptInterface; as
     * on a device, only @JavascriptInterface methods are reachable and they run on the engine's
     * bridge thread. Returns what the method returned.
     */
    public Object callInterface(String objectName, String methodName, Object... args) throws Exception {
        Object target = getJavascriptInterface(objectName);
        if (target == null) throw new IllegalArgumentException("the page has no object " + objectName);
        for (java.lang.reflect.Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length
                    && method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                method.setAccessible(true);
                return NETWORK.submit(() -> method.invoke(target, args)).get();
            }
        }
        throw new IllegalArgumentException(objectName + "." + methodName + " is not a JavaScript interface method");
    }

    /**
     * The page's file input is tapped: the engine asks the chrome client for files, and prints
     * what the client answers ("page TAG files [...]").
     */
    public boolean chooseFiles(final String accept) {
        WebChromeClient chrome = getWebChromeClient();
        if (chrome == null) return false;
        return chrome.onShowFileChooser(view, uris -> {
            System.out.println("page " + view.getId() + " files " + (uris == null ? "null" : java.util.Arrays.toString(uris)));
            System.out.flush();
        }, new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{accept};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public android.content.Intent createIntent() {
                return new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).setType(accept);
            }
        });
    }

    /** No JavaScript runs here: the page (the console) is shown what the app runs in it. */
    private void runScript(String script) {
        System.out.println("page " + view.getId() + " js " + script);
        System.out.flush();
    }

    private void show(final String pageUrl, final String html) {
        final int load = ++generation;
        progress = 10;
        main.post(() -> {
            if (load != generation) return;
            url = pageUrl;
            if (getWebViewClient() != null) getWebViewClient().onPageStarted(view, pageUrl, null);
            finish(load, pageUrl, html, null);
        });
    }

    private void load(final String pageUrl, final String method, final Map<String, String> headers, final byte[] body) {
        final int load = ++generation;
        progress = 10;
        if (pageUrl.equals("about:blank")) {
            show(pageUrl, "");
            return;
        }
        main.post(() -> {
            if (load != generation) return;
            url = pageUrl;
            title = null;
            if (getWebViewClient() != null) getWebViewClient().onPageStarted(view, pageUrl, null);
            if (getWebChromeClient() != null) getWebChromeClient().onProgressChanged(view, 10);
        });
        NETWORK.execute(() -> {
            Request request = new Request(pageUrl, method, headers, true);
            Fetched page = fetch(request, body);
            if (page.error == null) {
                for (String resource : resources(pageUrl, page.text())) {
                    // A resource's failure is dropped here, while a device also reports
                    // subresource errors through onReceivedError, with isForMainFrame false.
                    fetch(new Request(resource, "GET", Collections.<String, String>emptyMap(), false), null);
                }
            }
            main.post(() -> {
                if (load != generation) return;
                if (page.error != null) {
                    if (getWebViewClient() != null) getWebViewClient().onReceivedError(view, request, page.error);
                } else if (page.status >= 400 && getWebViewClient() != null) {
                    // The error response has a fixed text/html type, reason "Error", no headers
                    // and no body, while a device passes the server's own.
                    getWebViewClient().onReceivedHttpError(view, request, new WebResourceResponse(
                            "text/html", "utf-8", page.status, "Error", Collections.<String, String>emptyMap(), null));
                }
                pushEntryToHistory(pageUrl);
                finish(load, pageUrl, page.error == null ? page.text() : "", page.error);
            });
        });
    }

    private void finish(int load, String pageUrl, String html, WebResourceError error) {
        if (load != generation) return;
        Matcher m = TITLE.matcher(html);
        title = m.find() ? m.group(1).trim() : pageUrl;
        WebChromeClient chrome = getWebChromeClient();
        if (chrome != null && error == null) chrome.onReceivedTitle(view, title);
        progress = 100;
        if (chrome != null) chrome.onProgressChanged(view, 100);
        WebViewClient client = getWebViewClient();
        if (client != null && error == null) client.doUpdateVisitedHistory(view, pageUrl, false);
        if (client != null) client.onPageFinished(view, pageUrl);
    }

    private static List<String> resources(String pageUrl, String html) {
        List<String> urls = new ArrayList<>();
        for (Matcher m = RESOURCE.matcher(html); m.find(); ) {
            try {
                urls.add(new URL(new URL(pageUrl), m.group(1)).toString());
            } catch (MalformedURLException e) {
                // the engine skips what it can't resolve
            }
        }
        return urls;
    }

    /** The client's answer to the request, else the engine's own fetch over http. */
    private Fetched fetch(Request request, byte[] body) {
        Fetched result = new Fetched();
        try {
            WebViewClient client = getWebViewClient();
            WebResourceResponse answer = client == null ? null : client.shouldInterceptRequest(view, request);
            if (answer != null) {
                result.status = answer.getStatusCode();
                result.data = answer.getData() == null ? new byte[0] : readAll(answer.getData());
                return result;
            }
            String scheme = request.getUrl().getScheme();
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                result.error = new Error(WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME");
                return result;
            }
            // HttpURLConnection follows redirects itself, so the client never sees them, while a
            // device calls shouldOverrideUrlLoading for a main-frame redirect, with isRedirect
            // true.
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl().toString()).openConnection();
            connection.setRequestMethod(request.getMethod());
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            result.status = connection.getResponseCode();
            InputStream in = result.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            result.data = in == null ? new byte[0] : readAll(in);
        } catch (UnknownHostException e) {
            result.error = new Error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED");
        } catch (ConnectException e) {
            result.error = new Error(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED");
        } catch (SocketTimeoutException e) {
            result.error = new Error(WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT");
        } catch (MalformedURLException | IllegalArgumentException e) {
            result.error = new Error(WebViewClient.ERROR_BAD_URL, "net::ERR_INVALID_URL");
        } catch (IOException e) {
            result.error = new Error(WebViewClient.ERROR_IO, "net::ERR_FAILED");
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static final class Fetched {
        int status;
        byte[] data = new byte[0];
        WebResourceError error;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static final class Error extends WebResourceError {
        private final int code;
        private final String description;

        Error(int code, String description) {
            this.code = code;
            this.description = description;
        }

        @Override
        public int getErrorCode() {
            return code;
        }

        @Override
        public CharSequence getDescription() {
            return description;
        }
    }

    private static final class Request implements WebResourceRequest {
        private final Uri url;
        private final String method;
        private final Map<String, String> headers;
        private final boolean mainFrame;

        Request(String url, String method, Map<String, String> headers, boolean mainFrame) {
            this.url = Uri.parse(url);
            this.method = method;
            this.headers = new HashMap<>(headers);
            this.mainFrame = mainFrame;
        }

        @Override
        public Uri getUrl() {
            return url;
        }

        @Override
        public boolean isForMainFrame() {
            return mainFrame;
        }

        @Override
        public boolean isRedirect() {
            return false;
        }

        @Override
        public boolean hasGesture() {
            return false;
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return headers;
        }
    }
}
