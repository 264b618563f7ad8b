package app.util;

import android.content.Context;

import selmevia.timetracker.DBHelperHistory;
import selmevia.timetracker.DBHelperTask;

/**
 * One task of a project, a row of the task table. The screens use the field names below; the
 * getters named after a column (getIdpk, getGoalNum, ...) give DBHelperTask the value of that
 * column.
 */
public class Task {
    // idpk column
    public int taskKey;
    public String name;
    // icon resource id or colour as text
    public String description;
    // goal in minutes
    public long goalNum;
    // position in the project's task list
    public long orderNum;
    public String statusXml;
    // projectIdNum column
    public long projectKey;
    public String typecode;
    // tracked time in ms (tempTotalTimeNum column)
    public long totalTime;
    // deadline in epoch ms, 0 when not set
    public long deadlineNum;
    // finish time in epoch ms, 0 while not finished
    public long finishNum;
    public long expectedStartNum;
    public long iconNum;
    public String color1;
    public String color2;
    public String tag1;
    public String tag2;
    public String tag3;
    public String note1;
    public String note2;
    public String note3;
    public String createDate;
    public String modifyDate;

    // Attached by the screens after loading, never stored: the running entry (null when the
    // task is not running) and the task's project.
    public HistoryEntry latestEntry;
    public Project project;

    public Task() {
    }

    /**
     * The arguments follow the columns of the task table, as DBHelperTask.getTask reads them.
     */
    public Task(int idpk, String name, String description, long goalNum, long orderNum,
                String statusXml, long projectIdNum, String typecode, long tempTotalTimeNum,
                long deadlineNum, long finishNum, long expectedStartNum, long iconNum,
                String color1, String color2, String tag1, String tag2, String tag3,
                String note1, String note2, String note3, String createDate, String modifyDate) {
        this.taskKey = idpk;
        this.name = name;
        this.description = description;
        this.goalNum = goalNum;
        this.orderNum = orderNum;
        this.statusXml = statusXml;
        this.projectKey = projectIdNum;
        this.typecode = typecode;
        this.totalTime = tempTotalTimeNum;
        this.deadlineNum = deadlineNum;
        this.finishNum = finishNum;
        this.expectedStartNum = expectedStartNum;
        this.iconNum = iconNum;
        this.color1 = color1;
        this.color2 = color2;
        this.tag1 = tag1;
        this.tag2 = tag2;
        this.tag3 = tag3;
        this.note1 = note1;
        this.note2 = note2;
        this.note3 = note3;
        this.createDate = createDate;
        this.modifyDate = modifyDate;
    }

    /**
     * Recomputes totalTime from the task's finished history entries and stores it.
     */
    public void updateTotalTime(Context context) {
        long total;
        DBHelperHistory dbHistory = null;
        try {
            dbHistory = new DBHelperHistory(context);
            total = HistoryEntry.totalDuration(dbHistory.getByTasks(String.valueOf(taskKey)));
        } finally {
            if (dbHistory != null) dbHistory.close();
        }
        totalTime = total;

        // The stored row is read again so that only its total changes.
        DBHelperTask dbTask = null;
        try {
            dbTask = new DBHelperTask(context);
            Task stored = dbTask.getTask(taskKey);
            if (stored != null) {
                stored.totalTime = total;
                dbTask.update(stored);
            }
        } finally {
            if (dbTask != null) dbTask.close();
        }
    }

    public void setDeadlineNum(long deadlineNum) {
        this.deadlineNum = deadlineNum;
    }

    public void setFinishNum(long finishNum) {
        this.finishNum = finishNum;
    }

    public int getIdpk() {
        return taskKey;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getGoalNum() {
        return goalNum;
    }

    public long getOrderNum() {
        return orderNum;
    }

    public String getStatusXml() {
        return statusXml;
    }

    public long getProjectIdNum() {
        return projectKey;
    }

    public String getTypecode() {
        return typecode;
    }

    public long getTempTotalTimeNum() {
        return totalTime;
    }

    public long getDeadlineNum() {
        return deadlineNum;
    }

    public long getFinishNum() {
        return finishNum;
    }

    public long getExpectedStartNum() {
        return expectedStartNum;
    }

    public long getIconNum() {
        return iconNum;
    }

    public String getColor1() {
        return color1;
    }

    public String getColor2() {
        return color2;
    }

    public String getTag1() {
        return tag1;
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
