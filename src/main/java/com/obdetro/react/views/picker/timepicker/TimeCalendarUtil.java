/*
 * Static helpers for a date-time picker that stores a value as a five-entry Integer list ordered
 * year, zero-based month, day, hour, minute, at the INDEX_ positions. Lists come from React Native
 * arrays through readDateArray, become text and back through formatDateTime and parseDateTime, and
 * become Calendar objects through toCalendar, with DATE_FORMAT doing the parsing and formatting.
 * getRangeForField and getRange give each picker column its first and last value: they start from
 * getFieldRange and narrow it to the minimum and maximum dates through isPrefixEqual.
 * formatDisplayDate turns a Calendar into a label built from Android string resources.
 */
package com.obdetro.react.views.picker.timepicker;

import com.facebook.react.bridge.ReadableArray;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.LogManager;

import cn.com.everyphant.jumbo.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * 时间计算工具 <br/>
 * 主要用来计算当前日期和月份的加减，日历arraylist的内容和月份相关计算，日期切换等。
 */

public class TimeCalendarUtil {

    /**
     * Used as the log tag and default text in toCalendar callers, and as the text parseDateTime
     * rejects.
     */
    public final static String EMPTY_STRING_ONE = "";
    public final static String EMPTY_STRING_TWO = "";

    /**
     * 年的位置。
     */
    public final static int INDEX_YEAR = 0;

    /**
     * 月的位置。
     */
    public final static int INDEX_MONTH = 1;

    /**
     * 日的位置。
     */
    public final static int INDEX_DAY = 2;

    /**
     * 小时的位置。
     */
    public final static int INDEX_HOUR = 3;

    /**
     * 分钟的位置。
     */
    public final static int INDEX_MINUTE = 4;

    /**
     * 个数。
     */
    public final static int INDEX_COUNT = 5;

    /**
     * 开始的年份。
     */
    private final static int MIN_YEAR = 1990;

    /**
     * 结束的年份。
     */
    private final static int MAX_YEAR = 2100;

    /**
     * 31天的月份。使用数字表示1到12月。
     */
    public final static String[] THIRTY_ONE_DAY_MONTHS = {
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    };

    /**
     * 30天的月份。使用数字表示1到12月。
     */
    public final static String[] THIRTY_DAY_MONTHS = {
            "",
            "",
            "",
            ""
    };

    /**
     * Shared by toCalendar and shiftDateTime; SimpleDateFormat instances are not synchronized, so
     * these callers must not run on several threads at once.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("");

    /**
     * 星期几数字对应的名称字符串资源id。
     */
    public static final int[] WEEK_NAME_RES_IDS = {
            R.string.pub_react_pickerview_week7,
            R.string.pub_react_pickerview_week1,
            R.string.pub_react_pickerview_week2,
            R.string.pub_react_pickerview_week3,
            R.string.pub_react_pickerview_week4,
            R.string.pub_react_pickerview_week5,
            R.string.pub_react_pickerview_week6
    };

    /**
     * Copies only dest.size() entries in place without resizing dest, so src must be at least that
     * long; copyDate instead makes dest the same size as src.
     */
    public static void copyValues(List<Integer> dest, List<Integer> src) {
        for (int i = 0; i < dest.size(); i++) {
            dest.set(i, src.get(i));
        }
    }

    public static int compareDates(List<Integer> dateStr0, List<Integer> dataStr1) {
        // Compares parsed instants rather than fields, so a list that toCalendar cannot parse
        // falls back the way toCalendar does.
        return toCalendar(dateStr0, EMPTY_STRING_ONE).compareTo(toCalendar(dataStr1, EMPTY_STRING_ONE));
    }

    public static String getDateAfterDays(int year, int dayOfYear) {
        Calendar curDate = Calendar.getInstance();
        curDate.set(year, 0, 1);
        int nearlyDateOfYear = curDate.get(Calendar.DAY_OF_YEAR);
        // DAY_OF_YEAR of January 1 is 1, so dayOfYear acts as a zero-based offset from that day.
        nearlyDateOfYear = nearlyDateOfYear + dayOfYear;
        // Calendar is lenient, so an overflowing day of January rolls forward, for example year
        // 2024 with dayOfYear 31 gives January 32, which is February 1; the time of day stays the
        // current time.
        curDate.set(year, curDate.get(Calendar.MONTH), nearlyDateOfYear);
        return formatDisplayDate(curDate);
    }

    public static List<String> getThirtyDayMonths() {
        return Arrays.asList(THIRTY_DAY_MONTHS);
    }

    public static Calendar toCalendar(List<Integer> dateTime, String defaultDateTime) {
        Calendar calendar = null;
        calendar = new GregorianCalendar();
        try {
            // A null or empty list skips formatDateTime, which would return null, and parses the
            // default text instead.
            if (null != dateTime && dateTime.size() > 0) {
                calendar.setTime(DATE_FORMAT.parse(formatDateTime(dateTime)));
            } else {
                calendar.setTime(DATE_FORMAT.parse(defaultDateTime));
            }
        } catch (ParseException e) {
            // After logging, the default text is tried once; if that fails too, the calendar keeps
            // the time it was created with.
            try {
                LogManager.logException(EMPTY_STRING_ONE, e.getMessage(), e);
                calendar.setTime(DATE_FORMAT.parse(defaultDateTime));
            } catch (Throwable throwable) {
                // 解析失败时保留当前时间。
            }
        } catch (Throwable throwable) {
            // 解析失败时保留当前时间。
        }
        // Never null: on every failure path this is still the current time from new
        // GregorianCalendar().
        return calendar;

    }

    private static Integer[] getDayRange(int year, int month) {
        List<String> thirtyOneDayMonths = getThirtyOneDayMonths();
        List<String> thirtyDayMonths = getThirtyDayMonths();

        Integer[] dayRange = new Integer[2];
        dayRange[0] = 1;
        dayRange[1] = 30;

        // The month tables hold one-based months, so the zero-based month is shifted before the
        // lookup.
        int monthString = month + 1;

        if (thirtyOneDayMonths.contains(String.valueOf(monthString))) {
            dayRange[1] = 31;
        } else if (thirtyDayMonths.contains(String.valueOf(monthString))) {
            dayRange[1] = 30;
        } else {
            // Any month found in neither table takes the February rule: a year divisible by 4 but
            // not by 100, or divisible by 400, has 29 days, so 2000 and 2024 give 29 and 1900
            // gives 28.
            if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
                dayRange[1] = 29;
            } else {
                dayRange[1] = 28;
            }
        }
        return dayRange;
    }

    public static String formatDateTime(List<Integer> list) {
        if (null != list && list.size() > 0) {
            // Writes the month one-based, undoing the list's zero-based month; parseDateTime
            // subtracts it again, and a list with fewer than five entries throws here.
            return new StringBuffer().append(list.get(INDEX_YEAR)).append("")
                    .append(list.get(INDEX_MONTH) + 1).append("")
                    .append(list.get(INDEX_DAY)).append(" ")
                    .append(list.get(INDEX_HOUR)).append("")
                    .append(list.get(INDEX_MINUTE)).toString();
        }
        return null;
    }

    private static int getTimeZoneOffset(int offset) {
        // Device raw offset (daylight saving not included) minus the given minutes in
        // milliseconds; a UTC+8 device with offset 0 gives 28,800,000.
        return TimeZone.getDefault().getRawOffset() - offset * 60 * 1000;
    }

    public static Calendar createDate(int year, int month, int day) {
        // Fields not set here, such as hour and second, keep the current time; month is zero-based
        // as in Calendar.
        Calendar result = Calendar.getInstance();
        result.set(Calendar.YEAR, year);
        result.set(Calendar.MONTH, month);
        result.set(Calendar.DAY_OF_MONTH, day);
        return result;
    }

    public static List<String> getThirtyOneDayMonths() {
        return Arrays.asList(THIRTY_ONE_DAY_MONTHS);
    }

    public static List<Integer> parseDateTime(String dateTime) {
        if (null != dateTime && !dateTime.equals(EMPTY_STRING_ONE)) {
            // The text needs a space between the date and time parts, or reading index 1 throws;
            // pieces that are not numbers throw NumberFormatException.
            String[] dateTimeArray = dateTime.split(" ");
            String[] dateArray = dateTimeArray[0].split("");
            String[] timeArray = dateTimeArray[1].split("");
            List<Integer> result = new ArrayList<Integer>();
            result.add(Integer.valueOf(dateArray[INDEX_YEAR]));
            result.add(Integer.valueOf(dateArray[INDEX_MONTH]) - 1);
            result.add(Integer.valueOf(dateArray[INDEX_DAY]));
            result.add(Integer.valueOf(timeArray[0]));
            result.add(Integer.valueOf(timeArray[1]));
            return result;
        }
        return null;
    }

    /**
     * 获得某一列的范围。
     *
     * @param dateTime 当前的日期。
     * @param minDate  最小可选的日期。
     * @param maxDate  最大可选的日期。
     * @param index    要展开的列。
     * @return 要展开列的开始值和结束值。
     */
    public static Integer[] getRangeForField(List<Integer> dateTime, List<Integer> minDate, List<Integer> maxDate, int index) {
        // 该列初始的时间范围。
        Integer[] result = getFieldRange(dateTime.get(INDEX_YEAR), dateTime.get(INDEX_MONTH), index);
        // The year column takes the minimum and maximum dates' years directly, replacing MIN_YEAR
        // and MAX_YEAR.
        if (index == INDEX_YEAR) {
            // 年。
            result[0] = minDate.get(index);
            result[1] = maxDate.get(index);
        } else if (index == INDEX_MONTH) {
            // 月。如果最大和最小时间在同一年，需要根据小的和大的设置不同的值。
            if (isPrefixEqual(minDate, maxDate, index)) {
                // The column shows months 1-12 while the lists hold 0-11, hence the +1. If both
                // bounds share the year, both ends come from them: a minimum of 2020-03-10 and a
                // maximum of 2020-08-05 give months 3 to 8.
                result[0] = minDate.get(index) + 1;
                result[1] = maxDate.get(index) + 1;
            } else if (isPrefixEqual(minDate, dateTime, index)) {
                result[0] = minDate.get(index) + 1;
            } else if (isPrefixEqual(dateTime, maxDate, index)) {
                result[1] = maxDate.get(index) + 1;
            }
        } else {
            // Same narrowing for day, hour and minute without a shift: with the bounds above and a
            // date in March 2020, only the minimum shares year and month, so days start at 10 and
            // end at the month's length.
            if (isPrefixEqual(minDate, maxDate, index)) {
                result[0] = minDate.get(index);
                result[1] = maxDate.get(index);
            } else if (isPrefixEqual(minDate, dateTime, index)) {
                result[0] = minDate.get(index);
            } else if (isPrefixEqual(dateTime, maxDate, index)) {
                result[1] = maxDate.get(index);
            }
        }
        return result;
    }

    /**
     * 判断前n个数字是不是相等。
     *
     * @param firstDate  第一个日期。
     * @param secondDate 第二个日期。
     * @param index      要判断的n。
     * @return 前n个数字是否相等。
     */
    private static boolean isPrefixEqual(List<Integer> firstDate, List<Integer> secondDate, int index) {
        // With index 0 the loop never runs and the result is true; entries of firstDate must not
        // be null, and both lists need at least index entries.
        for (int i = 0; i < index; i++) {
            if (!firstDate.get(i).equals(secondDate.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获得某一个字段的范围。
     *
     * @param year  当前的年。
     * @param month 当前的月。
     * @param index 要展开的字段。
     * @return 该字段的范围。
     */
    private static Integer[] getFieldRange(int year, int month, int index) {
        Integer[] result = new Integer[2];
        switch (index) {
            case INDEX_YEAR:
                result[0] = MIN_YEAR;
                result[1] = MAX_YEAR;
                break;
            case INDEX_MONTH:
                result[0] = 1;
                result[1] = 12;
                break;
            case INDEX_DAY:
                // Replaces the array with the month-length range for the given zero-based month.
                result = getDayRange(year, month);
                break;
            case INDEX_HOUR:
                result[0] = 0;
                result[1] = 23;
                break;
            case INDEX_MINUTE:
                result[0] = 0;
                result[1] = 59;
                // An index outside 0-4 matches no case and returns an array holding two nulls.
                break;
        }
        return result;
    }

    public static List<Integer> readDateArray(ReadableArray arrayDate) {

        List<Integer> dateArray = new ArrayList<Integer>();
        if (null != arrayDate && arrayDate.size() > 0) {
            // Reads exactly INDEX_COUNT entries once the array is non-empty; a null or empty array
            // gives an empty list, which formatDateTime and toCalendar treat as having no date.
            for (int i = 0; i < INDEX_COUNT; i++) {
                dateArray.add(arrayDate.getInt(i));
            }
        }
        return dateArray;
    }

    public static List<Integer> shiftDateTime(List<Integer> dateTime, int timeOffset) {
        try {
            int offset = getTimeZoneOffset(timeOffset);
            Date date = DATE_FORMAT.parse(formatDateTime(dateTime));
            // Subtracting the offset turns a device-local wall time into the wall time at
            // timeOffset minutes from UTC: on a UTC+8 device with offset 0, 08:00 becomes 00:00.
            date.setTime(date.getTime() - offset);
            return parseDateTime(DATE_FORMAT.format(date));
        } catch (ParseException e) {
            // Only parse failures give null; other exceptions propagate to the caller.
            return null;
        }
    }

    public static int getDaysBeforeMonth(int year, int month) {
        int days = 0;
        // Sums the lengths of zero-based months 0 to month-1, so month 0 gives 0 and March (2) in
        // 2024 gives January's length plus 29.
        for (int i = 0; i < month; i++) {
            Integer[] monthRange = getDayRange(year, i);
            days += monthRange[1];
        }
        return days;
    }

    public static int getDaysInYear(int year) {
        // Passing 12 sums all twelve months.
        return getDaysBeforeMonth(year, 12);
    }

    public static String formatDisplayDate(Calendar targetCalendar) {
        Calendar curCalendar = Calendar.getInstance();
        String curYear = String.valueOf(curCalendar.get(Calendar.YEAR));
        String curMonth = String.valueOf(curCalendar.get(Calendar.MONTH) + 1);
        String curDay = String.valueOf(curCalendar.get(Calendar.DAY_OF_MONTH));
        String curWeek = String.valueOf(curCalendar.get(Calendar.DAY_OF_WEEK));
        String targetYear = String.valueOf(targetCalendar.get(Calendar.YEAR));
        String targetMonth = String.valueOf(targetCalendar.get(Calendar.MONTH) + 1);
        String targetDay = String.valueOf(targetCalendar.get(Calendar.DAY_OF_MONTH));
        String targetWeek = String.valueOf(targetCalendar.get(Calendar.DAY_OF_WEEK));
        // Same calendar day as now, whatever the time, gives the "today" string instead of month,
        // day and weekday.
        if (curYear.equals(targetYear)
                && curMonth.equals(targetMonth)
                && curDay.equals(targetDay)) {
            return ApplicationUtil.getApplication().getString(R.string.pub_react_pickerview_tody);
        } else {
            int weekIndex = Integer.parseInt(targetWeek) - 1;
            String week = ApplicationUtil.getApplication().getString(WEEK_NAME_RES_IDS[weekIndex]);
            // The label is the month number, the month word, the day number and the day word, with
            // two spaces before the weekday name.
            return targetMonth + " " + ApplicationUtil.getApplication().getString(R.string.pub_react_pickerview_month) + " " + targetDay
                    + " " + ApplicationUtil.getApplication().getString(R.string.pub_react_pickerview_day) + "  " + week;
        }
    }

    public static Calendar createDateTime(int year, int month, int day, int hourOfDay,
                                          int minute) {
        // Seconds and milliseconds keep their current values.
        Calendar result = Calendar.getInstance();
        result.set(Calendar.YEAR, year);
        result.set(Calendar.MONTH, month);
        result.set(Calendar.DAY_OF_MONTH, day);
        result.set(Calendar.HOUR_OF_DAY, hourOfDay);
        result.set(Calendar.MINUTE, minute);
        return result;
    }

    public static Calendar createDateTimeWithSeconds(int year, int month, int day, int hourOfDay,
                                                     int minute, int second) {
        // Only milliseconds keep their current value.
        Calendar result = Calendar.getInstance();
        result.set(Calendar.YEAR, year);
        result.set(Calendar.MONTH, month);
        result.set(Calendar.DAY_OF_MONTH, day);
        result.set(Calendar.HOUR_OF_DAY, hourOfDay);
        result.set(Calendar.MINUTE, minute);
        result.set(Calendar.SECOND, second);
        return result;
    }

    /*
     * The members below work on [year, zero-based month, day, hour, minute] lists with Calendar
     * alone; the older helpers above go through DATE_FORMAT and the month tables instead.
     */

    /**
     * Compares field by field, like compareTo.
     */
    public static int compareDate(List<Integer> first, List<Integer> second) {
        // Compares field by field without parsing or DATE_FORMAT, so the first unequal field
        // decides; both lists need at least five entries.
        for (int i = 0; i < INDEX_COUNT; i++) {
            int result = first.get(i).compareTo(second.get(i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Makes dest hold the fields of src.
     */
    public static void copyDate(List<Integer> dest, List<Integer> src) {
        // dest must support clear and addAll, so a fixed-size list such as one from Arrays.asList
        // throws here.
        dest.clear();
        dest.addAll(src);
    }

    /**
     * Reads the first five numbers of the text as year, month (1-12), day, hour and minute. Text
     * with fewer numbers gives the current time.
     */
    public static List<Integer> dateFromString(String dateTime) {
        List<Integer> result = new ArrayList<Integer>();
        // Splitting on runs of non-digits drops separators of any kind, and the empty first piece
        // left by leading text is skipped; "2024-03-05 14:30" gives 2024, 3, 5, 14, 30, and
        // numbers after the fifth are ignored.
        for (String part : dateTime.split("\\D+")) {
            if (!part.isEmpty() && result.size() < INDEX_COUNT) {
                result.add(Integer.valueOf(part));
            }
        }
        if (result.size() < INDEX_COUNT) {
            Calendar now = Calendar.getInstance();
            // Calendar.MONTH is already zero-based, so this fallback returns before the month
            // decrement below.
            return new ArrayList<Integer>(Arrays.asList(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
        }
        // Converts the one-based month from the text, 3 becoming 2.
        result.set(INDEX_MONTH, result.get(INDEX_MONTH) - 1);
        return result;
    }

    /**
     * First and last value of one column (months 1-12) for the given date, narrowed by the minimum
     * and maximum dates that share the date's earlier fields.
     */
    public static Integer[] getRange(List<Integer> dateTime, List<Integer> minDate, List<Integer> maxDate, int index) {
        Integer[] result;
        if (index == INDEX_DAY) {
            // Month length comes from GregorianCalendar for the date's year and zero-based month,
            // not from the month tables.
            result = new Integer[]{1, new GregorianCalendar(dateTime.get(INDEX_YEAR), dateTime.get(INDEX_MONTH), 1)
                    .getActualMaximum(Calendar.DAY_OF_MONTH)};
        } else {
            result = getFieldRange(dateTime.get(INDEX_YEAR), dateTime.get(INDEX_MONTH), index);
        }
        int shift = index == INDEX_MONTH ? 1 : 0;
        // For the year column, isPrefixEqual is true with index 0, so the year range becomes the
        // minimum to maximum year without a separate branch.
        if (isPrefixEqual(minDate, maxDate, index)) {
            result[0] = minDate.get(index) + shift;
            result[1] = maxDate.get(index) + shift;
        } else if (isPrefixEqual(minDate, dateTime, index)) {
            result[0] = minDate.get(index) + shift;
        } else if (isPrefixEqual(dateTime, maxDate, index)) {
            result[1] = maxDate.get(index) + shift;
        }
        return result;
    }

    /**
     * Number of days in the year before the first day of the (zero-based) month.
     */
    public static int getDayOfYearOffset(int year, int month) {
        // DAY_OF_YEAR of the month's first day minus one: March (2) 2024 starts on day 61, giving
        // 31 + 29 = 60.
        return new GregorianCalendar(year, month, 1).get(Calendar.DAY_OF_YEAR) - 1;
    }

}
