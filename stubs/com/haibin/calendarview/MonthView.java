// Stands in for the haibin calendar view's MonthView (com.haibin:calendarview, not served by any
// registry here): a month grid whose cells the app draws in its subclass. Written from the app's callers.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

import calendar.CalendarDay;

public abstract class MonthView extends BaseView {

    public MonthView(Context context) {
        super(context);
    }

    /** Draws the markers of a day that has some. */
    protected abstract void onDrawScheme(Canvas canvas, CalendarDay calendar, int x, int y);

    /** Draws the selection; returning false keeps the markers from being drawn over it. */
    protected abstract boolean onDrawSelected(Canvas canvas, CalendarDay calendar, int x, int y, boolean hasScheme);

    /** Draws the day number. */
    protected abstract void onDrawText(Canvas canvas, CalendarDay calendar, int x, int y, boolean hasScheme, boolean isSelected);

    @Override
    void drawItem(Canvas canvas, CalendarDay calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        boolean schemeAllowed = !isSelected || onDrawSelected(canvas, calendar, x, y, hasScheme);
        if (hasScheme && schemeAllowed) {
            onDrawScheme(canvas, calendar, x, y);
        }
        onDrawText(canvas, calendar, x, y, hasScheme, isSelected);
    }
}
