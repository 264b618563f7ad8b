/*
 * Checks when the main screen shows the rate prompt and what each answer does, against a base time
 * kept in the default shared preferences. Each test first writes that base time with setBaseTime
 * and then starts the main screen through TestData.startMain. It finds the dialog with ratePrompt.
 * The answer tests click a button and idle the main looper so the click's work runs. They then
 * check the started store intent and the stored ask-rate flag, and start the main screen again to
 * see that no prompt returns.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selmevia.timetracker.TestData.startMain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppPreferences;

/**
 * The rate prompt on the main screen, 3 days after the stored base time; either answer ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {
    /**
     * The application context, used both for string resources and for the default shared
     * preferences the prompt reads and writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    // The one place the prompt is on: reset() turns it off.
    @Before
    public void setUp() {
        AppPreferences.askRate = true;
    }

    /**
     * Returns null instead of failing, so a test can assert that no prompt is showing. A dismissed
     * dialog, or a showing dialog with any other message, also counts as no prompt.
     */
    private AlertDialog ratePrompt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The order of these checks matters: the null check must come before isShowing and before
        // shadowOf(dialog) is read.
        if (dialog == null || !dialog.isShowing()
                || !context.getString(R.string.do_you_rate).equals(shadowOf(dialog).getMessage().toString())) {
            return null;
        }
        return dialog;
    }

    /**
     * Stores "now minus millisAgo" as the base time. commit() writes synchronously, so the value
     * is in place before startMain runs.
     */
    private void setBaseTime(long millisAgo) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(AppPreferences.KEY_LAST_TIME_OPEN_STORE_TIME_NUM, System.currentTimeMillis() - millisAgo)
                .commit();
    }

    @Test
    public void firstStartStoresTheBaseTimeAndDoesNotAsk() {
        // Nothing is stored yet, so this start must write the base time itself.
        startMain();

        assertNull(ratePrompt());
        // Defaults to 0 when nothing was stored, which makes the difference below huge and fails
        // the check.
        long stored = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(AppPreferences.KEY_LAST_TIME_OPEN_STORE_TIME_NUM, 0);
        assertTrue(System.currentTimeMillis() - stored < DateUtils.MINUTE_IN_MILLIS);
    }

    @Test
    public void notDueBeforeThreeFullDays() {
        // 72 h minus 1 h puts the base time 71 hours back, just short of the three days.
        setBaseTime(3 * DateUtils.DAY_IN_MILLIS - DateUtils.HOUR_IN_MILLIS);
        startMain();

        assertNull(ratePrompt());
    }

    @Test
    public void dueAfterThreeDaysYesOpensTheStoreAndEndsItForGood() {
        // 72 h plus one minute puts the base time just past the three days, so the prompt must
        // show.
        setBaseTime(3 * DateUtils.DAY_IN_MILLIS + DateUtils.MINUTE_IN_MILLIS);
        MainActivity activity = startMain();

        AlertDialog dialog = ratePrompt();
        assertEquals(context.getString(R.string.rate), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click run before the started activity and the preference are
        // read.
        ShadowLooper.idleMainLooper();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
        // The default of true makes a missing key fail, so this passes only when false was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AppPreferences.KEY_ASK_RATE, true));

        // Once dismissed, this dialog no longer counts for ratePrompt, so a null below means the
        // new start showed no prompt.
        dialog.dismiss();
        startMain();
        assertNull(ratePrompt());
    }

    @Test
    public void noAlsoEndsItForGood() {
        // Ten days is well past the threshold.
        setBaseTime(10 * DateUtils.DAY_IN_MILLIS);
        MainActivity activity = startMain();

        AlertDialog dialog = ratePrompt();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The negative answer starts no activity, unlike the positive one.
        assertNull(shadowOf(activity).getNextStartedActivity());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertFalse(prefs.getBoolean(AppPreferences.KEY_ASK_RATE, true));

        dialog.dismiss();
        startMain();
        assertNull(ratePrompt());
    }
}
