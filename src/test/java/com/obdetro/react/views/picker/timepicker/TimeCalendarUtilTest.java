package com.obdetro.react.views.picker.timepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TimeCalendarUtilTest {

    /**
     * Fields in order: year, zero-based month, day, hour, minute.
     */
    private static List<Integer> date(int... fields) {
        List<Integer> list = new ArrayList<>();
        for (int field : fields) {
            list.add(field);
        }
        return list;
    }

    @Test
    public void dayRangeFollowsMonthLengthAndBounds() {
        List<Integer> min = date(2019, 0, 15, 0, 0);
        List<Integer> max = date(2021, 5, 10, 23, 59);
        // Field 2 is the day. February 2020 is a leap month with 29 days, and February 2021 has
        // 28.
        assertArrayEquals(new Integer[]{1, 29}, TimeCalendarUtil.getRange(date(2020, 1, 3, 8, 0), min, max, 2));
        assertArrayEquals(new Integer[]{1, 28}, TimeCalendarUtil.getRange(date(2021, 1, 3, 8, 0), min, max, 2));
        // Same year and month as the minimum: the day starts at the minimum's day.
        assertArrayEquals(new Integer[]{15, 31}, TimeCalendarUtil.getRange(date(2019, 0, 20, 8, 0), min, max, 2));
        // Months are shown 1-12 and end at the maximum's month in its year.
        assertArrayEquals(new Integer[]{1, 6}, TimeCalendarUtil.getRange(date(2021, 3, 1, 0, 0), min, max, 1));
        // Field 0 is the year, ranging from the minimum's year to the maximum's.
        assertArrayEquals(new Integer[]{2019, 2021}, TimeCalendarUtil.getRange(date(2020, 3, 1, 0, 0), min, max, 0));
    }

    @Test
    public void compareAndCopyWorkFieldByField() {
        // The year decides before any later field does.
        assertTrue(TimeCalendarUtil.compareDate(date(2020, 11, 31, 23, 59), date(2021, 0, 1, 0, 0)) < 0);
        assertTrue(TimeCalendarUtil.compareDate(date(2021, 0, 1, 0, 1), date(2021, 0, 1, 0, 0)) > 0);
        assertEquals(0, TimeCalendarUtil.compareDate(date(2021, 0, 1, 0, 0), date(2021, 0, 1, 0, 0)));
        List<Integer> selected = new ArrayList<>();
        TimeCalendarUtil.copyDate(selected, date(2020, 1, 29, 10, 30));
        assertEquals(date(2020, 1, 29, 10, 30), selected);
    }

    @Test
    public void dateFromStringReadsMonthAsOneBased() {
        // The text's month "02" is stored as 1.
        assertEquals(Arrays.asList(2020, 1, 29, 10, 30), TimeCalendarUtil.dateFromString("2020-02-29 10:30"));
        // An empty string still yields all five fields.
        assertEquals(5, TimeCalendarUtil.dateFromString("").size());
    }

    @Test
    public void dayOfYearOffsetCountsDaysBeforeTheMonth() {
        // January has no days before it.
        assertEquals(0, TimeCalendarUtil.getDayOfYearOffset(2021, 0));
        // 31 + 28 = 59 days before March in 2021. Leap 2020 has 60.
        assertEquals(59, TimeCalendarUtil.getDayOfYearOffset(2021, 2));
        assertEquals(60, TimeCalendarUtil.getDayOfYearOffset(2020, 2));
    }
}
