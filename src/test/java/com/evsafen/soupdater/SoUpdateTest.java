package com.evsafen.soupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import cn.com.everyphant.jumbo.console.AppStart;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The scanner's decoder library updated from the server's newest release, and the rules of that update. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private List<String> server;
    private int from;

    @Before
    public void setUp() throws Exception {
        // The list keeps growing as requests arrive; from marks where this test's requests begin.
        server = AppStart.serverLines();
        from = server.size();
        AppStart.sdk();
    }

    /** A newer library (8010040 over the built-in 8010032) is fetched, recorded, and loaded by the decoder's start. */
    @Test
    public void newerDecoderIsFetchedRecordedAndLoaded() throws Exception {
        SoUpdateManager.checkSoUpdate(app);
        // The check runs asynchronously; the record under "LocalSoUpdateInfoKey" shows the
        // download has finished.
        await(this::recorded);
        assertTrue(SoUpdateManager.loadSo(app));
        assertTrue(SoUpdateManager.getLoadedSoInfo(), SoUpdateManager.getLoadedSoInfo().contains("\"vid\":8010040"));
    }

    /** Only a newer release is fetched; a library whose MD5 no longer matches its record is neither loaded nor counted. */
    @Test
    public void versionAndChecksumDecideWhatIsFetchedAndLoaded() throws Exception {
        SoUpdateManager.checkSoUpdate(app);
        await(this::recorded);
        // With 8010040 recorded, the second check asks with that vid and must not fetch the
        // library again.
        SoUpdateManager.checkSoUpdate(app);
        await(() -> asked("vid=8010040"));
        // No event marks a download that never happens, so the sleep gives one time to show up
        // before counting.
        Thread.sleep(500);
        assertEquals(1, count("/so/libbeecode_adr.so"));

        // One byte in place of the library makes its MD5 differ from the record.
        Files.write(new File(app.getFilesDir(), SoUpdateManager.SO_FILE_NAME).toPath(), new byte[] {1});
        assertFalse(SoUpdateManager.loadSo(app));
        // The failed load falls back to the built-in 8010032; the next check asks with that vid
        // and fetches the library a second time.
        assertTrue(SoUpdateManager.getLoadedSoInfo().contains("\"vid\":8010032"));
        SoUpdateManager.checkSoUpdate(app);
        await(() -> asked("vid=8010032") && count("/so/libbeecode_adr.so") == 2);
    }

    private boolean recorded() {
        return PreferenceManager.getDefaultSharedPreferences(app).contains("LocalSoUpdateInfoKey");
    }

    /** The server's request lines of this test that contain the text. */
    private long count(String text) {
        return server.stream().skip(from).filter(l -> l.contains(text)).count();
    }

    private boolean asked(String vid) {
        // In the checksum test vid=8010032 is asked twice, first and after the corrupt file, and
        // vid=8010040 once.
        return count("ms.update-test.example/app/update/versionCheck?pid=20001&" + vid) == (vid.endsWith("32") ? 2 : 1);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 × 10 ms, about 10 s, then asserts once more so a timeout fails here.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }
}
