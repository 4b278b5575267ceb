package d.a.b.a;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

import java.util.WeakHashMap;

/**
 * Helper for accessing features in {@link android.content.res.Resources}.
 */
@SuppressLint("RestrictedAPI")
public final class a {

    private static final String a_4 = "AppCompatResources";

    /** Cached value holder */
    private static final ThreadLocal<TypedValue> b = new ThreadLocal<>();

    /**
     * Used to temporarily cache the ColorStateList for a color resource. Keyed by context, then
     * by resource id; each entry remembers the configuration it was inflated under.
     */
    private static final WeakHashMap<Context, SparseArray<a_2>> c =
            new WeakHashMap<>(0);

    /**
     * Guards c, since neither WeakHashMap nor SparseArray is thread-safe.
     */
    private static final Object d = new Object();

    private a() {
    }

    /**
     * Returns the cached ColorStateList if it was inflated under the current configuration,
     * otherwise null.
     *
     * @param context the context whose cache is consulted.
     * @param resId   the resource id to use.
     */
    @Nullable
    private static ColorStateList a(@NonNull Context context, @ColorRes int resId) {
        synchronized (d) {
            SparseArray<a_2> entries = c.get(context);
            if (entries != null && entries.size() > 0) {
                a_2 entry = entries.get(resId);
                if (entry != null) {
                    // A stale entry is dropped and null returned, so the caller inflates again
                    // under the current configuration.
                    if (entry.b.equals(context.getResources().getConfiguration())) {
                        return entry.a;
                    } else {
                        // If the configuration doesn't match, we'll remove it
                        entries.remove(resId);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the ColorStateList for the given resource id; below API 23 it is inflated and cached.
     *
     * @param context the context in which we should attempt to derive a theme attribute's value.
     * @param resId   the resource id to use.
     */
    public static ColorStateList b(@NonNull Context context, @ColorRes int resId) {
        // On API 23 and later the platform handles this; the cache is never used.
        if (Build.VERSION.SDK_INT >= 23) return context.getColorStateList(resId);
        ColorStateList csl = a(context, resId);
        if (csl != null) {
            return csl;
        }
        // Successful inflation is cached; a null result falls back to ContextCompat uncached.
        csl = d(context, resId);
        if (csl != null) {
            a(context, resId, csl);
            return csl;
        }
        return ContextCompat.getColorStateList(context, resId);
    }

    /**
     * Always return the updated Drawable based on resource id
     *
     * @param context the context in which we should attempt to derive a theme attribute's value.
     * @param resId   the resource id to use.
     */
    @Nullable
    public static Drawable c(@NonNull Context context, @DrawableRes int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    @Nullable
    private static ColorStateList d(Context context, int resId) {
        // A plain color value has no XML to parse, so it is left to ContextCompat.
        if (e(context, resId)) {
            // If the resource is a color resource, fall-back to the non-static implementation
            return null;
        }
        final Resources r = context.getResources();
        XmlResourceParser rp = r.getXml(resId);
        try {
            // Inflates against the context theme so theme attributes resolve; any failure is
            // logged and yields null.
            return androidx.core.content.res.ColorStateListInflaterCompat.createFromXml(r, rp, context.getTheme());
        } catch (Exception e) {
            Log.e(a_4, "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    private static boolean e(@NonNull Context context, @ColorRes int resId) {
        Resources r = context.getResources();
        TypedValue value = a();
        // May return ColorInt or ColorStateList; however, both obey TYPE_INT_COLOR_ARGB8 for now
        r.getValue(resId, value, true);
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    private static void a(@NonNull Context context, @ColorRes int resId,
                          @NonNull ColorStateList value) {
        synchronized (d) {
            SparseArray<a_2> entries = c.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                c.put(context, entries);
            }
            // Stores the configuration in effect at inflation; append replaces any entry with the
            // same id.
            entries.append(resId, new a_2(value, context.getResources().getConfiguration()));
        }
    }

    @NonNull
    private static TypedValue a() {
        TypedValue tv = b.get();
        // Created lazily the first time each thread needs it.
        if (tv == null) {
            tv = new TypedValue();
            b.set(tv);
        }
        return tv;
    }

    private static class a_2 {
        final ColorStateList a;
        final Configuration b;

        a_2(@NonNull ColorStateList csl, @NonNull Configuration config) {
            a = csl;
            b = config;
        }
    }
}
