package selmevia.timetracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import app.util.AppPreferences;
import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

/**
 * Shared by the tests: the app's statics reset, the main screen started and paused, test data
 * written through the app's DB helpers the way the app writes it, and screen reading.
 */
final class TestData {

    private TestData() {
    }

    /**
     * The app's statics as a new process has them (the stored preferences stay), but with the rate
     * prompt off so that it covers no screen; a test sets what it is about after this.
     */
    static void reset() {
        App.mainActivity = null;
        NotificationService.instance = null;
        AppPreferences.instance = null;
        AppPreferences.firstLaunch = true;
        AppPreferences.askRate = false;
        AppPreferences.lastTimeOpenStoreTime = 0;
        AppPreferences.buyFullApp = false;
        AppPreferences.buyRemoveAd = false;
        AppPreferences.outsideEea = true;
        AppPreferences.birthdateTimestamp = Long.MAX_VALUE;
        AppPreferences.historyFilterDateRangeIndex = 2;
        AppPreferences.lastHistory2TagSelection = "";
        AppPreferences.weekStartIndex = 0;
        AppPreferences.calendarExpandIndex = 1;
        AppPreferences.calendarShowArchived = false;
        AppPreferences.fabModeIndex = 0;
        AppPreferences.showCompletedTaskInHomePage = true;
        AppPreferences.showNotification = false;
    }

    /** The statics live on between tests: each test starts and ends on reset(); its main screens are paused after it. */
    static final class Reset extends ExternalResource {
        @Override
        protected void before() {
            today = Calendar.getInstance();
            reset();
        }

        @Override
        protected void after() {
            pauseMains();
            reset();
        }
    }

    private static final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    static MainActivity startMain() {
        return startMain(null);
    }

    static MainActivity startMain(Intent intent) {
        return startMainController(intent).get();
    }

    static ActivityController<MainActivity> startMainController(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mains.add(controller);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    // Pausing stops the project tab's one-second clock, whose ticks would reach the next test
    // (a destroyed screen's clock has stopped already).
    static void pauseMains() {
        for (ActivityController<MainActivity> controller : mains) {
            if (!controller.get().isDestroyed()) controller.pause();
        }
        mains.clear();
    }

    /** The row at position on the Projects tab, as laid out. */
    static View row(MainActivity main, int position) {
        return main.projectFragment.recyclerView.getChildAt(position);
    }

    /** The Projects tab's row at position, bound as the list binds it (only some fit on the screen). */
    static View boundRow(ProjectFragment fragment, int position) {
        ProjectFragment.ProjectAdapter.ProjectViewHolder holder =
                fragment.adapter.createViewHolder(fragment.recyclerView, fragment.adapter.getItemViewType(position));
        fragment.adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Drops a fragment's view and makes a new one, as a tab pager does with a page that leaves and comes back. */
    static void remakeView(Fragment fragment) {
        FragmentManager manager = fragment.getParentFragmentManager();
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog latest() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void clickLatest(int button) {
        latest().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Measures and lays out the screen at 1080 x 1920 px. */
    static View layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        layout(root, 1920);
        return root;
    }

    static void layout(View root, int height) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, height);
    }

    static Project project(Context context, String name, String tags, long archivedAt) {
        Project project = new Project();
        project.name = name;
        project.notes = "";
        project.typecode = "";
        project.colour = "";
        project.tagLine = tags;
        project.archivedNum = archivedAt;
        DBHelperProject db = new DBHelperProject(context);
        try {
            project.orderNum = db.getNextOrderNum();
            project.projectKey = (int) db.insertProject(project);
        } finally {
            db.close();
        }
        return project;
    }

    static List<Project> activeProjects(Context context) {
        DBHelperProject db = new DBHelperProject(context);
        List<Project> projects = db.getProjectsByArchived(false);
        db.close();
        return projects;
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

    /** Stores a session (end 0 while it runs) with its keys and note as the app stores them; totals stay as they are. */
    static HistoryEntry addEntry(Context context, long projectKey, long taskKey, long start, long end, String note) {
        HistoryEntry entry = new HistoryEntry(0);
        entry.startTime = start;
        entry.endTime = end;
        entry.note = note;
        entry.projectKey = projectKey;
        entry.taskKey = taskKey;
        DBHelperHistory db = new DBHelperHistory(context);
        try {
            entry.itemKey = (int) db.addEntry(entry);
        } finally {
            db.close();
        }
        return entry;
    }

    /** Adds a session as the add-history dialog does, then recomputes the totals. */
    static HistoryEntry entry(Context context, Project project, Task task, long start, long end, String note) {
        HistoryEntry entry = addEntry(context, task.projectKey, task.taskKey, start, end, note);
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
    /** The day at() counts back from: taken once a test, so a test that runs over midnight keeps one today. */
    private static Calendar today;

    static long at(int daysAgo, int hour, int minute) {
        Calendar c = (Calendar) today.clone();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The first view under view (itself included, depth first, hidden ones too) that matches, or null. */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the visible TextViews under view, in screen order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The same texts as one string, a line each, for finding a text within them. */
    static String screenText(View view) {
        return String.join("\n", texts(view));
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
