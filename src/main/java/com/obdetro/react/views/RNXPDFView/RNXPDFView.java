/*
 * Renders a PDF inside a React Native view, loading it from the fileURL prop. setFileURL picks the
 * source from the form of the string. Content or file URIs and absolute paths load through a Uri
 * on the calling thread. http(s) URLs are opened on a new background thread, and the resulting
 * stream is passed back to the UI thread to load. An empty URL and every load failure go through
 * onError, which logs and, outside product builds, rethrows runtime failures to the React context.
 */
package com.obdetro.react.views.RNXPDFView;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class RNXPDFView extends SimpleViewManager<PDFView> implements OnErrorListener {

    private static final String TAG = "RNXPDFView";

    /**
     * Kept from construction so onError can report to the React context from whichever thread
     * calls it.
     */
    private ReactContext mReactContext;

    public RNXPDFView(ReactApplicationContext reactContext) {
        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    protected PDFView createViewInstance(ThemedReactContext reactContext) {
        return new PDFView(reactContext, null);
    }

    /**
     * Logs every failure. Only a RuntimeException is rethrown, and only when GlobalEnv.isProduct()
     * is false, so product builds just log.
     */
    @Override
    public void onError(Throwable t) {
        LogManager.logKeyValue(TAG, t.toString());

        if (!GlobalEnv.isProduct() && t instanceof RuntimeException) {
            mReactContext.handleException((RuntimeException) t);
        }
    }

    private static final String FILE_RESOURCE = "file:///";
    /**
     * Used with String.matches, which must match the whole string, hence the trailing .* after
     * each scheme.
     */
    private static final String HTTP_RESOURCE = "(^https://.*)|(^http://.*)";
    private static final String CONTENT_RESOURCE = "(^content://.*)|(^file://.*)";

    @ReactProp(name = "fileURL")
    public void setFileURL(final PDFView pdfView, final String fileURL) {
        LogManager.logKeyValue(TAG, String.format("FileURL:%s", fileURL));

        if (TextUtils.isEmpty(fileURL)) {
            onError(new RuntimeException("FileURL is empty!"));
            return;
        }

        if (fileURL.matches(CONTENT_RESOURCE)) {
            pdfView.fromUri(Uri.parse(fileURL))
                    .onError(this)
                    .load();
        } else if (fileURL.startsWith("/")) {
            pdfView.fromUri(Uri.parse(FILE_RESOURCE + fileURL))
                    .onError(this)
                    .load();
        } else {
            // Remote documents are opened off the calling thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Strings that are not http(s) also reach this thread but do nothing here.
                    if (fileURL.matches(HTTP_RESOURCE)) {
                        try {
                            URL url = new URL(fileURL);
                            // openStream does network I/O, which is why this runs off the UI
                            // thread; handing the stream to PDFView then moves back to the UI
                            // thread.
                            final InputStream inputStream = url.openStream();
                            UiThreadUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                            pdfView.fromStream(inputStream)
                                    .onLoad(new OnLoadCompleteListener() {
                                               @Override
                                               public void loadComplete(int pages) {
                                                   // Closes the network stream once the document has
                                                   // finished loading.
                                                   if (inputStream != null) {
                                                       try {
                                                           inputStream.close();
                                                       } catch (IOException e) {
                                                       }
                                                   }
                                               }
                                           }
                                    )
                                    .onError(RNXPDFView.this)
                                    .load();
                                }
                            });
                        } catch (Exception e) {
                            // Wraps any open failure so onError sees a RuntimeException and can
                            // rethrow it in non-product builds.
                            onError(new RuntimeException(e.getMessage()));
                        }
                    }
                }
            }).start();
        }
    }
}
