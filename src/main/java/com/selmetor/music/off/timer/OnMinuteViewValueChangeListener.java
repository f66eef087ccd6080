/*
 * Receives MinuteView's value, 0 to 60, after each accepted change.
 */
package com.selmetor.music.off.timer;

public interface OnMinuteViewValueChangeListener {
    void onMinuteViewValueChanged(int _minuteValue);
}
