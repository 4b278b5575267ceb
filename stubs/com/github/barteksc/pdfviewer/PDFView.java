// Stand-in for AndroidPdfViewer's PDFView. Its pdfium renderer is native and not served, and
// Android's PdfRenderer does not run under Robolectric, so this view draws no pages: load() reads
// the document, checks that it is a PDF and takes the page count from its page tree (the /Count of
// the /Pages nodes, else the number of /Page objects). Unreadable input goes to onError. As in the
// library, the listeners are called on the main thread; the outcome is logged ("loaded N pages").
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends RelativeLayout {
    private static final Pattern PAGES_COUNT = Pattern.compile("/Type\\s*/Pages\\b[^>]*?/Count\\s+(\\d+)|/Count\\s+(\\d+)[^>]*?/Type\\s*/Pages\\b");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri, null);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(null, stream);
    }

    static int countPages(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("File is not a PDF document");
        }
        int count = 0;
        Matcher m = PAGES_COUNT.matcher(text);
        // The largest /Count wins, so a root /Count 12 over a child /Count 5 gives 12; the library
        // asks pdfium for the count instead.
        while (m.find()) {
            count = Math.max(count, Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2)));
        }
        if (count == 0) {
            for (m = PAGE.matcher(text); m.find(); ) {
                count++;
            }
        }
        if (count == 0) {
            throw new IOException("PDF document has no pages");
        }
        return count;
    }

    public class Configurator {
        private final Uri uri;
        private final InputStream stream;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;

        private Configurator(Uri uri, InputStream stream) {
            this.uri = uri;
            this.stream = stream;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        /**
         * Reads and counts on the calling thread before posting; the library decodes in a
         * background task.
         */
        public void load() {
            int pages;
            Throwable error = null;
            try {
                // A stream given by the caller is read but left open, as the library does.
                InputStream in = stream != null ? stream : getContext().getContentResolver().openInputStream(uri);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                if (stream == null) {
                    in.close();
                }
                pages = countPages(out.toByteArray());
            } catch (Exception e) {
                pages = 0;
                error = e;
            }
            final int nbPages = pages;
            final Throwable t = error;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.i("PDFView", t == null ? "loaded " + nbPages + " pages" : "load failed: " + t);
                    if (t == null && onLoadCompleteListener != null) {
                        onLoadCompleteListener.loadComplete(nbPages);
                    } else if (t != null && onErrorListener != null) {
                        onErrorListener.onError(t);
                    }
                }
            });
        }
    }
}
