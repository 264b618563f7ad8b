/*
 * Tests that call the project, task and history database helpers directly, in the way the screens
 * use them. One test takes a project through insert, read-back, update, a total-time recount,
 * archive, unarchive and a delete that also removes its tasks and history. Others check text
 * search with date bounds, reading entries by date range with their sort order, and task order and
 * goals after a reload. Each test opens fresh helpers in setUp, and the private helpers fill the
 * fields the way the named screens do.
 */
package selmevia.timetracker;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The three databases, through DBHelperProject, DBHelperTask and DBHelperHistory as the screens
 * call them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private static final long HOUR = 3600000L;
    /**
     * DAY is 86,400,000 ms.
     */
    private static final long DAY = 24 * HOUR;

    private Context context;
    private DBHelperProject projects;
    private DBHelperTask tasks;
    private DBHelperHistory history;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        projects = new DBHelperProject(context);
        tasks = new DBHelperTask(context);
        history = new DBHelperHistory(context);
    }

    // As EditProjectActivity.saveProject stores a new project.
    private Project insertProject(String name, String tags) {
        Project project = new Project();
        project.name = name;
        project.notes = "Notes of " + name;
        project.typecode = "";
        project.colour = "#FF5722";
        project.tagLine = tags;
        // getNextOrderNum places the new project after the existing ones in the sort order.
        project.orderNum = projects.getNextOrderNum();
        // The insert returns the row id as a long, which becomes the int project key.
        project.projectKey = (int) projects.insertProject(project);
        return project;
    }

    // As the end-session dialog leaves a finished session (note in tag, keys in elapsed/paused time).
    private HistoryEntry addEntry(Project project, Task task, long start, long end, String note) {
        HistoryEntry entry = new HistoryEntry(0);
        entry.startTime = start;
        entry.endTime = end;
        entry.note = note;
        entry.projectKey = project.projectKey;
        entry.taskKey = task.taskKey;
        // The new row's key is stored back so the test can later read or update the same entry.
        entry.itemKey = (int) history.addEntry(entry);
        return entry;
    }

    private static List<String> names(List<Project> list) {
        List<String> out = new ArrayList<>();
        for (Project p : list) out.add(p.name);
        return out;
    }

    @Test
    public void projectWithTasksAndHistoryGoesThroughItsLife() {
        Project project = insertProject("Writing", "Work;Books");
        // Judging by the test below, the goal argument ends up in goalNum (90 here).
        AppUtils.insertTask(context, "Draft", "", 90, project.projectKey);
        AppUtils.insertTask(context, "Edit", "", 30, project.projectKey);
        ArrayList<Task> own = tasks.getTasksByProjectId(project.projectKey);
        assertEquals(2, own.size());
        long now = System.currentTimeMillis();
        HistoryEntry entry = addEntry(project, own.get(0), now - 3 * HOUR, now - 2 * HOUR, "first outline");
        // An end time of 0 makes the entry a running session, which findRunningEntry looks for.
        HistoryEntry running = addEntry(project, own.get(1), now - HOUR, 0, "");

        // read back
        Project stored = projects.getProject(project.projectKey);
        assertEquals("Writing", stored.name);
        assertEquals("Notes of Writing", stored.notes);
        assertEquals("Work;Books", stored.tagLine);
        assertEquals("#FF5722", stored.colour);
        assertEquals(0, stored.archivedNum);
        HistoryEntry storedEntry = history.getEntry(entry.itemKey);
        assertEquals("first outline", storedEntry.note);
        assertEquals(own.get(0).taskKey, storedEntry.taskKey);
        assertEquals(project.projectKey, storedEntry.projectKey);
        assertEquals(running.itemKey, history.findRunningEntry(project.projectKey, own.get(1).taskKey).itemKey);

        // updated: the running session stopped with a note, a new name, the tracked total
        running.endTime = now - HOUR / 2;
        running.note = "second pass";
        // updateEntry returns the number of rows changed, so 1 means exactly this entry was
        // updated.
        assertEquals(1, history.updateEntry(running));
        assertNull(history.findRunningEntry(project.projectKey, own.get(1).taskKey));
        assertEquals("second pass", history.getEntry(running.itemKey).note);
        stored.name = "Writing a book";
        assertEquals(1, projects.updateProject(stored));
        // The project total is recounted from history after the running session has been given its
        // end time.
        stored.updateTotalTime(context);
        assertEquals("Writing a book", projects.getProject(project.projectKey).name);
        // The total is 1 h for the entry 3 h ago to 2 h ago, plus 0.5 h for the entry 1 h ago to
        // 0.5 h ago: 5,400,000 ms.
        assertEquals(HOUR + HOUR / 2, projects.getProject(project.projectKey).totalTime);

        // archived, then unarchived, as the archive menus do
        Project second = insertProject("Garden", "");
        assertEquals(2, projects.countActive());
        // Archiving sets a nonzero archivedNum, which moves the project from the active count to
        // the archived count.
        EditProjectActivity.archiveProject(context, stored);
        assertEquals(1, projects.countActive());
        assertEquals(1, projects.countArchived());
        assertEquals("[Writing a book]", names(projects.getProjectsByArchived(true)).toString());
        assertEquals("[Garden]", names(projects.getProjectsByArchived(false)).toString());
        assertTrue(projects.getProject(project.projectKey).archivedNum > 0);
        EditProjectActivity.unarchiveProject(context, projects.getProject(project.projectKey));
        assertEquals(2, projects.countActive());
        assertEquals(0, projects.countArchived());
        assertEquals("Writing a book", projects.getProject(project.projectKey).name);

        // deleted with its tasks and history; the other project stays
        EditProjectActivity.deleteProject(context, stored);
        assertNull(projects.getProject(project.projectKey));
        assertEquals(0, tasks.getTasksByProjectId(project.projectKey).size());
        // getByProjects takes its project keys as a string; several keys are comma-separated, as
        // in the range test.
        assertEquals(0, history.getByProjects("" + project.projectKey).size());
        assertEquals(1, projects.countProjects());
        assertEquals("Garden", projects.getProject(second.projectKey).name);
    }

    @Test
    public void searchFindsProjectsTasksAndNotesByText() {
        Project project = insertProject("Writing", "Work;Books");
        insertProject("Garden", "Home");
        AppUtils.insertTask(context, "Draft chapter", "", 60, project.projectKey);
        Task task = tasks.getTasksByProjectId(project.projectKey).get(0);
        long now = System.currentTimeMillis();
        addEntry(project, task, now - 2 * HOUR, now - HOUR, "Outline of part two");
        addEntry(project, task, now - 5 * DAY, now - 5 * DAY + HOUR, "Reading");

        // by name or by tag, ASCII case ignored
        assertEquals("[Writing]", names(projects.searchProjects("writ", 0, 0)).toString());
        assertEquals("[Writing]", names(projects.searchProjects("books", 0, 0)).toString());
        // An empty query finds nothing, while 0 for both dates leaves the date range open.
        assertEquals(0, projects.searchProjects("", 0, 0).size());
        // the creation date bounds: created today, so found from today and not up to yesterday
        assertEquals(1, projects.searchProjects("Writing", now, now).size());
        assertEquals(0, projects.searchProjects("Writing", 0, now - DAY).size());

        assertEquals("Draft chapter", tasks.searchTasks("CHAPTER", 0, 0).get(0).name);
        // A from-date of now with to-date 0 finds the task, so a 0 upper bound acts as no upper
        // limit.
        assertEquals(1, tasks.searchTasks("draft", now, 0).size());
        assertEquals(0, tasks.searchTasks("draft", 0, now - DAY).size());

        List<HistoryEntry> found = history.searchByNote("outline", 0, 0);
        assertEquals(1, found.size());
        assertEquals("Outline of part two", found.get(0).note);
        // The "Reading" entry began 5 days ago, so a one-day window misses it and a six-day window
        // finds it.
        assertEquals(0, history.searchByNote("Reading", now - DAY, now).size());
        assertEquals(1, history.searchByNote("Reading", now - 6 * DAY, now).size());
    }

    @Test
    public void entriesAreReadWithinADateRange() {
        Project project = insertProject("Writing", "");
        Project other = insertProject("Garden", "");
        AppUtils.insertTask(context, "Draft", "", 60, project.projectKey);
        AppUtils.insertTask(context, "Weeding", "", 60, other.projectKey);
        Task task = tasks.getTasksByProjectId(project.projectKey).get(0);
        Task otherTask = tasks.getTasksByProjectId(other.projectKey).get(0);
        // A fixed base time keeps the day boundaries the same on every run.
        long day = 1700000000000L;
        addEntry(project, task, day, day + HOUR, "day one");
        addEntry(project, task, day + DAY, day + DAY + HOUR, "day two");
        addEntry(project, task, day + 2 * DAY, day + 2 * DAY + HOUR, "day three");
        addEntry(other, otherTask, day + DAY, day + DAY + HOUR, "garden");

        String key = "" + project.projectKey;
        // both ends included, newest first, other projects left out
        List<HistoryEntry> inRange = history.getByProjectsInRange(key, day + DAY, day + 2 * DAY);
        // The range [day+DAY, day+2*DAY] catches "day three", which starts exactly at the upper
        // bound, so both ends are included.
        assertEquals(2, inRange.size());
        assertEquals("day three", inRange.get(0).note);
        assertEquals("day two", inRange.get(1).note);
        assertEquals(2, history.getByProjectsFrom(key, day + DAY).size());
        // With both projects' keys and a start of day, all 4 entries come back.
        assertEquals(4, history.getByProjectsFrom(key + "," + other.projectKey, day).size());
        // the calendar's per-task read, oldest first
        List<HistoryEntry> ofTask = history.getByTasksInRange("" + task.taskKey, day, day + DAY + HOUR);
        // The range runs from day to day+DAY+HOUR, so it catches "day one" and "day two" but not
        // "day three".
        assertEquals(2, ofTask.size());
        assertEquals("day one", ofTask.get(0).note);
    }

    @Test
    public void taskGoalAndOrderSurviveAReload() {
        Project project = insertProject("Writing", "");
        AppUtils.insertTask(context, "Draft", "", 90, project.projectKey);
        AppUtils.insertTask(context, "Edit", "", 30, project.projectKey);
        AppUtils.insertTask(context, "Print", "", 15, project.projectKey);
        ArrayList<Task> list = tasks.getTasksByProjectId(project.projectKey);
        assertEquals("Draft", list.get(0).name);
        assertEquals(90, list.get(0).goalNum);

        // "Print" dragged to the top and the goal of "Edit" changed, as the sort screen and the
        // goal dialog write them
        Task print = list.get(2);
        // The new order numbers 0, 1 and 2 are written one task at a time, each with its own
        // update call.
        print.orderNum = 0;
        tasks.update(print);
        list.get(0).orderNum = 1;
        tasks.update(list.get(0));
        list.get(1).orderNum = 2;
        list.get(1).goalNum = 45;
        tasks.update(list.get(1));

        ArrayList<Task> reloaded = tasks.getTasksByProjectId(project.projectKey);
        // After the reload the tasks are sorted by orderNum, not by insertion.
        assertEquals("Print", reloaded.get(0).name);
        assertEquals("Draft", reloaded.get(1).name);
        assertEquals("Edit", reloaded.get(2).name);
        assertEquals(45, reloaded.get(2).goalNum);
        assertEquals(2, reloaded.get(2).orderNum);
        assertEquals(project.projectKey, reloaded.get(2).projectKey);
        // getTasksByProjectIds returns tasks in the same order as the single-project read.
        ArrayList<Task> byIds = tasks.getTasksByProjectIds("" + project.projectKey);
        assertEquals("Print", byIds.get(0).name);
        assertEquals(15, byIds.get(0).goalNum);
        Task one = tasks.getTask(reloaded.get(2).taskKey);
        assertEquals(45, one.goalNum);
        assertEquals(2, one.orderNum);
        // a task added after the reorder goes to the end
        AppUtils.insertTask(context, "Send", "", 10, project.projectKey);
        // Index 3 shows the new task was placed after the reordered three.
        assertEquals("Send", tasks.getTasksByProjectId(project.projectKey).get(3).name);
    }
}
