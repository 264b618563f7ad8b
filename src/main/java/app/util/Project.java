package app.util;

import android.content.Context;

import java.util.ArrayList;

import selmevia.timetracker.DBHelperHistory;
import selmevia.timetracker.DBHelperProject;

/**
 * One project, a row of the project table. sortOrder is the archive time (above 0 means archived,
 * kept in the archivedNum column) and createdTime the position in the list (orderNum column).
 * startTime is the goal in minutes, the sum of the task goals; totalTime the tracked time in ms.
 */
public class Project {
    public int projectKey;
    public String name;
    public String notes;
    public String description;
    // position in the project list (orderNum column)
    public long createdTime;
    // goal in minutes (goalNum column)
    public long startTime;
    // archive time in epoch ms, 0 while active (archivedNum column)
    public long sortOrder;
    public long lastUpdated;
    // tracked time in ms (tempTotalTimeNum column)
    public long totalTime;
    public long lastStartTime;
    public String colour;
    public String icon;
    // tags joined by ";"
    public String tagLine;
    public String imagePath;
    public String reference;
    public String shortName;
    public String code;
    public String category;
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
    public Project(int projectKey, String name, String notes, String description, long orderNum,
                   long goalNum, long archivedNum, long lastUpdated, long totalTime,
                   long lastStartTime, String colour, String icon, String tagLine,
                   String imagePath, String reference, String shortName, String code,
                   String category, String createDate, String modifyDate) {
        this.projectKey = projectKey;
        this.name = name;
        this.notes = notes;
        this.description = description;
        this.createdTime = orderNum;
        this.startTime = goalNum;
        this.sortOrder = archivedNum;
        this.lastUpdated = lastUpdated;
        this.totalTime = totalTime;
        this.lastStartTime = lastStartTime;
        this.colour = colour;
        this.icon = icon;
        this.tagLine = tagLine;
        this.imagePath = imagePath;
        this.reference = reference;
        this.shortName = shortName;
        this.code = code;
        this.category = category;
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

    public String getDescription() {
        return description;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getLastStartTime() {
        return lastStartTime;
    }

    public String getColour() {
        return colour;
    }

    public String getIcon() {
        return icon;
    }

    public String getTagLine() {
        return tagLine;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getReference() {
        return reference;
    }

    public String getShortName() {
        return shortName;
    }

    public String getCode() {
        return code;
    }

    public String getCategory() {
        return category;
    }
}
