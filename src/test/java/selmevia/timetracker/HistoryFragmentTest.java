/*
 * Tests the history tab of MainActivity, an expandable list that groups entries under active
 * projects with a total per project. The list is narrowed by a date range and by project tags
 * chosen in dialogs. setUp stores "Work" (tags office and paid) with a 1 h 30 entry yesterday and
 * a 30-minute entry 20 days back. It also stores "Home" (tag family) with 45 minutes today and an
 * archived "Old" project with an entry today. The helpers open tab 1, expand every group and lay
 * the fragment view out tall enough to build all rows before collecting their texts. The range and
 * tag choices are also checked in AppPreferences.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import app.util.AppPreferences;
import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    private Context context;
    private Project work;
    private Project home;
    /**
     * Kept to check the key of the entry the list opens and to edit its note.
     */
    private HistoryEntry recent;

    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Tags are one string separated by semicolons.
        work = TestData.project(context, "Work", "office;paid", 0);
        Task report = TestData.task(context, work, "Report");
        recent = TestData.entry(context, work, report, TestData.at(1, 9, 0), TestData.at(1, 10, 30), "draft");
        TestData.entry(context, work, report, TestData.at(20, 9, 0), TestData.at(20, 9, 30), "old notes");
        home = TestData.project(context, "Home", "family", 0);
        TestData.entry(context, home, TestData.task(context, home, "Garden"), TestData.at(0, 8, 0), TestData.at(0, 8, 45), "");
        // A non-zero last argument stores the project as archived, so this tab leaves it out.
        Project archived = TestData.project(context, "Old", "", 1000L);
        TestData.entry(context, archived, TestData.task(context, archived, "Gone"), TestData.at(0, 7, 0), TestData.at(0, 7, 30), "");
    }

    private MainActivity openHistoryTab() {
        MainActivity main = TestData.startMain();
        // Index 1 is the history tab; idling lets its loading finish.
        main.tabLayout.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private List<String> screen(MainActivity main) {
        View root = main.historyFragment.getView();
        // A list view only makes views for rows that fit, so a 4000-pixel layout is used to get
        // every expanded row into the texts.
        TestData.layout(root, 4000);
        return TestData.texts(root);
    }

    private void expandAll(MainActivity main) {
        // Children are shown only for expanded groups; the count is read from the adapter, so it
        // matches the groups now listed.
        for (int i = 0; i < main.historyFragment.adapter.getGroupCount(); i++) {
            main.historyFragment.listView.expandGroup(i);
        }
    }

    @Test
    public void historyTabGroupsActiveProjectsWithTotalsAndOpensAnEntry() {
        MainActivity main = openHistoryTab();
        expandAll(main);
        List<String> texts = screen(main);

        // The "2h" group total equals both Work entries, 1 h 30 plus 30 min, although only "draft"
        // is inside the range; "45m" is Home's single entry.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Last 7 days", "Work", "2h", "Report", "draft", "01:30:00",
                "Home", "45m", "Garden", "00:45:00")));
        // the entry 20 days back is outside the default range, the archived project is not listed
        assertFalse(texts.contains("old notes"));
        assertFalse(texts.contains("Old"));

        HistoryFragment fragment = main.historyFragment;
        // The test does not fix the order of the groups, so Work's index is looked up by project
        // key in the fragment's visible groups.
        int workGroup = fragment.visibleGroups.indexOf(fragment.visibleGroups.stream()
                .filter(p -> p.projectKey == work.projectKey).findFirst().get());
        // A packed group and child position is turned into the list's flat position; child 0 is
        // "draft", Work's only entry in range.
        fragment.listView.performItemClick(null,
                fragment.listView.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(workGroup, 0)), 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(EditHistoryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(recent.itemKey, started.getIntExtra("idpk", -1));

        // a saved edit comes back OK and the tab reloads
        recent.note = "edited";
        // The editor is not run; the test writes the change itself and then returns OK as a save
        // would.
        DBHelperHistory db = new DBHelperHistory(context);
        db.updateEntry(recent);
        db.close();
        shadowOf(main).receiveResult(started, android.app.Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(screen(main).contains("edited"));
    }

    @Test
    public void historyTabListsItsEntriesAgainWhenItsViewIsMadeAgain() {
        MainActivity main = openHistoryTab();
        // Rebuilds the fragment's view, which must be filled with entries again rather than left
        // empty.
        TestData.remakeView(main.historyFragment);
        expandAll(main);
        List<String> texts = screen(main);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Work", "draft", "Home", "Garden")));
    }

    @Test
    public void anEntryWhoseTaskIsNoLongerStoredIsListedUnderItsProject() {
        // Task key 9999 names no stored task; the entry should still show under Home.
        TestData.addEntry(context, home.projectKey, 9999, TestData.at(0, 11, 0), TestData.at(0, 11, 30), "no task");
        MainActivity main = openHistoryTab();
        expandAll(main);
        assertTrue(screen(main).contains("no task"));
    }

    /**
     * Clicks a filter label and, once posted work has run, returns the dialog it opened.
     */
    private AlertDialog clickAndGetDialog(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * index is a row of the range dialog's list; in these tests 0 is "Today" and 6 is "All". OK
     * applies the choice, and the groups are expanded again before anything is read.
     */
    private void pickRange(MainActivity main, int index) {
        AlertDialog dialog = clickAndGetDialog(main.historyFragment.rangeText);
        ListView list = dialog.getListView();
        list.performItemClick(null, index, index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        expandAll(main);
    }

    @Test
    public void dateRangeFilterWidensAndNarrowsTheList() {
        MainActivity main = openHistoryTab();

        pickRange(main, 6);
        List<String> texts = screen(main);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("All", "draft", "old notes", "Home")));
        // The chosen row index is kept in preferences.
        assertEquals(6, AppPreferences.getInstance(context).getHistoryFilterDateRangeIndex());

        pickRange(main, 0);
        texts = screen(main);
        // Only today's Garden entry is in range.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Today", "Home", "Garden")));
        // yesterday's and older entries are out of range, and so is their project
        assertFalse(texts.contains("Work"));
        assertFalse(texts.contains("draft"));
    }

    private void toggleTag(AlertDialog dialog, String tag) {
        // Finds the row whose item equals the tag and clicks it, which toggles its tick; an
        // unknown tag fails the test.
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (tag.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no tag " + tag);
    }

    @Test
    public void tagFilterShowsTaggedProjectsAndAllTagsClearsIt() {
        MainActivity main = openHistoryTab();
        HistoryFragment fragment = main.historyFragment;
        assertEquals("All tags", fragment.tagText.getText().toString());

        AlertDialog dialog = clickAndGetDialog(fragment.tagText);
        toggleTag(dialog, "family");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        expandAll(main);

        List<String> texts = screen(main);
        // The label counts the ticked tags, here one.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Tag (1)", "Home", "Garden")));
        assertFalse(texts.contains("Work"));
        // The selection is also kept as text in a static preference field.
        assertEquals("family", AppPreferences.lastHistory2TagSelection);

        // a second tag adds the other project; unticking the first leaves only that one
        dialog = clickAndGetDialog(fragment.tagText);
        // Ticks paid and unticks family, leaving one tag again, so only Work, tagged paid, is
        // shown.
        toggleTag(dialog, "paid");
        toggleTag(dialog, "family");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        expandAll(main);
        texts = screen(main);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Tag (1)", "Work", "draft")));
        assertFalse(texts.contains("Home"));

        dialog = clickAndGetDialog(fragment.tagText);
        // The neutral button clears every tag.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        expandAll(main);
        texts = screen(main);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("All tags", "Work", "Home")));
        assertEquals("", AppPreferences.lastHistory2TagSelection);
    }

    @Test
    public void aTagWrittenAfterASpaceShowsItsProject() {
        // Its tags are written with a space after the semicolon; the dialog offers "weekend", and
        // picking it must still match this project.
        Project allotment = TestData.project(context, "Allotment", "outdoor; weekend", 0);
        TestData.entry(context, allotment, TestData.task(context, allotment, "Dig"), TestData.at(0, 9, 0), TestData.at(0, 10, 0), "");
        MainActivity main = openHistoryTab();
        AlertDialog dialog = clickAndGetDialog(main.historyFragment.tagText);
        toggleTag(dialog, "weekend");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        List<String> texts = screen(main);
        assertTrue(texts.toString(), texts.contains("Allotment"));
        assertFalse(texts.contains("Work"));
    }
}
