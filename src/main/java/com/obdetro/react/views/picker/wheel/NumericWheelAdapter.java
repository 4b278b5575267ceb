package com.obdetro.react.views.picker.wheel;

/**
 * The numbers min, min + interval, ... up to max. In week mode the numbers are day-of-year
 * offsets that a WheelViewWeek shows as dates.
 */
public class NumericWheelAdapter implements WheelAdapter {

    public boolean weekMode;
    private final int min;
    private final int max;
    private final int interval;

    public NumericWheelAdapter(int min, int max) {
        this(min, max, 1);
    }

    public NumericWheelAdapter(int min, int max, int interval) {
        this.min = min;
        this.max = max;
        this.interval = interval;
    }

    @Override
    public int getItemCount() {
        // Example: min 0, max 10, interval 3 gives 0, 3, 6, 9, so 4 items. A max below min gives
        // no items. interval must not be zero.
        return max < min ? 0 : (max - min) / interval + 1;
    }

    @Override
    public Object getItem(int index) {
        return min + index * interval;
    }

    @Override
    public int indexOf(Object item, int hint) {
        int value = (Integer) item;
        // Throws for a value out of range or off the step. The hint is not used.
        if (value < min || value > max || (value - min) % interval != 0) {
            throw new RuntimeException("Illegal Data");
        }
        return (value - min) / interval;
    }
}
