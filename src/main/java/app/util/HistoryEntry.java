package app.util;

import java.util.List;

/**
 * One tracked session, a row of the history table; each field is kept in the column of its name
 * (startTime and endTime in startNum and endNum, taskKey and projectKey in taskNum and projectNum).
 * endTime is 0 while the session is running.
 */
public class HistoryEntry {
    public int itemKey;
    public long startTime;
    public long endTime;
    public long taskKey;
    public long projectKey;
    public String person;
    public String location;
    public String review;
    // the user's note
    public String note;
    public String tag;
    public String createDate;
    public String modifyDate;

    // Attached by the screens after loading, never stored.
    public Project project;
    public Task task;

    public HistoryEntry(int itemKey) {
        this.itemKey = itemKey;
    }

    public HistoryEntry(int itemKey, long startTime, long endTime, long taskKey, long projectKey,
                        String person, String location, String review, String note, String tag,
                        String createDate, String modifyDate) {
        this.itemKey = itemKey;
        this.startTime = startTime;
        this.endTime = endTime;
        this.taskKey = taskKey;
        this.projectKey = projectKey;
        this.person = person;
        this.location = location;
        this.review = review;
        this.note = note;
        this.tag = tag;
        this.createDate = createDate;
        this.modifyDate = modifyDate;
    }

    /** The summed durations of the finished entries (both times set); running ones add nothing. */
    public static long totalDuration(List<HistoryEntry> entries) {
        long total = 0;
        for (HistoryEntry entry : entries) {
            if (entry.startTime > 0 && entry.endTime > 0) {
                total += entry.endTime - entry.startTime;
            }
        }
        return total;
    }

    public int getItemKey() {
        return itemKey;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getTaskKey() {
        return taskKey;
    }

    public long getProjectKey() {
        return projectKey;
    }

    public String getPerson() {
        return person;
    }

    public String getLocation() {
        return location;
    }

    public String getReview() {
        return review;
    }

    public String getNote() {
        return note;
    }

    public String getTag() {
        return tag;
    }
}
