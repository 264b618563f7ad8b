package selmevia.timetracker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.util.AppPreferences;
import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

/**
 * Test data written through the app's DB helpers the way the app writes it, and screen reading.
 */
final class HistoryData {

    private HistoryData() {
    }

    /** The static preference fields the history screens read, at their defaults. */
    static void resetPreferences() {
        App.mainActivity = null;
        AppPreferences.instance = null;
        AppPreferences.buyFullApp = false;
        AppPreferences.historyFilterDateRangeIndex = 2;
        AppPreferences.lastHistory2TagSelection = "";
        AppPreferences.weekStartIndex = 0;
        AppPreferences.calendarExpandIndex = 1;
        AppPreferences.calendarShowArchived = false;
    }

    static Project project(Context context, String name, String tags, long archivedAt) {
        Project project = new Project();
        project.name = name;
        project.notes = "";
        project.description = "";
        project.colour = "";
        project.tagLine = tags;
        project.sortOrder = archivedAt;
        DBHelperProject db = new DBHelperProject(context);
        try {
            project.createdTime = db.getNextOrderNum();
            project.projectKey = (int) db.insertProject(project);
        } finally {
            db.close();
        }
        return project;
    }

    static Task task(Context context, Project project, String name) {
        long id = AppUtils.insertTask(context, name, "", 60, project.projectKey);
        DBHelperTask db = new DBHelperTask(context);
        try {
            return db.getTask((int) id);
        } finally {
            db.close();
        }
    }

    /** Adds a session as the add-history dialog does, then recomputes the totals. */
    static HistoryEntry entry(Context context, Project project, Task task, long start, long end, String note) {
        HistoryEntry entry = new HistoryEntry(0);
        entry.startTime = start;
        entry.endTime = end;
        entry.tag = note;
        entry.elapsedTime = task.projectKey;
        entry.pausedTime = task.taskKey;
        DBHelperHistory db = new DBHelperHistory(context);
        try {
            entry.itemKey = (int) db.addEntry(entry);
        } finally {
            db.close();
        }
        project.updateTotalTime(context);
        task.updateTotalTime(context);
        return entry;
    }

    static HistoryEntry stored(Context context, int itemKey) {
        DBHelperHistory db = new DBHelperHistory(context);
        try {
            return db.getEntry(itemKey);
        } finally {
            db.close();
        }
    }

    /** Local time daysAgo days before today at hour:minute. */
    static long at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The texts of the visible TextViews under view, in screen order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
