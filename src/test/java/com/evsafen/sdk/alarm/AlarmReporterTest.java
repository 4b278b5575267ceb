package com.evsafen.sdk.alarm;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import cn.com.everyphant.jumbo.backend.BackendServer;
import cn.com.everyphant.jumbo.console.AppStart;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An alarm reported at once reaches the collector's store; one without a key is not sent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmReporterTest {

    @Test
    public void immediateAlarmReachesTheStore() throws Exception {
        AppStart.sdk();
        // The backend keeps each upload it gets for this host as one file in this directory.
        File store = BackendServer.store("logs/ms.testing.example");
        // This alarm has an empty key, so it is dropped. Only the disk_full alarm may arrive.
        AlarmReporter.getInstance().reportImmediately("", "device-1", "no key", 1);
        AlarmReporter.getInstance().reportImmediately("disk_full", "device-1", "98% used", 98);
        // Polls every 50 ms for up to 100 rounds (5 s) and stops once the first upload appears.
        for (int i = 0; i < 100 && store.list().length == 0; i++) Thread.sleep(50);

        File[] uploads = store.listFiles();
        assertEquals(1, uploads.length);
        // The alarm sits at data[0].alarm_ops in the uploaded JSON.
        JSONObject alarm = new JSONObject(new String(Files.readAllBytes(uploads[0].toPath())))
                .getJSONArray("data").getJSONObject(0).getJSONObject("alarm_ops");
        assertEquals("disk_full", alarm.getString("key"));
        assertEquals("device-1", alarm.getJSONArray("deviceList").getString(0));
        assertEquals("98% used", alarm.getString("message"));
    }
}
