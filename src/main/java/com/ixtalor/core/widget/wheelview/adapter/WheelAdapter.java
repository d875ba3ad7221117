package com.ixtalor.core.widget.wheelview.adapter;

/**
 * Items of a WheelView.
 */
public interface WheelAdapter<T> {

    int getItemsCount();

    T getItem(int index);
}
