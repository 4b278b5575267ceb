package com.obdetro.react.modules.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import cn.com.everyphant.jumbo.console.AppStart;
import com.obdetro.react.init.ReactHostManager;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The offline member code made from the saved tokens decodes back to them; without tokens genBarcode rejects. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MemberCodeAppTest {

    @Test
    public void memberCodeDecodesBackToTheSavedTokens() throws Exception {
        AppStart.boot();
        BarcodeModule module = (BarcodeModule) ReactHostManager.getInstance().getInstanceManager("blibee-jumbo")
                .getCurrentReactContext().getCatalystInstance().getNativeModule("RNXBarcodeManager");
        Object[] result = new Object[1];
        // Base64.DEFAULT appends a newline, so getContent must return the saved string exactly,
        // newline included.
        String tokens = Base64.encodeToString("tokens-of-user-7".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        module.saveContent(tokens, AppStart.promise(result));
        assertEquals("succ", result[0]);
        module.genBarcode("user-7", AppStart.promise(result));
        String code = (String) result[0];
        // The offline member code is exactly 18 digits.
        assertTrue(code, code.matches("\\d{18}"));
        module.getContent(code, "", AppStart.promise(result));
        assertEquals(tokens, result[0]);

        // Saving "delete" removes the tokens, and genBarcode then rejects with -1.
        module.saveContent("delete", AppStart.promise(result));
        module.genBarcode("user-7", AppStart.promise(result));
        assertEquals("reject -1 gen result:-1", result[0]);
    }
}
