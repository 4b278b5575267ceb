package com.obdetro.fenlatix.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The package-patch stand-in (ShadowNativeUtils) builds the new package from old + patch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeUtilsPatchTest {
    @Test
    public void patchBuildsNewPackage() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File old = new File(dir, "old.zip");
        File patch = new File(dir, "p.patch");
        File out = new File(dir, "new.zip");
        Files.write(old.toPath(), "hello world".getBytes(StandardCharsets.UTF_8));
        try (DataOutputStream p = new DataOutputStream(new FileOutputStream(patch))) {
            p.writeByte('C');
            p.writeInt(0);
            p.writeInt(6);
            p.writeByte('A');
            p.writeInt(5);
            p.write("there".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("", NativeUtils.patchPackage(old.getPath(), out.getPath(), patch.getPath()));
        assertEquals("hello there", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }
}
