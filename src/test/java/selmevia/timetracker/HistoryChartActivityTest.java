/*
 * Tests the screen opened with a project's key in "projectIdpk": a grid of day cells over the
 * project's history, a list of its entries, a total for the chosen day and a panel of special
 * events such as task deadlines. setUp gives "Work" a "Report" task with one hour today and, two
 * days back, 8 hours and then 30 minutes. It also adds a second task, "Due task", whose deadline
 * is noon two days back. Each test idles the main looper and lays the activity out before reading
 * texts. It then clicks a cell or a list row and checks the filtered list and the result passed
 * back.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;
import app.util.TimeStats;

@RunWith(RobolectricTestRunner.class)
public class HistoryChartActivityTest {

    private Context context;
    private Project project;
    /**
     * Kept so the test can check which item key the list hands to the editor.
     */
    private HistoryEntry longDay;

    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        project = TestData.project(context, "Work", "", 0);
        Task report = TestData.task(context, project, "Report");
        TestData.entry(context, project, report, TestData.at(0, 9, 0), TestData.at(0, 10, 0), "today");
        longDay = TestData.entry(context, project, report, TestData.at(2, 9, 0), TestData.at(2, 17, 0), "long day");
        TestData.entry(context, project, report, TestData.at(2, 18, 0), TestData.at(2, 18, 30), "evening");
        Task due = TestData.task(context, project, "Due task");
        // The deadline is set on the object and then written with update, so the stored task
        // carries it.
        due.deadlineNum = TestData.at(2, 12, 0);
        DBHelperTask db = new DBHelperTask(context);
        db.update(due);
        db.close();
    }

    /** The grid cell of the day starting at dayStart. */
    private static View cellOf(ViewGroup grid, long dayStart) {
        // Walks every grid child and reads the TimeStats tag of its box. Month and year label
        // cells are skipped, so only a day cell with exactly this start matches. A missing day
        // fails the test and reports that time.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View box = grid.getChildAt(i).findViewById(R.id.boxLayout);
            TimeStats stats = (TimeStats) box.getTag();
            if (!stats.isMonthLabel && !stats.isYearLabel && stats.dayMillis == dayStart) return box;
        }
        throw new AssertionError("no cell for " + dayStart);
    }

    @Test
    public void anEntryWhoseTaskIsNoLongerStoredIsListed() {
        // The project key is valid, but task key 9999 names no stored task; the entry must still
        // appear under its note.
        TestData.addEntry(context, project.projectKey, 9999, TestData.at(0, 11, 0), TestData.at(0, 11, 30), "no task");
        Intent intent = new Intent(context, HistoryChartActivity.class).putExtra("projectIdpk", project.projectKey);
        HistoryChartActivity activity = Robolectric.buildActivity(HistoryChartActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        TestData.layout(activity);
        assertTrue(TestData.texts(activity.findViewById(R.id.list)).contains("no task"));
    }

    @Test
    public void pickingADayFiltersTheListAndAnEditMakesTheCallerReload() {
        Intent intent = new Intent(context, HistoryChartActivity.class).putExtra("projectIdpk", project.projectKey);
        ActivityController<HistoryChartActivity> controller = Robolectric.buildActivity(HistoryChartActivity.class, intent).setup();
        HistoryChartActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        TestData.layout(activity);

        assertEquals("Work", activity.getTitle().toString());
        assertEquals("All history", activity.dateView.getText().toString());
        List<String> texts = TestData.texts(activity.findViewById(R.id.list));
        assertTrue(texts.toString(), texts.contains("today") && texts.contains("long day") && texts.contains("evening"));

        ViewGroup grid = activity.findViewById(R.id.lvHistory);
        // the day of 8.5 hours is coloured, a day without entries is not
        assertTrue(cellOf(grid, TestData.at(2, 0, 0)).getBackground().getColorFilter() != null);
        assertTrue(cellOf(grid, TestData.at(1, 0, 0)).getBackground().getColorFilter() == null);
        cellOf(grid, TestData.at(2, 0, 0)).performClick();
        TestData.layout(activity);

        // Two days back, 8 h from the long day plus 30 min from the evening gives 08:30:00.
        assertEquals("08:30:00", activity.totalTimeView.getText().toString());
        assertEquals(View.VISIBLE, activity.totalTimeView.getVisibility());
        // The noon deadline falls on the chosen day, so the due task shows among the special
        // events.
        assertTrue(TestData.texts(activity.specialEventLayout).contains("Due task"));
        texts = TestData.texts(activity.findViewById(R.id.list));
        assertTrue(texts.toString(), texts.contains("long day") && texts.contains("evening"));
        assertFalse(texts.contains("today"));

        // an edit opened from the list comes back OK: the list reloads and the chart screen reports OK
        android.widget.ListView list = activity.historyFragment.listView;
        // rows run newest first: the evening, then the long day
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The list starts the editor for a result, and its intent carries the row's item key.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditHistoryActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(longDay.itemKey, edit.getIntExtra("idpk", -1));
        // The editor is never run here; the test writes the changed note to the database itself,
        // as a save would.
        longDay.note = "edited";
        DBHelperHistory db = new DBHelperHistory(context);
        db.updateEntry(longDay);
        db.close();
        // An OK result makes the activity reload its list, which then shows the new note.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        TestData.layout(activity);
        assertTrue(TestData.texts(activity.findViewById(R.id.list)).contains("edited"));
        // Because a child edit came back OK, finishing reports OK to whatever opened this screen.
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
