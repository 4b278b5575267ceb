package com.obdetro.react.views.picker;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import cn.com.everyphant.jumbo.android.R;
import cn.com.everyphant.jumbo.console.AppStart;
import cn.com.everyphant.jumbo.console.PackageHost;
import com.obdetro.react.RNXPackage;
import com.obdetro.react.views.picker.timepicker.ReactTimePickerManager;
import com.obdetro.react.views.picker.wheel.WheelView;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The pickers keep to their bounds: the time picker to minimumDate..maximumDate, the options wheel to its items. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PickerBoundsTest {

    private static final String BOUNDS = "\"minimumDate\":[2024,0,1,0,0],\"maximumDate\":[2024,11,31,23,59]";

    @Test
    public void timePickerClampsTheDateToItsBounds() throws Exception {
        PackageHost react = new PackageHost(new RNXPackage());
        ReactTimePickerManager manager = (ReactTimePickerManager) react.context.getCatalystInstance().getNativeModule("RCTTimePickerView");
        Object[] value = new Object[1];

        View inside = react.view("RCTTimePickerView", "{\"mode\":\"datetime\"," + BOUNDS + ",\"date\":[2024,1,15,9,30]}");
        manager.getValue(inside.getId(), AppStart.promise(value));
        react.settle();
        assertEquals(time(2024, 1, 15, 9, 30), seconds(value[0]));

        View after = react.view("RCTTimePickerView", "{\"mode\":\"datetime\"," + BOUNDS + ",\"date\":[2030,5,1,12,0]}");
        manager.getValue(after.getId(), AppStart.promise(value));
        react.settle();
        assertEquals(time(2024, 11, 31, 23, 59), seconds(value[0]));

        View before = react.view("RCTTimePickerView", "{\"mode\":\"datetime\"," + BOUNDS + ",\"date\":[2023,5,1,12,0]}");
        manager.getValue(before.getId(), AppStart.promise(value));
        react.settle();
        assertEquals(time(2024, 0, 1, 0, 0), seconds(value[0]));
    }

    @Test
    public void timePickerWithAnUnknownModeKeepsItsDate() throws Exception {
        PackageHost react = new PackageHost(new RNXPackage());
        View picker = react.view("RCTTimePickerView", "{\"mode\":\"week\"," + BOUNDS + ",\"date\":[2024,1,15,9,30]}");
        assertEquals(time(2024, 1, 15, 9, 30), value(react, picker));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void textSizeBeforeTheModeIsInDips() throws Exception {
        PackageHost react = new PackageHost(new RNXPackage());
        View modeFirst = react.view("RCTTimePickerView", "{\"mode\":\"date\",\"textSize\":10}");
        View sizeFirst = react.view("RCTTimePickerView", "{\"textSize\":10,\"mode\":\"date\"}");
        assertEquals(modeFirst.findViewById(R.id.time_day).getHeight(), sizeFirst.findViewById(R.id.time_day).getHeight());
    }

    /** Wheels that stop at their ends, 22 px an item (a drag up of 22 px moves one item on), minutes in steps of 15. */
    private static final String WHEELS = "\"textSize\":10,\"cyclic\":false,\"minuteInterval\":15,";

    @Test
    public void minuteWheelKeepsTheChosenMinuteWhenTheHourChanges() throws Exception {
        PackageHost react = new PackageHost(new RNXPackage());
        View picker = react.view("RCTTimePickerView", "{\"mode\":\"datetime\"," + WHEELS
                + "\"minimumDate\":[2024,0,1,9,0],\"maximumDate\":[2024,0,1,17,0],\"date\":[2024,0,1,12,0]}");
        react.swipe(picker.findViewById(R.id.time_min), 0, -44); // 12:30
        react.swipe(picker.findViewById(R.id.time_hour), 0, -22); // 13
        assertEquals(time(2024, 0, 1, 13, 30), value(react, picker));
    }

    @Test
    public void monthDayHourMinuteValueHasTheHourAndMinuteTheWheelsShow() throws Exception {
        PackageHost react = new PackageHost(new RNXPackage());
        View picker = react.view("RCTTimePickerView", "{\"mode\":\"MONTH_DAY_HOUR_MIN\"," + WHEELS
                + "\"minimumDate\":[2024,1,5,9,30],\"maximumDate\":[2024,11,31,23,59],\"date\":[2024,1,5,9,45]}");
        assertEquals(time(2024, 1, 5, 9, 45), value(react, picker));
    }

    @Test
    public void weekWheelOnTheMinimumDayOffersNoEarlierHour() throws Exception {
        PackageHost react = new PackageHost(new RNXPackage());
        View picker = react.view("RCTTimePickerView", "{\"mode\":\"MONTH_DAY_HOUR_MIN\"," + WHEELS
                + "\"minimumDate\":[2024,1,5,9,30],\"maximumDate\":[2024,11,31,23,59],\"date\":[2024,1,10,12,0]}");
        react.swipe(picker.findViewById(R.id.time_week), 0, 110); // back to February 5
        react.swipe(picker.findViewById(R.id.time_hour), 0, 88); // four hours back, as far as the wheel goes
        assertEquals(time(2024, 1, 5, 9, 30), value(react, picker));
    }

    @Test
    public void weekWheelGoesBackToTheMinimumDay() throws Exception {
        PackageHost react = new PackageHost(new RNXPackage());
        View picker = react.view("RCTTimePickerView", "{\"mode\":\"MONTH_DAY_HOUR_MIN\"," + WHEELS
                + "\"minimumDate\":[2024,1,5,9,30],\"maximumDate\":[2024,11,31,23,59],\"date\":[2024,1,5,12,0]}");
        react.swipe(picker.findViewById(R.id.time_week), 0, 22); // February 4
        assertEquals(time(2024, 1, 5, 9, 30), value(react, picker));
    }

    @Test
    public void optionsWheelKeepsToItsLabelledItems() throws Exception {
        PackageHost react = new PackageHost(new RNXPackage());
        WheelView wheel = (WheelView) react.view("RCTPickerView", "{\"items\":[{\"label\":\"S\"},{\"value\":\"no label\"},{\"label\":\"L\"}],\"selected\":5}");
        assertEquals(2, wheel.getAdapter().getItemCount());
        assertEquals(1, wheel.getCurrentItem());
    }

    /** The time picker's getValue, in whole seconds. */
    private static long value(PackageHost react, View picker) throws Exception {
        Object[] value = new Object[1];
        ((ReactTimePickerManager) react.module("RCTTimePickerView")).getValue(picker.getId(), AppStart.promise(value));
        react.settle();
        return seconds(value[0]);
    }

    /** In whole seconds: the picker's time keeps the milliseconds of the moment it was made. */
    private static long time(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static long seconds(Object millis) {
        return (long) ((Double) millis / 1000);
    }
}
