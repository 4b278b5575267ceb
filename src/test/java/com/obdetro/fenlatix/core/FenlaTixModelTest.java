package com.obdetro.fenlatix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.obdetro.fenlatix.core.model.Resource;
import com.obdetro.fenlatix.core.model.UpdateInfo;
import com.evsafen.sdk.utils.JsonMapperHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FenlaTixModelTest {

    @Test
    public void updateInfoIsReadFromTheResponse() throws Exception {
        // The unknown top-level "extra" field does not fail the read; vid stays a string, version
        // a number.
        UpdateInfo info = JsonMapperHolder.getMapper().readValue("{\"status\":0,\"msg\":\"ok\",\"extra\":1,\"data\":{"
                + "\"appUpdateInfo\":{\"vid\":\"8010007\"},\"packageUpdateInfo\":[{\"packageId\":\"a_android\",\"version\":12,"
                + "\"type\":1,\"url\":\"u\",\"patchUrl\":\"pu\",\"depPackages\":[{\"projectId\":\"b_android\",\"minVersion\":3}],"
                + "\"rnx\":{\"runtimeVersion\":\"0.63\"}}]}}", UpdateInfo.class);
        assertEquals(0, info.status);
        assertEquals("8010007", info.data.appUpdateInfo.vid);
        assertEquals("a_android", info.data.packageUpdateInfo.get(0).packageId);
        assertEquals(12, info.data.packageUpdateInfo.get(0).version);
        assertEquals(3, info.data.packageUpdateInfo.get(0).depPackages.get(0).minVersion);
        assertEquals("0.63", info.data.packageUpdateInfo.get(0).rnx.runtimeVersion);
    }

    @Test
    public void resourceKeysDropSchemeQueryAndFragment() {
        // Scheme, query and fragment are removed, leaving host and path as the key.
        assertEquals("bundles.example/rnx/a_android/index.bundle",
                FileCleaner.getNameFromUrl("https://bundles.example/rnx/a_android/index.bundle?pid=1&vid=2#x"));
        // A query makes no difference to the key.
        assertEquals(FileCleaner.getNameFromUrl("http://h/p.js"), FileCleaner.toResourceKey("http://h/p.js?v=3"));
        // An empty URL has no key.
        assertNull(FileCleaner.toResourceKey(""));
    }

    @Test
    public void resourceStreamReadsOnlyItsSlice() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pkg");
        Files.write(file.toPath(), "headerHELLOtrailer".getBytes(StandardCharsets.UTF_8));
        // Offset 6, length 5: "header" is 6 bytes, so the slice is exactly "HELLO".
        Resource r = new Resource("h/x", "m", 6, 5, file.getPath(), "a_android");
        try (InputStream in = r.createInputStream()) {
            byte[] buf = new byte[64];
            int n = in.read(buf);
            assertEquals("HELLO", new String(buf, 0, n, StandardCharsets.UTF_8));
            // The stream ends with the slice even though "trailer" follows in the file.
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void updateModeFollowsTheEnvironment() {
        // Levels rank release 1, beta 2, dev 3.
        assertEquals(1, FileCleaner.modeLevel(FileCleaner.MODE_RELEASE));
        assertEquals(2, FileCleaner.modeLevel(FileCleaner.MODE_BETA));
        assertEquals(3, FileCleaner.modeLevel(FileCleaner.MODE_DEV));
    }
}
