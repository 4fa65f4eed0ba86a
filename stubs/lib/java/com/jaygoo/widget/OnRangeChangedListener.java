package com.jaygoo.widget;

/**
 * Small stand-in written for this project (the original library is not served by any reachable
 * registry): callbacks of {@link RangeSeekBar}.
 */
public interface OnRangeChangedListener {

    /**
     * The range changed; isFromUser is true while a thumb is dragged, false after setProgress.
     */
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}
