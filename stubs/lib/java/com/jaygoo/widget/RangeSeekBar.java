// Stand-in, written for this project: the two-thumb range slider of a library that no reachable registry serves.
package com.jaygoo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A horizontal bar with two thumbs that pick a range between a lower and an upper bound. The
 * bounds come from the layout's android:min and android:max (whole numbers, 0 and 100 when
 * absent). Dragging a thumb moves its value, never past the bounds or the other thumb, and
 * reports it with isFromUser true; setProgress reports with isFromUser false.
 */
public class RangeSeekBar extends View {

    // Framework attributes read from the layout; obtainStyledAttributes wants ascending ids.
    private static final int[] ATTRS = {android.R.attr.max, android.R.attr.min};
    private static final int ATTR_MAX = 0;
    private static final int ATTR_MIN = 1;

    private static final int COLOR_TRACK = Color.parseColor("#DDDDDD");
    private static final int COLOR_RANGE = Color.parseColor("#1E88E5");
    private static final int COLOR_DISABLED = Color.parseColor("#9E9E9E");

    private float minProgress;
    private float maxProgress;
    private float leftValue;
    private float rightValue;

    // The thumb being dragged: true for the left one.
    private boolean touchLeft;
    private boolean tracking;

    private float thumbRadius;
    private Paint trackPaint;
    private Paint rangePaint;
    private Paint thumbPaint;
    private Paint thumbBorderPaint;

    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Bounds come from android:min and android:max here, where the library reads its own
        // rsb_min and rsb_max attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, 0);
        minProgress = a.getInt(ATTR_MIN, 0);
        maxProgress = a.getInt(ATTR_MAX, 100);
        a.recycle();
        leftValue = minProgress;
        rightValue = maxProgress;

        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(COLOR_TRACK);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        rangePaint = new Paint(trackPaint);
        rangePaint.setColor(COLOR_RANGE);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(Color.WHITE);
        thumbBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbBorderPaint.setStyle(Paint.Style.STROKE);
        thumbBorderPaint.setStrokeWidth(2 * density);
        thumbBorderPaint.setColor(COLOR_RANGE);
    }

    /**
     * The lower bound of the bar.
     */
    public float getMinProgress() {
        return minProgress;
    }

    /**
     * The upper bound of the bar.
     */
    public float getMaxProgress() {
        return maxProgress;
    }

    /**
     * Places both thumbs (kept inside the bounds, left not above right) and reports the range.
     */
    public void setProgress(float left, float right) {
        left = clamp(left);
        right = clamp(right);
        leftValue = Math.min(left, right);
        rightValue = Math.max(left, right);
        invalidate();
        if (listener != null)
            listener.onRangeChanged(this, leftValue, rightValue, false);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (thumbRadius * 10) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (thumbRadius * 2 + thumbBorderPaint.getStrokeWidth() * 2)
                + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float leftX = valueToX(leftValue);
        float rightX = valueToX(rightValue);
        int color = isEnabled() ? COLOR_RANGE : COLOR_DISABLED;
        rangePaint.setColor(color);
        thumbBorderPaint.setColor(color);

        canvas.drawLine(trackLeft(), cy, trackRight(), cy, trackPaint);
        canvas.drawLine(leftX, cy, rightX, cy, rangePaint);
        float r = thumbRadius - thumbBorderPaint.getStrokeWidth() / 2;
        canvas.drawCircle(leftX, cy, r, thumbPaint);
        canvas.drawCircle(leftX, cy, r, thumbBorderPaint);
        canvas.drawCircle(rightX, cy, r, thumbPaint);
        canvas.drawCircle(rightX, cy, r, thumbBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken. When both sit on one spot, the side of the touch
                // decides, and at the upper bound only the left one can move.
                float toLeft = Math.abs(x - valueToX(leftValue));
                float toRight = Math.abs(x - valueToX(rightValue));
                if (toLeft != toRight)
                    touchLeft = toLeft < toRight;
                else
                    touchLeft = x < valueToX(leftValue) || rightValue >= maxProgress;
                tracking = true;
                setParentIntercept(false);
                if (listener != null)
                    listener.onStartTrackingTouch(this, touchLeft);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!tracking)
                    return false;
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!tracking)
                    return false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP)
                    moveThumb(x);
                tracking = false;
                setParentIntercept(true);
                if (listener != null)
                    listener.onStopTrackingTouch(this, touchLeft);
                return true;
        }
        return super.onTouchEvent(event);
    }

    // Moves the dragged thumb to the value under x and reports a change.
    private void moveThumb(float x) {
        float value = xToValue(x);
        if (touchLeft) {
            value = Math.min(value, rightValue);
            if (value == leftValue)
                return;
            leftValue = value;
        } else {
            value = Math.max(value, leftValue);
            if (value == rightValue)
                return;
            rightValue = value;
        }
        invalidate();
        if (listener != null)
            listener.onRangeChanged(this, leftValue, rightValue, true);
    }

    // A scroll view around the bar must not take over the drag.
    private void setParentIntercept(boolean allow) {
        ViewParent parent = getParent();
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(!allow);
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float valueToX(float value) {
        if (maxProgress <= minProgress)
            return trackLeft();
        return trackLeft() + (value - minProgress) / (maxProgress - minProgress) * (trackRight() - trackLeft());
    }

    private float xToValue(float x) {
        float width = trackRight() - trackLeft();
        if (width <= 0)
            return minProgress;
        float ratio = Math.max(0, Math.min(1, (x - trackLeft()) / width));
        return minProgress + ratio * (maxProgress - minProgress);
    }

    private float clamp(float value) {
        return Math.max(minProgress, Math.min(maxProgress, value));
    }
}
