package com.obdetro.react.modules.alert;

/**
 * Told which item was chosen: its position as shown and the item itself.
 */
public interface OnItemClickListener<T> {
    /**
     * The position is zero-based, in display order.
     */
    void onItemClick(int position, T item);
}
