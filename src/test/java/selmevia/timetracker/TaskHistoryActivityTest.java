package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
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

    @Before
    public void setUp() {
        HistoryData.resetPreferences();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void listsOneTasksEntriesWithItsTotalAndOpensAnEntry() {
        Project project = HistoryData.project(context, "Work", "", 0);
        Task report = HistoryData.task(context, project, "Report");
        Task other = HistoryData.task(context, project, "Other");
        HistoryData.entry(context, project, report, HistoryData.at(1, 9, 0), HistoryData.at(1, 9, 30), "first");
        HistoryEntry latest = HistoryData.entry(context, project, report, HistoryData.at(0, 9, 0), HistoryData.at(0, 9, 15), "");
        HistoryData.entry(context, project, other, HistoryData.at(0, 10, 0), HistoryData.at(0, 11, 0), "not mine");

        Intent intent = new Intent(context, TaskHistoryActivity.class).putExtra("taskIdpk", report.taskKey);
        TaskHistoryActivity activity = Robolectric.buildActivity(TaskHistoryActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        assertEquals("Report", activity.getTitle().toString());
        // 45 of the 60 goal minutes
        assertEquals("0.8 / 1h", activity.getSupportActionBar().getSubtitle().toString());
        List<String> texts = HistoryData.texts(activity.listView);
        assertTrue(texts.toString(), texts.contains("first") && texts.contains("00:30:00") && texts.contains("00:15:00"));
        assertFalse(texts.contains("not mine"));

        ListView list = activity.listView;
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(latest.itemKey, edit.getIntExtra("idpk", -1));
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
