package com.evsafen.sdk.blog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import cn.com.everyphant.jumbo.backend.BackendServer;
import cn.com.everyphant.jumbo.console.AppStart;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A closed BLog file goes to the log collector under the uniqueKey its name carries. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BLogUploadTest {

    @Test
    public void closedLogFileIsUploadedUnderItsKey() throws Exception {
        AppStart.sdk();
        String key = "1a-2b-3c-4d-5e";
        // The part of the name after "UELog$" is the uniqueKey the upload is filed under.
        File log = new File(Files.createTempDirectory("blog").toFile(), "UELog$" + key);
        // Two tab-separated lines: time, level, tag and a JSON record.
        byte[] lines = "2024-01-01 00:00:00.000\t4\tuelog\t{\"a\":1}\n2024-01-01 00:00:01.000\t4\tuelog\t{\"a\":2}\n".getBytes(StandardCharsets.UTF_8);
        Files.write(log.toPath(), lines);

        assertTrue(new BLogUpLoadImpl().upload(log.getPath()));
        // The stored name ends in "-<key>.log", so the key from the file name reached the
        // collector.
        File[] stored = BackendServer.store("logs/uelog.beta.corp.example").listFiles((dir, name) -> name.endsWith("-" + key + ".log"));
        assertEquals(1, stored.length);
        // The stored body is the file's bytes unchanged.
        assertArrayEquals(lines, Files.readAllBytes(stored[0].toPath()));

        // A path with no file behind it gives false.
        assertFalse(new BLogUpLoadImpl().upload(new File(log.getParentFile(), "UELog$gone").getPath()));
    }
}
