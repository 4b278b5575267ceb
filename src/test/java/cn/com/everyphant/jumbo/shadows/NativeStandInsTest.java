package cn.com.everyphant.jumbo.shadows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.evsafen.crypto.EncryptionHelper;
import com.evsafen.ms.uelogserver.service.UeLogService;
import com.evsafen.sdk.blog.BLog;
import com.evsafen.sdk.network.HttpDns;
import com.evsafen.sdk.network.SslHelper;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.xkeep.IntKeep;
import com.evsafen.sdk.xkeep.StrKeep;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obdetro.react.modules.qrcode.BarcodeModule;
import com.syletix.CodeDetector;
import com.syletix.DecodeCodeInfo;
import com.zalneto.porscheutil.EncryptionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** One round trip per native-library stand-in (the shadows in robolectric.properties). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeStandInsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void porscheEncryptsAndDecryptsThroughEncryptionHelper() throws Exception {
        EncryptionHelper helper = EncryptionHelper.getInstance(app);
        String cipher = helper.encrypt("stored value");
        assertNotEquals("stored value", cipher);
        assertEquals("stored value", helper.decrypt(cipher));
        byte[] md5 = "0cc175b9c0f1b6a831c399e269772661".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(md5, EncryptionUtil.md5Decrypt(ShadowEncryptionUtil.md5Encrypt(md5)));
    }

    @Test
    public void xlogRecordsWrittenAreRead() {
        BLog.initSimple("blogtest", app, path -> false);
        BLog.writeLog(4, "{\"log_id\":7}");
        BLog.writeLog(4, "{\"log_id\":8}");
        File[] files = new File(app.getExternalFilesDir(null), "blogtest").listFiles((d, n) -> n.startsWith("UELog$"));
        assertEquals(1, files.length);
        assertArrayEquals(new int[] {7, 8}, UeLogService.readLogIds(files[0].getPath()));
    }

    @Test
    public void xkeepValuesPersistInMappedFile() throws Exception {
        Constructor<UELogHelper.UELogGlobalState> state =
                UELogHelper.UELogGlobalState.class.getDeclaredConstructor(Context.class);
        state.setAccessible(true);
        UELogHelper.state = state.newInstance(app);
        IntKeep keep = new IntKeep("ids");
        keep.putValue(41);
        assertEquals(42, keep.autoIncrement());
        assertEquals(42, new IntKeep("ids").getValue());
        assertEquals(64 * 1024, new File(app.getFilesDir(), "ids-int.xkeep").length());
        new StrKeep("name", 5000).putValue("kept");
        assertEquals("kept", new StrKeep("name").getValue());
        assertEquals(8 * 1024, new File(app.getFilesDir(), "name-str.xkeep").length());
    }

    @Test
    public void bcmoduleCodeDecodesBackToItsContent() {
        String dir = app.getDir("token_dir", Context.MODE_PRIVATE).getPath();
        byte[] tokens = "token list".getBytes(StandardCharsets.UTF_8);
        assertTrue(BarcodeModule.saveContent(tokens, dir));
        String code = BarcodeModule.genBarcode("user-1", dir, 1700000000);
        assertTrue(code, code.matches("1700000000\\d{8}"));
        assertArrayEquals(tokens, BarcodeModule.getContent(dir, code, ""));
        assertNull(BarcodeModule.getContent(dir, "170000000100000000", ""));
    }

    @Test
    public void codeDetectorDecodesAnNv21Frame() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("hello scanner", BarcodeFormat.QR_CODE, 200, 200);
        byte[] nv21 = new byte[200 * 200 * 3 / 2];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                nv21[y * 200 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        CodeDetector detector = CodeDetector.newInstance();
        detector.init(200, 200);
        List<DecodeCodeInfo> infos = detector.getDecodeCodeInfoList(nv21, nv21.length, false);
        assertEquals(1, infos.size());
        assertEquals(18, infos.get(0).getCodeType());
        assertEquals("hello scanner", infos.get(0).getDecodeResult());
    }

    @Test
    public void httpdnsResolvesAndBreakpadGivesAKeyStore() throws Exception {
        HttpDns.init(app, 2000);
        String ip = HttpDns.getIPByHost("localhost");
        assertTrue(ip, "127.0.0.1".equals(ip) || "0:0:0:0:0:0:0:1".equals(ip));
        assertEquals(0, SslHelper.getKeyStore().size());
    }
}
