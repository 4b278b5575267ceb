package com.obdetro.react.views.picker.wheel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumericWheelAdapterTest {

    @Test
    public void intervalStepsItemsAndPositions() {
        NumericWheelAdapter minutes = new NumericWheelAdapter(0, 59, 15);
        assertEquals(4, minutes.getItemCount());
        assertEquals(45, minutes.getItem(3));
        assertEquals(2, minutes.indexOf(30, 0));
        assertEquals(12, new NumericWheelAdapter(1, 12).getItemCount());
    }

    @Test(expected = RuntimeException.class)
    public void valueOffTheStepIsRejected() {
        new NumericWheelAdapter(0, 59, 15).indexOf(20, 0);
    }
}
