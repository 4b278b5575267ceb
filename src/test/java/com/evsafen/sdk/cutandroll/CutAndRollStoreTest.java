package com.evsafen.sdk.cutandroll;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CutAndRollStoreTest {

    @Test
    public void recordsWrittenToAClosedFileReadBackUntilDropped() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        CRDataManager.init(context);
        LogFileStore store = LogFileStore.getInstance(context);
        // The helper's key, "testLogs", matches the key of the write tasks below.
        CRHelper helper = new CRHelper("testLogs") {
        };
        final List<String> ready = new ArrayList<>();
        // The listener gets the key once for each file that is cut.
        helper.addListener(ready::add);
        helper.setFileSize(3); // STRIP: a file is cut after 3 records
        byte[] first = "{\"n\":1}".getBytes();
        byte[] second = "{\"n\":2}".getBytes();

        // The first write for a key only creates its dir; the task is then retried.
        assertEquals(LogFileStore.RESULT_FAILED, store.write(new CRWriteTask("testLogs", 1, first)));
        // The same task again: the dir now exists, so this time the record is written.
        assertEquals(LogFileStore.RESULT_WRITTEN, store.write(new CRWriteTask("testLogs", 1, first)));
        assertEquals(LogFileStore.RESULT_WRITTEN, store.write(new CRWriteTask("testLogs", 1, second)));
        // Both records are still in the open file, which doesn't count as data yet.
        assertFalse(helper.hasData()); // the open file is not sent yet

        // A type-3 task carries no record. It cuts the open file, which then becomes data and
        // fires the listener.
        assertEquals(LogFileStore.RESULT_WRITTEN, store.write(new CRWriteTask("testLogs", 3, null)));
        assertTrue(helper.hasData());
        assertEquals(List.of("testLogs"), ready);
        // Keys are record numbers in write order, starting at 1.
        Map<Integer, byte[]> blocks = helper.loadBlocks(1);
        assertEquals(List.of(1, 2), new ArrayList<>(blocks.keySet()));
        assertArrayEquals(first, blocks.get(1));
        assertArrayEquals(second, blocks.get(2));

        // Three more records fill the next file, which is cut on its own. File names come from
        // the clock, so the new file must not be named in the same millisecond as the old one.
        Thread.sleep(5);
        // Records 3 to 5 reach the size of 3, so this file is cut by itself and the listener fires
        // a second time.
        for (int i = 3; i <= 5; i++) {
            store.write(new CRWriteTask("testLogs", 1, ("{\"n\":" + i + "}").getBytes()));
        }
        assertEquals(2, ready.size());
        helper.setMaxCount(1); // the first file was delivered
        // The numbering goes on from the first file (3, 4, 5) and doesn't restart at 1.
        assertEquals(List.of(3, 4, 5), new ArrayList<>(helper.loadBlocks(1).keySet()));
        // The second file was delivered too, so nothing remains.
        helper.setMaxCount(1);
        assertFalse(helper.hasData());
        assertTrue(helper.loadBlocks(1).isEmpty());
    }
}
