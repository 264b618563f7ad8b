// Stands in for the haibin calendar view's CalendarLayout (com.haibin:calendarview, not served by any
// registry here): a vertical layout that switches its CalendarView child between the month grid
// (expanded) and the week of the selected day (shrunk). Written from the app's callers.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CalendarLayout extends LinearLayout {

    private boolean expand = true;

    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public boolean isExpand() {
        return expand;
    }

    /** Shows only the week of the selected day. */
    public void shrink() {
        setExpand(false);
    }

    /** Shows the whole month. */
    public void expand() {
        setExpand(true);
    }

    private void setExpand(boolean value) {
        expand = value;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CalendarView) {
                ((CalendarView) getChildAt(i)).showMonthView(value);
            }
        }
    }
}
