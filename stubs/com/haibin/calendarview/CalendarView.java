// Stands in for the haibin calendar view's CalendarView (com.haibin:calendarview, not served by any
// registry here): a week bar, a month grid and a one-week grid, with day selection, day markers and
// month/week paging. Written from the app's callers (CalendarHistoryActivity).
package com.haibin.calendarview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import calendar.CalendarDay;
import selmevia.timetracker.R;

/**
 * The month view, week view and week bar classes are named in the layout with the attributes
 * month_view, week_view and week_bar_view (values/attrs_calendar.xml); each needs a (Context)
 * constructor. The week bar is optional.
 */
public class CalendarView extends LinearLayout {

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(CalendarDay calendar);

        void onCalendarSelect(CalendarDay calendar, boolean isClick);
    }

    public interface OnViewChangeListener {
        void onViewChange(boolean isMonthView);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnWeekChangeListener {
        void onWeekChange(List<CalendarDay> weekCalendars);
    }

    int itemHeight;
    /** 1 = Sunday, 2 = Monday, 7 = Saturday. */
    private int weekStart = 1;
    private boolean monthMode = true;
    private CalendarDay selected;
    private List<CalendarDay> monthDays = new ArrayList<>();
    private List<CalendarDay> weekDays = new ArrayList<>();
    private Map<String, CalendarDay> schemeMap = new HashMap<>();

    private final MonthView monthView;
    private final WeekView weekView;
    private WeekBar weekBar;

    private OnCalendarSelectListener selectListener;
    private OnViewChangeListener viewChangeListener;
    private OnMonthChangeListener monthChangeListener;
    private OnWeekChangeListener weekChangeListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        itemHeight = (int) (50 * context.getResources().getDisplayMetrics().density);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalendarView);
        String monthViewClass = a.getString(R.styleable.CalendarView_month_view);
        String weekViewClass = a.getString(R.styleable.CalendarView_week_view);
        String weekBarClass = a.getString(R.styleable.CalendarView_week_bar_view);
        a.recycle();

        if (weekBarClass != null) {
            weekBar = (WeekBar) create(weekBarClass, context);
            addView(weekBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        monthView = (MonthView) create(monthViewClass, context);
        weekView = (WeekView) create(weekViewClass, context);
        monthView.mDelegate = this;
        weekView.mDelegate = this;
        addView(monthView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(weekView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        weekView.setVisibility(View.GONE);

        java.util.Calendar today = java.util.Calendar.getInstance();
        selected = makeDay(today);
        selected.currentMonth = true;
        rebuild();
        if (weekBar != null) {
            weekBar.onWeekStartChange(weekStart);
            weekBar.onDateSelected(selected, weekStart, false);
        }
    }

    private static View create(String className, Context context) {
        try {
            return (View) Class.forName(className).getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            throw new IllegalStateException("CalendarView cannot create " + className, e);
        }
    }

    public void setCalendarItemHeight(int height) {
        itemHeight = height;
        monthView.requestLayout();
        weekView.requestLayout();
    }

    /** Shows the month of the given day (month 1-based) and selects the day. */
    public void scrollToCalendar(int year, int month, int day) {
        select(year, month, day, false);
    }

    /** Next month, or next week when the week view shows. */
    public void scrollToNext() {
        move(1);
    }

    /** Previous month, or previous week when the week view shows. */
    public void scrollToPre() {
        move(-1);
    }

    public void setWeekStarWithSun() {
        setWeekStart(1);
    }

    public void setWeekStarWithMon() {
        setWeekStart(2);
    }

    public void setWeekStarWithSat() {
        setWeekStart(7);
    }

    /** Tells the new listener at once which day is selected, so the screen can show it on opening. */
    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        selectListener = listener;
        if (listener != null) listener.onCalendarSelect(selected, false);
    }

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        viewChangeListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }

    public void setOnWeekChangeListener(OnWeekChangeListener listener) {
        weekChangeListener = listener;
    }

    /** Every day of the month grid, six weeks from the week start, leading and trailing days included. */
    public List<CalendarDay> getCurrentMonthCalendars() {
        return monthDays;
    }

    public CalendarDay getSelectedCalendar() {
        return selected;
    }

    /** Day markers, keyed by CalendarDay.toString(). */
    public void setSchemeDate(Map<String, CalendarDay> schemeDates) {
        schemeMap = schemeDates == null ? new HashMap<String, CalendarDay>() : schemeDates;
        monthView.invalidate();
        weekView.invalidate();
    }

    /** Copies the markers of the day from the marker map; returns whether it has any. */
    boolean applyScheme(CalendarDay day) {
        CalendarDay marked = schemeMap.get(day.toString());
        day.schemes = marked == null ? null : marked.schemes;
        day.schemeColor = marked == null ? 0 : marked.schemeColor;
        day.schemeText = marked == null ? null : marked.schemeText;
        return marked != null;
    }

    /** Month grid (true) or the week of the selected day (false); called by CalendarLayout. */
    void showMonthView(boolean month) {
        if (monthMode == month) return;
        monthMode = month;
        monthView.setVisibility(month ? View.VISIBLE : View.GONE);
        weekView.setVisibility(month ? View.GONE : View.VISIBLE);
        if (viewChangeListener != null) viewChangeListener.onViewChange(month);
    }

    /** Selects a day (month 1-based, out-of-range days roll over), moves both grids to it and tells the listeners. */
    void select(int year, int month, int day, boolean isClick) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        CalendarDay old = selected;
        String oldWeek = weekDays.isEmpty() ? "" : weekDays.get(0).toString();

        selected = makeDay(c);
        selected.currentMonth = true;
        rebuild();

        if (monthChangeListener != null && (old.year != selected.year || old.month != selected.month)) {
            monthChangeListener.onMonthChange(selected.year, selected.month);
        }
        if (weekChangeListener != null && !monthMode && !oldWeek.equals(weekDays.get(0).toString())) {
            weekChangeListener.onWeekChange(weekDays);
        }
        if (weekBar != null) weekBar.onDateSelected(selected, weekStart, isClick);
        if (selectListener != null) selectListener.onCalendarSelect(selected, isClick);
    }

    /** Month page: the first day of the next or previous month; week page: the same weekday a week on or back. */
    private void move(int step) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(selected.year, selected.month - 1, selected.day);
        if (monthMode) {
            c.set(java.util.Calendar.DAY_OF_MONTH, 1);
            c.add(java.util.Calendar.MONTH, step);
        } else {
            c.add(java.util.Calendar.DAY_OF_MONTH, 7 * step);
        }
        select(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1,
                c.get(java.util.Calendar.DAY_OF_MONTH), false);
    }

    private void setWeekStart(int start) {
        weekStart = start;
        rebuild();
        if (weekBar != null) {
            weekBar.onWeekStartChange(start);
            weekBar.onDateSelected(selected, start, false);
        }
    }

    /** Column (0..6) of a weekday (0 = Sunday) for the current week start. */
    private int columnOf(int week) {
        return (week - (weekStart - 1) + 7) % 7;
    }

    /** Rebuilds the month grid and the week row around the selected day. */
    private void rebuild() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(selected.year, selected.month - 1, 1);
        c.add(java.util.Calendar.DAY_OF_MONTH, -columnOf(c.get(java.util.Calendar.DAY_OF_WEEK) - 1));
        List<CalendarDay> month = new ArrayList<>();
        for (int i = 0; i < 42; i++) {
            month.add(makeDay(c));
            c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }

        c.clear();
        c.set(selected.year, selected.month - 1, selected.day);
        c.add(java.util.Calendar.DAY_OF_MONTH, -columnOf(selected.week));
        List<CalendarDay> week = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            week.add(makeDay(c));
            c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }

        monthDays = month;
        weekDays = week;
        monthView.mItems = month;
        weekView.mItems = week;
        monthView.requestLayout();
        monthView.invalidate();
        weekView.requestLayout();
        weekView.invalidate();
    }

    private CalendarDay makeDay(java.util.Calendar c) {
        CalendarDay d = new CalendarDay();
        d.year = c.get(java.util.Calendar.YEAR);
        d.month = c.get(java.util.Calendar.MONTH) + 1;
        d.day = c.get(java.util.Calendar.DAY_OF_MONTH);
        d.week = c.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        d.currentMonth = selected != null && d.year == selected.year && d.month == selected.month;
        java.util.Calendar now = java.util.Calendar.getInstance();
        d.currentDay = d.year == now.get(java.util.Calendar.YEAR)
                && d.month == now.get(java.util.Calendar.MONTH) + 1
                && d.day == now.get(java.util.Calendar.DAY_OF_MONTH);
        return d;
    }
}
