/*
 * Exposes a React Native view of scrolling wheels for year, month, day, a combined day-of-year
 * wheel, hour and minute, and reports the chosen moment as epoch milliseconds. The manager
 * inflates the layout and stores a TimePickerHolder in the root view's tag. Each prop setter
 * writes into that holder, and after every prop batch refresh clamps the selection and rebuilds
 * all wheels. Wheel scrolls update a shared selectedDate list, rebuild the dependent wheels and
 * send a topChange event. getValue lets JS read the same timestamp on demand through a promise.
 */
package com.obdetro.react.views.picker.timepicker;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obdetro.react.ui.UIHelper;
import com.obdetro.react.views.picker.wheel.NumericWheelAdapter;
import com.obdetro.react.views.picker.wheel.OnItemSelectedListener;
import com.obdetro.react.views.picker.wheel.WheelView;
import com.obdetro.react.views.picker.wheel.WheelViewWeek;
import com.evsafen.sdk.utils.LogFacade;

import cn.com.everyphant.jumbo.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static com.obdetro.react.views.picker.timepicker.TimeCalendarUtil.copyDate;
import static com.obdetro.react.views.picker.timepicker.TimeCalendarUtil.compareDate;
import static com.obdetro.react.views.picker.timepicker.TimeCalendarUtil.createDate;
import static com.obdetro.react.views.picker.timepicker.TimeCalendarUtil.createDateTimeWithSeconds;
import static com.obdetro.react.views.picker.timepicker.TimeCalendarUtil.getRange;
import static com.obdetro.react.views.picker.timepicker.TimeCalendarUtil.dateFromString;
import static com.obdetro.react.views.picker.timepicker.TimeCalendarUtil.readDateArray;
import static com.obdetro.react.views.picker.timepicker.TimeCalendarUtil.getDayOfYearOffset;
import static com.obdetro.react.views.picker.timepicker.TimeCalendarUtil.getDaysInYear;

/**
 * Holds no per-view state of its own: everything for one picker lives in the TimePickerHolder
 * reached through root.getTag(). Each prop setter and getValue therefore depends on
 * createViewInstance having set that tag.
 */
public class ReactTimePickerManager extends SimpleViewManager<ViewGroup> {
    public static final String PROP_TOUCH_EVENT = "touchEvent";
    public static final String REACT_CLASS = "RCTTimePickerView";

    /**
     * Kept from the constructor so that getValue can resolve a view by its tag outside any prop
     * update.
     */
    private ReactApplicationContext mReactContext;
    /**
     * Maps the JS mode string to a Type using the enum constant names as keys, so the match is
     * exact and case-sensitive. For example "date" and "YEAR_MONTH" match, while "year_month"
     * gives null.
     */
    private static HashMap<String, Type> sTypeMap = new HashMap<>();

    static {
        sTypeMap.put(Type.datetime.toString(), Type.datetime);
        sTypeMap.put(Type.time.toString(), Type.time);
        sTypeMap.put(Type.ALL.toString(), Type.ALL);
        sTypeMap.put(Type.date.toString(), Type.date);
        sTypeMap.put(Type.YEAR_MONTH.toString(), Type.YEAR_MONTH);
        sTypeMap.put(Type.MONTH_DAY_HOUR_MIN.toString(), Type.MONTH_DAY_HOUR_MIN);
        sTypeMap.put(Type.HOURS_MINS.toString(), Type.HOURS_MINS);
    }

    /**
     * Returns null for an unknown or null mode string, which setType treats as "leave the wheels
     * as they are".
     */
    private static Type getType(String type) {
        return sTypeMap.get(type);
    }

    public ReactTimePickerManager(ReactApplicationContext context) {
        super();
        mReactContext = context;
    }


    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Builds one picker: it inflates the layout, lets the holder look up and wire the six wheels,
     * then attaches the holder as the root's tag for every later prop setter.
     */
    @Override
    protected ViewGroup createViewInstance(final ThemedReactContext reactContext) {
        final LayoutInflater inflater = LayoutInflater.from(reactContext);
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.pub_react_rct_time_picker_view, null);
        TimePickerHolder holder = new TimePickerHolder();
        holder.init(reactContext, root);
        // The tag is the only link from the view back to its holder, so it has to be set before
        // React applies any prop.
        root.setTag(holder);
        return root;
    }

    /**
     * Sets all six wheels, but a later refresh recomputes cyclic for year, month and day from
     * their range sizes. After the prop batch, only the hour, minute and week wheels keep this
     * value.
     */
    @ReactProp(name = "cyclic")
    public void setCyclic(ViewGroup root, boolean cyclic) {
        TimePickerHolder holder = (TimePickerHolder) root.getTag();
        holder.setCyclic(cyclic);
    }

    @ReactProp(name = "textSize")
    public void setTextSize(ViewGroup root, float textSize) {
        TimePickerHolder holder = (TimePickerHolder) root.getTag();
        holder.setTextSize(textSize);
    }

    @ReactProp(name = "sound")
    public void setSound(ViewGroup root, boolean sound) {
        TimePickerHolder holder = (TimePickerHolder) root.getTag();
        holder.setSound(sound);
    }

    @ReactProp(name = "minimumDate")
    public void setMinimumDate(ViewGroup root, ReadableArray minimumDate) {
        TimePickerHolder holder = (TimePickerHolder) root.getTag();
        holder.setMinimumDate(minimumDate);
    }

    @ReactProp(name = "maximumDate")
    public void setMaximumDate(ViewGroup root, ReadableArray maximumDate) {
        TimePickerHolder holder = (TimePickerHolder) root.getTag();
        holder.setMaximumDate(maximumDate);
    }

    @ReactProp(name = "minuteInterval")
    public void setMinuteInterval(ViewGroup root, int minuteInterval) {
        TimePickerHolder holder = (TimePickerHolder) root.getTag();
        holder.setMinuteInterval(minuteInterval);
    }

    /**
     * Passes null through for an unrecognised mode, so the wheels keep their current visibility
     * and size.
     */
    @ReactProp(name = "mode")
    public void setType(ViewGroup root, String type) {
        TimePickerHolder holder = (TimePickerHolder) root.getTag();
        holder.setType(getType(type));
    }

    @ReactProp(name = "timeZoneOffsetInMinutes")
    public void setTimeZoneOffsetInMinutes(ViewGroup root, int timeZoneOffsetInMinutes) {
        TimePickerHolder holder = (TimePickerHolder) root.getTag();
        holder.setTimeZoneOffset(timeZoneOffsetInMinutes);
    }

    @ReactProp(name = "date")
    public void setPicker(ViewGroup root, ReadableArray date) {
        TimePickerHolder holder = (TimePickerHolder) root.getTag();
        holder.setDate(date);
    }

    /**
     * React calls this once after all props of a batch are applied. Clamping and rebuilding here
     * means the date and its min/max bounds are combined in one pass, whatever order the setters
     * ran in.
     */
    @Override
    protected void onAfterUpdateTransaction(ViewGroup view) {
        super.onAfterUpdateTransaction(view);
        TimePickerHolder holder = (TimePickerHolder) view.getTag();
        holder.refresh();
    }


    /**
     * Threshold on bounds[1] - bounds[0], which is one less than the item count. A full month
     * range 1..12 gives 11 and turns cyclic, while 3..12 gives 9 and does not.
     */
    public static final int DEFAULT_LOOP_COUNT = 11;

    /**
     * Owns one picker's wheels and selection. selectedDate holds year, zero-based month, day, hour
     * and minute at indices 0 to 4, and each wheel's range comes from getRange over the
     * higher-order fields together with minimumDate and maximumDate.
     */
    private static class TimePickerHolder {

        private WheelView yearWheel;
        private WheelView monthWheel;
        private WheelView dayWheel;
        private WheelViewWeek weekWheel;
        private WheelView hourWheel;
        private WheelView minuteWheel;
        private Type type;
        /**
         * Step of the minute wheel. setMinuteInterval keeps it at least 1 because it is used as a
         * divisor.
         */
        private int minuteInterval = 1;
        /**
         * Used whenever no minimum is supplied. setDate and setMinimumDate fall back to the same
         * value when given an empty array.
         */
        private List<Integer> minimumDate = dateFromString("");
        private List<Integer> maximumDate = dateFromString("");
        /**
         * Starts empty. The empty case in clampSelectedDate and refresh fills it from minimumDate
         * before any wheel reads it.
         */
        private List<Integer> selectedDate = new ArrayList<>(5);
        /**
         * The value -1 marks "no textSize prop", so setType uses its per-mode default. Any
         * positive value overrides that default.
         */
        private float textSize = -1;

        /**
         * Rebuilds the day wheel after a year or month change. The day is first pulled down to the
         * new upper bound, so with bounds [1,30] a stored day of 31 becomes 30, at item 29.
         */
        private void updateDayWheel() {
            Integer[] bounds = getRange(selectedDate, minimumDate, maximumDate, 2);
            selectedDate.set(2,Math.min(selectedDate.get(2), bounds[1]));
            // Items minus one. For example 1..31 gives 30, so the wheel turns cyclic.
            final int daysCount = bounds[1] - bounds[0];
            dayWheel.setCyclic(daysCount >= DEFAULT_LOOP_COUNT);
            dayWheel.setAdapter(
                    new NumericWheelAdapter(bounds[0], bounds[1])
            );
            // Item index is the offset from the first value. With bounds [5,31] and day 7 the
            // index is 2.
            dayWheel.setCurrentItem(selectedDate.get(2) - bounds[0]);
        }

        /**
         * Range can narrow when the selected day equals the min or max date's day. The stored hour
         * is not clamped here, so it relies on clampSelectedDate having run first.
         */
        private void updateHourWheel() {
            Integer[] bounds = getRange(selectedDate, minimumDate, maximumDate, 3);
            hourWheel.setAdapter(
                    new NumericWheelAdapter(bounds[0], bounds[1])
            );
            hourWheel.setCurrentItem(selectedDate.get(3) - bounds[0]);
        }

        /**
         * The adapter lists bounds[0], bounds[0]+interval and so on. The minute listener maps an
         * index back with the same formula.
         */
        private void updateMinuteWheel() {
            Integer[] bounds = getRange(selectedDate, minimumDate, maximumDate, 4);
            minuteWheel.setAdapter(
                    new NumericWheelAdapter(bounds[0], bounds[1], minuteInterval)
            );
            // Integer division snaps down to a step. For example minute 37 with lower bound 0 and
            // interval 5 gives item 7, which shows 35.
            minuteWheel.setCurrentItem((selectedDate.get(4) - bounds[0]) / minuteInterval);
        }

        /**
         * The wheel shows one-based month numbers while selectedDate keeps Calendar's zero-based
         * month, hence the +1 below.
         */
        private void updateMonthWheel() {
            Integer[] bounds = getRange(selectedDate, minimumDate, maximumDate, 1);
            final int monthsCount = bounds[1] - bounds[0];
            monthWheel.setCyclic(monthsCount >= DEFAULT_LOOP_COUNT);
            monthWheel.setAdapter(
                    new NumericWheelAdapter(bounds[0], bounds[1])
            );
            // With bounds [1,12] and stored month 0 (January), this gives item 0. With bounds
            // [3,12] and stored month 4 (May), it gives item 2.
            monthWheel.setCurrentItem(selectedDate.get(1) + 1 - bounds[0]);
        }

        /**
         * Fills the week wheel with one item per day of the selected year, from 0 to daysInYear-1,
         * without applying min/max bounds.
         */
        private void updateWeekWheel() {
            final int year = selectedDate.get(0);
            final NumericWheelAdapter adapter = new NumericWheelAdapter(0, getDaysInYear(year) - 1);
            adapter.weekMode = true;

            weekWheel.setAdapter(adapter);
            weekWheel.setYear(year);
            int month = selectedDate.get(1);
            int day = selectedDate.get(2);
            // Turns month and day into a zero-based day-of-year index, so day 1 of a month lands
            // on the item equal to that month's offset.
            weekWheel.setCurrentItem(day + getDayOfYearOffset(year, month) - 1);
        }

        /**
         * Year is the top field: its bounds depend only on minimumDate and maximumDate, and every
         * lower wheel's range follows from it.
         */
        private void updateYearWheel() {
            Integer[] bounds = getRange(selectedDate, minimumDate, maximumDate, 0);
            final int yearsCount = bounds[1] - bounds[0];
            yearWheel.setCyclic(yearsCount >= DEFAULT_LOOP_COUNT);
            yearWheel.setAdapter(
                    new NumericWheelAdapter(bounds[0], bounds[1])
            );
            yearWheel.setCurrentItem(selectedDate.get(0) - bounds[0]);
        }

        // Keeps the selection inside [minimumDate, maximumDate].
        private void clampSelectedDate() {
            // An empty selection counts as below the minimum and is filled from minimumDate. The
            // maximum check runs only when the minimum check passes.
            if (selectedDate == null || selectedDate.size() <= 0 ||
                    compareDate(minimumDate, selectedDate) > 0) {
                copyDate(selectedDate, minimumDate);
            } else if (compareDate(selectedDate, maximumDate) > 0) {
                copyDate(selectedDate, maximumDate);
            }
        }

        /**
         * Shares one SoundPool, with at most one concurrent stream, and one loaded click sound
         * across all six wheels. Passing false leaves any sound set earlier in place.
         */
        public void setSound(boolean sound) {
            if (sound) {
                // Reads the context from dayWheel, so init must already have run;
                // createViewInstance guarantees this before any prop arrives.
                SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
                int soundID = soundPool.load(dayWheel.getContext(), R.raw.pub_react_click, 1);
                yearWheel.setSound(soundPool, soundID);
                monthWheel.setSound(soundPool, soundID);
                dayWheel.setSound(soundPool, soundID);
                weekWheel.setSound(soundPool, soundID);
                hourWheel.setSound(soundPool, soundID);
                minuteWheel.setSound(soundPool, soundID);

            }

        }

        private ReactContext reactContext;

        /**
         * Must run before any setter, because every setter uses the wheel fields looked up here.
         * Only year, month and day get unit labels; the hour, minute and week wheels get none.
         */
        public void init(ReactContext reactContext, View dateTimePickerView) {
            this.reactContext = reactContext;
            Context context = dateTimePickerView.getContext();
            rootView = dateTimePickerView;
            yearWheel = dateTimePickerView.findViewById(R.id.time_year);
            monthWheel = dateTimePickerView.findViewById(R.id.time_month);
            dayWheel = dateTimePickerView.findViewById(R.id.time_day);
            weekWheel = dateTimePickerView.findViewById(R.id.time_week);
            hourWheel = dateTimePickerView.findViewById(R.id.time_hour);
            minuteWheel = dateTimePickerView.findViewById(R.id.time_min);

            yearWheel.setLabel(context.getString(R.string.pub_react_pickerview_year));
            monthWheel.setLabel(context.getString(R.string.pub_react_pickerview_month));
            dayWheel.setLabel(context.getString(R.string.pub_react_pickerview_day));

            setupListeners();

            // After this block every wheel's ready flag is true, whatever its earlier state.
            if (!(yearWheel.ready && monthWheel.ready && dayWheel.ready &&
                    hourWheel.ready && minuteWheel.ready && weekWheel.ready)) {
                yearWheel.ready = monthWheel.ready = dayWheel.ready =
                        hourWheel.ready = minuteWheel.ready = weekWheel.ready = true;

            }
        }

        /**
         * Replaces the selection, makes sure both bounds are non-empty, then clamps. The wheels
         * themselves are rebuilt later, by refresh at the end of the prop batch.
         */
        public void setDate(ReadableArray read) {
            selectedDate = readDateArray(read);
            if (minimumDate == null || minimumDate.size() <= 0) {
                minimumDate = dateFromString("");
            }
            if (maximumDate == null || maximumDate.size() <= 0) {
                maximumDate = dateFromString("");

            }
            clampSelectedDate();
        }


        /**
         * Each update listener writes its own field, clamps, and rebuilds only the wheels below
         * it, because only their ranges depend on the changed field. The minute listener rebuilds
         * nothing.
         */
        private void setupListeners() {
            final OnItemSelectedListener updateYearListener = new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    // Maps the index by adding the minimum date's year, not the bounds from
                    // getRange used to build the wheel.
                    final int newValue = index + minimumDate.get(0);
                    if (newValue != selectedDate.get(0)) {
                        selectedDate.set(0, newValue);
                        clampSelectedDate();
                        updateMonthWheel();
                        updateDayWheel();
                        updateHourWheel();
                        updateMinuteWheel();
                    }
                }
            };

            final OnItemSelectedListener updateMonthListener = new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    // Bounds are recomputed from the current selection, so the index is read
                    // against the same range updateMonthWheel built. With bounds [3,12], index 2
                    // means month 5, stored as 4.
                    final Integer[] monthBounds = getRange(selectedDate, minimumDate, maximumDate, 1);
                    final int newValue = index + monthBounds[0];
                    if (newValue != selectedDate.get(1) + 1) {
                        // Weirdly, month is stored as zero-based number in Calendar class,
                        // whereas year is stored as natural number
                        selectedDate.set(1, newValue - 1);
                        clampSelectedDate();
                        updateDayWheel();
                        updateHourWheel();
                        updateMinuteWheel();
                    }
                }
            };

            final OnItemSelectedListener updateDayListener = new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    // Changing the day can change the hour range, for example on the first or last
                    // allowed day, so the hour and minute wheels are rebuilt below.
                    final Integer[] dayBounds = getRange(selectedDate, minimumDate, maximumDate, 2);
                    final int newValue = index + dayBounds[0];
                    if (newValue != selectedDate.get(2)) {
                        selectedDate.set(2, newValue);
                        clampSelectedDate();
                        updateHourWheel();
                        updateMinuteWheel();
                    }
                }
            };

            final OnItemSelectedListener updateWeekListener = new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    // Converts a day-of-year index into a date. For example index 40 is 1 January
                    // plus 40 days, which is 10 February, stored as month 1 and day 10.
                    final Calendar newDay = createDate(selectedDate.get(0), Calendar.JANUARY, 1);
                    newDay.add(Calendar.DAY_OF_YEAR, index);
                    // Only rewrites the selection when month or day actually differ. The week
                    // wheel is then rebuilt in case clamping moved the date.
                    if (newDay.get(Calendar.MONTH) != selectedDate.get(1) || newDay.get(Calendar.DAY_OF_MONTH) != selectedDate.get(2)) {
                        selectedDate.set(1, newDay.get(Calendar.MONTH));
                        selectedDate.set(2, newDay.get(Calendar.DAY_OF_MONTH));
                        clampSelectedDate();
                        updateWeekWheel();
                        updateHourWheel();
                        updateMinuteWheel();
                    }
                }
            };

            final OnItemSelectedListener updateHourListener = new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    // Only the minute range can depend on the hour, so it is the one wheel
                    // rebuilt.
                    final Integer[] hourBounds = getRange(selectedDate, minimumDate, maximumDate, 3);
                    final int newValue = index + hourBounds[0];
                    if (newValue != selectedDate.get(3)) {
                        selectedDate.set(3, newValue);
                        clampSelectedDate();
                        updateMinuteWheel();
                    }
                }
            };

            final OnItemSelectedListener updateMinuteListener = new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    final Integer[] minuteBounds = getRange(selectedDate, minimumDate, maximumDate, 4);
                    // Inverse of the index formula in updateMinuteWheel. With lower bound 0 and
                    // interval 5, index 7 gives minute 35.
                    final int newValue = minuteBounds[0] + index * minuteInterval;
                    if (newValue != selectedDate.get(4)) {
                        selectedDate.set(4, newValue);
                        clampSelectedDate();
                    }
                }
            };

            // Shared by all six wheels. It builds the timestamp from the wheels' current items,
            // not from selectedDate.
            OnItemSelectedListener refreshLinster=new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    sendChangeEvent(rootView);
                }
            };

            // Each wheel gets its update listener added before the shared event listener. If a
            // wheel calls its listeners in the order added, the event reads positions that the
            // update step has already rebuilt.
            yearWheel.setOnItemSelectedListeners(updateYearListener);
            monthWheel.setOnItemSelectedListeners(updateMonthListener);
            dayWheel.setOnItemSelectedListeners(updateDayListener);
            hourWheel.setOnItemSelectedListeners(updateHourListener);
            weekWheel.setOnItemSelectedListeners(updateWeekListener);
            minuteWheel.setOnItemSelectedListeners(updateMinuteListener);
            yearWheel.setOnItemSelectedListeners(refreshLinster);
            monthWheel.setOnItemSelectedListeners(refreshLinster);
            dayWheel.setOnItemSelectedListeners(refreshLinster);
            hourWheel.setOnItemSelectedListeners(refreshLinster);
            weekWheel.setOnItemSelectedListeners(refreshLinster);
            minuteWheel.setOnItemSelectedListeners(refreshLinster);


        }

        private int timeZoneOffset;

        /**
         * Hides wheels for the given mode and picks a text size scaled from 4dp. Wheels are only
         * ever set to GONE here, never made visible again.
         */
        public void setType(Type type) {

            float defaultSize = PixelUtil.toPixelFromDIP(4);

            this.type = type;
            if (this.type == null) return; // no mode: the wheels keep their visibility and text size
            // Multipliers give 16dp-equivalent pixels for time, 18 for date, and 12 for the modes
            // that show more wheels at once.
            switch (this.type) {
                case time:
                    defaultSize *= 4;
                    yearWheel.setVisibility(View.GONE);
                    monthWheel.setVisibility(View.GONE);
                    dayWheel.setVisibility(View.GONE);
                    weekWheel.setVisibility(View.GONE);
                    break;
                case date:
                    defaultSize *= 4.5;
                    hourWheel.setVisibility(View.GONE);
                    minuteWheel.setVisibility(View.GONE);
                    weekWheel.setVisibility(View.GONE);

                    break;
                // ALL and datetime share this branch, so they show the same wheels at the same
                // size.
                case ALL:
                case datetime:
                    defaultSize *= 3;
                    weekWheel.setVisibility(View.GONE);
                    break;
                case YEAR_MONTH:
                    defaultSize *= 4;
                    dayWheel.setVisibility(View.GONE);
                    hourWheel.setVisibility(View.GONE);
                    minuteWheel.setVisibility(View.GONE);
                    weekWheel.setVisibility(View.GONE);

                    break;

                // This mode replaces year, month and day with the single day-of-year wheel and
                // keeps hour and minute.
                case MONTH_DAY_HOUR_MIN:
                    defaultSize *= 3;
                    yearWheel.setVisibility(View.GONE);
                    monthWheel.setVisibility(View.GONE);
                    dayWheel.setVisibility(View.GONE);
                    break;
                case HOURS_MINS:
                    defaultSize *= 4;
                    yearWheel.setVisibility(View.GONE);
                    monthWheel.setVisibility(View.GONE);
                    dayWheel.setVisibility(View.GONE);
                    weekWheel.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            // A textSize prop of 20 gives 20dp in pixels, while the default of -1 falls back to
            // the mode size computed above.
            float mTextSize = textSize > 0 ? PixelUtil.toPixelFromDIP(textSize) : defaultSize;
            dayWheel.setTextSize(mTextSize);
            monthWheel.setTextSize(mTextSize);
            yearWheel.setTextSize(mTextSize);
            hourWheel.setTextSize(mTextSize);
            minuteWheel.setTextSize(mTextSize);
            weekWheel.setTextSize(mTextSize);
        }

        /**
         * A null or empty array resets the minimum to the default bound rather than keeping the
         * old one. The selection is re-clamped against it at refresh.
         */
        public void setMinimumDate(ReadableArray minimumDate) {
            if (minimumDate != null && minimumDate.size() > 0) {
                this.minimumDate = readDateArray(minimumDate);
            } else {
                this.minimumDate = dateFromString("");
            }
        }

        public void setTimeZoneOffset(int timeZoneOffsetInMinutes) {
            timeZoneOffset = timeZoneOffsetInMinutes;
        }

        public void setCyclic(boolean cyclic) {
            yearWheel.setCyclic(cyclic);
            monthWheel.setCyclic(cyclic);
            dayWheel.setCyclic(cyclic);
            weekWheel.setCyclic(cyclic);
            hourWheel.setCyclic(cyclic);
            minuteWheel.setCyclic(cyclic);
        }

        /**
         * Same clamping as clampSelectedDate, but it also records whether the selection moved.
         */
        void refresh() {
            // JS is only notified when the selection had to be clamped.
            boolean needChanged=false;
            if (selectedDate == null || selectedDate.size() <= 0 ||
                    compareDate(minimumDate, selectedDate) > 0) {
                copyDate(selectedDate, minimumDate);
                needChanged=true;
            } else if (compareDate(selectedDate, maximumDate) > 0) {
                copyDate(selectedDate, maximumDate);
                needChanged=true;
            }
            // Wheels are rebuilt from the top down because each range is derived from the fields
            // above it. The day wheel also trims the stored day before the hour and minute wheels
            // read it.
            updateYearWheel();
            updateMonthWheel();
            updateDayWheel();
            updateWeekWheel();
            updateHourWheel();
            updateMinuteWheel();
            if(needChanged) {
                sendChangeEvent(rootView);
            }
        }

        private View rootView;

        /**
         * Reads the timestamp from what the wheels show rather than from selectedDate. Both paths
         * set seconds to 0, and the result is sent as a double of epoch milliseconds.
         */
        private void sendChangeEvent(View dateTimePickerView) {
            WritableMap event = Arguments.createMap();
            // In this mode the year, month and day wheels are hidden. The week wheel is given the
            // current hour and minute and supplies the whole timestamp.
            if (type == Type.MONTH_DAY_HOUR_MIN) {
                weekWheel.setHourMinute((Integer) hourWheel.getAdapter().getItem(hourWheel.getCurrentItem()), (Integer) minuteWheel.getAdapter().getItem(minuteWheel.getCurrentItem()));
                event.putDouble("timestamp", weekWheel.getTimeStamp());
            } else {
                // The month wheel shows one-based months, so 1 is subtracted to get Calendar's
                // zero-based month. For example a displayed 3 becomes month 2, March.
                event.putDouble("timestamp", createDateTimeWithSeconds(
                        (Integer) yearWheel.getAdapter().getItem(yearWheel.getCurrentItem()),
                        (Integer) monthWheel.getAdapter().getItem(monthWheel.getCurrentItem()) - 1,
                        (Integer) dayWheel.getAdapter().getItem(dayWheel.getCurrentItem()),
                        (Integer) hourWheel.getAdapter().getItem(hourWheel.getCurrentItem()),
                        (Integer) minuteWheel.getAdapter().getItem(minuteWheel.getCurrentItem()),
                        0
                ).getTimeInMillis());
            }
            LogFacade.logDebug(REACT_CLASS,"sendevent:"+event.toString());
            // Sent as topChange, addressed by the root view's id, which is what the JS side of
            // this view listens for.
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    dateTimePickerView.getId(),
                    "topChange",
                    event
            );

        }

        /**
         * Stores the raw dp value so a later setType keeps it, and converts it to pixels for all
         * six wheels at once.
         */
        public void setTextSize(float textSize) {
            this.textSize = textSize;
            float mTextSize = PixelUtil.toPixelFromDIP(textSize);
            dayWheel.setTextSize(mTextSize);
            monthWheel.setTextSize(mTextSize);
            yearWheel.setTextSize(mTextSize);
            hourWheel.setTextSize(mTextSize);
            minuteWheel.setTextSize(mTextSize);
            weekWheel.setTextSize(mTextSize);
        }

        public void setMaximumDate(ReadableArray maximumDate) {
            if (maximumDate != null && maximumDate.size() > 0) {
                this.maximumDate = readDateArray(maximumDate);
            } else {
                this.maximumDate = dateFromString("");
            }
        }

        /**
         * Values of 0 or below become 1. updateMinuteWheel divides by this, so 0 would throw.
         */
        public void setMinuteInterval(int minuteInterval) {
            this.minuteInterval = minuteInterval <= 1 ? 1 : minuteInterval;
        }
    }

    /**
     * Finds the picker by its React tag and resolves the promise with the same timestamp
     * sendChangeEvent would send, chosen by the holder's current mode.
     */
    @ReactMethod
    public void getValue(final int tag, final Promise promise) {
        UIHelper.resolveViewAsync(mReactContext, tag, new UIHelper.RethrowingViewCallback<ViewGroup>() {
            @Override
            public void onViewReady(ViewGroup view) {
                TimePickerHolder holder = (TimePickerHolder) view.getTag();
                // Reads the holder fields directly. This works because TimePickerHolder is a
                // nested class of this manager.
                if (holder.type == Type.MONTH_DAY_HOUR_MIN) {
                    holder.weekWheel.setHourMinute((Integer) holder.hourWheel.getAdapter().getItem(holder.hourWheel.getCurrentItem()), (Integer) holder.minuteWheel.getAdapter().getItem(holder.minuteWheel.getCurrentItem()));
                    promise.resolve((double) holder.weekWheel.getTimeStamp());
                } else {

                    Calendar calendar = createDateTimeWithSeconds(
                            (Integer) holder.yearWheel.getAdapter().getItem(holder.yearWheel.getCurrentItem()),
                            (Integer) holder.monthWheel.getAdapter().getItem(holder.monthWheel.getCurrentItem()) - 1,
                            (Integer) holder.dayWheel.getAdapter().getItem(holder.dayWheel.getCurrentItem()),
                            (Integer) holder.hourWheel.getAdapter().getItem(holder.hourWheel.getCurrentItem()),
                            (Integer) holder.minuteWheel.getAdapter().getItem(holder.minuteWheel.getCurrentItem()),
                            0);

                    promise.resolve((double) calendar.getTimeInMillis());
                }
            }

        });
    }

    /**
     * The constant names are the exact mode strings JS passes, since sTypeMap keys them with
     * toString.
     */
    public static enum Type {
        datetime, time, ALL, date, HOURS_MINS, MONTH_DAY_HOUR_MIN, YEAR_MONTH
    }
}
