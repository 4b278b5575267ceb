package com.obdetro.react.utils.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.everyphant.jumbo.backend.BackendServer;
import cn.com.everyphant.jumbo.console.AppStart;
import com.syletix.DecodeCodeInfo;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The video capture upload (nothing in the tree calls it): the frames of a scan in which a code was located are gzipped
 * and uploaded; the backend stand-in stores the capture.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class VideoCaptureUploadAppTest {

    @Test
    public void framesAroundALocatedCodeAreUploaded() throws Exception {
        AppStart.boot();
        VideoCaptureUtil capture = VideoCaptureUtil.selectStrategy();
        File frames = new File(RuntimeEnvironment.getApplication().getCacheDir(), "frames");
        frames.mkdirs();
        // Frame files are named by timestamp: start plus 100 ms per frame.
        long start = System.currentTimeMillis();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // frames 0-2 find nothing, 3-5 locate a code, 6 loses it: the capture is frames 0-5
        for (int i = 0; i < 7; i++) {
            File frame = new File(frames, String.valueOf(start + 100 * i));
            byte[] bytes = ("frame " + i).getBytes(StandardCharsets.UTF_8);
            Files.write(frame.toPath(), bytes);
            // Frames 0-5 joined in order are the bytes the upload must hold.
            if (i < 6) expected.write(bytes);
            DecodeCodeInfo info = new DecodeCodeInfo();
            // Frames 3-5 carry a point at x 30, 40 and 50. The others pass an info with no point.
            if (i >= 3 && i <= 5) info.addPoint(10 * i, 20);
            Set<DecodeCodeInfo> codes = Collections.singleton(info);
            capture.addFrame(640, 480, codes, frame.getPath());
        }
        // The upload lands later, so the store is polled below.
        capture.finishVideo(start);

        File store = BackendServer.store("scanVideo");
        // Polls up to 500 × 20 ms = 10 s for the first stored file.
        for (int i = 0; i < 500 && store.list().length == 0; i++) Thread.sleep(20);
        File[] uploaded = store.listFiles();
        assertEquals(1, uploaded.length);
        // The stored file is gzip. Unpacked, it must equal frames 0-5 byte for byte.
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(uploaded[0]))) {
            assertArrayEquals(expected.toByteArray(), in.readAllBytes());
        }
    }
}
