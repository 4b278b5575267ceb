/*
 * Encrypts and decrypts strings through EncryptionUtil, using a key and a format version that are
 * created on first use and kept in the private "reactk" shared preferences. The public string
 * methods convert text to and from bytes and Base64, the private byte methods fetch the key and
 * call EncryptionUtil, and getKey and getVersion create and persist their values lazily behind
 * double-checked locks. Encryption may create the key and version, but decryption only reads the
 * key, so with no stored key it yields "". Failures come back as "" or null instead of an
 * exception.
 */
package com.evsafen.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zalneto.porscheutil.EncryptionUtil;

public class EncryptionHelper {

    public static final String PREFS_NAME = "reactk";

    private static final String KEY_ENTRY = "key";
    public static final String VERSION_KEY = "version";

    private static final Object keyLock = new Object();
    private static final Object versionLock = new Object();
    private static final String TAG = "EncryptionHelper";

    private static EncryptionHelper instance;

    private SharedPreferences prefs;

    /**
     * Holds the application context's preferences, so the singleton does not keep the caller's
     * Context alive.
     */
    private EncryptionHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static EncryptionHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (EncryptionHelper.class) {
                if (instance == null) {
                    instance = new EncryptionHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns "" for null or empty text, and also when the byte encryption gives null or empty
     * output, for example when no key can be made or the version is -1. The bytes come from the
     * platform default charset, which decrypt mirrors with new String.
     */
    public String encrypt(String paintext, int version) {
        if (TextUtils.isEmpty(paintext)) {
            return "";
        }
        byte[] bytes = encrypt(paintext.getBytes(), version);
        if (bytes != null && bytes.length != 0) {
            String ciphertext = Base64.encodeToString(bytes, Base64.NO_WRAP);
            return ciphertext;
        }
        return "";
    }

    public String encrypt(String paintext) {
        return encrypt(paintext, getVersion());
    }

    /**
     * Runs encrypt inside a lock on this instance only when the stored version and the library
     * version differ; otherwise it calls encrypt with no lock.
     */
    public String encryptSafely(String paintext) {
        if (isVersionMismatch()) {
            synchronized (this) {
                final String ret = encrypt(paintext);
                return ret;
            }
        } else {
            final String ret = encrypt(paintext);
            return ret;
        }
    }

    /**
     * True only when both versions are known and unequal: stored 2 and library 3 gives true, while
     * stored -1 gives false whatever the library reports.
     */
    public boolean isVersionMismatch() {
        int spVersion = prefs.getInt(VERSION_KEY, -1);
        int libVersion = com.zalneto.porscheutil.EncryptionUtil.getVersion();
        return spVersion == -1 || libVersion == -1 ? false : (spVersion == libVersion ? false : true);
    }

    private byte[] encrypt(byte[] src, int version) {
        if (src == null || src.length == 0 || version == -1) {
            return null;
        }
        // Uses getKey(), which creates and stores a key if none exists yet.
        byte[] key = getKey();
        if (key == null || key.length == 0) {
            return null;
        }
        byte[] out = com.zalneto.porscheutil.EncryptionUtil.encrypt(src, key, version);
        return out;
    }

    public String decrypt(String ciphertext) {
        return decrypt(ciphertext, getVersion());
    }

    /**
     * Malformed Base64 or a failure inside EncryptionUtil is caught and logged, and the caller
     * gets "".
     */
    public String decrypt(String ciphertext, int version) {
        if (TextUtils.isEmpty(ciphertext)) {
            return "";
        }
        String str = "";
        try {
            byte[] cipherbytes = decrypt(Base64.decode(ciphertext, Base64.NO_WRAP), version);
            if (cipherbytes == null || cipherbytes.length == 0) {
                return "";
            }
            str = new String(cipherbytes);
            return str;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    public String decryptSafely(String ciphertext) {
        if (isVersionMismatch()) {
            synchronized (this) {
                final String ret = decrypt(ciphertext);
                return ret;
            }
        } else {
            final String ret = decrypt(ciphertext);
            return ret;
        }
    }

    private byte[] decrypt(byte[] in, int version) {
        if (in == null || in.length == 0 || version == -1) {
            return null;
        }
        // Passes false so decryption never creates a key; without a stored key this returns null
        // and decrypt(String, int) returns "".
        byte[] key = getKey(false);
        if (key == null || key.length == 0) {
            return null;
        }
        byte[] out = com.zalneto.porscheutil.EncryptionUtil.decrypt(in, key, version);
        return out;
    }

    /**
     * With the flag false a missing version is reported as -1. Otherwise the value is re-read
     * under versionLock so that threads racing on first use store it once; commit writes
     * synchronously, so the next reader sees it. If the library reports -1, that -1 is stored and
     * returned, and encrypt then yields "".
     */
    public int getVersion(boolean create_if_not_exists) {
        int version = prefs.getInt(VERSION_KEY, -1);
        if (version == -1) {
            if (!create_if_not_exists) {
                return -1;
            }

            synchronized (versionLock) {
                version = prefs.getInt(VERSION_KEY, -1);
                if (version == -1) {
                    version = com.zalneto.porscheutil.EncryptionUtil.getVersion();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(VERSION_KEY, version);
                    editor.commit();
                }
            }
        }
        return version;
    }

    /**
     * Same pattern as getVersion, under keyLock. A key from EncryptionUtil is stored as NO_WRAP
     * Base64 only when non-empty; a null or empty one is returned unstored, so callers reject it
     * and the next call tries again. A stored value that is not valid Base64 is caught, logged and
     * gives null.
     */
    public byte[] getKey(boolean create_if_not_exists) {
        try {
            String keyStr = prefs.getString(KEY_ENTRY, null);
            if (TextUtils.isEmpty(keyStr)) {
                if (!create_if_not_exists) {
                    return null;
                }

                synchronized (keyLock) {
                    keyStr = prefs.getString(KEY_ENTRY, null);
                    if (TextUtils.isEmpty(keyStr)) {
                        byte[] key = com.zalneto.porscheutil.EncryptionUtil.getKey();
                        if (key != null && key.length > 0) {
                            SharedPreferences.Editor editor = prefs.edit();
                            keyStr = Base64.encodeToString(key, Base64.NO_WRAP);
                            editor.putString(KEY_ENTRY, keyStr);
                            editor.commit();
                        }
                        return key;
                    } else {
                        byte[] key = Base64.decode(keyStr, Base64.NO_WRAP);
                        return key;
                    }
                }
            } else {
                byte[] key = Base64.decode(keyStr, Base64.NO_WRAP);
                return key;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public int getVersion() {
        return getVersion(true);
    }

    public byte[] getKey() {
        return getKey(true);
    }
}
