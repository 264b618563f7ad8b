/*
 * Adds a project with one open and one completed task, opens the settings screen from the main
 * menu, changes list and switch settings and leaves through Up. leave() hands RESULT_OK back to
 * the main screen the way a finished child would, after which the tests check what the main screen
 * now shows. Other tests check the tracking notification against its switch and when the ad row is
 * present. The Reset rule keeps the static settings from leaking between tests.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class AppPreferenceActivityTest {
    private Context context;
    private int projectKey;

    /** The settings live on in static fields: each test starts and ends on the defaults. */
    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    @Before
    public void addProject() {
        context = RuntimeEnvironment.getApplication();
        projectKey = TestData.project(context, "Home", "", 0).projectKey;
        AppUtils.insertTask(context, "Open", "", 30, 0, projectKey, 0);
        // The last argument is the completion time, so "Done" counts as completed a minute ago and
        // "Open" does not.
        AppUtils.insertTask(context, "Done", "", 30, 0, projectKey, System.currentTimeMillis() - 60000);
    }

    private Intent settingsIntent;
    /**
     * Kept so leave() can take the settings screen through pause, stop and destroy.
     */
    private ActivityController<AppPreferenceActivity> settingsController;

    private AppPreferenceActivity openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        settingsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AppPreferenceActivity.class.getName(), settingsIntent.getComponent().getClassName());
        settingsController = Robolectric.buildActivity(AppPreferenceActivity.class, settingsIntent).setup();
        // Lets posted work run before settingsFragment and its preferences are read.
        ShadowLooper.idleMainLooper();
        return settingsController.get();
    }

    /** Taps a list setting and picks one of its entries in the dialog it opens. */
    private static void pick(AppPreferenceActivity settings, String key, int entry) {
        settings.settingsFragment.findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // performItemClick needs a row view, so the adapter builds one for the chosen entry.
        list.performItemClick(list.getAdapter().getView(entry, null, list), entry, entry);
        ShadowLooper.idleMainLooper();
    }

    /** Up closes the screen; its result goes back to the main screen. */
    private void leave(MainActivity main, AppPreferenceActivity settings) {
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The settings screen is torn down before the result reaches main, in the order of a real
        // return.
        settingsController.pause().stop().destroy();
        // Robolectric does not pass results between activities, so the result is handed to main
        // directly.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    private static String summary(AppPreferenceActivity settings, String key) {
        return settings.settingsFragment.findPreference(key).getSummary().toString();
    }

    @Test
    public void weekStartAddButtonAndCompletedTasksChangeWhatTheAppShows() {
        MainActivity main = TestData.startMain();
        // Defaults: no toolbar add item, the floating add button shown, and the done task listed
        // with strike-through.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_fab).isVisible());
        assertEquals(View.VISIBLE, main.projectFragment.addProjectButton.getVisibility());
        View done = taskRow(main, "Done");
        assertEquals(View.VISIBLE, done.getVisibility());
        TextView doneName = done.findViewById(R.id.tvInnerTaskName);
        assertTrue((doneName.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        AppPreferenceActivity settings = openSettings(main);
        // Entry index 2 shows as "Monday" but stores "1", as the check after leaving shows.
        pick(settings, "sp_week_start_index", 2);
        assertEquals("Monday", summary(settings, "sp_week_start_index"));
        pick(settings, "sp_fab_mode_index", 1);
        assertEquals("Toolbar button", summary(settings, "sp_fab_mode_index"));
        // A click on the switch flips it, which changes its summary.
        settings.settingsFragment.findPreference("sp_show_completed_task_in_home_page").performClick();
        assertEquals(context.getString(R.string.completed_task_hide), summary(settings, "sp_show_completed_task_in_home_page"));
        leave(main, settings);

        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(context).getString("sp_week_start_index", ""));
        // The static field holds the parsed value only after the main screen received the result.
        assertEquals(1, AppPreferences.weekStartIndex);
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_fab).isVisible());
        assertEquals(View.GONE, main.projectFragment.addProjectButton.getVisibility());
        // With completed tasks hidden, only the open task's row stays visible.
        assertEquals(View.GONE, taskRow(main, "Done").getVisibility());
        assertEquals(View.VISIBLE, taskRow(main, "Open").getVisibility());
    }

    /** The task row of the first project on the Projects tab. */
    private static View taskRow(MainActivity main, String name) {
        LinearLayout tasks = TestData.boundRow(main.projectFragment, 0).findViewById(R.id.taskListLayout);
        for (int i = 0; i < tasks.getChildCount(); i++) {
            TextView text = tasks.getChildAt(i).findViewById(R.id.tvInnerTaskName);
            if (text.getText().toString().equals(name)) return tasks.getChildAt(i);
        }
        return null;
    }

    @Test
    public void trackingNotificationFollowsItsSwitch() {
        long openTask = new DBHelperTask(context).getTasksByProjectId(projectKey).get(0).taskKey;
        // An end of 0 leaves this entry running, which is what the notification reports.
        TestData.addEntry(context, projectKey, openTask, System.currentTimeMillis() - 60000, 0, "");
        MainActivity main = TestData.startMain();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        AppPreferenceActivity settings = openSettings(main);
        // From the default, the first click is what makes a notification appear after the next
        // tick.
        settings.settingsFragment.findPreference("sp_show_notification").performClick();
        leave(main, settings);
        // Calling handleMessage runs one refresh at once, without waiting on the handler's timing.
        main.projectFragment.refreshHandler.handleMessage(new Message()); // the clock's tick
        assertEquals(1, shadowOf(notifications).size());

        settings = openSettings(main);
        settings.settingsFragment.findPreference("sp_show_notification").performClick();
        leave(main, settings);
        main.projectFragment.refreshHandler.handleMessage(new Message());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void anAdRowBoundAgainHoldsOneAdView() {
        AdPreference ad = openSettings(TestData.startMain()).settingsFragment.findPreference("ad_preference");
        android.widget.RelativeLayout row = new android.widget.RelativeLayout(context);
        // Called twice on the same row: the second call must replace the first ad view, not add a
        // second.
        ad.createAdView(context, AdActivity.AdFormat.BANNER, row);
        ad.createAdView(context, AdActivity.AdFormat.BANNER, row);
        assertEquals(1, row.getChildCount());
    }

    @Test
    public void adRowIsRemovedWhereAdsCannotShow() {
        MainActivity main = TestData.startMain();
        assertNotNull(openSettings(main).settingsFragment.findPreference("ad_preference"));

        // A birthdate under the age limit: no ads for this user.
        AppPreferences.getInstance(context).setBirthdateTimestamp(System.currentTimeMillis() - 10L * 365 * 86400000);
        // A freshly opened settings screen leaves the ad row out once ads cannot show.
        assertNull(openSettings(main).settingsFragment.findPreference("ad_preference"));
    }
}
