// Stand-in for libporsche (+ libgnustl_shared), the native side of
// com.zalneto.porscheutil.EncryptionUtil, as a Robolectric shadow. The library's own hidden key and
// cipher are not recovered: this stand-in keeps a secret of its own (32 SecureRandom bytes, made
// once, in the app's files dir) and its own scheme: AES-256-GCM under
// HMAC-SHA256(secret, version || caller key), output = 12-byte IV || ciphertext || tag; a wrong key,
// version or secret gives null. getKey hands out a new random 16-byte data key (EncryptionHelper
// stores it). md5Decrypt cannot read the server's real MD5 scheme; it is the inverse of the
// stand-in's own md5Encrypt (AES-128/ECB/PKCS5 under MD5_KEY), which a server stand-in can use.
package cn.com.everyphant.jumbo.shadows;

import android.app.AppGlobals;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@Implements(className = "com.zalneto.porscheutil.EncryptionUtil")
public class ShadowEncryptionUtil {
    /** Version of the stand-in's scheme. */
    static final int VERSION = 1;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static byte[] secret;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static byte[] getKey() {
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        return key;
    }

    @Implementation
    protected static int getVersion() {
        return VERSION;
    }

    @Implementation
    protected static byte[] encrypt(byte[] data, byte[] key, int version) {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            byte[] out = gcm(Cipher.ENCRYPT_MODE, key, version, iv).doFinal(data);
            return ByteBuffer.allocate(12 + out.length).put(iv).put(out).array();
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static byte[] decrypt(byte[] data, byte[] key, int version) {
        try {
            return gcm(Cipher.DECRYPT_MODE, key, version, Arrays.copyOf(data, 12))
                    .doFinal(data, 12, data.length - 12);
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static byte[] md5Decrypt(byte[] data) {
        try {
            return md5Cipher(Cipher.DECRYPT_MODE).doFinal(data);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** The stand-in's md5 scheme, of which md5Decrypt is the inverse. */
    public static byte[] md5Encrypt(byte[] md5) throws Exception {
        return md5Cipher(Cipher.ENCRYPT_MODE).doFinal(md5);
    }

    private static Cipher md5Cipher(int mode) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest("porsche stand-in md5 scheme".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
        return cipher;
    }

    private static Cipher gcm(int mode, byte[] key, int version, byte[] iv) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret(), "HmacSHA256"));
        mac.update(ByteBuffer.allocate(4).putInt(version).array());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(mac.doFinal(key), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static synchronized byte[] secret() throws Exception {
        File file = new File(AppGlobals.getInitialApplication().getFilesDir(), "porsche_standin.key");
        if (secret == null && file.length() == 32) {
            secret = Files.readAllBytes(file.toPath());
        }
        if (secret == null) {
            secret = new byte[32];
            RANDOM.nextBytes(secret);
            Files.write(file.toPath(), secret);
        }
        return secret;
    }
}
