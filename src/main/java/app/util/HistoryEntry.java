package app.util;

import java.util.List;

/**
 * One tracked session, a row of the history table. The keys of its task and project travel in
 * pausedTime and elapsedTime, and the user's note in tag (the note column), as DBHelperHistory
 * writes and reads them. endTime is 0 while the session is running.
 */
public class HistoryEntry {
    public int itemKey;
    public long startTime;
    public long endTime;
    // the task key (taskNum column)
    public long pausedTime;
    // the project key (projectNum column)
    public long elapsedTime;
    public String title;
    public String notes;
    public String category;
    // the user's note (note column)
    public String tag;
    public String colour;
    public String status;
    public String label;

    // Attached by the screens after loading, never stored.
    public Project project;
    public Task task;

    public HistoryEntry(int itemKey) {
        this.itemKey = itemKey;
    }

    public HistoryEntry(int itemKey, long startTime, long endTime, long pausedTime, long elapsedTime,
                        String title, String notes, String category, String tag, String colour,
                        String status, String label) {
        this.itemKey = itemKey;
        this.startTime = startTime;
        this.endTime = endTime;
        this.pausedTime = pausedTime;
        this.elapsedTime = elapsedTime;
        this.title = title;
        this.notes = notes;
        this.category = category;
        this.tag = tag;
        this.colour = colour;
        this.status = status;
        this.label = label;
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

    public long getPausedTime() {
        return pausedTime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public String getTitle() {
        return title;
    }

    public String getNotes() {
        return notes;
    }

    public String getCategory() {
        return category;
    }

    public String getTag() {
        return tag;
    }

    public String getColour() {
        return colour;
    }
}
