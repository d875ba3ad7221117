/*
 * Gives each wheel item its preview text; OptionWheelView's lists must hold these.
 */
package com.ixtalor.core.widget.wheelview;

public interface IWheelViewItemCallback {
    String createWheelPreviewText();
}
