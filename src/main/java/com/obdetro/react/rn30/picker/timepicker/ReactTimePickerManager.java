/*
 * Backs a React Native date and time picker built from scroll wheels. Each inflated layout carries
 * a TimePickerHolder in its tag, and the holder owns six wheels (year, month, day, a day-of-year
 * week wheel, hour, minute) plus a five-field selectedDate list. Props from JavaScript pass
 * through the manager's setters into the holder, and onAfterUpdateTransaction then calls refresh,
 * which clamps the selection between minimumDate and maximumDate and rebuilds the wheels from year
 * down to minute. When a wheel is scrolled, its listener updates selectedDate, clamps it and
 * rebuilds the wheels below it, and a second listener emits a topChange event with the picked time
 * in milliseconds. getValue reads the same wheels to resolve a promise with that timestamp.
 */
package com.obdetro.react.rn30.picker.timepicker;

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
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import cn.com.everyphant.jumbo.android.R;
import com.facebook.rn30.react.uimanager.PixelUtil;
import com.facebook.rn30.react.uimanager.SimpleViewManager;
import com.obdetro.react.ui.UIHelper;
import com.obdetro.react.views.picker.timepicker.TimeCalendarUtil;
import com.obdetro.react.views.picker.wheel.NumericWheelAdapter;
import com.obdetro.react.views.picker.wheel.OnItemSelectedListener;
import com.obdetro.react.views.picker.wheel.WheelView;
import com.obdetro.react.views.picker.wheel.WheelViewWeek;
import com.evsafen.sdk.utils.LogFacade;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps no per-view state of its own: each view's state lives in the holder stored as the root's
 * tag, so every prop setter and getValue cast view.getTag() back to TimePickerHolder.
 */
public class ReactTimePickerManager extends SimpleViewManager<ViewGroup> {

  public static final String REACT_CLASS = "RCTTimePickerView";
  public static final String PROP_TOUCH_EVENT = "touchEvent";
  /**
   * Span threshold for cyclic scrolling. A wheel whose range max minus min is at least 11 wraps
   * around, so a full 1..12 month wheel (span 11) loops while 3..12 (span 9) does not.
   */
  public static final int DEFAULT_LOOP_COUNT = 11;

  /**
   * The constant names double as the mode strings sent from JavaScript, through sTypeMap, so
   * spelling and case must match exactly.
   */
  public enum Type {
    datetime, time, ALL, date, HOURS_MINS, MONTH_DAY_HOUR_MIN, YEAR_MONTH
  }

  private static class TimePickerHolder {
    private ReactContext reactContext;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelViewWeek weekWheel;
    private WheelView minuteWheel;
    /**
     * Step between minute wheel items. setMinuteInterval2 keeps it at least 1, which keeps the
     * divisions in updateMinute safe.
     */
    private int minuteInterval = 1;
    /**
     * Null until a known mode is set. Only MONTH_DAY_HOUR_MIN changes how timestamps are built;
     * null falls to the calendar branch.
     */
    private Type type;
    private View rootView;

    /**
     * Bounds start from TimeCalendarUtil's parse of an empty string and are replaced by the
     * minimumDate and maximumDate props. Both use the same five-field layout as selectedDate.
     */
    private List<Integer> minimumDate = TimeCalendarUtil.dateFromString("");
    private List<Integer> maximumDate = TimeCalendarUtil.dateFromString("");
    /**
     * Index 0 is the year, 1 the month counted from 0 as in Calendar, 2 the day of month, 3 the
     * hour and 4 the minute. It starts empty, and refresh copies minimumDate into it.
     */
    private List<Integer> selectedDate = new ArrayList<>(5);
    private int timeZoneOffsetInMinutes;
    /**
     * Text size in dp from the textSize prop. The value -1 means none was given, so setType2 keeps
     * its mode-based size.
     */
    private float textSize = -1;

    // 联动更新结束月
    private void updateMonth() {
      // The wheel shows months counted from 1, so the position adds 1 to the stored zero-based
      // month. For example, May (stored as 4) with bounds 3..12 lands on item 5 - 3 = 2.
      Integer[] integers = TimeCalendarUtil.getRange(selectedDate, minimumDate, maximumDate, 1);

      monthWheel.setCyclic(integers[1] - integers[0] >= DEFAULT_LOOP_COUNT);
      monthWheel.setAdapter(new NumericWheelAdapter(integers[0], integers[1]));

      int position = selectedDate.get(1);
      monthWheel.setCurrentItem(position + 1 - integers[0]);
    }

    // 联动更新结束小时
    private void updateHour() {
      // Rebuilt after any change above it because getRange takes the whole selection. The item is
      // the stored hour minus the range start, so hour 14 with range 8..23 is item 6.
      Integer[] integers = TimeCalendarUtil.getRange(selectedDate, minimumDate, maximumDate, 3);
      hourWheel.setAdapter(new NumericWheelAdapter(integers[0], integers[1]));
      hourWheel.setCurrentItem(selectedDate.get(3) - integers[0]);
    }

    // 联动更新结束年
    private void updateYear() {
      // The item is the stored year minus the range start, and the wheel loops only when the span
      // reaches DEFAULT_LOOP_COUNT.
      Integer[] integers = TimeCalendarUtil.getRange(selectedDate, minimumDate, maximumDate, 0);
      yearWheel.setCyclic(integers[1] - integers[0] >= DEFAULT_LOOP_COUNT);
      yearWheel.setAdapter(new NumericWheelAdapter(integers[0], integers[1]));
      yearWheel.setCurrentItem(selectedDate.get(0) - integers[0]);
    }

    // 联动更新结束天
    private void updateDay() {
      Integer[] integers = TimeCalendarUtil.getRange(selectedDate, minimumDate, maximumDate, 2);
      // The day is capped at the range's upper bound and written back before positioning. This
      // keeps the item inside the adapter when a month or year change shrinks the range: day 31
      // with range 1..30 becomes 30, item 29.
      int currentDay = Math.min(selectedDate.get(2), integers[1]);
      selectedDate.set(2, currentDay);

      dayWheel.setCyclic(integers[1] - integers[0] >= DEFAULT_LOOP_COUNT);
      dayWheel.setAdapter(new NumericWheelAdapter(integers[0], integers[1]));

      int position = selectedDate.get(2);
      dayWheel.setCurrentItem(position - integers[0]);
    }

    // 联动更新结束周
    private void updateWeek() {
      int year = selectedDate.get(0);
      // The week wheel lists every day of the selected year as items 0 to daysInYear - 1 in week
      // mode, so its year is set alongside the adapter.
      NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(0, TimeCalendarUtil.getDaysInYear(year) - 1);
      numericWheelAdapter.weekMode = true;
      weekWheel.setAdapter(numericWheelAdapter);
      weekWheel.setYear(year);

      int month = selectedDate.get(1);
      int day = selectedDate.get(2);
      // The current item is the day-of-year index, the month's offset plus day - 1. For example,
      // an offset of 31 and day 5 give item 35.
      weekWheel.setCurrentItem(TimeCalendarUtil.getDayOfYearOffset(year, month) + day - 1);
    }

    // 联动更新结束分钟
    private void updateMinute() {
      Integer[] integers = TimeCalendarUtil.getRange(selectedDate, minimumDate, maximumDate, 4);
      minuteWheel.setAdapter(new NumericWheelAdapter(integers[0], integers[1], minuteInterval));
      // Minute items step by minuteInterval, so the item is (minute - start) / interval. Minute 30
      // with start 0 and interval 15 gives item 2, and a minute between steps rounds down.
      minuteWheel.setCurrentItem((selectedDate.get(4) - integers[0]) / minuteInterval);
    }

    /**
     * 重新调整 selectedDate
     */
    private void clampSelectedDate() {
      // An empty selection takes the minimum. Otherwise at most one bound applies, with the
      // minimum checked first, and a selection already in range is left untouched.
      if (selectedDate == null || selectedDate.size() <= 0) {
        TimeCalendarUtil.copyDate(selectedDate, minimumDate);
        return;
      }
      if (TimeCalendarUtil.compareDate(minimumDate, selectedDate) > 0) {
        TimeCalendarUtil.copyDate(selectedDate, minimumDate);
      } else if (TimeCalendarUtil.compareDate(selectedDate, maximumDate) > 0) {
        TimeCalendarUtil.copyDate(selectedDate, maximumDate);
      }
    }

    // 每次更新都刷新下数据
    void refresh() {
      // The change event is sent only when the selection had to be filled or clamped, so
      // JavaScript learns the adjusted value. An in-range selection refreshes the wheels silently.
      boolean needNotifyUpdated = true;
      if (selectedDate == null || selectedDate.size() <= 0) {
        TimeCalendarUtil.copyDate(selectedDate, minimumDate);
      } else if (TimeCalendarUtil.compareDate(minimumDate, selectedDate) > 0) {
        TimeCalendarUtil.copyDate(selectedDate, minimumDate);
      } else if (TimeCalendarUtil.compareDate(selectedDate, maximumDate) <= 0) {
        needNotifyUpdated = false;
      } else {
        TimeCalendarUtil.copyDate(selectedDate, maximumDate);
      }

      // Order matters: each update reads getRange for the fields settled above it. updateDay may
      // also lower the stored day before updateWeek positions the week wheel from it.
      updateYear();
      updateMonth();
      updateDay();
      updateWeek();
      updateHour();
      updateMinute();

      if (needNotifyUpdated) {
        sendChangeEvent(rootView);
      }
    }

    private void sendChangeEvent(View root) {
      WritableMap params = Arguments.createMap();

      // In this mode the year, month and day wheels are hidden. The week wheel supplies the date
      // and is given the current hour and minute to build the timestamp.
      if (type == ReactTimePickerManager.Type.MONTH_DAY_HOUR_MIN) {
        weekWheel.setHourMinute((Integer) hourWheel.getAdapter().getItem(hourWheel.getCurrentItem()), (Integer) minuteWheel.getAdapter().getItem(minuteWheel.getCurrentItem()));
        params.putDouble("timestamp", weekWheel.getTimeStamp());
      } else {
        // Other modes read every wheel's displayed value, hidden wheels included. The month wheel
        // counts from 1, so 1 is subtracted for Calendar, and seconds are fixed at 0.
        Calendar calendar = TimeCalendarUtil.createDateTimeWithSeconds((Integer) yearWheel.getAdapter().getItem(yearWheel.getCurrentItem()),
            (Integer) monthWheel.getAdapter().getItem(monthWheel.getCurrentItem()) - 1,
            (Integer) dayWheel.getAdapter().getItem(dayWheel.getCurrentItem()),
            (Integer) hourWheel.getAdapter().getItem(hourWheel.getCurrentItem()),
            (Integer) minuteWheel.getAdapter().getItem(minuteWheel.getCurrentItem()),
            0
        );
        params.putDouble("timestamp", calendar.getTimeInMillis());
      }

      LogFacade.logDebug(REACT_CLASS, "sendevent:" + params.toString());
      // Dispatched as topChange against the root view's id, so it reaches this view's JavaScript
      // component.
      reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(root.getId(), "topChange",
          params);
    }

    public void setSound2(boolean sound) {
      // false does nothing here. One SoundPool, with one stream and the single loaded click, is
      // shared by all six wheels.
      if (sound) {
        SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        int click = soundPool.load(dayWheel.getContext(), R.raw.pub_react_click, 1);
        yearWheel.setSound(soundPool, click);
        monthWheel.setSound(soundPool, click);
        dayWheel.setSound(soundPool, click);
        weekWheel.setSound(soundPool, click);
        hourWheel.setSound(soundPool, click);
        minuteWheel.setSound(soundPool, click);
      }
    }

    /**
     * Must run before any setter, since every other holder method dereferences these wheels. The
     * layout has to contain all six ids with the matching wheel classes.
     */
    public void initView(ReactContext reactContext, View root) {
      this.reactContext = reactContext;
      Context context = root.getContext();
      rootView = root;
      yearWheel = (WheelView) root.findViewById(R.id.time_year);
      monthWheel = (WheelView) root.findViewById(R.id.time_month);
      dayWheel = (WheelView) root.findViewById(R.id.time_day);
      weekWheel = (WheelViewWeek) root.findViewById(R.id.time_week);
      hourWheel = (WheelView) root.findViewById(R.id.time_hour);
      minuteWheel = (WheelView) root.findViewById(R.id.time_min);

      // Only the year, month and day wheels get unit labels.
      yearWheel.setLabel(context.getString(R.string.pub_react_pickerview_year));
      monthWheel.setLabel(context.getString(R.string.pub_react_pickerview_month));
      dayWheel.setLabel(context.getString(R.string.pub_react_pickerview_day));

      // The listeners read the holder's fields when they fire, so later replacement of minimumDate
      // or selectedDate by a setter is seen by them.
      setListeners();

      // All six wheels end with ready set to true.
      if (!yearWheel.ready || !monthWheel.ready || !dayWheel.ready || !hourWheel.ready || !minuteWheel.ready || !weekWheel.ready) {
        yearWheel.ready = monthWheel.ready = dayWheel.ready = hourWheel.ready = minuteWheel.ready = weekWheel.ready = true;
      }
    }

    /**
     * Only stores and clamps the date. The wheels are rebuilt afterwards by refresh, from
     * onAfterUpdateTransaction.
     */
    public void setDate(ReadableArray option) {
      selectedDate = TimeCalendarUtil.readDateArray(option);

      // Bounds found empty are reset to defaults so that clampSelectedDate has something to
      // compare against.
      if (minimumDate == null || minimumDate.size() <= 0) {
        minimumDate = TimeCalendarUtil.dateFromString("");
      }
      if (maximumDate == null || maximumDate.size() <= 0) {
        maximumDate = TimeCalendarUtil.dateFromString("");
      }
      clampSelectedDate();
    }

    private void setListeners() {
      OnItemSelectedListener year = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
          // Adding the minimum year turns the wheel position into a year. Picking the year already
          // stored returns early, so no wheel is rebuilt.
          index += minimumDate.get(0);
          if (index == selectedDate.get(0)) {
            return;
          }

          selectedDate.set(0, index);
          clampSelectedDate();

          // Only the wheels below the year are rebuilt, since the year wheel already shows the
          // choice.
          updateMonth();
          updateDay();
          updateHour();
          updateMinute();
        }
      };

      OnItemSelectedListener month = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
          // The range is taken from the selection before it changes, and adding its start gives
          // the shown month, one more than the stored month. For example, position 2 with start 3
          // is month 5, stored as 4.
          Integer[] integers = TimeCalendarUtil.getRange(selectedDate, minimumDate, maximumDate, 1);
          index += integers[0];

          if (index == selectedDate.get(1) + 1) {
            return;
          }

          selectedDate.set(1, index - 1);
          clampSelectedDate();

          updateDay();
          updateHour();
          updateMinute();
        }
      };

      OnItemSelectedListener day = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
          Integer[] integers = TimeCalendarUtil.getRange(selectedDate, minimumDate, maximumDate, 2);
          // Position plus range start is the day of month; the hour and minute ranges are then
          // rebuilt for it.
          index += integers[0];
          if (index == selectedDate.get(2)) {
            return;
          }

          selectedDate.set(2, index);
          clampSelectedDate();

          updateHour();
          updateMinute();
        }
      };

      OnItemSelectedListener week = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
          // The position counts days from the first of January of the selected year, so position
          // 40 gives the tenth of February. Calendar months start at 0, matching selectedDate.
          Calendar calendar = TimeCalendarUtil.createDate(selectedDate.get(0), Calendar.JANUARY, 1);
          calendar.add(Calendar.DAY_OF_YEAR, index);
          if (calendar.get(Calendar.MONTH) == selectedDate.get(1) && calendar.get(Calendar.DAY_OF_MONTH) == selectedDate.get(2)) {
            return;
          }

          // Month and day change together. The year stays, since this wheel only spans one year.
          selectedDate.set(1, calendar.get(Calendar.MONTH));
          selectedDate.set(2, calendar.get(Calendar.DAY_OF_MONTH));
          clampSelectedDate();

          // The week wheel is re-positioned after clamping in case the selection moved to a bound.
          updateWeek();
          updateHour();
          updateMinute();
        }
      };

      OnItemSelectedListener hour = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
          Integer[] integers = TimeCalendarUtil.getRange(selectedDate, minimumDate, maximumDate, 3);
          // Position plus range start is the hour; only the minute wheel sits below it.
          index += integers[0];
          if (index == selectedDate.get(3)) {
            return;
          }

          selectedDate.set(3, index);
          clampSelectedDate();

          updateMinute();
        }
      };

      OnItemSelectedListener minute = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
          Integer[] integers = TimeCalendarUtil.getRange(selectedDate, minimumDate, maximumDate, 4);
          // Position times interval plus range start gives the minute, so position 3 with interval
          // 10 and start 0 is 30. No wheel sits below, so only clamping follows.
          index *= minuteInterval;
          index += integers[0];
          if (index == selectedDate.get(4)) {
            return;
          }

          selectedDate.set(4, index);
          clampSelectedDate();
        }
      };

      OnItemSelectedListener sendChangeEventListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int index) {
          // Reports the wheels' current values, not selectedDate, as the change event.
          sendChangeEvent(rootView);
        }
      };

      // Each wheel gets its field listener first and the event listener second. The event reads
      // the wheels' current items, so it relies on the field listener having rebuilt the dependent
      // wheels before it runs.
      yearWheel.setOnItemSelectedListeners(year);
      monthWheel.setOnItemSelectedListeners(month);
      dayWheel.setOnItemSelectedListeners(day);
      hourWheel.setOnItemSelectedListeners(hour);
      weekWheel.setOnItemSelectedListeners(week);
      minuteWheel.setOnItemSelectedListeners(minute);

      yearWheel.setOnItemSelectedListeners(sendChangeEventListener);
      monthWheel.setOnItemSelectedListeners(sendChangeEventListener);
      dayWheel.setOnItemSelectedListeners(sendChangeEventListener);
      hourWheel.setOnItemSelectedListeners(sendChangeEventListener);
      weekWheel.setOnItemSelectedListeners(sendChangeEventListener);
      minuteWheel.setOnItemSelectedListeners(sendChangeEventListener);
    }

    public void setType2(Type type) {
      this.type = type;
      // The base is 4 dp in pixels times a mode factor: 4.5 for date (18 dp); 4 for time,
      // HOURS_MINS and YEAR_MONTH (16 dp); and 3 for MONTH_DAY_HOUR_MIN, datetime and ALL (12 dp).
      float itemTextSize = PixelUtil.toPixelFromDIP(4);

      if (this.type == null) return; // no mode: the wheels keep their visibility and text size
      switch (this.type) {
        case date:
          itemTextSize *= 4.5;
          hourWheel.setVisibility(View.GONE);
          minuteWheel.setVisibility(View.GONE);
          weekWheel.setVisibility(View.GONE);
          break;
        case time:
          itemTextSize *= 4;
          yearWheel.setVisibility(View.GONE);
          monthWheel.setVisibility(View.GONE);
          dayWheel.setVisibility(View.GONE);
          weekWheel.setVisibility(View.GONE);
          break;
        case HOURS_MINS:
          itemTextSize *= 4;
          yearWheel.setVisibility(View.GONE);
          monthWheel.setVisibility(View.GONE);
          dayWheel.setVisibility(View.GONE);
          weekWheel.setVisibility(View.GONE);
          break;
        // This mode shows the week wheel in place of year, month and day, next to hour and minute.
        case MONTH_DAY_HOUR_MIN:
          itemTextSize *= 3;
          yearWheel.setVisibility(View.GONE);
          monthWheel.setVisibility(View.GONE);
          dayWheel.setVisibility(View.GONE);
          break;
        case YEAR_MONTH:
          itemTextSize *= 4;
          dayWheel.setVisibility(View.GONE);
          hourWheel.setVisibility(View.GONE);
          minuteWheel.setVisibility(View.GONE);
          weekWheel.setVisibility(View.GONE);
          break;
        case datetime:
        case ALL:
          weekWheel.setVisibility(View.GONE);
          itemTextSize *= 3;
          break;
        default:
          break;
      }

      // A positive textSize prop wins over the mode factor, whichever of the two props arrived
      // first.
      if (textSize > 0) {
        itemTextSize = PixelUtil.toPixelFromDIP(textSize);
      }
      dayWheel.setTextSize(itemTextSize);
      monthWheel.setTextSize(itemTextSize);
      yearWheel.setTextSize(itemTextSize);
      hourWheel.setTextSize(itemTextSize);
      minuteWheel.setTextSize(itemTextSize);
      weekWheel.setTextSize(itemTextSize);
    }

    public void setMinimumDate2(ReadableArray option) {
      // An absent or empty array restores the default bound. The selection is checked against it
      // only at the next refresh.
      if (option != null && option.size() > 0) {
        minimumDate = TimeCalendarUtil.readDateArray(option);
      } else {
        minimumDate = TimeCalendarUtil.dateFromString("");
      }
    }

    public void setTimeZoneOffsetInMinutes2(int timeZoneOffsetInMinutes) {
      this.timeZoneOffsetInMinutes = timeZoneOffsetInMinutes;
    }

    /**
     * Applies one cyclic setting to all wheels. Each refresh recomputes the year, month and day
     * flags from their spans, so the setting lasts only for the hour, minute and week wheels.
     */
    public void setCyclic2(boolean cyclic) {
      yearWheel.setCyclic(cyclic);
      monthWheel.setCyclic(cyclic);
      dayWheel.setCyclic(cyclic);
      weekWheel.setCyclic(cyclic);
      hourWheel.setCyclic(cyclic);
      minuteWheel.setCyclic(cyclic);
    }

    public void setTextSize2(float textSize) {
      // Applied at once and remembered, so a later mode change keeps this size.
      this.textSize = textSize;
      float itemTextSize = PixelUtil.toPixelFromDIP(textSize);
      dayWheel.setTextSize(itemTextSize);
      monthWheel.setTextSize(itemTextSize);
      yearWheel.setTextSize(itemTextSize);
      hourWheel.setTextSize(itemTextSize);
      minuteWheel.setTextSize(itemTextSize);
      weekWheel.setTextSize(itemTextSize);
    }

    public void setMaximumDate2(ReadableArray option) {
      if (option != null && option.size() > 0) {
        maximumDate = TimeCalendarUtil.readDateArray(option);
      } else {
        maximumDate = TimeCalendarUtil.dateFromString("");
      }
    }

    public void setMinuteInterval2(int minuteInterval) {
      // Values of 1 or less become 1, so 0 or -5 both give 1.
      this.minuteInterval = minuteInterval > 1 ? minuteInterval : 1;
    }
  }

  /**
   * Maps mode strings to Type using the enum constant names. An unknown string yields null, which
   * setType2 ignores.
   */
  private static HashMap<String, Type> sTypeMap = new HashMap<>();

  static {
    sTypeMap.put(ReactTimePickerManager.Type.datetime.toString(), Type.datetime);
    sTypeMap.put(ReactTimePickerManager.Type.time.toString(), Type.time);
    sTypeMap.put(ReactTimePickerManager.Type.ALL.toString(), Type.ALL);
    sTypeMap.put(ReactTimePickerManager.Type.date.toString(), Type.date);
    sTypeMap.put(ReactTimePickerManager.Type.YEAR_MONTH.toString(), Type.YEAR_MONTH);
    sTypeMap.put(ReactTimePickerManager.Type.MONTH_DAY_HOUR_MIN.toString(), Type.MONTH_DAY_HOUR_MIN);
    sTypeMap.put(ReactTimePickerManager.Type.HOURS_MINS.toString(), Type.HOURS_MINS);
  }

  public ReactTimePickerManager(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected ViewGroup createViewInstance(ThemedReactContext context) {
    // Inflated without a parent. The holder is stored as the tag, and every prop setter depends on
    // it.
    LinearLayout root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pub_react_rct_time_picker_view, null);
    TimePickerHolder holder = new TimePickerHolder();
    holder.initView(context, root);
    root.setTag(holder);
    return root;
  }

  @ReactProp(name = "sound")
  public void setSound(final ViewGroup view, final boolean sound) {
    ((TimePickerHolder) view.getTag()).setSound2(sound);
  }

  @ReactProp(name = "textSize")
  public void setTextSize(final ViewGroup view, final float textSize) {
    ((TimePickerHolder) view.getTag()).setTextSize2(textSize);
  }

  @ReactProp(name = "cyclic")
  public void setCyclic(final ViewGroup view, final boolean cyclic) {
    ((TimePickerHolder) view.getTag()).setCyclic2(cyclic);
  }

  @ReactProp(name = "timeZoneOffsetInMinutes")
  public void setTimeZoneOffsetInMinutes(final ViewGroup view, final int timeZoneOffsetInMinutes) {
    ((TimePickerHolder) view.getTag()).setTimeZoneOffsetInMinutes2(timeZoneOffsetInMinutes);
  }

  @ReactProp(name = "date")
  public void setPicker(final ViewGroup view, final ReadableArray option) {
    ((TimePickerHolder) view.getTag()).setDate(option);
  }

  @ReactProp(name = "minimumDate")
  public void setMinimumDate(final ViewGroup view, final ReadableArray option) {
    ((TimePickerHolder) view.getTag()).setMinimumDate2(option);
  }

  @ReactProp(name = "maximumDate")
  public void setMaximumDate(final ViewGroup view, final ReadableArray option) {
    ((TimePickerHolder) view.getTag()).setMaximumDate2(option);
  }

  @ReactProp(name = "minuteInterval")
  public void setMinuteInterval(final ViewGroup view, final int minuteInterval) {
    ((TimePickerHolder) view.getTag()).setMinuteInterval2(minuteInterval);
  }

  @ReactProp(name = "mode")
  public void setType(final ViewGroup view, final String type) {
    ((TimePickerHolder) view.getTag()).setType2(getType(type));
  }

  private static Type getType(final String type) {
    return sTypeMap.get(type);
  }

  /**
   * Runs once after each batch of prop updates, so refresh sees the new bounds, date and interval
   * together, whatever order the setters ran in.
   */
  @Override
  protected void onAfterUpdateTransaction(ViewGroup view) {
    super.onAfterUpdateTransaction(view);
    ((TimePickerHolder) view.getTag()).refresh();
  }

  @ReactMethod
  public void getValue(final int viewTag, final Promise promise) {
    // Looks up the view for viewTag through UIHelper.resolveViewAsync and resolves the promise
    // with the same millisecond timestamp that sendChangeEvent emits. It is built from the wheels'
    // current items, not from selectedDate.
    UIHelper.resolveViewAsync(getReactApplicationContext(), viewTag,
        new UIHelper.RethrowingViewCallback<ViewGroup>() {

          @Override
          public void onViewReady(ViewGroup view) {
            TimePickerHolder holder = (TimePickerHolder) view.getTag();
            if (holder.type == ReactTimePickerManager.Type.MONTH_DAY_HOUR_MIN) {
              holder.weekWheel.setHourMinute((Integer) holder.hourWheel.getAdapter().getItem(holder.hourWheel.getCurrentItem()), (Integer) holder.minuteWheel.getAdapter().getItem(holder.minuteWheel.getCurrentItem()));
              promise.resolve((double) holder.weekWheel.getTimeStamp());
            } else {
              Calendar calendar = TimeCalendarUtil.createDateTimeWithSeconds((Integer) holder.yearWheel.getAdapter().getItem(holder.yearWheel.getCurrentItem()),
                  (Integer) holder.monthWheel.getAdapter().getItem(holder.monthWheel.getCurrentItem()) - 1,
                  (Integer) holder.dayWheel.getAdapter().getItem(holder.dayWheel.getCurrentItem()),
                  (Integer) holder.hourWheel.getAdapter().getItem(holder.hourWheel.getCurrentItem()),
                  (Integer) holder.minuteWheel.getAdapter().getItem(holder.minuteWheel.getCurrentItem()),
                  0
              );
              promise.resolve((double) calendar.getTimeInMillis());
            }
          }
        });
  }
}
