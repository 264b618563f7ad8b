/*
 * Tests the way into the app and the main screen's tabs. launch builds the launcher AgeActivity,
 * checks that it started MainActivity and is finishing, and then starts MainActivity from that
 * same intent. The first test checks that the demo project appears on the first launch only. The
 * second adds a history entry and an archived project, then clicks each tab and checks its page.
 * The third checks that a forced refresh redraws the second project's running time.
 */
package selmevia.timetracker;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.util.AppPreferences;
import app.util.Project;
import app.util.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selmevia.timetracker.TestData.texts;

/**
 * Start (launcher AgeActivity through to MainActivity, the demo project on a first launch) and the
 * three tabs of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs TestData's reset around each test; the first test also calls reset itself to start over
     * mid-test.
     */
    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    private static ActivityController<MainActivity> launch() {
        AgeActivity launcher = Robolectric.buildActivity(AgeActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The launcher must finish itself so it does not stay under the main screen.
        assertTrue(launcher.isFinishing());
        return TestData.startMainController(next);
    }

    @Test
    public void launcherOpensMainActivityWithTheDemoProjectOnlyOnTheFirstLaunch() {
        ActivityController<MainActivity> first = launch();
        MainActivity main = first.get();
        assertEquals(3, main.tabLayout.getTabCount());
        List<String> shown = texts(main.projectFragment.getView());
        assertTrue(shown.toString(), shown.contains("My first project"));
        assertTrue(shown.toString(), shown.contains("First task"));
        assertTrue(shown.toString(), shown.contains("Second task"));
        DBHelperProject projects = new DBHelperProject(main);
        // The only unarchived project after a first launch is the demo, so index 0 is it.
        Project demo = projects.getProjectsByArchived(false).get(0);
        ArrayList<Task> tasks = new DBHelperTask(main).getTasksByProjectId(demo.projectKey);
        assertEquals(1, projects.countProjects());
        assertEquals(2, tasks.size());
        // Tasks come back in insertion order: goals of 30 and then 60.
        assertEquals(30, tasks.get(0).goalNum);
        assertEquals(60, tasks.get(1).goalNum);
        // The default of true makes a missing key fail, so this passes only when the flag was
        // stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(AppPreferences.FIRST_LAUNCH_KEY, true));

        // The user deletes the demo project; the next start finds an empty database, but it is no
        // first launch any more, so nothing comes back.
        EditProjectActivity.deleteProject(main, demo);
        // Takes the first MainActivity through the full lifecycle down, as a closed app would be.
        first.pause().stop().destroy();
        // The statics as a new process has them; the stored preferences stay.
        TestData.reset();
        MainActivity again = launch().get();
        assertFalse(again.isProUnlocked());
        // The helper made on the destroyed activity still opens the same database, now holding 0
        // projects.
        assertEquals(0, projects.countProjects());
        // With no projects, the empty text shows instead of any row.
        assertTrue(texts(again.projectFragment.getView()).contains(again.getString(R.string.empty_projects)));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void choosingEachTabShowsItsList() {
        MainActivity main = launch().get();
        Project demo = main.projectFragment.projects.get(0);
        Task task = demo.tasks.get(0);
        long start = System.currentTimeMillis() - 7200000L;
        // 7200000 ms back and one hour long, so the entry ended an hour ago.
        TestData.addEntry(main, demo.projectKey, task.taskKey, start, start + 3600000L, "Wrote the outline");
        Project old = TestData.project(main, "Old notes", "", 0);
        // An archived project should show on the Archive tab and not on Projects.
        EditProjectActivity.archiveProject(main, old);
        // Refreshes all three tabs, then idles so their lists are filled before any page is read.
        main.refreshAllTabs();
        ShadowLooper.idleMainLooper();

        String[] titles = {"Projects", "History", "Archive"};
        View[] pages = {main.projectFragment.getView(), main.historyFragment.getView(), main.archiveFragment.getView()};
        String[] rows = {"First task", "Wrote the outline", "Old notes"};
        // Projects is visited last, so every click moves the pager from a different tab.
        for (int i : new int[]{1, 2, 0}) {
            TextView title = main.tabLayout.getTabAt(i).view.findViewById(R.id.tvTitle);
            assertEquals(titles[i], title.getText().toString());
            main.tabLayout.getTabAt(i).view.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(i, main.viewPager.getCurrentItem());
            List<String> shown = texts(pages[i]);
            assertTrue(shown.toString(), shown.contains(rows[i]));
        }
        // The archived project must stay off the Projects page.
        assertFalse(texts(pages[0]).contains("Old notes"));
    }

    // The Projects tab's one-second tick redraws goal texts on every fifth second, or at once when a
    // refresh is forced (timer started, task toggled); the forced one must reach every project.
    @Test
    public void aForcedRefreshReachesEveryProject() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DBHelperProject projects = new DBHelperProject(context);
        int[] keys = new int[2];
        String[] names = {"Alpha", "Beta"};
        for (int i = 0; i < 2; i++) {
            Project project = new Project();
            project.name = names[i];
            project.tagLine = "";
            project.colour = "";
            // orderNum 1 and 2 put Alpha first and Beta second, so Beta's row is child 1 below.
            project.orderNum = i + 1;
            keys[i] = (int) projects.insertProject(project);
            AppUtils.insertTask(context, names[i] + " task", "", 60, keys[i]);
        }
        Task running = new DBHelperTask(context).getTasksByProjectId(keys[1]).get(0);
        // An end time of 0 leaves this as the running entry for Beta's task.
        TestData.addEntry(context, keys[1], running.taskKey, System.currentTimeMillis(), 0, null);
        MainActivity main = launch().get();
        ProjectFragment fragment = main.projectFragment;
        View betaRow = fragment.recyclerView.getChildAt(1);
        // The goal text of the first inner task in Beta's row, the one with the running entry.
        TextView goal = ((ViewGroup) betaRow.findViewById(R.id.taskListLayout)).getChildAt(0).findViewById(R.id.tvInnerTaskGoalValue);
        String before = goal.getText().toString();
        // half an hour later, on a tick that is not a fifth second
        fragment.projects.get(1).tasks.get(0).latestEntry.startTime -= 1800000L;
        // On a fifth second the normal tick would redraw anyway, so the test waits one second to
        // rule that out. For example, at second 10 it runs at 11.
        if (Calendar.getInstance().get(Calendar.SECOND) % 5 == 0) Thread.sleep(1000);
        // Marks the refresh as forced, which is the path under test.
        fragment.refreshPending = true;
        // Calls the handler directly with an empty message, so the refresh runs at once on this
        // thread.
        fragment.refreshHandler.handleMessage(Message.obtain());
        // the running task of the second project shows its new time at once
        assertNotEquals(before, goal.getText().toString());
    }
}
