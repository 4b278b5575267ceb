package com.obdetro.react.views.RNXPDFView;

import static org.junit.Assert.assertEquals;

import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

/** RNXPDFView opens a PDF the backend serves and counts its pages; a document it can't have reports the error. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PdfViewAppTest {

    @Test
    public void servedPdfLoadsAndAMissingOneFails() throws Exception {
        Device device = AppStart.boot();
        // The served document, which has three pages.
        AppStart.view(device, "RNXPDFView", "{\"fileURL\":\"http://files.brandone.example/docs/delivery-note.pdf\"}");
        // A document that can't be had. Its failure goes to the RNXPDFView tag.
        AppStart.view(device, "RNXPDFView", "{\"fileURL\":\"http://files.brandone.example/docs/missing.pdf\"}");
        // A single line: the missing document logs nothing under PDFView.
        assertEquals("[loaded 3 pages]", ShadowLog.getLogsForTag("PDFView").stream().map(l -> l.msg).toList().toString());
        // The last RNXPDFView line is the failure, and it names the URL.
        assertEquals("java.lang.RuntimeException: http://files.brandone.example/docs/missing.pdf",
                ShadowLog.getLogsForTag("RNXPDFView").get(ShadowLog.getLogsForTag("RNXPDFView").size() - 1).msg);
    }
}
