/*
 * Robolectric tests of how the main screen words durations and times. One checks the goal texts on
 * the projects tab, with time spent shown in the unit of each task's goal. The other checks the
 * history tab's start/end lines, its duration texts and the project total. setUp creates the demo
 * project, and the tests then change its tasks' totals or add history entries before starting
 * MainActivity again. The texts are gathered by walking the view tree for one view id, keeping
 * only views that are shown.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.util.Task;

/**
 * Issue 4: the duration and time texts the project and history tabs show.
 */
@RunWith(RobolectricTestRunner.class)
public class DurationTextsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    @Before
    public void setUp() {
        // The first start adds the demo project (key 1) with its tasks: 30 min and 60 min goals.
        TestData.startMain().finish();
    }

    private static void collect(View view, int id, List<String> texts) {
        // Only views that are shown are collected, so copies kept on hidden pages or rows are
        // ignored; a matching view is assumed to be a TextView.
        if (view.getId() == id && view.isShown()) {
            // Times may come with a narrow no-break space before AM/PM.
            texts.add(((TextView) view).getText().toString().replaceAll("[\\u00A0\\u202F]", " "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    private static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        collect(root, id, texts);
        return texts;
    }

    private void setTaskTotal(int taskKey, long minutes) {
        DBHelperTask helper = new DBHelperTask(context);
        Task task = helper.getTask(taskKey);
        // Minutes are stored as milliseconds: 45 becomes 2,700,000.
        task.totalTime = minutes * 60_000L;
        new DBHelperTask(context).update(task);
    }

    @Test
    public void projectTabShowsTimeAgainstGoalInTheGoalsUnit() {
        setTaskTotal(1, 45);
        setTaskTotal(2, 90);

        MainActivity main = TestData.startMain();

        List<String> goals = texts(main.findViewById(R.id.viewPager), R.id.tvInnerTaskGoalValue);
        // 45 min against a 30 min goal is shown in minutes; 90 min against a 60 min goal is 90 /
        // 60 = 1.5, shown in hours.
        assertEquals("[45 / 30m, 1.5 / 1h]", goals.toString());
    }

    @Test
    public void historyTabShowsTimesAndDurations() {
        long start = TestData.at(1, 9, 15);
        // project 1: task 1 done in 1 h 2 min 3 s, task 2 running
        TestData.addEntry(context, 1, 1, start, start + 3_723_000L, null);
        // This entry started a minute ago and has end 0, so it is still running.
        TestData.addEntry(context, 1, 2, System.currentTimeMillis() - 60_000L, 0, null);
        new DBHelperProject(context).getProject(1).updateTotalTime(context);

        MainActivity main = TestData.startMain();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Page 1 of the pager is the history tab; idling lets it build its rows.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();

        String day = new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(new Date(start));
        List<String> lines = texts(pager, R.id.tvStartDate);
        assertEquals(2, lines.size());
        // 9:15 plus 1:02:03 is 10:17:03, which shows as 10:17 AM.
        assertEquals(day + " 9:15 AM \u2192 10:17 AM", lines.get(1));
        // The running entry comes first, and its line has no end time after the arrow.
        assertTrue(lines.get(0).endsWith("\u2192  ~ "));
        assertEquals("[In progress, 01:02:03]", texts(pager, R.id.tvDuration).toString());
        // The project's total: 62 whole minutes, in hours with one decimal.
        assertEquals("[1h]", texts(pager, R.id.tvTotalTime).toString());
    }
}
