package com.obdetro.react.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;
import cn.com.everyphant.jumbo.console.PackageHost;
import com.evsafen.sdk.view.formattext.TextInputFormatPackage;
import com.facebook.react.shell.MainReactPackage;
import com.obdetro.react.RNXPackage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The views of RNXPackage and TextInputFormatPackage as JS renders them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewManagersTest {

    /** A finger turning the options wheel two rows reports the newly selected item. */
    @Test
    public void pickerReportsTheItemTurnedTo() throws Exception {
        PackageHost react = new PackageHost(new RNXPackage());
        // Starts on item 1 ("M"). Two rows on is position 3 ("XL").
        View picker = react.view("RCTPickerView", "{\"items\":[{\"label\":\"S\"},{\"label\":\"M\"},{\"label\":\"L\"},{\"label\":\"XL\"}],\"selected\":1,\"fontSize\":16}");
        // A negative dy drags the wheel upward by 70 px.
        react.swipe(picker, 0, -70);
        // The event is tagged with the picker's view id.
        assertEquals("RCTEventEmitter.receiveEvent [" + picker.getId() + ",\"topSelect\",{\"position\":3}]", last(react, "topSelect"));
    }

    /** Typed digits are grouped as formatNumber says, and JS gets the formatted text. */
    @Test
    public void formatInputGroupsTypedDigits() throws Exception {
        PackageHost react = new PackageHost(new MainReactPackage(), new TextInputFormatPackage());
        // formatNumber [3,4,4] splits 11 digits into groups of 3, 4 and 4.
        TextView input = (TextView) react.view("TextInputFormat", "{\"formatNumber\":[3,4,4]}");
        InputConnection keyboard = input.onCreateInputConnection(new EditorInfo());
        // One commit per character, as a keyboard types them.
        for (char c : "13812345678".toCharArray()) keyboard.commitText(String.valueOf(c), 1);
        assertEquals("138 1234 5678", input.getText().toString());
        assertTrue(last(react, "topChange").contains("\"text\":\"138 1234 5678\""));
    }

    /** A swipe on the black hole view lying over a picker doesn't reach the picker. */
    @Test
    public void blackHoleSwallowsTheSwipe() throws Exception {
        PackageHost react = new PackageHost(new RNXPackage());
        View picker = react.view("RCTPickerView", "{\"items\":[{\"label\":\"S\"},{\"label\":\"M\"},{\"label\":\"L\"}],\"fontSize\":16}");
        // Created after the picker, so it lies over it.
        react.view("RNXGesturesBlackHoleView", "{}");
        react.swipe(picker, 0, -70);
        // No topSelect event was sent at all.
        assertEquals(null, last(react, "topSelect"));
    }

    /** Two scroll views bound on y: scrolling one moves the other. */
    @Test
    public void boundScrollViewsMoveTogether() throws Exception {
        PackageHost react = new PackageHost(new MainReactPackage(), new RNXPackage());
        View first = react.view("RCTScrollView", "{}");
        // A 1000 px child gives each scroll view room to scroll.
        react.view("RCTView", "{\"height\":1000}", (android.view.ViewGroup) first);
        View second = react.view("RCTScrollView", "{}");
        react.view("RCTView", "{\"height\":1000}", (android.view.ViewGroup) second);
        com.obdetro.react.modules.viewbindmanager.ViewBindManager bind =
                (com.obdetro.react.modules.viewbindmanager.ViewBindManager) react.context.getCatalystInstance().getNativeModule("RNXViewBindManager");
        bind.bind(first.getId(), second.getId(), "offset_y");
        // Settles so the binding is in place before the swipe.
        react.settle();
        react.swipe(second, 0, -200);
        // Checking for real movement first keeps the equality below from passing as 0 == 0.
        assertTrue(second.getScrollY() > 150);
        assertEquals(second.getScrollY(), first.getScrollY());
    }

    /**
     * Returns the last call naming the event, or null if none does. The quotes keep "topSelect"
     * from matching "topSelectionChange".
     */
    private static String last(PackageHost react, String event) {
        String found = null;
        for (String call : react.jsCalls) if (call.contains("\"" + event + "\"")) found = call;
        return found;
    }
}
