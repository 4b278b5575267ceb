package com.obdetro.react.utils.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.everyphant.jumbo.backend.BackendServer;
import cn.com.everyphant.jumbo.console.AppStart;
import com.syletix.DecodeCodeInfo;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The video capture upload reset while frames of the old scan still wait on its worker (a JVM of its own, as the
 * app starts once a JVM): those frames stay out of the next scan, whose capture is uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class VideoCaptureResetAppTest {

    @Test
    public void framesQueuedBeforeAResetStayOutOfTheNextCapture() throws Exception {
        AppStart.boot();
        VideoCaptureUtil capture = VideoCaptureUtil.selectStrategy();
        File dir = new File(capture.getSoInfo());
        Field field = VideoCaptureUploader.class.getDeclaredField("executor");
        field.setAccessible(true);
        ExecutorService worker = (ExecutorService) field.get(null);
        CountDownLatch busy = new CountDownLatch(1);
        worker.submit(() -> { busy.await(); return null; });
        // the old scan's located frames, saved where the scanner saves them, wait on the busy worker when the reset comes
        long start = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            File frame = new File(dir, String.valueOf(start - 10000 + 100 * i));
            Files.write(frame.toPath(), ("old " + i).getBytes(StandardCharsets.UTF_8));
            DecodeCodeInfo info = new DecodeCodeInfo();
            info.addPoint(10, 20);
            capture.addFrame(640, 480, Collections.singleton(info), frame.getPath());
        }
        capture.reset();
        busy.countDown();
        worker.submit(() -> null).get();

        // the next scan: frame 0 finds nothing, 1 locates a code, 2 loses it: the capture is frames 0-1
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            File frame = new File(dir, String.valueOf(start + 100 * i));
            byte[] bytes = ("new " + i).getBytes(StandardCharsets.UTF_8);
            Files.write(frame.toPath(), bytes);
            if (i < 2) expected.write(bytes);
            DecodeCodeInfo info = new DecodeCodeInfo();
            if (i == 1) info.addPoint(10, 20);
            capture.addFrame(640, 480, Collections.singleton(info), frame.getPath());
        }
        capture.finishVideo(start);

        File store = BackendServer.store("scanVideo");
        for (int i = 0; i < 500 && store.list().length == 0; i++) Thread.sleep(20);
        File[] uploaded = store.listFiles();
        assertEquals(1, uploaded.length);
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(uploaded[0]))) {
            assertArrayEquals(expected.toByteArray(), in.readAllBytes());
        }
    }
}
