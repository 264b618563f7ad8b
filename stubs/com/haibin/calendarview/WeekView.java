// Stands in for the haibin calendar view's WeekView (com.haibin:calendarview, not served by any
// registry here): one row of seven days whose cells the app draws in its subclass. Written from the app's callers.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

import calendar.CalendarDay;

public abstract class WeekView extends BaseView {

    public WeekView(Context context) {
        super(context);
    }

    /** Draws the markers of a day that has some. */
    protected abstract void onDrawScheme(Canvas canvas, CalendarDay calendar, int x);

    /** Draws the selection; returning false keeps the markers from being drawn over it. */
    protected abstract boolean onDrawSelected(Canvas canvas, CalendarDay calendar, int x, boolean hasScheme);

    /** Draws the day number. */
    protected abstract void onDrawText(Canvas canvas, CalendarDay calendar, int x, boolean hasScheme, boolean isSelected);

    @Override
    void drawItem(Canvas canvas, CalendarDay calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        boolean schemeAllowed = !isSelected || onDrawSelected(canvas, calendar, x, hasScheme);
        if (hasScheme && schemeAllowed) {
            onDrawScheme(canvas, calendar, x);
        }
        onDrawText(canvas, calendar, x, hasScheme, isSelected);
    }
}
