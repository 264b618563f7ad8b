// Stands in for the haibin calendar view (com.haibin:calendarview, not served by any registry here):
// the common part of MonthView and WeekView, a grid of day cells drawn through the subclass hooks.
// Written from the app's callers (CustomMonthView, CustomWeekView).
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import calendar.CalendarDay;

public abstract class BaseView extends View {

    /** The calendar view that owns this grid; set by CalendarView when it creates the view. */
    CalendarView mDelegate;

    /** The days shown, seven per row. */
    List<CalendarDay> mItems = new ArrayList<>();

    protected Paint mSelectedPaint = new Paint();
    protected Paint mSchemeTextPaint = new Paint();
    protected Paint mOtherMonthTextPaint = new Paint();
    protected Paint mCurDayTextPaint = new Paint();

    protected int mItemWidth;
    protected int mItemHeight;
    /** Baseline of a day number centred in its cell, relative to the cell top. */
    protected float mTextBaseLine;

    private float downX;

    public BaseView(Context context) {
        super(context);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics());
        for (Paint paint : new Paint[]{mSchemeTextPaint, mOtherMonthTextPaint, mCurDayTextPaint}) {
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textSize);
        }
        mSelectedPaint.setAntiAlias(true);
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mSelectedPaint.setColor(0xFFBBDEFB); // light blue, dark text stays readable on it
    }

    protected boolean isSelected(CalendarDay calendar) {
        CalendarDay selected = mDelegate == null ? null : mDelegate.getSelectedCalendar();
        return selected != null && selected.toString().equals(calendar.toString());
    }

    /** Draws one cell through the subclass hooks. */
    abstract void drawItem(Canvas canvas, CalendarDay calendar, int x, int y, boolean hasScheme, boolean isSelected);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rows = Math.max(1, mItems.size() / 7);
        int itemHeight = mDelegate == null ? 0 : mDelegate.itemHeight;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), rows * itemHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDelegate == null) return;
        mItemWidth = getWidth() / 7;
        mItemHeight = mDelegate.itemHeight;
        Paint.FontMetrics metrics = mSchemeTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - (metrics.ascent + metrics.descent) / 2f;

        for (int i = 0; i < mItems.size(); i++) {
            CalendarDay day = mItems.get(i);
            boolean hasScheme = mDelegate.applyScheme(day);
            drawItem(canvas, day, (i % 7) * mItemWidth, (i / 7) * mItemHeight, hasScheme, isSelected(day));
        }
    }

    /** A tap selects the day under it; a horizontal swipe moves to the next or previous page. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDelegate == null) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            if (Math.abs(dx) > getWidth() / 5f) {
                if (dx < 0) {
                    mDelegate.scrollToNext();
                } else {
                    mDelegate.scrollToPre();
                }
            } else if (mItemWidth > 0 && mItemHeight > 0) {
                int col = Math.min(6, (int) (event.getX() / mItemWidth));
                int index = (int) (event.getY() / mItemHeight) * 7 + col;
                if (index >= 0 && index < mItems.size()) {
                    CalendarDay day = mItems.get(index);
                    mDelegate.select(day.year, day.month, day.day, true);
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
