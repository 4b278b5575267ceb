/*
 * Resolves typefaces by family name, first from an in-memory map of downloaded fonts and then from
 * assets, and fetches missing fonts from a URL. loadFont takes the stream from FenlaTix or a
 * network download, writes it under files/react_fonts, builds a Typeface, stores it in the map and
 * calls each FontUpdateListener that getTypeface registered for that name. Registering and
 * publishing share callbackLock, so a listener is either added before the font is published and
 * then notified, or its caller finds the font directly. Listeners fire at most once and are
 * dropped when loading fails.
 */
package com.obdetro.tool.font;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.obdetro.fenlatix.core.FenlaTix;
import com.evsafen.sdk.uelog.WmonitorReporter;
import com.evsafen.sdk.utils.LogManager;
import com.evsafen.sdk.utils.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FontManager {

    private final static String TAG = "ReactFontManagerWrapper";
    private static FontManager instance;
    /**
     * Only downloaded fonts are cached here; asset fonts are returned without being stored.
     */
    private Map<String, Typeface> typefaces = new ConcurrentHashMap<>();
    /**
     * Pending listeners tagged with a family name; duplicates are allowed and each one is called
     * once.
     */
    private List<Pair<String, FontUpdateListener>> callbacks = new ArrayList<>();
    private final Object callbackLock = new Object();
    private final Object dirLock = new Object();

    private FontManager() {
    }

    public static FontManager getInstance() {
        // Lazy creation with a second check under the class lock, so concurrent first calls build
        // one instance.
        if (instance == null) {
            synchronized (FontManager.class) {
                if(instance == null) instance = new FontManager();
            }
        }
        return instance;
    }

    /**
     * 从已加载的字体或Assets中获取字体，找不到时返回null
     */
    public Typeface getTypeface(Context context, @NonNull String fontFamilyName) {
        return getTypeface(context, fontFamilyName, Typeface.NORMAL, null, false);
    }

    /**
     * 从已加载的字体或Assets中获取字体
     */
    public Typeface getTypeface(@NonNull Context context,
                                @NonNull String fontFamilyName,
                                int style,
                                FontUpdateListener callback,
                                boolean defaultCreate) {
        return getTypeface(context.getAssets(), fontFamilyName, style, callback, defaultCreate);
    }

    /**
     * 从已加载的字体或Assets中获取字体，找不到时返回null
     */
    public Typeface getTypeface(AssetManager assets, @NonNull String fontFamilyName) {
        return getTypeface(assets, fontFamilyName, Typeface.NORMAL, null, false);
    }

    /**
     * Drops each pending listener for the name without calling it; used when a download fails or
     * yields no typeface.
     */
    private void removeCallbacks(@NonNull String fontFamilyName) {
        synchronized (callbackLock) {
            Iterator<Pair<String, FontUpdateListener>> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                Pair<String, FontUpdateListener> next = iterator.next();
                if (fontFamilyName.equals(next.first)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * @param assets             为空时只查找已加载的字体
     * @param fontFamilyName     字体名字
     * @param style              字体样式
     * @param callback           字体未找到时登记，字体加载完成后通知更新
     * @param forceLoadSystemFon 未找到字体时是否用系统字体创建
     */
    public Typeface getTypeface(AssetManager assets,
                                @NonNull String fontFamilyName,
                                int style,
                                FontUpdateListener callback,
                                boolean forceLoadSystemFon) {
        // 获取已加载的字体
        Typeface typeface = typefaces.get(fontFamilyName);
        // Lock-free fast path for fonts already published in the concurrent map.
        if (typeface != null) return typeface;

        synchronized (callbackLock) {
            // Checked again under callbackLock because a download may publish the font between the
            // first check and taking the lock; a listener registered after its notification would
            // never be called.
            typeface = typefaces.get(fontFamilyName);
            if (typeface != null) return typeface;

            if (assets != null) {
                typeface = loadFromAssets(assets, fontFamilyName, style);
                if (typeface != null) return typeface;
            }

            // Reached only when nothing was found; the listener is registered even if a system
            // typeface is returned below, so it still hears about a later download.
            if (callback != null) {
                addCallback(fontFamilyName, callback);
            }
        }

        // Typeface.create gives a platform typeface for the family name, falling back to a default
        // face when none matches.
        return forceLoadSystemFon ? Typeface.create(fontFamilyName, style) : null;
    }

    private Typeface loadFromAssets(AssetManager assets, String fontFamilyName, int style) {
        // Only the four standard style constants (0 to 3) are tried; any other value returns null.
        switch (style) {
            case Typeface.NORMAL:
            case Typeface.BOLD:
            case Typeface.ITALIC:
            case Typeface.BOLD_ITALIC:
                break;
            default:
                return null;
        }

        Typeface typeface = AssetTypefaceLoader.getInstance().getTypeface(fontFamilyName, style, assets);
        if (typeface != null) {
            return typeface;
        }

        // Falls back to the family's normal face; for example, a BOLD request with only a regular
        // asset returns that regular face.
        if (style != Typeface.NORMAL) {
            return AssetTypefaceLoader.getInstance().getTypeface(fontFamilyName, Typeface.NORMAL, assets);
        }

        return null;
    }


    public void loadFont(@NonNull final Context context, @NonNull final String fontName, String url) {
        LogManager.logKeyValue("ReactFont", "loadFont,fontName=" + fontName + ",fontUrl=" + url);
        //字体已加载，返回
        if (getTypeface(context, fontName) != null) {
            // The check above also covers asset fonts, so a bundled font is never downloaded; no
            // listener is registered by it.
            return;
        }

        // 没有字体地址，无法加载
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Fonts are written under this app-private files directory, captured here so the callback
        // doesn't need the context.
        final String cacheDir = context.getFilesDir().getAbsolutePath();
        NetworkUtils.DownloadCallback downloadCallback = new NetworkUtils.DownloadCallback() {
            @Override
            public void onSuccess(InputStream inputStream) {

                Typeface typeface = saveAndCreateTypeface(cacheDir, fontName, inputStream);
                LogManager.logKeyValue("ReactFont", "onSuccess,typeface=" + typeface);
                if (typeface != null) {
                    // Publishing and notifying under callbackLock means a concurrent getTypeface
                    // either sees the font or has already registered its listener.
                    synchronized (callbackLock) {
                        typefaces.put(fontName, typeface);
                        //有使用的地方，调用监听更新
                        notifyCallbacks(fontName, typeface);
                    }
                } else removeCallbacks(fontName);

            }

            @Override
            public void onFailure() {
                LogManager.logKeyValue("ReactFont", "onFailure");
                removeCallbacks(fontName);
            }
        };

        // A resource from FenlaTix is handled synchronously on this thread; otherwise the
        // download callback runs when NetworkUtils finishes.
        InputStream resourceStream = FenlaTix.getInstance().getResourceStream(url);
        if (resourceStream != null) {
            downloadCallback.onSuccess(resourceStream);
        } else {
            // The miss is reported before falling back to a network download of the same url.
            WmonitorReporter.reportException("ReactFont", "NotFoundFromResourceWizard", "url:" + url);
            NetworkUtils.download(url, downloadCallback);
        }
    }

    /**
     * Clears only the cached typefaces; pending listeners stay registered.
     */
    public void clear() {
        typefaces.clear();
    }

    public void removeTypeface(String name) {
        typefaces.remove(name);
    }

    private Typeface saveAndCreateTypeface(String cacheDir, String fontName, InputStream inputStream) {
        File fontDir = new File(cacheDir, "react_fonts");
        if (!fontDir.exists()) {
            synchronized (dirLock) {
                if (!fontDir.exists()) {
                    // Checked again under dirLock so concurrent saves create the directory once; a
                    // failed mkdirs returns null.
                    boolean isDirExisted = fontDir.mkdirs();
                    if (!isDirExisted) {
                        return null;
                    }
                }
            }
        }

        File fontFile = new File(fontDir, fontName);
        // Canonical paths keep fontName inside react_fonts; a name such as ../x resolves outside
        // it and is rejected.
        if (!isInsideDir(fontDir, fontFile)) {
            return null;
        }

        BufferedInputStream bin = null;
        BufferedOutputStream bos = null;

        try {
            bin = new BufferedInputStream(inputStream);
            bos = new BufferedOutputStream(new FileOutputStream(fontFile));

            byte[] buffer = new byte[1024 * 4];
            int len;
            // Copies in 4 KB chunks until read returns -1; an IOException is logged and returns
            // null, and the finally block closes both streams, including the caller's.
            while ((len = bin.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
        } catch (IOException e) {
            LogManager.logError(TAG, "字体下载失败: " + fontName, e);
            return null;
        } finally {
            closeQuietly(bin, bos);
        }

        if (fontFile.exists()) {
            try {
                Typeface typeface = Typeface.createFromFile(fontFile);
                // The file is deleted once the typeface is built, so nothing stays in react_fonts
                // on success; a failed createFromFile leaves the file in place.
                fontFile.delete();
                return typeface;
            } catch (Exception e) {
                LogManager.logReport(TAG, "createFromFileError", e);
            }
        }

        return null;
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The appended separator stops a sibling such as react_fonts2 from passing the prefix
            // test.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    private void closeQuietly(Closeable... closeables) {
        // Close errors are ignored so that one failing stream doesn't stop the others from
        // closing.
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    private void addCallback(@NonNull String fontFamilyName, FontUpdateListener callback) {
        synchronized (callbackLock) {
            callbacks.add(new Pair<>(fontFamilyName, callback));
        }
    }

    private void notifyCallbacks(@NonNull String fontName, Typeface typeface) {
        synchronized (callbackLock) {
            // Each matching listener gets forceUpdate once and is then removed; null listeners are
            // only removed.
            Iterator<Pair<String, FontUpdateListener>> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                Pair<String, FontUpdateListener> next = iterator.next();
                if (fontName.equals(next.first)) {
                    if (next.second != null) next.second.forceUpdate();
                    iterator.remove();
                }
            }
        }
    }


}
