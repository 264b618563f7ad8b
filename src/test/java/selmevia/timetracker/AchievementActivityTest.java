/*
 * Stores projects, tasks and time entries, opens the achievement screen from the main menu and
 * checks each count and duration it shows; a second test checks the screen with nothing stored.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AchievementActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    private int addProject(String name, long archivedAt) {
        // A non-zero archivedAt is what makes "Old" count as completed in the first test: one of
        // two projects.
        return TestData.project(context, name, "", archivedAt).projectKey;
    }

    private void addEntry(int projectKey, long start, long end) {
        // Task key 0 ties the entry to the project alone.
        TestData.addEntry(context, projectKey, 0, start, end, "");
    }

    private static String text(AchievementActivity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void countsAndDurationsComeFromTheStoredData() {
        long now = System.currentTimeMillis();
        long day = 86400000L;
        int home = addProject("Home", 0);
        addProject("Old", now - day);
        // The last argument is the completion time: "On time" is done a day before its deadline of
        // now, "Late" a day after its deadline; two of four tasks are done, and of the three with
        // a deadline one was met, giving "2 / 4" and "1 / 3".
        AppUtils.insertTask(context, "On time", "", 30, now, home, now - day);
        AppUtils.insertTask(context, "Late", "", 30, now - 2 * day, home, now - day);
        AppUtils.insertTask(context, "Open with deadline", "", 30, now + day, home, 0);
        AppUtils.insertTask(context, "Open", "", 30, 0, home, 0);
        long start = now - 10 * day;
        addEntry(home, start, start + 1200500);
        addEntry(home, start + day, start + day + 1200250);
        addEntry(home, start + 2 * day, start + 2 * day + 1200250);
        // An end of 0 counts toward the four entries but not toward any duration: 60 seconds added
        // to the total would give 01:01:01, not 01:00:01.
        addEntry(home, now - 60000, 0); // still running

        MainActivity main = TestData.startMain();
        shadowOf(main).clickMenuItem(R.id.action_achievement);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AchievementActivity.class.getName(), intent.getComponent().getClassName());
        AchievementActivity screen = Robolectric.buildActivity(AchievementActivity.class, intent).setup().get();

        assertEquals("1 / 2", text(screen, R.id.tvCompletedProject));
        assertEquals("2 / 4", text(screen, R.id.tvCompletedTask));
        assertEquals("1 / 3", text(screen, R.id.tvDeadline));
        assertEquals("4", text(screen, R.id.tvHistoryCount));
        // The longest entry, 1200500 ms, shows as 00:20:00, so the milliseconds are dropped; the
        // average, 3601000 / 3 = 1200333 ms, also shows as 00:20:00.
        assertEquals("00:20:00", text(screen, R.id.tvMaxHistoryDuration));
        assertEquals("00:20:00", text(screen, R.id.tvAverageHistoryDuration));
        // 20:00.500 + 20:00.250 + 20:00.250 make one hour and one second
        assertEquals("01:00:01", text(screen, R.id.tvTotalTime));
    }

    @Test
    public void withNothingStoredTheScreenShowsDashes() {
        // Built without an intent, straight on an empty store.
        AchievementActivity screen = Robolectric.buildActivity(AchievementActivity.class).setup().get();
        assertEquals("-", text(screen, R.id.tvCompletedProject));
        // Task and entry counts show "0", while project ratio and total time show "-".
        assertEquals("0", text(screen, R.id.tvCompletedTask));
        assertEquals("0", text(screen, R.id.tvHistoryCount));
        assertEquals("-", text(screen, R.id.tvTotalTime));
    }
}
