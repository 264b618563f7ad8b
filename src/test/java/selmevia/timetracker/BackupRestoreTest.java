/*
 * Robolectric tests that drive the main menu's backup and restore items from start to finish. Each
 * menu pick is confirmed in its dialog, and the document-picker request it starts is captured. The
 * picker's answer is then fed back as a content URI whose stream is registered on the shadow
 * content resolver, so the zip never leaves memory. The snapshot helper flattens the project, task
 * and history databases into one string, so a single comparison detects a change in any of them.
 * One test makes a full round trip and follows the restart; the other feeds a zip that should be
 * refused.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

/**
 * Backup and restore of the three databases from the main menu through the document picker.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * The application context is shared by every helper here, and each read opens fresh DB helper
     * instances on it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    /** Picks the menu item, confirms its dialog and returns the picker request it starts. */
    private Intent pickFromMenu(MainActivity main, int itemId, String action) {
        // The menu item opens a confirmation dialog first; the latest alert dialog is that one,
        // and its positive button is what starts the picker.
        shadowOf(main).clickMenuItem(itemId);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets work queued on the main thread run before the started activity is read.
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity takes the request off the queue, so a later call sees only
        // activities started after this one.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(action, request.getAction());
        assertEquals("application/zip", request.getType());
        return request;
    }

    private void answerPicker(MainActivity main, Intent request, Uri picked) {
        // This delivers the picker's answer to the activity as a RESULT_OK result carrying the
        // chosen URI as its data.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
    }

    private String snapshot() {
        // Each line is a letter tag, a key and the fields worth comparing, so equal strings mean
        // the same rows in the same order in all three databases.
        StringBuilder sb = new StringBuilder();
        for (Project p : new DBHelperProject(context).getAllProjects()) {
            sb.append("P").append(p.projectKey).append(' ').append(p.name).append(' ').append(p.tagLine).append('\n');
        }
        for (Task t : new DBHelperTask(context).getAllTasks()) {
            sb.append("T").append(t.taskKey).append(' ').append(t.name).append(' ').append(t.projectKey).append('\n');
        }
        for (HistoryEntry h : new DBHelperHistory(context).getAll()) {
            sb.append("H").append(h.itemKey).append(' ').append(h.startTime).append('-').append(h.endTime)
                    .append(' ').append(h.location).append('\n');
        }
        return sb.toString();
    }

    private static boolean showsText(View view, String text) {
        // The match is on the whole text of a TextView, not on a part of it.
        return TestData.find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())) != null;
    }

    /**
     * This touches two databases, adding one project and emptying history, so a correct restore
     * has to undo both changes.
     */
    private void addLaterData() {
        Project later = new Project();
        later.name = "Added later";
        new DBHelperProject(context).insertProject(later);
        new DBHelperHistory(context).deleteAll();
    }

    @Test
    public void backupThenRestoreGivesBackTheSameData() {
        MainActivity main = TestData.startMain(new Intent());
        HistoryEntry entry = new HistoryEntry(0);
        entry.startTime = 1_700_000_000_000L;
        // 3,723,000 ms is 1 h 2 min 3 s.
        entry.endTime = entry.startTime + 3_723_000L;
        entry.taskKey = 1;  // task key
        entry.projectKey = 1; // project key
        entry.location = "Wrote the plan";
        new DBHelperHistory(context).addEntry(entry);
        // The snapshot is taken after the entry is added, so the backup must carry that entry for
        // the final comparison to hold.
        String before = snapshot();
        assertTrue(before.contains("Wrote the plan"));

        Intent create = pickFromMenu(main, R.id.action_backup, Intent.ACTION_CREATE_DOCUMENT);
        // The suggested file name must have the form time-tracker-YYYY-MM-DD.zip.
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).matches("time-tracker-\\d{4}-\\d{2}-\\d{2}\\.zip"));
        Uri backupUri = Uri.parse("content://documents/backup.zip");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The backup is written into the in-memory byte array, which later becomes the input of
        // the restore.
        shadowOf(context.getContentResolver()).registerOutputStream(backupUri, zip);
        answerPicker(main, create, backupUri);
        assertEquals(context.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());

        addLaterData();
        // This check makes sure the restore has something to undo, so the final equality cannot
        // pass by accident.
        assertNotEquals(before, snapshot());

        Intent open = pickFromMenu(main, R.id.action_restore, Intent.ACTION_OPEN_DOCUMENT);
        // The bytes just written are served back under the same URI.
        shadowOf(context.getContentResolver()).registerInputStream(backupUri, new ByteArrayInputStream(zip.toByteArray()));
        answerPicker(main, open, backupUri);

        assertEquals(before, snapshot());
        // The main screen restarts and shows the restored projects.
        assertTrue(main.isFinishing());
        // After a restore the activity finishes and starts a new MainActivity, so the next started
        // activity must be that restart.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Starting the restarted activity rebuilds the screen from the restored data, so the demo
        // project shows and the project added after the backup is gone.
        MainActivity restarted = TestData.startMain(restart);
        View screen = restarted.getWindow().getDecorView();
        assertTrue(showsText(screen, context.getString(R.string.demo_project_title)));
        assertFalse(showsText(screen, "Added later"));
    }

    @Test
    public void aZipWithoutAllThreeDatabasesChangesNothing() throws Exception {
        MainActivity main = TestData.startMain(new Intent());
        addLaterData();
        String before = snapshot();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The zip holds only one entry, named like the project database, and its bytes are not
            // a database; the task and history databases are absent.
            zip.putNextEntry(new ZipEntry(DBHelperProject.databaseName));
            zip.write("not a database".getBytes("UTF-8"));
            zip.closeEntry();
        }
        Uri badUri = Uri.parse("content://documents/other.zip");
        // The stream is registered before the picker is answered, because answering it reads the
        // URI at once.
        shadowOf(context.getContentResolver()).registerInputStream(badUri, new ByteArrayInputStream(bytes.toByteArray()));

        Intent open = pickFromMenu(main, R.id.action_restore, Intent.ACTION_OPEN_DOCUMENT);
        answerPicker(main, open, badUri);

        assertEquals(context.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(before, snapshot());
        assertFalse(main.isFinishing());
        // The restore must leave no file at the project database's path with ".restore" appended.
        assertFalse(context.getDatabasePath(DBHelperProject.databaseName + ".restore").exists());
        assertTrue(showsText(main.getWindow().getDecorView(), context.getString(R.string.demo_project_title)));
    }
}
