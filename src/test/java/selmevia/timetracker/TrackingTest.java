/*
 * Runs sessions from the Projects tab's start and stop buttons and checks what history stores and
 * what the screen shows. It covers a running session's clock, the stop dialog's duration and note,
 * discarding a session, and the running-tasks notification with its popup. Running sessions are
 * looked up through AppUtils.getRunningEntry for project key 1, which returns null once the task
 * has stopped. Reset pauses each main screen after the test so that its one-second clock stops.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selmevia.timetracker.TestData.latest;
import static selmevia.timetracker.TestData.project;
import static selmevia.timetracker.TestData.row;
import static selmevia.timetracker.TestData.screenText;
import static selmevia.timetracker.TestData.startMain;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.util.AppPreferences;
import app.util.HistoryEntry;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    @Test
    public void startWatchStopWithNoteAndDiscard() throws Exception {
        MainActivity main = startMain();
        startStop(main, 0).performClick();
        // The first click stores an open session for project 1, task 1.
        HistoryEntry running = running(main, 1);
        assertNotNull(running);
        // the session began 65 s ago
        running.startTime -= 65000;
        // Moving the stored start back makes the clock show more than a minute without waiting for
        // it, and the tab is refreshed before the clock is read.
        DBHelperHistory db = new DBHelperHistory(main);
        db.updateEntry(running);
        db.close();
        main.refreshProjectTab();
        // A prefix of 00:01:0 accepts 00:01:05 through 00:01:09, which leaves room for the seconds
        // spent getting here.
        assertTrue(tickUntil(() -> startStop(main, 0).getText().toString().startsWith("00:01:0")));

        startStop(main, 0).performClick();
        AlertDialog end = latest();
        Button duration = end.findViewById(R.id.btnSetDuration);
        // The stop dialog proposes the elapsed time as the duration.
        assertTrue(duration.getText().toString().startsWith("00:01:0"));
        duration.performClick();
        AlertDialog picker = latest();
        ((NumberPicker) picker.findViewById(R.id.numberPickerHour)).setValue(0);
        ((NumberPicker) picker.findViewById(R.id.numberPickerMinute)).setValue(30);
        ((NumberPicker) picker.findViewById(R.id.numberPickerSecond)).setValue(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picked 0:30:00 replaces the proposed duration.
        assertEquals("00:30:00", duration.getText().toString());
        ((EditText) end.findViewById(R.id.txtRemark)).setText("weeding");
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(running(main, 1));
        db = new DBHelperHistory(main);
        List<HistoryEntry> saved = db.getByTasks("1");
        db.close();
        assertEquals(1, saved.size());
        // The stored end is the start plus the 30 minutes picked, not the moment of the stop.
        assertEquals(running.startTime + 30 * 60000, saved.get(0).endTime);
        assertEquals("weeding", saved.get(0).note);
        // A stopped task's button shows no time.
        assertEquals("", startStop(main, 0).getText().toString());

        // a second session is discarded from the same dialog
        startStop(main, 1).performClick();
        // Index 1 is task key 2; the first click started its session and this click opens the stop
        // dialog.
        startStop(main, 1).performClick();
        // The neutral button is pressed, and afterwards no history remains for task 2.
        latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        db = new DBHelperHistory(main);
        assertEquals(0, db.getByTasks("2").size());
        db.close();
    }

    @Test
    public void notificationShowsRunningTasksAndOpensPopup() throws Exception {
        MainActivity main = startMain();
        // Notifications are switched on before any session starts.
        AppPreferences.getInstance(main).setShowNotification(true);
        project(main, "Errands", "", 0);
        // Shop goes to project key 2, the new Errands project, which is shown as row 1.
        AppUtils.insertTask(main, "Shop", "", 20, 2);
        main.refreshProjectTab();
        ShadowLooper.idleMainLooper();
        startStop(main, 0).performClick();
        startStop(main, 1).performClick();
        // Row 1's first start button is Shop's, so three sessions now run across two projects.
        row(main, 1).findViewById(R.id.btnInnerAddHistory).performClick();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A single notification covers all of the running tasks.
        assertTrue(tickUntil(() -> manager.getActiveNotifications().length == 1));
        assertEquals(TrackingNotifications.NOTIFICATION_ID, manager.getActiveNotifications()[0].getId());
        Notification notification = manager.getActiveNotifications()[0].getNotification();
        assertEquals("My first project > First task",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap intent must target the popup, which is then built from that same intent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationDialogActivity.class.getName(), tap.getComponent().getClassName());
        NotificationDialogActivity popup = Robolectric.buildActivity(NotificationDialogActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
        String rows = screenText(popup.taskList);
        assertTrue(rows.contains("First task") && rows.contains("Second task") && rows.contains("Shop"));
        // the project name shows once per project
        assertEquals(rows.indexOf("My first project"), rows.lastIndexOf("My first project"));
        assertTrue(rows.contains("Errands"));

        popup.findViewById(R.id.btnMore).performClick();
        // Moves the main looper 2 s ahead, so that anything the button posted with a delay of up
        // to 2 s runs.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent more = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), more.getComponent().getClassName());
        assertTrue(popup.isFinishing());
    }

    /**
     * task is a child index in row 0's task layout, not a task key; index 0 is task key 1.
     */
    private static Button startStop(MainActivity main, int task) {
        ViewGroup tasks = row(main, 0).findViewById(R.id.taskListLayout);
        return tasks.getChildAt(task).findViewById(R.id.btnInnerAddHistory);
    }

    private static HistoryEntry running(Context context, int taskKey) {
        return AppUtils.getRunningEntry(context, 1, taskKey);
    }

    // The project tab's clock posts a tick each second; waits up to 5 s for one that brings done.
    private static boolean tickUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Twenty rounds of 250 ms of real time make up the 5 s, and each round runs what the main
        // looper has queued.
        for (int i = 0; i != 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more after the last round, and a false return lets the
        // caller's assertTrue fail.
        return done.getAsBoolean();
    }
}
