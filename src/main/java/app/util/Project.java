package app.util;

import android.content.Context;

import java.util.ArrayList;

import selmevia.timetracker.DBHelperHistory;
import selmevia.timetracker.DBHelperProject;

/**
 * One project, a row of the project table. archivedNum is the archive time (above 0 means
 * archived) and orderNum the position in the list. goalNum is the goal in minutes, the sum of the
 * task goals; totalTime the tracked time in ms. notes is kept in the description column, and the
 * fields named after a column are kept in that column.
 */
public class Project {
    public int projectKey;
    public String name;
    public String notes;
    public String typecode;
    // position in the project list
    public long orderNum;
    // goal in minutes
    public long goalNum;
    // archive time in epoch ms, 0 while active
    public long archivedNum;
    public long iconNum;
    // tracked time in ms (tempTotalTimeNum column)
    public long totalTime;
    public long deadlineNum;
    public String colour;
    public String color2;
    // tags joined by ";"
    public String tagLine;
    public String tag2;
    public String tag3;
    public String note1;
    public String note2;
    public String note3;
    public String createDate;
    public String modifyDate;

    // The project's own tasks, filled by loadTasks.
    public ArrayList<Task> tasks = new ArrayList<>();

    public Project() {
    }

    /**
     * The arguments follow the columns of the project table, as DBHelperProject.getProject reads
     * them.
     */
    public Project(int projectKey, String name, String notes, String typecode, long orderNum,
                   long goalNum, long archivedNum, long iconNum, long totalTime,
                   long deadlineNum, String colour, String color2, String tagLine,
                   String tag2, String tag3, String note1, String note2,
                   String note3, String createDate, String modifyDate) {
        this.projectKey = projectKey;
        this.name = name;
        this.notes = notes;
        this.typecode = typecode;
        this.orderNum = orderNum;
        this.goalNum = goalNum;
        this.archivedNum = archivedNum;
        this.iconNum = iconNum;
        this.totalTime = totalTime;
        this.deadlineNum = deadlineNum;
        this.colour = colour;
        this.color2 = color2;
        this.tagLine = tagLine;
        this.tag2 = tag2;
        this.tag3 = tag3;
        this.note1 = note1;
        this.note2 = note2;
        this.note3 = note3;
        this.createDate = createDate;
        this.modifyDate = modifyDate;
    }

    /**
     * Picks this project's tasks out of a shared list into tasks, keeping their order, and gives
     * each its running history entry as latestEntry (null when it is not running).
     */
    public void loadTasks(Context context, ArrayList<Task> allTasks) {
        tasks = new ArrayList<>();
        DBHelperHistory dbHelper = null;
        try {
            dbHelper = new DBHelperHistory(context);
            for (Task task : allTasks) {
                if (task.projectKey == projectKey) {
                    task.latestEntry = dbHelper.findRunningEntry(projectKey, task.taskKey);
                    tasks.add(task);
                }
            }
        } finally {
            if (dbHelper != null) dbHelper.close();
        }
    }

    /**
     * Recomputes totalTime from the project's finished history entries and stores it.
     */
    public void updateTotalTime(Context context) {
        long total;
        DBHelperHistory dbHistory = null;
        try {
            dbHistory = new DBHelperHistory(context);
            total = HistoryEntry.totalDuration(dbHistory.getByProjects(String.valueOf(projectKey)));
        } finally {
            if (dbHistory != null) dbHistory.close();
        }
        totalTime = total;

        // The stored row is read again so that only its total changes.
        DBHelperProject dbProject = null;
        try {
            dbProject = new DBHelperProject(context);
            Project stored = dbProject.getProject(projectKey);
            if (stored != null) {
                stored.totalTime = total;
                dbProject.updateProject(stored);
            }
        } finally {
            if (dbProject != null) dbProject.close();
        }
    }

    public int getProjectKey() {
        return projectKey;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public String getTypecode() {
        return typecode;
    }

    public long getOrderNum() {
        return orderNum;
    }

    public long getGoalNum() {
        return goalNum;
    }

    public long getArchivedNum() {
        return archivedNum;
    }

    public long getIconNum() {
        return iconNum;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getDeadlineNum() {
        return deadlineNum;
    }

    public String getColour() {
        return colour;
    }

    public String getColor2() {
        return color2;
    }

    public String getTagLine() {
        return tagLine;
    }

    public String getTag2() {
        return tag2;
    }

    public String getTag3() {
        return tag3;
    }

    public String getNote1() {
        return note1;
    }

    public String getNote2() {
        return note2;
    }

    public String getNote3() {
        return note3;
    }
}
