package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.util.AppPreferences;
import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

/**
 * Issue 4: the duration and time texts the project and history tabs show.
 */
@RunWith(RobolectricTestRunner.class)
public class DurationTextsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppPreferences.instance = null;
        AppPreferences.askRate = false;
        AppPreferences.firstLaunch = true;
        AppPreferences.historyFilterDateRangeIndex = 2;
        App.mainActivity = null;
        // The first start adds the demo project (key 1) with its tasks: 30 min and 60 min goals.
        Robolectric.buildActivity(MainActivity.class).setup().get().finish();
    }

    private MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void collect(View view, int id, List<String> texts) {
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
        task.totalTime = minutes * 60_000L;
        new DBHelperTask(context).update(task);
    }

    @Test
    public void projectTabShowsTimeAgainstGoalInTheGoalsUnit() {
        setTaskTotal(1, 45);
        setTaskTotal(2, 90);

        MainActivity main = startMain();

        List<String> goals = texts(main.findViewById(R.id.viewPager), R.id.tvInnerTaskGoalValue);
        assertEquals("[45 / 30m, 1.5 / 1h]", goals.toString());
    }

    @Test
    public void historyTabShowsTimesAndDurations() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -1);
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.MINUTE, 15);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        HistoryEntry done = new HistoryEntry(0);
        done.startTime = start.getTimeInMillis();
        done.endTime = done.startTime + 3_723_000L; // 1 h 2 min 3 s
        done.pausedTime = 1;  // task key
        done.elapsedTime = 1; // project key
        new DBHelperHistory(context).addEntry(done);
        HistoryEntry running = new HistoryEntry(0);
        running.startTime = System.currentTimeMillis() - 60_000L;
        running.pausedTime = 2;
        running.elapsedTime = 1;
        new DBHelperHistory(context).addEntry(running);
        new DBHelperProject(context).getProject(1).updateTotalTime(context);

        MainActivity main = startMain();
        ViewPager pager = main.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();

        String day = new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(start.getTime());
        List<String> lines = texts(pager, R.id.tvStartDate);
        assertEquals(2, lines.size());
        assertEquals(day + " 9:15 AM \u2192 10:17 AM", lines.get(1));
        assertTrue(lines.get(0).endsWith("\u2192  ~ "));
        assertEquals("[In progress, 01:02:03]", texts(pager, R.id.tvDuration).toString());
        // The project's total: 62 whole minutes, in hours with one decimal.
        assertEquals("[1h]", texts(pager, R.id.tvTotalTime).toString());
    }
}
