package com.obdetro.react.views.picker.wheel;

import android.content.Context;
import android.util.AttributeSet;

import com.obdetro.react.views.picker.timepicker.TimeCalendarUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Day wheel of one year: with a week-mode adapter each item is a day-of-year offset shown as its
 * date; the time stamp combines the selected day with the set hour and minute.
 */
public class WheelViewWeek extends WheelView {

    private int year;
    private int hour;
    private int minute;

    public WheelViewWeek(Context context) {
        super(context);
    }

    public WheelViewWeek(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setYear(int year) {
        // The year changes every date text, so the wheel is measured and drawn again.
        this.year = year;
        requestLayout();
        invalidate();
    }

    public void setHourMinute(int hour, int minute) {
        this.hour = hour;
        // Only getTimeStamp uses these. The shown text does not change.
        this.minute = minute;
    }

    public long getTimeStamp() {
        // Counts from the year's first day at hour:minute in the default time zone, so offset 0 is
        // that day. The adapter must be set and must return Integer items.
        Calendar calendar = new GregorianCalendar(year, Calendar.JANUARY, 1, hour, minute);
        calendar.add(Calendar.DAY_OF_YEAR, (Integer) getAdapter().getItem(getCurrentItem()));
        return calendar.getTimeInMillis();
    }

    @Override
    protected String getItemText(int index) {
        WheelAdapter adapter = getAdapter();
        // Only a NumericWheelAdapter in week mode shows dates. Any other adapter shows its items
        // as plain text.
        if (adapter instanceof NumericWheelAdapter && ((NumericWheelAdapter) adapter).weekMode) {
            return TimeCalendarUtil.getDateAfterDays(year, (Integer) adapter.getItem(index));
        }
        return super.getItemText(index);
    }
}
