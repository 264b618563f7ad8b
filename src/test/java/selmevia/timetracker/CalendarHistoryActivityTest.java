/*
 * Robolectric tests of the calendar history screen. They cover the month grid's day markers, which
 * are read from the activity's schemeMap, the list of the chosen day's entries, and tapping a day
 * cell. They also cover the week-start setting, the month/week toggle and the menu filter for
 * archived projects. Each test seeds the project "Work" with the task "Report", opens the
 * activity, idles the looper, then lays out and draws the screen, so views have real sizes before
 * they are tapped or read.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.util.AppPreferences;
import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;
import calendar.CalendarDay;

@RunWith(RobolectricTestRunner.class)
public class CalendarHistoryActivityTest {

    private Context context;
    private Project project;
    private Task task;
    /** Another day of this month, so it shows on the month grid that opens. */
    private Calendar otherDay;

    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        project = TestData.project(context, "Work", "", 0);
        task = TestData.task(context, project, "Report");
        otherDay = Calendar.getInstance();
        // Day 1 is used, or day 2 when today is the 1st, so the result is always a different day
        // of the same month; on the 15th it gives the 1st.
        otherDay.set(Calendar.DAY_OF_MONTH, otherDay.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
    }

    private long onOtherDay(int hour) {
        // The clone keeps otherDay unchanged between calls; hour 14 gives 14:00:00.000 on that
        // day.
        Calendar c = (Calendar) otherDay.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private CalendarHistoryActivity open() {
        // setup() runs the activity through create, start and resume; idling then lets loads
        // posted during those steps finish.
        CalendarHistoryActivity activity = Robolectric.buildActivity(CalendarHistoryActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        layout(activity);
        return activity;
    }

    private static void layout(CalendarHistoryActivity activity) {
        // The laid-out view is drawn into an off-screen 1080x1920 bitmap, so drawing code runs as
        // it would on a device.
        TestData.layout(activity).draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    private static List<String> markers(CalendarHistoryActivity activity, Calendar day) {
        // The key has the form yyyyMMdd; Calendar.MONTH counts from 0, so +1 turns month index 2
        // into "03".
        String key = String.format(Locale.US, "%04d%02d%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.DAY_OF_MONTH));
        List<String> texts = new ArrayList<>();
        CalendarDay marked = activity.schemeMap.get(key);
        // A day with no scheme gives an empty list rather than null, so tests can compare against
        // List.of(...) or call isEmpty().
        if (marked != null) {
            for (CalendarDay.CalendarSchemeEntry entry : marked.schemes) texts.add(entry.text);
        }
        return texts;
    }

    /** Taps the day's cell on the month grid (as drawn), as a finger would. */
    private static void tapDay(CalendarHistoryActivity activity, Calendar day) {
        // Child 1 of the calendar view is the month grid; child 0 is the week bar and child 2 the
        // week view.
        View monthView = activity.calendarView.getChildAt(1);
        List<CalendarDay> days = activity.calendarView.getCurrentMonthCalendars();
        int index = -1;
        // Only cells of the current month are matched, so a day with the same number from a
        // neighbouring month is skipped; if nothing matches, index stays -1.
        for (int i = 0; i < days.size(); i++) {
            CalendarDay d = days.get(i);
            if (d.currentMonth && d.day == day.get(Calendar.DAY_OF_MONTH)) index = i;
        }
        float cellWidth = monthView.getWidth() / 7f;
        // The number of rows is the cell count over 7; for example 42 cells give 6 rows, each one
        // sixth of the grid's height.
        float cellHeight = monthView.getHeight() / (days.size() / 7f);
        // This targets the cell's centre: index 9 is column 2 and row 1, giving x = 2.5 cell
        // widths and y = 1.5 cell heights.
        float x = (index % 7 + 0.5f) * cellWidth;
        float y = (index / 7 + 0.5f) * cellHeight;
        long now = SystemClock.uptimeMillis();
        // A down event followed 50 ms later by an up event at the same point forms a tap.
        monthView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        monthView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        // The screen is laid out again so the refreshed list has child views to read.
        layout(activity);
    }

    @Test
    public void monthGridMarksDaysAndListsTheChosenDay() {
        TestData.entry(context, project, task, TestData.at(0, 0, 0), TestData.at(0, 1, 0), "at midnight");
        TestData.entry(context, project, task, TestData.at(0, 9, 0), TestData.at(0, 11, 0), "this morning");
        HistoryEntry other = TestData.entry(context, project, task, onOtherDay(14), onOtherDay(15), "other day");
        // The deadline of "Due task" is set to 17:00 on the other day, which should add a "D"
        // marker there.
        Task due = TestData.task(context, project, "Due task");
        due.deadlineNum = onOtherDay(17);
        DBHelperTask db = new DBHelperTask(context);
        db.update(due);
        db.close();

        CalendarHistoryActivity activity = open();

        String month = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(new Date());
        assertEquals(month, activity.currentMonthWeekView.getText().toString());
        // The list holds one "H" per history entry on the day, in order; the other day has its
        // entry's "H" followed by the deadline's "D".
        assertEquals(List.of("H", "H"), markers(activity, Calendar.getInstance()));
        assertEquals(List.of("H", "D"), markers(activity, otherDay));

        // today's list holds the entry that starts at 00:00 too
        List<String> texts = TestData.texts(activity.historyListView);
        // "02:00:00" is the duration of the 09:00 to 11:00 entry.
        assertTrue(texts.toString(), texts.contains("at midnight") && texts.contains("this morning") && texts.contains("02:00:00"));
        assertFalse(texts.contains("other day"));

        tapDay(activity, otherDay);
        texts = TestData.texts(activity.historyListView);
        // "01:00:00" is the duration of the 14:00 to 15:00 entry.
        assertTrue(texts.toString(), texts.contains("other day") && texts.contains("01:00:00"));
        assertFalse(texts.contains("this morning"));
        assertTrue(TestData.texts(activity.specialEventLayout).contains("Due task"));
        // After a day is tapped, the toolbar title still shows the current month.
        assertEquals(month, activity.toolbar.getTitle().toString());

        // Row 0 is the other day's only entry; clicking it must start EditHistoryActivity with
        // that entry's key in "idpk", where -1 marks a missing extra.
        activity.historyListView.performItemClick(activity.historyListView.getChildAt(0), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditHistoryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(other.itemKey, started.getIntExtra("idpk", -1));
    }

    @Test
    public void weekStartComesFromSettingsAndTheWeekViewKeepsMarkers() {
        // commit() writes the setting synchronously, so it is in place before the activity reads
        // it on open.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(AppPreferences.KEY_WEEK_START_INDEX, "1").commit();
        TestData.entry(context, project, task, TestData.at(0, 9, 0), TestData.at(0, 10, 0), "");
        CalendarHistoryActivity activity = open();

        CustomWeekBar weekBar = (CustomWeekBar) activity.calendarView.getChildAt(0);
        assertEquals("Mon", ((TextView) weekBar.getChildAt(0)).getText().toString());
        assertEquals("Sun", ((TextView) weekBar.getChildAt(6)).getText().toString());
        // With week start index "1", the header runs Mon to Sun and the first grid cell reports
        // week value 1.
        assertEquals(1, activity.calendarView.getCurrentMonthCalendars().get(0).week);

        // The toggle switches from the month grid to the week view; the expand index becomes 0.
        activity.expandToggleView.performClick();
        layout(activity);
        assertEquals(0, AppPreferences.calendarExpandIndex);
        assertEquals(View.GONE, activity.calendarView.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, activity.calendarView.getChildAt(2).getVisibility());
        // The week view keeps today's single marker, and the list still shows the 09:00 to 10:00
        // entry's duration.
        assertEquals(List.of("H"), markers(activity, Calendar.getInstance()));
        assertTrue(TestData.texts(activity.historyListView).contains("01:00:00"));
    }

    @Test
    public void archivedProjectsShowOnlyWhenChosenInTheMenu() {
        // A nonzero archived value of 1000 makes this project archived, so its entry is hidden
        // when the screen opens.
        Project old = TestData.project(context, "Archived", "", 1000L);
        TestData.entry(context, old, TestData.task(context, old, "Old task"), TestData.at(0, 9, 0),
                TestData.at(0, 10, 0), "old work");
        CalendarHistoryActivity activity = open();
        assertTrue(markers(activity, Calendar.getInstance()).isEmpty());

        // The handler is called directly with a fake menu item; it sets calendarShowArchived and
        // reloads, which is why the marker and the entry appear afterwards.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_archived_project));
        ShadowLooper.idleMainLooper();
        layout(activity);
        assertTrue(AppPreferences.calendarShowArchived);
        assertEquals(List.of("H"), markers(activity, Calendar.getInstance()));
        assertTrue(TestData.texts(activity.historyListView).contains("old work"));
    }
}
