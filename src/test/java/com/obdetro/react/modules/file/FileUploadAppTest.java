package com.obdetro.react.modules.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.everyphant.jumbo.backend.BackendServer;
import cn.com.everyphant.jumbo.console.AppStart;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.ReactHostManager;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** RNXFileUploader posts a file with form fields to the URL JS gives; cancel stops one in flight. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FileUploadAppTest {

    @Test
    public void fileIsStoredByTheServerAndCancelStopsAnUpload() throws Exception {
        AppStart.boot();
        FileUploader uploader = (FileUploader) ReactHostManager.getInstance().getInstanceManager("blibee-jumbo")
                .getCurrentReactContext().getCatalystInstance().getNativeModule("RNXFileUploader");
        // 200 KiB of random bytes with a fixed seed: repeatable, and large enough for the cancel
        // below to land mid-upload.
        byte[] bytes = new byte[200 * 1024];
        new Random(7).nextBytes(bytes);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.bin");
        Files.write(file.toPath(), bytes);
        WritableMap info = Arguments.createMap();
        info.putString("fileKey", "report");
        info.putString("filePath", file.getPath());
        WritableMap form = Arguments.createMap();
        form.putString("shop", "42");
        Object[] result = new Object[1];

        uploader.uploadFile("u1", info, "http://upload.example/reports", form, Arguments.createMap(), AppStart.promise(result));
        // await blocks for the answer; the server echoes the form fields and the stored files
        // under data.
        JSONObject answer = new JSONObject((String) AppStart.await(result)).getJSONObject("data");
        assertEquals("42", answer.getJSONObject("fields").getString("shop"));
        JSONObject stored = answer.getJSONArray("files").getJSONObject(0);
        assertEquals("report", stored.getString("name"));
        // The stored path is relative to the uploads store's parent folder; the bytes must match
        // exactly.
        assertArrayEquals(bytes, Files.readAllBytes(new File(BackendServer.store("uploads").getParentFile(), stored.getString("path")).toPath()));

        Object[] cancelled = new Object[1];
        // result is reused for this upload; cancelled holds only cancel's own answer.
        uploader.uploadFile("u2", info, "http://upload.example/reports", form, Arguments.createMap(), AppStart.promise(result));
        // Gives the upload time to start before cancelling it.
        Thread.sleep(300);
        uploader.cancel("u2", AppStart.promise(cancelled));
        assertEquals("succ", AppStart.await(cancelled));
        // A cancelled upload rejects its own promise with 1004.
        assertEquals("reject 1004 网络错误", AppStart.await(result));

        info.putString("filePath", new File(file.getParent(), "missing.bin").getPath());
        uploader.uploadFile("u3", info, "http://upload.example/reports", form, Arguments.createMap(), AppStart.promise(result));
        // A file path that doesn't exist rejects 1003.
        assertEquals("reject 1003 文件有问题，或读取文件的参数有问题", AppStart.await(result));
    }
}
