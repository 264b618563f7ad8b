package selmevia.timetracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.haibin.calendarview.WeekBar;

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
    public void onDateSelected(CalendarDay calendar, int startSunday, boolean isCurWeek) {
        //改变框架的选中状态
        getChildAt(currentIndex).setSelected(false);
        int index = getViewIndexByCalendar(calendar, startSunday);
        getChildAt(index).setSelected(true);
        currentIndex = index;
    }

    @Override
    public void onWeekStartChange(int startSunday) {
        // Every child is cast to TextView, so the inflated layout must contain only TextViews.
        for (int i = 0; i < getChildCount(); i++) {
            TextView tv = (TextView) getChildAt(i);
            tv.setText(getWeekString(i, startSunday));
        }
    }

    // p is the column position; the label depends on the week start
    public final String getWeekString(int p, int startSunday) {
        String weekStrings[] = getContext().getResources().getStringArray(R.array.week_string_array);
        if (startSunday == 1) {
            return weekStrings[p];
        } else if (startSunday == 2) {
            return p == 6 ? weekStrings[0] : weekStrings[p + 1];
        } else {
            return p == 0 ? weekStrings[6] : weekStrings[p - 1];
        }
    }
}
