package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.util.Project;

@RunWith(RobolectricTestRunner.class)
public class DebugHistoryActivityTest {

    @Test
    public void opensFromMainAndListsEveryProjectsEntries() {
        HistoryData.resetPreferences();
        Context context = RuntimeEnvironment.getApplication();
        Project work = HistoryData.project(context, "Work", "", 0);
        HistoryData.entry(context, work, HistoryData.task(context, work, "Report"), HistoryData.at(0, 9, 0), HistoryData.at(0, 10, 0), "");
        Project old = HistoryData.project(context, "Archived", "", 1000L);
        HistoryData.entry(context, old, HistoryData.task(context, old, "Old task"), HistoryData.at(3, 9, 0), 0, "");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openDebugHistory();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DebugHistoryActivity.class.getName(), intent.getComponent().getClassName());

        DebugHistoryActivity debug = Robolectric.buildActivity(DebugHistoryActivity.class, intent).setup().get();
        View root = debug.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<String> texts = HistoryData.texts(debug.historyList);
        assertTrue(texts.toString(), texts.contains("(1) Work") && texts.contains("Report") && texts.contains("01:00:00")
                && texts.contains("(2) Archived") && texts.contains("Old task") && texts.contains("In progress"));
    }
}
