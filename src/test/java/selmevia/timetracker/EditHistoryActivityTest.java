/*
 * Drives the screen for one stored history entry through editing, deleting and stopping a running
 * session, and also adds an entry by hand from a task's popup menu in MainActivity. setUp stores a
 * project "Work" with one task "Report". Each test then adds entries through TestData, opens
 * EditHistoryActivity with the entry's itemKey as the "idpk" extra, and works its views and
 * dialogs. Results are read back with TestData.stored and through DBHelperTask, so they show what
 * reached the database rather than the objects held in memory.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

@RunWith(RobolectricTestRunner.class)
public class EditHistoryActivityTest {

    private Context context;
    private Project project;
    private Task task;

    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        project = TestData.project(context, "Work", "", 0);
        task = TestData.task(context, project, "Report");
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and options menu
     * exist before a test clicks them.
     */
    private EditHistoryActivity open(HistoryEntry entry) {
        Intent intent = new Intent(context, EditHistoryActivity.class).putExtra("idpk", entry.itemKey);
        return Robolectric.buildActivity(EditHistoryActivity.class, intent).setup().get();
    }

    /**
     * Idling the main looper after the click runs the work the button posted, so the assertions
     * that follow see the updated state.
     */
    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the task again from the database, because the Task object from setUp is not changed
     * when the activity updates totals; finally closes the helper even if the lookup throws.
     */
    private static long totalOf(Context context, Task task) {
        DBHelperTask db = new DBHelperTask(context);
        try {
            return db.getTask(task.taskKey).totalTime;
        } finally {
            db.close();
        }
    }

    @Test
    public void editPickersDurationAndNoteAreSaved() {
        // TestData.at takes days back, hour and minute, so this is a one-hour entry two days ago.
        HistoryEntry entry = TestData.entry(context, project, task, TestData.at(2, 9, 0), TestData.at(2, 10, 0), "first");
        EditHistoryActivity activity = open(entry);

        List<String> texts = TestData.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Work") && texts.contains("Report") && texts.contains("01:00:00")
                && texts.contains("first"));
        // read-only until Edit is picked
        assertFalse(activity.startDateView.isEnabled());
        assertEquals(View.GONE, activity.saveFab.getVisibility());

        // The Edit item shows the save button and lets the date and time fields open their
        // pickers.
        shadowOf(activity).clickMenuItem(R.id.action_edit_task);
        assertEquals(View.VISIBLE, activity.saveFab.getVisibility());

        // Three days back is one day earlier than the entry's day; only the date fields of this
        // Calendar are passed on.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(TestData.at(3, 0, 0));
        activity.startDateView.performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        clickPositive(datePicker);

        activity.startTimeView.performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(8, 30);
        clickPositive(timePicker);
        // The start is now 08:30 three days back and the end is still 10:00 two days back: 24 h
        // plus 1 h 30 gives 25:30:00, so the total is recomputed from both ends.
        assertEquals("25:30:00", activity.totalTimeView.getText().toString());

        // A duration moves the end to start plus duration: 08:30 + 2 h 15 = 10:45 on day three,
        // checked below.
        activity.durationButton.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog durationDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) durationDialog.findViewById(R.id.numberPickerHour)).setValue(2);
        ((NumberPicker) durationDialog.findViewById(R.id.numberPickerMinute)).setValue(15);
        ((NumberPicker) durationDialog.findViewById(R.id.numberPickerSecond)).setValue(0);
        clickPositive(durationDialog);
        assertEquals("02:15:00", activity.totalTimeView.getText().toString());

        // The surrounding spaces are stripped on save, giving "final".
        activity.noteField.setText("  final  ");
        activity.saveFab.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        HistoryEntry saved = TestData.stored(context, entry.itemKey);
        assertEquals(TestData.at(3, 8, 30), saved.startTime);
        assertEquals(TestData.at(3, 10, 45), saved.endTime);
        assertEquals("final", saved.note);
        // 135 minutes is the new 2 h 15 duration, 8,100,000 ms; as the task's only entry, it is
        // the whole total.
        assertEquals(135 * 60 * 1000L, totalOf(context, task));
    }

    @Test
    public void deleteFromMenuRemovesTheEntryAndItsTime() {
        // A 30-minute entry that stays, so the final total shows that only the removed hour was
        // subtracted.
        TestData.entry(context, project, task, TestData.at(1, 9, 0), TestData.at(1, 9, 30), "");
        HistoryEntry entry = TestData.entry(context, project, task, TestData.at(1, 11, 0), TestData.at(1, 12, 0), "");
        EditHistoryActivity activity = open(entry);

        shadowOf(activity).clickMenuItem(R.id.action_remove_task);
        clickPositive((AlertDialog) ShadowDialog.getLatestDialog());

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(TestData.stored(context, entry.itemKey));
        // One hour plus 30 minutes, minus the deleted hour, leaves 30 minutes, 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, totalOf(context, task));
    }

    @Test
    public void runningEntryOffersStopInsteadOfDuration() {
        // An end time of 0 with a start one minute ago is what the screen shows as in progress.
        HistoryEntry entry = TestData.entry(context, project, task, System.currentTimeMillis() - 60000, 0, "");
        EditHistoryActivity activity = open(entry);
        assertEquals(View.VISIBLE, activity.inProgressView.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_edit_task);
        activity.durationButton.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        // For a running entry the duration button asks to stop the session instead of showing hour
        // pickers.
        assertEquals("Stop session", shadowOf(stop).getTitle().toString());
        clickPositive(stop);

        long end = TestData.stored(context, entry.itemKey).endTime;
        // Stopping writes a real end time that is no earlier than the start.
        assertTrue(end >= entry.startTime);
        assertEquals(View.GONE, activity.inProgressView.getVisibility());
        assertEquals(View.VISIBLE, activity.endTimeView.getVisibility());
    }

    @Test
    public void addHistoryByHandFromTheTaskMenu() {
        MainActivity main = TestData.startMain();
        View staticButton = main.findViewById(R.id.btnAddStaticHistory);
        // The add button carries its task as its tag; that task must be the one seeded in setUp.
        assertEquals(task.taskKey, ((Task) staticButton.getTag()).taskKey);
        staticButton.performClick();
        // Invokes the popup's add-history item directly, as a tap on the shown menu would.
        main.projectFragment.adapter.taskPopupMenu.getMenu().performIdentifierAction(R.id.action_add_static_history, 0);
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Report", ((TextView) dialog.findViewById(R.id.tvTaskName)).getText().toString());
        dialog.findViewById(R.id.tvStartTime).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(0, 5);
        clickPositive(timePicker);
        ((EditText) dialog.findViewById(R.id.txtNote)).setText("by hand");
        // The check below needs the stored end to lie within the 60 seconds up to this timestamp,
        // which is taken just before the save click.
        long before = System.currentTimeMillis();
        clickPositive(dialog);

        DBHelperHistory db = new DBHelperHistory(context);
        // getByTasks takes the task keys as a string.
        List<HistoryEntry> entries = db.getByTasks("" + task.taskKey);
        db.close();
        assertEquals(1, entries.size());
        HistoryEntry added = entries.get(0);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(added.startTime);
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, start.get(Calendar.MINUTE));
        assertTrue(added.endTime <= before && added.endTime > before - 60000);
        assertEquals("by hand", added.note);
        assertEquals(project.projectKey, (int) added.projectKey);
        // As the task's only entry, its length is the task's whole total.
        assertEquals(added.endTime - added.startTime, totalOf(context, task));
    }
}
