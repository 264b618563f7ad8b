/*
 * Tests the search screen against one project, one task and one history entry that all match
 * "garden": the project name, the task name and the entry note each contain it. A submitted search
 * therefore puts a badge of "1" on each of the three tabs. Helpers open the screen the way a user
 * does, from the main screen's search menu item, and submit text with the keyboard's search
 * action. They switch tabs by letting the pager animate frame by frame. They read badges and row
 * texts from the tab views and list adapters. The tests cover opening and editing each kind of
 * result, recreated views and a recreated activity, a search with no match, and a date range that
 * excludes today.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import androidx.fragment.app.Fragment;

import app.util.Project;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Application context, set in setUp and used for the database helpers.
     */
    private Context context;
    /**
     * Key of the seeded project, checked against the extra that a project result click sends.
     */
    private int projectKey;

    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        DBHelperProject projects = new DBHelperProject(context);
        Project project = new Project();
        project.name = "Garden plan";
        project.notes = "";
        project.typecode = "";
        project.colour = "-16776961";
        project.tagLine = "outdoor;garden;";
        // The next free order number keeps this project's order distinct from any project already
        // stored.
        project.orderNum = projects.getNextOrderNum();
        // insertProject returns a long key; the tests compare it as an int extra.
        projectKey = (int) projects.insertProject(project);
        projects.close();
        // A goal of 30 under the seeded project; the task's name matches "garden" on its own.
        int taskKey = (int) AppUtils.insertTask(context, "Dig garden beds", "", 30, projectKey);
        long now = System.currentTimeMillis();
        // 7200000 ms and 3600000 ms put the entry from two hours ago to one hour ago, a one-hour
        // span that the history row later shows as 01:00:00.
        TestData.addEntry(context, projectKey, taskKey, now - 7200000, now - 3600000, "weeding the garden");
    }

    private static SearchActivity openSearchFromMenu() {
        return searchFromMenu().get();
    }

    /**
     * Builds SearchActivity from the intent the main screen actually started, so it gets whatever
     * extras the menu item put there.
     */
    private static ActivityController<SearchActivity> searchFromMenu() {
        MainActivity main = TestData.startMain();
        shadowOf(main).clickMenuItem(R.id.action_search);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails early if the menu item opened some other screen.
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup();
    }

    private static void type(SearchActivity search, String text) {
        search.searchText.setText(text);
        // Setting the text alone does not search; the editor action with IME_ACTION_SEARCH submits
        // it, and idling runs the posted result work.
        search.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
    }

    /** Taps a tab and lets the pager slide frame by frame, as the screen draws it. */
    private static void selectTab(SearchActivity search, int tab) {
        search.tabLayout.getTabAt(tab).select();
        // A 1×1 bitmap is enough to drive draw() each frame. 40 frames of 16 ms advance the looper
        // about 640 ms so the pager can settle.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 40; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            search.getWindow().getDecorView().draw(canvas);
        }
    }

    /** The badge of a tab, "" while hidden. */
    private static String badge(SearchActivity search, int tab) {
        TextView counter = search.tabLayout.getTabAt(tab).view.findViewById(R.id.tvCounter);
        // Only a visible counter counts, so a hidden badge reads as "" whatever text it still
        // holds.
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    private static String rowText(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate a fresh row, so the row reflects current
        // data even if the ListView was never laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void typedTextFindsProjectTaskAndHistoryAndEachResultOpensItsItem() {
        SearchActivity search = openSearchFromMenu();
        String today = AppUtils.formatDate(search, System.currentTimeMillis());
        type(search, "garden");

        assertEquals("1", badge(search, 0));
        assertEquals("1", badge(search, 1));
        assertEquals("1", badge(search, 2));

        ListView projects = search.projectFragment.projectList;
        assertEquals(1, projects.getAdapter().getCount());
        assertEquals("Garden plan", rowText(projects, 0, R.id.tvName));
        assertEquals(today, rowText(projects, 0, R.id.tvCreateDate));
        // Clicks position 0 with no view and id 0, which is enough to reach the list's item click
        // handler.
        projects.performItemClick(null, 0, 0);
        Intent edit = shadowOf(search).getNextStartedActivity();
        assertEquals(EditProjectActivity.class.getName(), edit.getComponent().getClassName());
        // A -1 default makes a missing extra fail against the real key.
        assertEquals(projectKey, edit.getIntExtra("idpk", -1));
        assertTrue(edit.getBooleanExtra("edit", false));

        // The project is renamed in the editor: its OK reloads the list with the same search.
        DBHelperProject db = new DBHelperProject(context);
        Project project = db.getProject(projectKey);
        project.name = "Garden plan 2";
        db.updateProject(project);
        db.close();
        // The result is delivered with the same intent that was started, which is how the search
        // screen can tell which editor returned.
        shadowOf(search).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("Garden plan 2", rowText(projects, 0, R.id.tvName));

        selectTab(search, 1);
        ListView tasks = search.taskFragment.taskList;
        assertEquals(1, tasks.getAdapter().getCount());
        // The task row shows its project's new name, so the task search reads current project
        // data.
        assertEquals("Garden plan 2", rowText(tasks, 0, R.id.tvProjectName));
        assertEquals("Dig garden beds", rowText(tasks, 0, R.id.tvTaskName));
        assertEquals(today, rowText(tasks, 0, R.id.tvCreateDate));
        tasks.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog taskDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText taskName = taskDialog.findViewById(R.id.txtTaskName);
        assertEquals("Dig garden beds", taskName.getText().toString());
        // The saved edit comes back through the event bus and the task search runs again.
        taskName.setText("Water the roses");
        taskDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // "Water the roses" no longer contains "garden", so the rerun task search finds nothing
        // and the badge hides.
        assertEquals(0, tasks.getAdapter().getCount());
        assertEquals("", badge(search, 1));

        selectTab(search, 2);
        ListView history = search.historyFragment.listView;
        assertEquals(1, history.getAdapter().getCount());
        // The entry still matches through its note, while its row shows the task's new name.
        assertEquals("weeding the garden", rowText(history, 0, R.id.tvNote));
        assertEquals("Water the roses", rowText(history, 0, R.id.tvTaskName));
        assertEquals("01:00:00", rowText(history, 0, R.id.tvDuration));
        history.performItemClick(null, 0, 0);
        Intent editEntry = shadowOf(search).getNextStartedActivity();
        assertEquals(EditHistoryActivity.class.getName(), editEntry.getComponent().getClassName());
    }

    @Test
    public void eachTabListsItsResultsAgainWhenItsViewIsMadeAgain() {
        SearchActivity search = openSearchFromMenu();
        type(search, "garden");
        Fragment[] pages = {search.projectFragment, search.taskFragment, search.historyFragment};
        int[] lists = {R.id.lvProject, R.id.lvTask, R.id.lvHistory};
        for (int tab = 0; tab < 3; tab++) {
            selectTab(search, tab);
            // remakeView rebuilds the fragment's view, so the list is looked up again from the new
            // view and must hold the earlier result.
            TestData.remakeView(pages[tab]);
            ListView list = pages[tab].getView().findViewById(lists[tab]);
            // Each tab must still show its single match without a new search.
            assertEquals(1, list.getAdapter().getCount());
        }
    }

    @Test
    public void aSearchAfterTurningTheScreenReachesTheShownTab() {
        ActivityController<SearchActivity> controller = searchFromMenu();
        // Recreating stands in for a screen turn; the list is then looked up on the new activity
        // so the check is against what is actually shown.
        controller.recreate();
        SearchActivity search = controller.get();
        ListView shown = search.findViewById(R.id.lvProject);
        type(search, "garden");
        assertEquals(1, shown.getAdapter().getCount());
        type(search, "piano");
        // A second search must also reach the same shown list, bringing it to 0.
        assertEquals(0, shown.getAdapter().getCount());
    }

    @Test
    public void noMatchShowsTheEmptyListAndNoBadges() {
        SearchActivity search = openSearchFromMenu();
        type(search, "garden");
        assertEquals("1", badge(search, 0));

        // The first search showed a badge, so this check shows that the no-match search clears it.
        type(search, "piano");
        assertEquals("", badge(search, 0));
        assertEquals("", badge(search, 1));
        assertEquals("", badge(search, 2));
        assertEquals(0, search.projectFragment.projectList.getAdapter().getCount());
        // With no rows, the project tab's empty view is shown instead.
        assertEquals(View.VISIBLE, search.projectFragment.emptyView.getVisibility());
    }

    @Test
    public void aRangeStartingTomorrowLeavesOutTodaysItems() {
        SearchActivity search = openSearchFromMenu();
        // The text is set but not submitted. The badges checked below come after the start date is
        // picked.
        search.searchText.setText("garden");
        search.startDateView.performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH and DatePickerDialog.updateDate both count months from 0, so the value
        // passes through unchanged.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The start date field shows the picked day in the same format AppUtils.formatDate gives.
        assertEquals(AppUtils.formatDate(search, tomorrow.getTimeInMillis()), search.startDateView.getText().toString());
        assertEquals("", badge(search, 0));
        assertEquals("", badge(search, 1));
        assertEquals("", badge(search, 2));
    }
}
