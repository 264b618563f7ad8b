/*
 * Tests the drag-sort screens for projects and tasks against three projects, Alpha, Beta and
 * Gamma, and three tasks, One, Two and Three, all under Alpha. Each test opens a sort screen from
 * a row's popup menu and reorders with listView.moveItem. It leaves with back, which sets
 * RESULT_OK, and hands that result to the opener. It then checks that the new order shows both on
 * the opener and on the main screen's Projects tab. Helpers read names in three ways: from a
 * ViewGroup's direct children, from every adapter row built fresh, and from rows bound the way the
 * Projects tab binds them.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SortActivityTest {
    private Context context;
    /**
     * Alpha's key; all three tasks are inserted under it, and the task test opens its editor.
     */
    private int firstProject;

    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Projects are added in this order, which is the order the Projects tab first shows.
        firstProject = addProject("Alpha");
        addProject("Beta");
        addProject("Gamma");
        // Tasks are inserted One, Two, Three, the order the task sort screen first lists.
        AppUtils.insertTask(context, "One", "", 30, firstProject);
        AppUtils.insertTask(context, "Two", "", 30, firstProject);
        AppUtils.insertTask(context, "Three", "", 30, firstProject);
    }

    private int addProject(String name) {
        return TestData.project(context, name, "", 0).projectKey;
    }

    /**
     * Looks only one level down. Children without the given id are skipped, so the list holds just
     * the rows that have one.
     */
    private static List<String> texts(ViewGroup group, int id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView text = group.getChildAt(i).findViewById(id);
            if (text != null) names.add(text.getText().toString());
        }
        return names;
    }

    /**
     * Builds each row with a null convertView, so every position is read, not only those a
     * laid-out list would show.
     */
    private static List<String> rows(ListAdapter adapter, ViewGroup parent, int id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, parent).findViewById(id)).getText().toString());
        }
        return names;
    }

    /** The Projects tab's rows, bound as the list binds them (only some fit on the screen). */
    private static List<View> projectRows(ProjectFragment fragment) {
        List<View> rows = new ArrayList<>();
        // getItemCount covers every project, including rows that would fall off screen.
        for (int i = 0; i < fragment.adapter.getItemCount(); i++) {
            rows.add(TestData.boundRow(fragment, i));
        }
        return rows;
    }

    private static List<String> projectNames(ProjectFragment fragment) {
        List<String> names = new ArrayList<>();
        for (View row : projectRows(fragment)) {
            TextView name = row.findViewById(R.id.tvProjectName);
            // Rows without a project name view are left out, so only project names are compared.
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    @Test
    public void draggedProjectOrderIsKeptAndShowsOnTheProjectsTab() {
        MainActivity main = TestData.startMain();
        assertEquals(List.of("Alpha", "Beta", "Gamma"), projectNames(main.projectFragment));

        // Alpha is at position 0, so this opens Alpha's popup menu.
        projectRows(main.projectFragment).get(0).findViewById(R.id.ivTaskMore).performClick();
        // Runs the sort menu item as if it had been tapped in the popup.
        main.projectFragment.adapter.projectPopupMenu.getMenu().performIdentifierAction(R.id.action_sort, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProjectSortActivity.class.getName(), intent.getComponent().getClassName());
        ProjectSortActivity sort = Robolectric.buildActivity(ProjectSortActivity.class, intent).setup().get();

        // Moving position 0 to 2 takes Alpha from the front to the end: Beta, Gamma, Alpha.
        sort.listView.moveItem(0, 2);
        assertEquals(List.of("Beta", "Gamma", "Alpha"), rows(sort.adapter, sort.listView, R.id.tvProjectName));
        sort.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(sort).getResultCode());

        // Delivering RESULT_OK with the started intent is what makes the Projects tab reload.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Beta", "Gamma", "Alpha"), projectNames(main.projectFragment));

        // Kept after leaving: a new sort screen reads the same order back.
        ProjectSortActivity again = Robolectric.buildActivity(ProjectSortActivity.class).setup().get();
        // This screen is built without an intent, so it can only get this order from storage.
        assertEquals(List.of("Beta", "Gamma", "Alpha"), rows(again.adapter, again.listView, R.id.tvProjectName));
        // Moving position 2 to 0 puts Alpha back in front: Alpha, Beta, Gamma.
        again.listView.moveItem(2, 0);
        assertEquals(List.of("Alpha", "Beta", "Gamma"), rows(again.adapter, again.listView, R.id.tvProjectName));
    }

    @Test
    public void draggedTaskOrderIsKeptAndShowsOnTheProjectsTab() {
        MainActivity main = TestData.startMain();
        // The editor is opened by hand with the same idpk and edit extras a project click sends.
        Intent editIntent = new Intent(main, EditProjectActivity.class)
                .putExtra("idpk", firstProject).putExtra("edit", true);
        EditProjectActivity editor = Robolectric.buildActivity(EditProjectActivity.class, editIntent).setup().get();
        ShadowLooper.idleMainLooper();
        TaskFragment tasks = editor.taskFragment;

        // Builds the first task row fresh so its more button can be clicked without a layout pass.
        View firstRow = tasks.adapter.getView(0, null, tasks.listView);
        firstRow.findViewById(R.id.ivTaskMore).performClick();
        tasks.popupMenu.getMenu().performIdentifierAction(R.id.action_sort, 0);
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(TaskSortActivity.class.getName(), intent.getComponent().getClassName());
        TaskSortActivity sort = Robolectric.buildActivity(TaskSortActivity.class, intent).setup().get();
        assertEquals(List.of("One", "Two", "Three"), rows(sort.adapter, sort.listView, R.id.tvTaskName));

        // Moving position 2 to 0 brings Three to the front: Three, One, Two.
        sort.listView.moveItem(2, 0);
        assertEquals(List.of("Three", "One", "Two"), rows(sort.adapter, sort.listView, R.id.tvTaskName));
        sort.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(sort).getResultCode());

        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // The editor's task list reloads in the new order once it gets the result.
        assertEquals(List.of("Three", "One", "Two"), rows(tasks.adapter, tasks.listView, R.id.tvTaskName));
        // Alpha is still first, so row 0 on the main screen holds its inner task list. The main
        // screen got no result here, yet it must show the new order too.
        LinearLayout inner = projectRows(main.projectFragment).get(0).findViewById(R.id.taskListLayout);
        assertEquals(List.of("Three", "One", "Two"), texts(inner, R.id.tvInnerTaskName));
    }
}
