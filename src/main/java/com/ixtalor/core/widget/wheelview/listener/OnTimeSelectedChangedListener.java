package com.ixtalor.core.widget.wheelview.listener;

/**
 * The time a TimeWheelView shows, as TimeWheelView.getTime() gives it, after a wheel changed.
 */
public interface OnTimeSelectedChangedListener {
    /**
     * The string holds the time parts too when time wheels show, and it is empty when no wheel
     * shows.
     */
    void onTimeSelectedChanged(String date);
}
