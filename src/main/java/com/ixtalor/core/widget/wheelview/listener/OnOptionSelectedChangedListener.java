package com.ixtalor.core.widget.wheelview.listener;

/**
 * Current item index of each of OptionWheelView's three wheels, after one of them changed.
 */
public interface OnOptionSelectedChangedListener {
    void onOptionSelectedChanged(int index1, int index2, int index3);
}
