// Stand-in, written for this project: the callbacks of the two-thumb range slider of a library that no reachable registry serves.
package com.jaygoo.widget;

public interface OnRangeChangedListener {

    /**
     * The range changed; isFromUser is true while a thumb is dragged, false after setProgress.
     */
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}
