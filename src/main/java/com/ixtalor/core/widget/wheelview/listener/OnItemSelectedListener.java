package com.ixtalor.core.widget.wheelview.listener;

/**
 * Called when a wheel settles on an item after the user scrolled it.
 */
public interface OnItemSelectedListener {
    /**
     * The index counts from 0 and is already wrapped for cyclic wheels.
     */
    void onItemSelected(int index);
}
