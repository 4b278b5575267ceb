package com.obdetro.react.modules.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import cn.com.everyphant.jumbo.console.AppStart;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.facebook.react.bridge.ReactApplicationContext;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** RNXFileModule serves only files inside its scope's folder: a name that climbs out is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilePathCheckTest {

    @Test
    public void namesOutsideTheScopeFolderAreRefused() {
        Application app = RuntimeEnvironment.getApplication();
        // Initialised before the module is built.
        ApplicationUtil.init(app);
        FileModule files = new FileModule(new ReactApplicationContext(app, "test"));
        Object[] result = new Object[1];

        // A name climbing out of the scope folder is refused and nothing is written.
        files.writeFile("../escape.txt", "x", "data", false, AppStart.promise(result));
        assertEquals("reject EUNSPECIFIED error", result[0]);
        // No escape.txt next to the files folder.
        assertFalse(new File(app.getFilesDir().getParentFile(), "escape.txt").exists());
        files.writeFile("inside.txt", "x", "data", false, AppStart.promise(result));
        assertEquals("succ", result[0]);
        // Reads, absolute-path lookups, listings and download targets are checked too, each with
        // its own message.
        files.readFile("../shared_prefs/x.xml", "data", AppStart.promise(result));
        assertEquals("reject EUNSPECIFIED Invalid fileName!", result[0]);
        files.getFileAbsolutePath("../../../etc/hostname", "data", AppStart.promise(result));
        assertEquals("reject EUNSPECIFIED Invalid fileName!", result[0]);
        files.checkFileList("/..", "data", AppStart.promise(result));
        assertEquals("reject EUNSPECIFIED Invalid path!", result[0]);
        // A name that first enters a subfolder and then climbs out twice is refused as well.
        files.startDownload("http://files.example/docs/notes.txt", "dl/../../escape.txt", "data", false, AppStart.promise(result));
        assertEquals("reject EUNSPECIFIED Invalid fileName!", result[0]);
    }
}
