/*
 * Circular dial for choosing 0 to 60 minutes, drawn as 61 ticks with 0 at the top and values
 * rising clockwise. onLayout records the size once. onDraw colours ticks up to the value as active
 * and the rest as passive, and marks the current tick with a longer line and a dot. onTouch turns
 * the finger's angle into a value, passes each accepted change to the listener and triggers a
 * redraw.
 */
package com.selmetor.music.off.timer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class MinuteView extends View implements View.OnTouchListener {

    private int ACTIVE_COLOR = Color.WHITE;
    private int PASSIVE_COLOR = Color.rgb(70, 70, 70);
    private OnMinuteViewValueChangeListener mListener;

    /**
     * Only the first onLayout sets width and height, so all geometry uses the first measured size.
     */
    private boolean isLayouted=false;
    private boolean isEnabled = true;

    private int width=0, height=0;

    private int mCurrentVal = 0;

    public MinuteView(Context context) {
        super(context);
    }

    /**
     * Only this constructor installs the touch listener; a view built with the one-argument
     * constructor ignores touches.
     */
    public MinuteView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setOnTouchListener(this);
    }

    @Override
    public void setEnabled(boolean _value) {
        this.isEnabled = _value;
    }

    public boolean getEnabled() {
        return isEnabled;
    }

    public void setOnMinuteValueChangeListener(OnMinuteViewValueChangeListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if(!isLayouted) {
            width = Math.abs(right - left);
            height = Math.abs(top - bottom);
            isLayouted = true;

            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        tickPaint.setStrokeWidth(strokeWidth);

        // Tick i is drawn at angle i*6 degrees; minute 0 sits at the top (tick 45)
        for(int i=0; i<=60; i++) {

            boolean highlighted = false;
            // Ticks 45..60 cover minutes 0..15 and ticks 0..44 cover minutes 15..59, so ticks 0
            // and 60 share the right-hand spot and both mean 15. E.g. at 20, ticks 45..60 and 0..5
            // are active and tick 5 is highlighted.
            if(45 <= i && i <= 60) {
                if(i-45 <= mCurrentVal) {
                    tickPaint.setColor(ACTIVE_COLOR);
                } else {
                    tickPaint.setColor(PASSIVE_COLOR);
                }

                if(i-45 == mCurrentVal) {
                    highlighted = true;
                }

            } else {
                if(i+15 <= mCurrentVal) {
                    tickPaint.setColor(ACTIVE_COLOR);
                } else {
                    tickPaint.setColor(PASSIVE_COLOR);
                }
                if(i+15 == mCurrentVal) {
                    highlighted = true;
                }
            }

            // The bottom tick, minute 30, is drawn active whatever the value.
            if(i==15) {
                tickPaint.setColor(ACTIVE_COLOR);
            }

            float centerX = width / 2;
            float centerY = height / 2;
            float radius = width / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());

            if(i==45) {
                // The zero tick starts 30 dp further in, so it is longer than the rest.
                radius = radius - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()) * 3;
            }

            float startX = (float) (centerX + radius * Math.cos(2 * i * Math.PI / 60));
            float startY  = (float) (centerY + radius * Math.sin(2 * i * Math.PI / 60));

            float stopRadius;
            // The current tick reaches 20 dp from the edge instead of 30, and it gets a 7 dp dot
            // placed 10 dp from the edge.
            if(highlighted) {
                stopRadius = width / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            } else {
                stopRadius = width / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            }

            float stopX = (float) (centerX + stopRadius * Math.cos(2 * i * Math.PI / 60));
            float stopY  = (float) (centerY + stopRadius * Math.sin(2 * i * Math.PI / 60));
            canvas.drawLine(startX, startY,  stopX, stopY, tickPaint);

            if(highlighted) {
                float dotDistance = width / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                float dotX = (float) (centerX + dotDistance * Math.cos(2 * i * Math.PI / 60));
                float dotY = (float) (centerY + dotDistance * Math.sin(2 * i * Math.PI / 60));
                float dotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());

                canvas.drawCircle(dotX, dotY, dotRadius, tickPaint);
            }
        }
    }

    public int getMinutesValue() {
        return mCurrentVal;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // When disabled, the touch is still consumed but the value stays.
        if(isEnabled) {
            float x = event.getX();
            float y = event.getY();

            float centerX = width / 2;
            float centerY = height / 2;

            float dy = y - centerY;
            float dx = x - centerX;

            // Angle measured clockwise from the top, in degrees
            int baseAngle = dx >= 0 ? 90 : 180 + 90;

            // atan gives -90..90 degrees; adding 90 on the right or 270 on the left yields 0..360
            // clockwise from the top. Straight right gives 90, straight left 270, and up-left at
            // 45 degrees 315. With dx 0 the division is infinite, so straight up gives 0 and
            // straight down 180.
            int degree = baseAngle + (int) Math.round(Math.atan(dy / dx) * 2 / Math.PI * 90);

            // Integer division maps degrees to minutes, so 315 gives 52.
            int newVal = degree * 60 / 360;

            // A large jump means the finger crossed the top, so clamp to the nearer end
            if (newVal - mCurrentVal < -40) {
                // E.g. at 55, a move past the top reads about 2, a drop of 53, so the value pins
                // at 60; the next branch pins at 0 when 3 jumps to about 58.
                mCurrentVal = 60;

                invalidate();

                if (mListener != null)
                    mListener.onMinuteViewValueChanged(mCurrentVal);

                return false;
            } else if (newVal - mCurrentVal > 40) {

                mCurrentVal = 0;

                invalidate();

                if (mListener != null)
                    mListener.onMinuteViewValueChanged(mCurrentVal);

                return false;
            }

            // Without a listener the value is not stored, though the view still redraws.
            if(mListener != null) {
                mCurrentVal = newVal;
                mListener.onMinuteViewValueChanged(mCurrentVal);
            }
            invalidate();
        }
        return true;
    }
}
