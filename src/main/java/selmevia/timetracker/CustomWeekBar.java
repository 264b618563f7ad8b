/*
 * Shows the weekday header row above the calendar, inflating the Japanese or the default layout
 * according to AppPreferences.isJapanese. The library calls onWeekStartChange to relabel each
 * TextView column and onDateSelected to move the selected state from the column marked before to
 * the column of the chosen date.
 */
package selmevia.timetracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.haibin.calendarview.WeekBar;

import java.util.Calendar;

import calendar.CalendarDay;
import app.util.AppPreferences;

/**
 * 周视图顶部视图
 */
public class CustomWeekBar extends WeekBar {

    public int currentIndex;

    public CustomWeekBar(Context context) {
        super(context);

        if (AppPreferences.isJapanese) {
            LayoutInflater.from(context).inflate(R.layout.custom_week_bar_jp, this, true);
        } else {
            LayoutInflater.from(context).inflate(R.layout.custom_week_bar, this, true);
        }

    }

    @Override
    public void onDateSelected(CalendarDay calendar, int weekStart, boolean isClick) {
        //改变框架的选中状态
        getChildAt(currentIndex).setSelected(false);
        // currentIndex starts at 0, so the first selection clears column 0 before marking the new
        // column.
        int index = getViewIndexByCalendar(calendar, weekStart);
        getChildAt(index).setSelected(true);
        currentIndex = index;
    }

    @Override
    public void onWeekStartChange(int weekStart) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tv = (TextView) getChildAt(i);
            tv.setText(getWeekString(i, weekStart));
        }
    }

    // column counts 0..6 from the left; the label depends on the week start
    public final String getWeekString(int column, int weekStart) {
        // Labels rotate with the week start. For a Monday start, column 0 shows weekStrings[1] and
        // column 6 wraps to weekStrings[0]. Any start other than Sunday or Monday shifts the other
        // way, so column 0 shows weekStrings[6].
        String weekStrings[] = getContext().getResources().getStringArray(R.array.week_string_array);
        if (weekStart == Calendar.SUNDAY) {
            return weekStrings[column];
        } else if (weekStart == Calendar.MONDAY) {
            return column == 6 ? weekStrings[0] : weekStrings[column + 1];
        } else {
            return column == 0 ? weekStrings[6] : weekStrings[column - 1];
        }
    }
}
