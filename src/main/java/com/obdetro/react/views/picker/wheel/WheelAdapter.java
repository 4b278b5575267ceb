package com.obdetro.react.views.picker.wheel;

/**
 * Items shown by a WheelView; positions run from 0 to getItemCount() - 1.
 */
public interface WheelAdapter {

    int getItemCount();

    Object getItem(int index);

    /**
     * Position of the given item; the hint is a position the caller expects it near.
     */
    int indexOf(Object item, int hint);
}
