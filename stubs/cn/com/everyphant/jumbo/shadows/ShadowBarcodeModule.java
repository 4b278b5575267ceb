// Stand-in for libbcmodule, the native side of
// com.obdetro.react.modules.qrcode.BarcodeModule (offline payment codes), as a Robolectric shadow
// with a scheme of its own (the library's is not rebuilt). saveContent keeps the server-issued
// token bytes in <path>/bc_content ("delete" removes them). genBarcode makes an 18-digit code from
// them: the 10-digit server time in seconds, then 8 digits of
// HMAC-SHA256(tokens, openId + "|" + time); it answers an error text with a negative number
// ("-1" no tokens, "-2" no openId, "-3" bad time), which BarcodeModule turns into a reject code.
// The openId of the last code made is kept in <path>/bc_openid. getContent decodes a code back:
// when its digits check out against the tokens and openUid (or, when that is empty, the kept
// openId), it answers the tokens the code was made from, otherwise null.
package cn.com.everyphant.jumbo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@Implements(className = "com.obdetro.react.modules.qrcode.BarcodeModule")
public class ShadowBarcodeModule {

    @Implementation
    protected static synchronized String genBarcode(String openId, String savePath, int time) {
        byte[] tokens = read(new File(savePath, "bc_content"));
        if (tokens == null || tokens.length == 0) {
            return "no content, code -1";
        }
        if (openId == null || openId.isEmpty()) {
            return "no openId, code -2";
        }
        if (time < 0) {
            return "bad time, code -3";
        }
        try {
            Files.write(new File(savePath, "bc_openid").toPath(), openId.getBytes(StandardCharsets.UTF_8));
            return String.format("%010d%08d", time, check(tokens, openId, time));
        } catch (Exception e) {
            return "gen failed, code -4";
        }
    }

    @Implementation
    protected static synchronized byte[] getContent(String path, String barcode, String openUid) {
        byte[] tokens = read(new File(path, "bc_content"));
        byte[] kept = read(new File(path, "bc_openid"));
        String openId = openUid != null && !openUid.isEmpty() ? openUid
                : kept == null ? null : new String(kept, StandardCharsets.UTF_8);
        if (tokens == null || openId == null || barcode == null || !barcode.matches("\\d{18}")) {
            return null;
        }
        try {
            long time = Long.parseLong(barcode.substring(0, 10));
            if (time > Integer.MAX_VALUE
                    || check(tokens, openId, (int) time) != Integer.parseInt(barcode.substring(10))) {
                return null;
            }
            return tokens;
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static synchronized boolean saveContent(byte[] content, String path) {
        File file = new File(path, "bc_content");
        if (Arrays.equals(content, "delete".getBytes())) {
            return !file.exists() || file.delete();
        }
        if (content == null || content.length == 0) {
            return false;
        }
        try {
            Files.write(file.toPath(), content);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static int check(byte[] tokens, String openId, int time) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(tokens, "HmacSHA256"));
        byte[] digest = mac.doFinal((openId + "|" + time).getBytes(StandardCharsets.UTF_8));
        return (ByteBuffer.wrap(digest).getInt() & 0x7fffffff) % 100_000_000;
    }

    private static byte[] read(File file) {
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
