/*
 * React Native view manager that renders PDFs from a fileURL prop. Content and file URIs load
 * directly, absolute paths become file URIs, and http(s) URLs are opened on a background thread
 * with the stream handed to the view on the UI thread; any other string loads nothing. Load errors
 * go to onError, which logs them and, outside production builds, forwards runtime exceptions to
 * the React context.
 */
package com.obdetro.react.rn30.RNXPDFView;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class RNXPDFView extends SimpleViewManager<PDFView> implements OnErrorListener {

    private static final String CLASS_NAME = "RNXPDFView";

    private static final String CONTENT_RESOURCE = "(^content://.*)|(^file://.*)";

    private static final String HTTP_RESOURCE = "(^https://.*)|(^http://.*)";

    private static final String FILE_RESOURCE = "file:///";

    public RNXPDFView(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    protected PDFView createViewInstance(ThemedReactContext reactContext) {
        return new PDFView(reactContext, null);
    }

    @Override
    public String getName() {
        return CLASS_NAME;
    }

    @Override
    public void onError(Throwable t) {
        LogManager.logKeyValue(CLASS_NAME, t.toString());
        if (!GlobalEnv.isProduct()
                && t instanceof RuntimeException) {
            // The empty-URL and download errors built below are RuntimeExceptions, so they reach
            // the React context's exception handler in non-production builds.
            this.getReactApplicationContext().handleException((RuntimeException) t);
        }
    }

    @ReactProp(name = "fileURL")
    public void setFileURL(final PDFView pdfView, final String url) {
        LogManager.logKeyValue(CLASS_NAME, String.format("FileURL:%s", url));
        if (TextUtils.isEmpty(url)) {
            onError(new RuntimeException("FileURL is empty!"));
            return;
        }
        if (url.matches(CONTENT_RESOURCE)) {
            pdfView.fromUri(Uri.parse(url))
                    .onError(this)
                    .load();
        } else if (url.startsWith("/")) {
            pdfView.fromUri(Uri.parse(FILE_RESOURCE + url))
                    .onError(this)
                    .load();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (url.matches(HTTP_RESOURCE)) {
                        try {
                            // openStream does network I/O, so it runs on this thread; the view is
                            // touched only through post, on the UI thread.
                            final InputStream stream = new URL(url).openStream();
                            pdfView.post(new Runnable() {
                                @Override
                                public void run() {
                            pdfView.fromStream(stream)
                                    .onLoad(new OnLoadCompleteListener() {
                                        @Override
                                        public void loadComplete(int nbPages) {
                                            // Closes the downloaded stream once the document has
                                            // loaded; close failures are ignored.
                                            if (stream != null) {
                                                try {
                                                    stream.close();
                                                } catch (IOException e) {
                                                    // ignore
                                                }
                                            }
                                        }
                                    })
                                    .onError(RNXPDFView.this)
                                    .load();
                                }
                            });
                        } catch (Exception e) {
                            // URL and network errors are wrapped in a RuntimeException that keeps
                            // only the message, and are reported from this background thread.
                            onError(new RuntimeException(e.getMessage()));
                        }
                    }
                }
            }).start();
        }
    }
}
