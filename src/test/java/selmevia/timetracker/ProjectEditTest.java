/*
 * Follows projects through MainActivity and the project editor. It covers adding a project with
 * name, notes, tag, colour and a first task, renaming and removing it, archiving and unarchiving
 * it from the row menu and the archive tab, and the limit that leads to UpgradeActivity.
 * Robolectric records started activities without running them. So each test takes the recorded
 * intent, builds EditProjectActivity from it, and hands the editor's OK back to MainActivity with
 * receiveResult. startMain leaves one active project, "My first project", which the edit and
 * archive tests work on. Results are checked both on screen and through DBHelperProject.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selmevia.timetracker.TestData.activeProjects;
import static selmevia.timetracker.TestData.clickLatest;
import static selmevia.timetracker.TestData.find;
import static selmevia.timetracker.TestData.project;
import static selmevia.timetracker.TestData.screenText;
import static selmevia.timetracker.TestData.startMain;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.util.AppPreferences;
import app.util.Project;
import it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerSwatch;

@RunWith(RobolectricTestRunner.class)
public class ProjectEditTest {

    /**
     * Declared public, as JUnit requires of rule fields.
     */
    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    @Test
    public void addProjectThroughEditor() {
        MainActivity main = startMain();
        main.findViewById(R.id.fabAddProject).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // -999 in "idpk" tells the editor to make a new project.
        assertEquals(-999, started.intent.getIntExtra("idpk", 0));

        EditProjectActivity editor = Robolectric.buildActivity(EditProjectActivity.class, started.intent).setup().get();
        ((EditText) editor.findViewById(R.id.txtProjectName)).setText("Garden");
        ((EditText) editor.findViewById(R.id.txtDescription)).setText("Spring work");
        ((EditText) editor.findViewById(R.id.txtTag)).setText("home,");
        // Opens the colour picker and clicks the swatch found in it; the test expects the stored
        // colour to be the first of the default list.
        editor.findViewById(R.id.ivColorPicker).performClick();
        ShadowLooper.idleMainLooper();
        Dialog picker = ShadowDialog.getLatestDialog();
        View swatch = find(picker.getWindow().getDecorView(), v -> v instanceof ColorPickerSwatch);
        swatch.performClick();

        // the goal comes from the project's tasks: the first task makes the editor store the project
        editor.findViewById(R.id.btnAddTask).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog taskDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) taskDialog.findViewById(R.id.txtTaskName)).setText("Dig");
        ((android.widget.NumberPicker) taskDialog.findViewById(R.id.numberPickerHour)).setValue(2);
        // Saving the task with a 2-hour goal gives the project its goal, 2 × 60 = 120 minutes,
        // checked below.
        taskDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screenText(editor.findViewById(R.id.container_task)).contains("Dig"));

        shadowOf(editor).clickMenuItem(R.id.action_save_project);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // The editor's OK is delivered to MainActivity by hand, which then reloads the project
        // list.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(screenText(main.findViewById(R.id.lvProject)).contains("Garden"));

        DBHelperProject db = new DBHelperProject(main);
        List<Project> projects = db.getProjectsByArchived(false);
        db.close();
        // The new project is the last active one; the other is the one startMain leaves.
        Project p = projects.get(projects.size() - 1);
        assertEquals("Garden", p.name);
        assertEquals("Spring work", p.notes);
        // The trailing comma is stored as a semicolon, the tag separator.
        assertEquals("home;", p.tagLine);
        // The colour is stored as the decimal text of the colour int.
        assertEquals("" + swatchColour(main, 0), p.colour);
        assertEquals(120, p.goalNum);
        assertEquals(2, projects.size());
    }

    @Test
    public void editAndDeleteInEditor() {
        MainActivity main = startMain();
        // the demo project's name opens it read-only; the editor's Edit item unlocks it
        main.projectFragment.recyclerView.getChildAt(0).findViewById(R.id.tvProjectName).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        EditProjectActivity editor = Robolectric.buildActivity(EditProjectActivity.class, started.intent).setup().get();
        EditText name = editor.findViewById(R.id.txtProjectName);
        assertTrue(!name.isEnabled());
        shadowOf(editor).clickMenuItem(R.id.action_edit_project);
        name.setText("Renamed");
        shadowOf(editor).clickMenuItem(R.id.action_save_project);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(screenText(main.projectFragment.recyclerView).contains("Renamed"));
        // Renaming leaves the project's goal as it was, 90.
        assertEquals(90, activeProjects(main).get(0).goalNum);

        main.projectFragment.recyclerView.getChildAt(0).findViewById(R.id.tvProjectName).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        editor = Robolectric.buildActivity(EditProjectActivity.class, started.intent).setup().get();
        shadowOf(editor).clickMenuItem(R.id.action_remove_project);
        // Confirms the removal dialog, after which the editor finishes.
        clickLatest(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, activeProjects(main).size());
        // With no active projects left, the fragment shows its empty layout.
        assertEquals(View.VISIBLE, main.projectFragment.emptyLayout.getVisibility());
    }

    @Test
    public void archiveUnarchiveAndDeleteFromArchiveTab() {
        MainActivity main = startMain();
        // The more icon opens the row's project menu, and Archive asks for confirmation first.
        main.projectFragment.recyclerView.getChildAt(0).findViewById(R.id.ivTaskMore).performClick();
        main.projectFragment.adapter.projectPopupMenu.getMenu().performIdentifierAction(R.id.action_archive, 0);
        clickLatest(android.content.DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        assertEquals(0, activeProjects(main).size());
        // The counter on tab 2 shows how many projects are archived.
        TextView badge = main.tabLayout.getTabAt(2).view.findViewById(R.id.tvCounter);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        ArchiveListFragment archive = main.archiveFragment;
        assertTrue(screenText(archive.listView).contains("My first project"));

        // Edit from the archive row menu opens the editor ready for editing
        archive.listView.getChildAt(0).findViewById(R.id.ivTaskMore).performClick();
        archive.adapter.popupMenu.getMenu().performIdentifierAction(R.id.action_edit, 0);
        // The "edit" extra is what makes the editor start unlocked.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertTrue(edit.getBooleanExtra("edit", false));
        EditProjectActivity editor = Robolectric.buildActivity(EditProjectActivity.class, edit).setup().get();
        assertTrue(editor.findViewById(R.id.txtProjectName).isEnabled());

        archive.listView.getChildAt(0).findViewById(R.id.ivTaskMore).performClick();
        archive.adapter.popupMenu.getMenu().performIdentifierAction(R.id.action_unarchive, 0);
        clickLatest(android.content.DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        assertEquals(1, activeProjects(main).size());
        // With nothing archived, the counter is hidden again.
        assertEquals(View.GONE, badge.getVisibility());
        assertTrue(screenText(main.projectFragment.recyclerView).contains("My first project"));

        Project p = activeProjects(main).get(0);
        // Archives without the UI, so the archive tab is refreshed by hand before its row is used.
        EditProjectActivity.archiveProject(main, p);
        main.refreshArchiveTab();
        ShadowLooper.idleMainLooper();
        archive.listView.getChildAt(0).findViewById(R.id.ivTaskMore).performClick();
        archive.adapter.popupMenu.getMenu().performIdentifierAction(R.id.action_remove, 0);
        clickLatest(android.content.DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        DBHelperProject db = new DBHelperProject(main);
        // Removing from the archive deletes the project from the database, not only from the list.
        assertEquals(0, db.countProjects());
        db.close();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void archiveTabListsItsProjectsAgainWhenItsViewIsMadeAgain() {
        // A non-zero last argument stores the project as archived.
        project(RuntimeEnvironment.getApplication(), "Shelved", "", 1000L);
        MainActivity main = startMain();
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        // Rebuilds the archive tab's view; a 1920-pixel layout then makes the list create its rows
        // before they are read.
        TestData.remakeView(main.archiveFragment);
        View list = main.archiveFragment.getView().findViewById(R.id.lvProject);
        TestData.layout(list, 1920);
        assertTrue(screenText(list).contains("Shelved"));
    }

    @Test
    public void projectLimitLeadsToUpgradeUnlessBought() {
        MainActivity main = startMain();
        // With the startMain project there are now three active ones, enough for adding to show a
        // dialog whose OK opens UpgradeActivity.
        project(main, "Second", "", 0);
        project(main, "Third", "", 0);
        main.findViewById(R.id.fabAddProject).performClick();
        clickLatest(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The options menu's add item goes the same way as the floating button.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_fab));
        clickLatest(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the bought branch: only this test's own call sets it
        AppPreferences.buyFullApp = true;
        main.findViewById(R.id.fabAddProject).performClick();
        // With the full app bought, adding opens the editor for a new project straight away.
        assertEquals(-999, shadowOf(main).getNextStartedActivity().getIntExtra("idpk", 0));
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_fab));
        assertEquals(-999, shadowOf(main).getNextStartedActivity().getIntExtra("idpk", 0));
    }

    @Test
    public void blankNameShowsErrorAndLaterSaveInserts() {
        // An intent with no component is enough, since buildActivity names the class itself.
        Intent intent = new Intent().putExtra("idpk", -999);
        EditProjectActivity editor = Robolectric.buildActivity(EditProjectActivity.class, intent).setup().get();
        EditText name = editor.findViewById(R.id.txtProjectName);
        shadowOf(editor).clickMenuItem(R.id.action_save_project);
        // Saving with a blank name sets an error on the field and keeps the editor open.
        assertEquals(editor.getString(R.string.please_enter_project_name), name.getError().toString());
        assertTrue(!editor.isFinishing());
        name.setText("Later");
        // A later save with a name stores it as the only active project.
        shadowOf(editor).clickMenuItem(R.id.action_save_project);
        assertTrue(editor.isFinishing());
        DBHelperProject db = new DBHelperProject(editor);
        List<Project> projects = db.getProjectsByArchived(false);
        db.close();
        assertEquals(1, projects.size());
        assertEquals("Later", projects.get(0).name);
    }

    /**
     * Parses the colour string at index in the default colour array into its int, for comparison
     * with what the editor stored.
     */
    static int swatchColour(Activity a, int index) {
        return android.graphics.Color.parseColor(a.getResources().getStringArray(R.array.default_color_choice_values)[index]);
    }

}
