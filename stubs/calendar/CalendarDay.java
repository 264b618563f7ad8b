// Stands in for the day type of the haibin calendar view (com.haibin:calendarview, not served by any
// registry here), under the name the app's callers use. Written from the app's callers.
package calendar;

import java.util.List;
import java.util.Locale;

/**
 * One day cell of the calendar. Months are 1-based; week is 0 = Sunday .. 6 = Saturday.
 */
public class CalendarDay {

    public int year;
    public int month;
    public int day;
    public int week;

    /** True when the day belongs to the month being shown. */
    public boolean currentMonth;
    /** True for today. */
    public boolean currentDay;

    /** Marker data, copied from the map given to CalendarView.setSchemeDate. */
    public int schemeColor;
    public String schemeText;
    public List<CalendarSchemeEntry> schemes;

    /** Local midnight of the day. */
    public long getTimeInMillis() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    /** yyyyMMdd, the key of the marker map. */
    @Override
    public String toString() {
        return String.format(Locale.US, "%04d%02d%02d", year, month, day);
    }

    /** One marker of a day; text is the marker's tag. */
    public static class CalendarSchemeEntry {
        public int type;
        public String text;

        public CalendarSchemeEntry(int type) {
            this.type = type;
        }
    }
}
