/*
 * Robolectric test that seeds an active project "Work" with a finished 09:00 to 10:00 entry and an
 * archived project "Archived" with an entry whose end is 0. It then opens the debug history screen
 * from MainActivity and checks that its list shows both projects with their tasks and entries.
 * "01:00:00" is the finished entry's duration, and "In progress" marks the open one.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.util.Project;

@RunWith(RobolectricTestRunner.class)
public class DebugHistoryActivityTest {

    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    @Test
    public void opensFromMainAndListsEveryProjectsEntries() {
        Context context = RuntimeEnvironment.getApplication();
        Project work = TestData.project(context, "Work", "", 0);
        TestData.entry(context, work, TestData.task(context, work, "Report"), TestData.at(0, 9, 0), TestData.at(0, 10, 0), "");
        Project old = TestData.project(context, "Archived", "", 1000L);
        TestData.entry(context, old, TestData.task(context, old, "Old task"), TestData.at(3, 9, 0), 0, "");

        // openDebugHistory is called directly on the activity instead of through a menu.
        MainActivity main = TestData.startMain();
        main.openDebugHistory();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DebugHistoryActivity.class.getName(), intent.getComponent().getClassName());

        // The started intent is reused to build the debug activity, so it opens exactly as
        // MainActivity asked.
        DebugHistoryActivity debug = Robolectric.buildActivity(DebugHistoryActivity.class, intent).setup().get();
        TestData.layout(debug);
        List<String> texts = TestData.texts(debug.listView);
        assertTrue(texts.toString(), texts.contains("(1) Work") && texts.contains("Report") && texts.contains("01:00:00")
                && texts.contains("(2) Archived") && texts.contains("Old task") && texts.contains("In progress"));
    }
}
