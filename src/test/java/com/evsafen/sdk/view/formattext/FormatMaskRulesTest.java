package com.evsafen.sdk.view.formattext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import cn.com.everyphant.jumbo.console.PackageHost;
import com.facebook.react.common.JavascriptException;
import com.facebook.react.shell.MainReactPackage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** How TextInputFormat regroups what is typed (formatNumber, separator, deletion, caret). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormatMaskRulesTest {

    /**
     * Builds the view from JSON props and commits keys one character at a time, as a soft keyboard
     * would, so the format runs after each character.
     */
    private EditText typed(PackageHost react, String props, String keys) throws Exception {
        EditText input = (EditText) react.view("TextInputFormat", props);
        InputConnection keyboard = input.onCreateInputConnection(new EditorInfo());
        for (char c : keys.toCharArray()) keyboard.commitText(String.valueOf(c), 1);
        return input;
    }

    @Test
    public void groupsDigitsOnly() throws Exception {
        PackageHost react = new PackageHost(new MainReactPackage(), new TextInputFormatPackage());
        // the last group size repeats, and the caret follows the digits
        EditText card = typed(react, "{\"formatNumber\":[4],\"separator\":\"-\"}", "1234567890123");
        // 13 digits in groups of 4 give 4+4+4+1 with three separators, 16 characters; the caret
        // ends at 16, after the last digit.
        assertEquals("1234-5678-9012-3", card.getText().toString());
        assertEquals(16, card.getSelectionEnd());
        // anything but 0-9 is dropped
        assertEquals("138 1234 5", typed(react, "{\"formatNumber\":[3,4,4]}", "1a3-8 12+34.5").getText().toString());
    }

    @Test
    public void deletingAfterASeparatorDropsIt() throws Exception {
        PackageHost react = new PackageHost(new MainReactPackage(), new TextInputFormatPackage());
        EditText input = typed(react, "{\"formatNumber\":[4]}", "12345");
        assertEquals("1234 5", input.getText().toString());
        // Deleting the "5" before the caret leaves "1234 ", and its trailing separator is removed
        // with it, leaving the caret at 4.
        input.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        assertEquals("1234", input.getText().toString());
        assertEquals(4, input.getSelectionEnd());
    }

    @Test
    public void formatNumberIsRequired() throws Exception {
        PackageHost react = new PackageHost(new MainReactPackage(), new TextInputFormatPackage());
        // Without formatNumber the view is not created; a JavascriptException carries this exact
        // message.
        JavascriptException e = assertThrows(JavascriptException.class, () -> react.view("TextInputFormat", "{\"separator\":\"-\"}"));
        assertEquals("请配置formatNumber属性", e.getMessage());
    }
}
