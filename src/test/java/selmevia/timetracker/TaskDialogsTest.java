/*
 * Drives the task add, edit and delete dialogs on the main screen and in the project editor, then
 * reads the stored tasks back through DBHelperTask to check names, goal minutes and deadlines.
 * Each step taps a control and fetches the newest dialog with latest(), which first runs the main
 * looper so that the dialog exists, then presses the dialog's buttons. After each save the looper
 * runs again before the database or the screen is read. The Reset rule clears the app's statics
 * before and after each test, so the full-app flag set in the limit test is gone for the next
 * test.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selmevia.timetracker.TestData.activeProjects;
import static selmevia.timetracker.TestData.addEntry;
import static selmevia.timetracker.TestData.clickLatest;
import static selmevia.timetracker.TestData.latest;
import static selmevia.timetracker.TestData.project;
import static selmevia.timetracker.TestData.row;
import static selmevia.timetracker.TestData.screenText;
import static selmevia.timetracker.TestData.startMain;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.util.AppPreferences;
import app.util.Task;

@RunWith(RobolectricTestRunner.class)
public class TaskDialogsTest {

    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    @Test
    public void addTaskWithGoalAndDeadlineThenEditIt() {
        MainActivity main = startMain();
        // The new task is later read back at index 2 of project key 1's list, and its row is the
        // third child of this row's task layout.
        row(main, 0).findViewById(R.id.ivAddTask).performClick();
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.txtTaskName)).setText("Plan");
        // pick is used rather than setValue so that the dialog's change listener sees 1 h and 30
        // min; together they become the 90-minute goal asserted below.
        pick((NumberPicker) dialog.findViewById(R.id.numberPickerHour), 1);
        pick((NumberPicker) dialog.findViewById(R.id.numberPickerMinute), 30);
        // The deadline button opens a second dialog whose date and time fields each open their own
        // picker; the test confirms both pickers, then the deadline dialog, and the task dialog
        // last.
        dialog.findViewById(R.id.btnDeadline).performClick();
        AlertDialog deadline = latest();
        deadline.findViewById(R.id.tvDate).performClick();
        DatePickerDialog date = (DatePickerDialog) latest();
        date.updateDate(2030, Calendar.JANUARY, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deadline.findViewById(R.id.tvTime).performClick();
        TimePickerDialog time = (TimePickerDialog) latest();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deadline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Calendar expected = Calendar.getInstance();
        // Starting from time zero clears the seconds and milliseconds, which set() with year to
        // minute leaves alone, so the expected instant is exactly the picked date at 09:30 local
        // time.
        expected.setTimeInMillis(0);
        expected.set(2030, Calendar.JANUARY, 15, 9, 30);
        // Before the task is saved, the deadline button already shows the chosen instant through
        // the app's own formatter.
        assertEquals(AppUtils.formatDateTime(main, expected.getTimeInMillis()),
                ((android.widget.Button) dialog.findViewById(R.id.btnDeadline)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets anything the save queued finish before the database and the
        // screen are read.
        ShadowLooper.idleMainLooper();

        Task plan = tasks(main, 1).get(2);
        assertEquals("Plan", plan.name);
        // 1 h 30 min from the pickers is stored as 90 minutes.
        assertEquals(90, plan.goalNum);
        assertEquals(expected.getTimeInMillis(), plan.deadlineNum);
        assertEquals(180, activeProjects(main).get(0).goalNum);
        assertTrue(screenText(row(main, 0)).contains("Plan"));

        // tapping the name opens the edit dialog; Clear in the deadline dialog drops the deadline
        View planRow = ((android.view.ViewGroup) row(main, 0).findViewById(R.id.taskListLayout)).getChildAt(2);
        // Child 2 of taskListLayout is the new task's row, matching get(2) above.
        planRow.findViewById(R.id.tvInnerTaskName).performClick();
        dialog = latest();
        ((EditText) dialog.findViewById(R.id.txtTaskName)).setText("Plan B");
        dialog.findViewById(R.id.btnDeadline).performClick();
        // latest() is now the deadline dialog opened on the line above.
        latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        plan = tasks(main, 1).get(2);
        assertEquals("Plan B", plan.name);
        // A cleared deadline is stored as 0, while the goal of 90 stays because the pickers were
        // not touched.
        assertEquals(0, plan.deadlineNum);
        assertEquals(90, plan.goalNum);
        assertTrue(screenText(row(main, 0)).contains("Plan B"));
    }

    @Test
    public void editAndDeleteInEditorTaskList() {
        MainActivity main = startMain();
        // Stores a session for task key 2 in project 1, so the delete below can be checked to
        // remove that task's history as well.
        addEntry(main, 1, 2, 1000, 2000, null);

        // The row's more icon opens the project popup, and its edit item starts
        // EditProjectActivity, which is built here from the intent the main screen sent.
        row(main, 0).findViewById(R.id.ivTaskMore).performClick();
        main.projectFragment.adapter.projectPopupMenu.getMenu().performIdentifierAction(R.id.action_edit, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        EditProjectActivity editor = Robolectric.buildActivity(EditProjectActivity.class, intent).setup().get();
        TaskFragment list = editor.taskFragment;

        // Child 0 of the editor's list is the task that is read back at index 0 below.
        list.listView.getChildAt(0).findViewById(R.id.ivTaskMore).performClick();
        list.popupMenu.getMenu().performIdentifierAction(R.id.action_edit, 0);
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.txtTaskName)).setText("Weeding");
        ((NumberPicker) dialog.findViewById(R.id.numberPickerHour)).setValue(1);
        ((NumberPicker) dialog.findViewById(R.id.numberPickerMinute)).setValue(15);
        // Plain setValue is enough on this path: 1 h 15 min is saved as 75 minutes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Weeding", tasks(main, 1).get(0).name);
        assertEquals(75, tasks(main, 1).get(0).goalNum);
        assertTrue(screenText(list.listView).contains("Weeding"));

        list.listView.getChildAt(1).findViewById(R.id.ivTaskMore).performClick();
        list.popupMenu.getMenu().performIdentifierAction(R.id.action_remove, 0);
        // The remove item asks for confirmation, and its positive button deletes the task.
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, tasks(main, 1).size());
        assertEquals(main.getString(R.string.task_deleted), ShadowToast.getTextOfLatestToast());
        DBHelperHistory history = new DBHelperHistory(main);
        // The session stored for task 2 at the start is gone along with the task.
        assertEquals(0, history.getByTasks("2").size());
        history.close();
        // With one task left, the project's goal equals that task's 75 minutes.
        assertEquals(75, activeProjects(main).get(0).goalNum);
        assertTrue(!screenText(list.listView).contains("Second task"));
    }

    @Test
    public void seventhTaskLeadsToUpgradeUnlessBought() {
        // Three projects are stored before the main screen starts; the third gets key 3 and five
        // tasks, one short of the six that the free version accepts.
        Context context = RuntimeEnvironment.getApplication();
        project(context, "One", "", 0);
        project(context, "Two", "", 0);
        project(context, "Three", "", 0);
        for (int i = 0; i != 5; i++) AppUtils.insertTask(context, "t" + i, "", 10, 3);
        MainActivity main = startMain();

        // the 6th task is still free
        row(main, 2).findViewById(R.id.ivAddTask).performClick();
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.txtTaskName)).setText("t5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(6, tasks(main, 3).size());

        // the 7th leads to the limit dialog and on to the upgrade screen, from each add path
        row(main, 2).findViewById(R.id.ivAddTask).performClick();
        // The same icon on row 2 now shows the limit dialog instead of the add dialog.
        assertUpgradeOffered(main, main);
        row(main, 2).findViewById(R.id.ivTaskMore).performClick();
        main.projectFragment.adapter.projectPopupMenu.getMenu().performIdentifierAction(R.id.action_add_task, 0);
        assertUpgradeOffered(main, main);
        // The third add path is the editor opened directly on project key 3 in edit mode.
        EditProjectActivity editor = Robolectric.buildActivity(EditProjectActivity.class,
                new Intent().putExtra("idpk", 3).putExtra("edit", true)).setup().get();
        editor.findViewById(R.id.btnAddTask).performClick();
        assertUpgradeOffered(editor, editor);
        // None of the three refused attempts added a task.
        assertEquals(6, tasks(main, 3).size());

        // With the full app bought, the same tap opens the ordinary add dialog.
        AppPreferences.buyFullApp = true;
        row(main, 2).findViewById(R.id.ivAddTask).performClick();
        dialog = latest();
        assertEquals(main.getString(R.string.add_task), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void editTaskScreenOpensForATask() {
        Context context = RuntimeEnvironment.getApplication();
        project(context, "One", "", 0);
        // The key returned by insertTask is passed as the int extra idpk, which the screen uses to
        // load the task.
        long key = AppUtils.insertTask(context, "Solo", "", 10, 1);
        EditTaskActivity screen = Robolectric.buildActivity(EditTaskActivity.class,
                new Intent().putExtra("idpk", (int) key)).setup().get();
        assertTrue(!screen.isFinishing());
        assertEquals("Solo", screen.task.name);
        assertEquals(context.getString(R.string.edit_task), screen.getTitle().toString());
        // Without an idpk extra the screen has no task and finishes right after setup.
        EditTaskActivity none = Robolectric.buildActivity(EditTaskActivity.class, new Intent()).setup().get();
        assertTrue(none.isFinishing());
    }

    /**
     * host supplies the expected title string and starter is checked for the screen it started;
     * the limit dialog's positive button must lead to UpgradeActivity.
     */
    private static void assertUpgradeOffered(android.app.Activity host, android.app.Activity starter) {
        AlertDialog dialog = latest();
        assertEquals(host.getString(R.string.task_restriction), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes the intent it returns, so each call sees only the newest
        // attempt.
        assertEquals(UpgradeActivity.class.getName(), shadowOf(starter).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens a helper, reads the project's tasks in the helper's order, and closes the helper
     * before returning the list.
     */
    static List<Task> tasks(Context context, int projectKey) {
        DBHelperTask db = new DBHelperTask(context);
        ArrayList<Task> tasks = db.getTasksByProjectId(projectKey);
        db.close();
        return tasks;
    }

    // Turns the picker to a value the way a user's scroll does: the picker reports the change.
    static void pick(NumberPicker picker, int value) throws RuntimeException {
        // The old value is taken before setValue so that the listener receives the real from and
        // to values.
        int old = picker.getValue();
        picker.setValue(value);
        try {
            // The listener field is private in NumberPicker, so it is read by reflection; the
            // picker must already have a listener, or the call fails on null.
            Field field = NumberPicker.class.getDeclaredField("mOnValueChangeListener");
            field.setAccessible(true);
            ((NumberPicker.OnValueChangeListener) field.get(picker)).onValueChange(picker, old, value);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked so that callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
