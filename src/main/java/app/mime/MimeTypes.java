package app.mime;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME type of a url by its file extension, for resources served from offline packages.
 */
public class MimeTypes {
    /**
     * These are checked first, so for the same extension they win over MimeTypeMap's answer.
     */
    private static final Map<String, String> WEB_TYPES = new HashMap<>();

    static {
        WEB_TYPES.put("html", "text/html");
        WEB_TYPES.put("htm", "text/html");
        WEB_TYPES.put("js", "application/javascript");
        WEB_TYPES.put("css", "text/css");
        WEB_TYPES.put("json", "application/json");
        WEB_TYPES.put("svg", "image/svg+xml");
        WEB_TYPES.put("png", "image/png");
        WEB_TYPES.put("jpg", "image/jpeg");
        WEB_TYPES.put("jpeg", "image/jpeg");
        WEB_TYPES.put("gif", "image/gif");
        WEB_TYPES.put("webp", "image/webp");
        WEB_TYPES.put("woff", "font/woff");
        WEB_TYPES.put("woff2", "font/woff2");
        WEB_TYPES.put("ttf", "font/ttf");
    }

    public static String getMime(String url) {
        String path = url;
        // Query and fragment are cut first, so "app.js?v=2#top" gives the extension "js".
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int dot = path.lastIndexOf('.');
        // No dot, or a dot only in a directory name such as "/v1.2/file", gives null.
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        String ext = path.substring(dot + 1).toLowerCase(Locale.US);
        String type = WEB_TYPES.get(ext);
        // MimeTypeMap may also return null for an unknown extension.
        return type != null ? type : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
}
