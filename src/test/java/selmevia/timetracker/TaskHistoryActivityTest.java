/*
 * Opens the history screen for one task and checks its title, its goal subtitle, its entry list
 * and the path to editing an entry. Only Report's two sessions, of 30 and 15 minutes, may appear,
 * and Other's session must not.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

@RunWith(RobolectricTestRunner.class)
public class TaskHistoryActivityTest {

    private Context context;

    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void listsOneTasksEntriesWithItsTotalAndOpensAnEntry() {
        Project project = TestData.project(context, "Work", "", 0);
        Task report = TestData.task(context, project, "Report");
        Task other = TestData.task(context, project, "Other");
        TestData.entry(context, project, report, TestData.at(1, 9, 0), TestData.at(1, 9, 30), "first");
        // Today's session is kept so that its key can be compared with the entry the first list
        // row opens.
        HistoryEntry latest = TestData.entry(context, project, report, TestData.at(0, 9, 0), TestData.at(0, 9, 15), "");
        TestData.entry(context, project, other, TestData.at(0, 10, 0), TestData.at(0, 11, 0), "not mine");

        Intent intent = new Intent(context, TaskHistoryActivity.class).putExtra("taskIdpk", report.taskKey);
        TaskHistoryActivity activity = Robolectric.buildActivity(TaskHistoryActivity.class, intent).setup().get();
        // Laying out the screen gives the list real children, which getChildAt below needs.
        TestData.layout(activity);

        // The subtitle below shows the 45 minutes as 0.75 h, rounded to 0.8, against the 1 h goal.
        assertEquals("Report", activity.getTitle().toString());
        // 45 of the 60 goal minutes
        assertEquals("0.8 / 1h", activity.getSupportActionBar().getSubtitle().toString());
        List<String> texts = TestData.texts(activity.listView);
        assertTrue(texts.toString(), texts.contains("first") && texts.contains("00:30:00") && texts.contains("00:15:00"));
        assertFalse(texts.contains("not mine"));

        ListView list = activity.listView;
        // Row 0 is the newest session, today's, and a click on it opens the editor for a result
        // with that session's key as idpk.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(latest.itemKey, edit.getIntExtra("idpk", -1));
        // An OK result from the editor is passed on as this screen's own result.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
