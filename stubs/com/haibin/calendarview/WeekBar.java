// Stands in for the haibin calendar view's WeekBar (com.haibin:calendarview, not served by any
// registry here): the row of weekday labels above the grid, filled by the app's subclass. Written from the app's callers.
package com.haibin.calendarview;

import android.content.Context;
import android.widget.LinearLayout;

import calendar.CalendarDay;

/**
 * weekStart values: 1 = Sunday, 2 = Monday, 7 = Saturday.
 */
public class WeekBar extends LinearLayout {

    public WeekBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    /** Called when a day is selected. */
    protected void onDateSelected(CalendarDay calendar, int weekStart, boolean isClick) {
    }

    /** Called when the first day of the week is set, so the labels can follow. */
    protected void onWeekStartChange(int weekStart) {
    }

    /** Column (0..6) of the day's weekday for the given week start. */
    protected int getViewIndexByCalendar(CalendarDay calendar, int weekStart) {
        return (calendar.week - (weekStart - 1) + 7) % 7;
    }
}
