package selmevia.timetracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.michaelflisar.gdprdialog.GDPR;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.util.AppPreferences;
import app.util.HistoryEntry;
import app.util.Project;
import app.util.ReminderNotifier;
import app.util.Task;
import app.util.TimeTotals;

/**
 * Static helpers shared by the screens: set-up, formatting, dialogs, notification and ad checks,
 * and the task and history writes the dialogs need.
 */
public class AppUtils {

    // -- screen set-up --

    /**
     * Notification channel of the tracking summary; getInitChannelId names the one the
     * foreground service posts to first.
     */
    public static String channelId = "tracking";

    public static String getInitChannelId() {
        return "tracking_init";
    }

    /**
     * Every screen runs this first. Preferences are loaded with pref_main's defaults before
     * anything reads them (RateAndUnlockActivity reads firstLaunch and askRate right after), the
     * date formats follow the detected language, and the notification channels exist before any
     * notification or startForeground uses them.
     */
    public static void setupActivity(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.pref_main, false);
        AppPreferences.getInstance(context).loadAll();
        MainActivity.initDateFormats(context, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Low importance: the summary is posted again every second and must not make a sound.
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.notification_working_title), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(getInitChannelId(),
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static int getScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    public static int getScreenHeightDp(Context context) {
        return context.getResources().getConfiguration().screenHeightDp;
    }

    // Tablet widths (600dp and up) count as wide.
    public static boolean isWideScreen(Context context) {
        return getScreenWidthDp(context) >= 600;
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static float pxToSp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // -- links --

    /**
     * Shows summary as a link; a tap opens the whole content in a dialog, at textSizeSp.
     */
    public static void setupContentLink(TextView textView, final String summary, final String content, final Context context, final int textSizeSp) {
        textView.setText(summary);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(summary)
                        .setMessage(content)
                        .setPositiveButton(context.getString(R.string.ok), null)
                        .show();
                TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                if (messageView != null) {
                    messageView.setTextSize(textSizeSp);
                }
            }
        });
    }

    public static void setupUrlLink(TextView textView, final String url, final Context context) {
        textView.setText(url);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // -- notifications and permissions --

    public static boolean requiresNotificationPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean hasNotificationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * NotificationService calls startForeground only up to API 33, so from API 34 on it is started
     * as a plain service; a foreground start without startForeground would crash there.
     */
    public static boolean skipForegroundService() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isMiui() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // The content text names the first running task only; the custom views list them all.
    public static boolean showAllItemsInContent() {
        return false;
    }

    public static boolean hideNotificationTitle() {
        return false;
    }

    /**
     * Shows the tracking notification for the sessions still running, or removes it when none
     * runs.
     */
    public static void refreshTracking(Context context) {
        ArrayList<HistoryEntry> running = new ArrayList<>();
        DBHelperHistory dbHistory = null;
        DBHelperProject dbProject = null;
        DBHelperTask dbTask = null;
        try {
            dbHistory = new DBHelperHistory(context);
            dbProject = new DBHelperProject(context);
            dbTask = new DBHelperTask(context);
            for (HistoryEntry entry : dbHistory.getAll()) {
                if (entry.endTime == 0) {
                    entry.project = dbProject.getProject((int) entry.projectKey);
                    entry.task = dbTask.getTask((int) entry.taskKey);
                    running.add(entry);
                }
            }
        } finally {
            if (dbHistory != null) dbHistory.close();
            if (dbProject != null) dbProject.close();
            if (dbTask != null) dbTask.close();
        }
        if (running.isEmpty()) {
            ReminderNotifier.removeNotification(context);
        } else {
            ReminderNotifier.updateNotifications(context, running, false);
        }
    }

    // -- rate, restore and ads --

    // The rate prompt counts its days from the stored base time; the first start stores it.
    public static long getRateBaseTime(Context context) {
        if (AppPreferences.lastTimeOpenStoreTime == 0) {
            AppPreferences.getInstance(context).setLastTimeOpenStoreTime(System.currentTimeMillis());
        }
        return AppPreferences.lastTimeOpenStoreTime;
    }

    public static long daysBetween(Date later, Date earlier) {
        return (later.getTime() - earlier.getTime()) / DateUtils.DAY_IN_MILLIS;
    }

    // This build is sold through a store, so it may ask to be rated there.
    public static boolean canRate() {
        return true;
    }

    public static boolean shouldAskRate(Context context) {
        return canRate();
    }

    // Past purchases are looked up in the store until the full app is recorded as bought.
    public static boolean shouldRestoreOrders(Context context) {
        return !AppPreferences.buyFullApp;
    }

    // Purchases are checked by the callers; this is the build's own ad switch.
    public static boolean canShowAds(Context context) {
        return config.AdConfig.USE_ADS;
    }

    // True when ads may show, as EditProjectActivity reads it.
    public static boolean hasAdFreeAccess(Context context) {
        return canShowAds(context);
    }

    // After a purchase no ad will come, so the ad space is given back.
    public static boolean shouldHideAdSpace(Context context) {
        return AppPreferences.buyFullApp || AppPreferences.buyRemoveAd;
    }

    // The banner keeps the fixed 50dp height its layout is given.
    public static boolean useAdaptiveBanner() {
        return false;
    }

    // Forgets the stored consent, so the consent dialog is asked again.
    public static void resetConsentPrefs(Context context) {
        GDPR.getInstance().resetConsent();
    }

    // -- durations --

    // Milliseconds as hours:minutes:seconds, e.g. 3,723,000 gives "01:02:03".
    public static String formatElapsed(Context context, long millis) {
        long seconds = millis / DateUtils.SECOND_IN_MILLIS;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    // Milliseconds as hours:minutes, e.g. 3,723,000 gives "01:02".
    public static String formatDurationShort(Context context, long millis) {
        long minutes = millis / DateUtils.MINUTE_IN_MILLIS;
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * The entry's length, or "-" while it runs (no end time yet).
     */
    public static String formatDuration(Context context, HistoryEntry entry) {
        if (entry.endTime <= 0) {
            return "-";
        }
        return formatElapsed(context, entry.endTime - entry.startTime);
    }

    /**
     * Minutes in unit "m", "h" or "d" (an empty unit picks one from the size), with at most one
     * decimal, e.g. 90 in "h" gives "1.5". A goal also gets its unit label: "1.5h".
     */
    public static String formatDuration(Context context, long minutes, String unit, boolean isGoal) {
        if (TextUtils.isEmpty(unit)) {
            unit = (minutes >= 60 * 24) ? "d" : ((minutes >= 60) ? "h" : "m");
        }
        DecimalFormat decimal = new DecimalFormat("0.#");
        String value;
        if (unit.equals("d")) {
            value = decimal.format(minutes / (60.0 * 24.0));
        } else if (unit.equals("h")) {
            value = decimal.format(minutes / 60.0);
        } else {
            value = String.valueOf(minutes);
        }
        return isGoal ? value + unitLabel(context, unit) : value;
    }

    // The unit letters are shown as they are.
    public static String unitLabel(Context context, String unit) {
        return unit;
    }

    /**
     * Time left until the given moment, signed: "+2d 3h" ahead, "-45m" past.
     */
    public static String formatSignedDuration(Context context, long time) {
        long difference = time - System.currentTimeMillis();
        long minutes = Math.abs(difference) / DateUtils.MINUTE_IN_MILLIS;
        String text;
        if (minutes >= 60 * 24) {
            text = (minutes / (60 * 24)) + "d " + ((minutes / 60) % 24) + "h";
        } else if (minutes >= 60) {
            text = (minutes / 60) + "h " + (minutes % 60) + "m";
        } else {
            text = minutes + "m";
        }
        return (isPast(time) ? "-" : "+") + text;
    }

    // True once the given moment has passed.
    public static boolean isPast(long time) {
        return time - System.currentTimeMillis() < 0;
    }

    // Spent minutes against the goal, as on the project tab: "0.8 / 2h".
    public static String getTaskSubtitle(Context context, long goalMinutes, long spentMinutes) {
        String unit = (goalMinutes >= 60) ? "h" : "m";
        return formatDuration(context, spentMinutes, unit, false) + " / " + formatDuration(context, goalMinutes, "", true);
    }

    // -- dates --

    public static String formatDate(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatTime(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatDateTime(Context context, long time) {
        return formatDate(context, time) + " " + formatTime(context, time);
    }

    public static String formatArchiveDate(Context context, long time) {
        return context.getString(R.string.archived_at, formatDateTime(context, time));
    }

    // Uses the month title format that initDateFormats builds for the language.
    public static String formatMonthYear(Context context, long time) {
        return MainActivity.monthYearFormat.format(new Date(time));
    }

    /**
     * The date (datePart) or time of the entry's start or end, or "-" when that time is not set,
     * as for the end of a running entry.
     */
    public static String formatHistoryTime(Context context, HistoryEntry entry, boolean isStart, boolean datePart) {
        long time = isStart ? entry.startTime : entry.endTime;
        if (time <= 0) {
            return "-";
        }
        return datePart ? formatDate(context, time) : formatTime(context, time);
    }

    /**
     * The first and last second of the day, in the layout the DB helpers write createDate with,
     * so the strings compare with it as text.
     */
    public static String toStartDateString(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time)) + " 00:00:00";
    }

    public static String toEndDateString(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time)) + " 23:59:59";
    }

    // Reads a createDate text; one that cannot be read gives the epoch.
    public static Date parseDate(String text) {
        if (text == null) {
            return new Date(0);
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    public static void updateDateLabel(Context context, long time, TextView dateLabel) {
        dateLabel.setText(formatDate(context, time));
    }

    // The time of day, and how far it is from now ("in 3 hours", "2 days ago").
    public static void updateTimeLabels(Context context, long time, TextView timeLabel, TextView rangeLabel) {
        timeLabel.setText(formatTime(context, time));
        rangeLabel.setText(DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
    }

    // The picked hour and minute on the day of base (today when base is 0).
    public static long computeTimeFromPickers(NumberPicker hourPicker, NumberPicker minutePicker, long base) {
        Calendar calendar = Calendar.getInstance();
        if (base != 0) {
            calendar.setTimeInMillis(base);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        calendar.set(Calendar.MINUTE, minutePicker.getValue());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static void logCalendar(Context context, Calendar calendar, String prefix) {
        Log.d("Timetracker", prefix + formatDateTime(context, calendar.getTimeInMillis()));
    }

    // -- calendar (the contribution chart runs Sunday to Saturday) --

    /**
     * The chart is built backwards from its newest day, so a period starts there on the Saturday
     * that closes the week. Returns that Saturday of the given day's week.
     */
    public static Calendar getEndOfWeek(Calendar calendar) {
        Calendar result = (Calendar) calendar.clone();
        result.add(Calendar.DAY_OF_YEAR, Calendar.SATURDAY - result.get(Calendar.DAY_OF_WEEK));
        return result;
    }

    public static Calendar getEndOfThisWeek() {
        return getEndOfWeek(Calendar.getInstance());
    }

    // Local midnight of the given day.
    public static Calendar getCalendarFor(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static boolean isWeekStart(long time) {
        return getDayOfWeek(time) == Calendar.SUNDAY;
    }

    public static boolean isMonthStart(long time) {
        return getDayOfMonth(time) == 1;
    }

    public static int getDayOfMonth(long time) {
        return getCalendarFor(time).get(Calendar.DAY_OF_MONTH);
    }

    // 1 is Sunday, 7 Saturday.
    public static int getDayOfWeek(long time) {
        return getCalendarFor(time).get(Calendar.DAY_OF_WEEK);
    }

    public static boolean isToday(long time) {
        return isSameDay(time, System.currentTimeMillis());
    }

    public static boolean isSameDay(long time1, long time2) {
        return getCalendarFor(time1).getTimeInMillis() == getCalendarFor(time2).getTimeInMillis();
    }

    // -- colours (stored as the colour int in text, "" when none was picked) --

    public static int parseColour(String colour) {
        if (colour == null) {
            return Color.BLACK;
        }
        try {
            return adjustColor(Integer.parseInt(colour.trim()));
        } catch (NumberFormatException e) {
            return Color.BLACK;
        }
    }

    // Full opacity, so text in the colour always shows.
    public static int adjustColor(int color) {
        return color | 0xFF000000;
    }

    // -- data --

    // The running entry of the task, or null when nothing runs.
    public static HistoryEntry getRunningEntry(Context context, int projectKey, int taskKey) {
        DBHelperHistory dbHelper = null;
        try {
            dbHelper = new DBHelperHistory(context);
            return dbHelper.findRunningEntry(projectKey, taskKey);
        } finally {
            if (dbHelper != null) dbHelper.close();
        }
    }

    /**
     * Stores a new task at the end of the task order and returns its row id, or -1.
     */
    public static long insertTask(Context context, String name, String description, long goalMinutes, long deadline, int projectKey, long finished) {
        DBHelperTask dbHelper = null;
        try {
            dbHelper = new DBHelperTask(context);
            Task task = new Task();
            task.name = name;
            task.description = description;
            task.goalNum = goalMinutes;
            task.deadlineNum = deadline;
            task.finishNum = finished;
            task.projectKey = projectKey;
            task.orderNum = dbHelper.getNextOrderNum();
            return dbHelper.insert(task);
        } finally {
            if (dbHelper != null) dbHelper.close();
        }
    }

    public static long insertTask(Context context, String name, String description, long goalMinutes, int projectKey) {
        return insertTask(context, name, description, goalMinutes, 0, projectKey, 0);
    }

    /**
     * Stores a new project at the end of the list, with one task of the same name that carries
     * the goal, deadline, finish time and icon. Returns the project, or null if it was not stored.
     */
    public static Project createProject(Activity activity, String name, String description, long goalMinutes, long deadline, Integer iconResId, long finished) {
        Project project = new Project();
        project.name = name;
        project.notes = description;
        project.typecode = "";
        project.colour = "";
        project.tagLine = "";
        project.goalNum = goalMinutes;
        DBHelperProject dbHelper = null;
        try {
            dbHelper = new DBHelperProject(activity);
            project.orderNum = dbHelper.getNextOrderNum();
            long projectId = dbHelper.insertProject(project);
            if (projectId == -1L) {
                return null;
            }
            project.projectKey = (int) projectId;
        } finally {
            if (dbHelper != null) dbHelper.close();
        }
        insertTask(activity, name, iconResId == null ? "" : "" + iconResId, goalMinutes, deadline, project.projectKey, finished);
        return project;
    }

    public static void createProjectEntry(Activity activity, String name, String description, long goalMinutes, Integer iconResId) {
        createProject(activity, name, description, goalMinutes, 0, iconResId, 0);
    }

    // Copies everything and closes both streams.
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }

    // -- plain dialogs --

    public static void showConfirmDialog(Context context, String title, String message, String positive, String negative,
                                         DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .show();
    }

    public static void showConfirmDialog(Context context, String title, String positive, String negative,
                                         final Runnable onPositive, final Runnable onNegative, View content) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(positive, runOnClick(onPositive))
                .setNegativeButton(negative, runOnClick(onNegative))
                .show();
    }

    public static void showSessionEndDialog(Context context, String title, String ok, String cancel, String delete,
                                            Runnable onOk, Runnable onCancel, Runnable onDelete, View content) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(ok, runOnClick(onOk))
                .setNegativeButton(cancel, runOnClick(onCancel))
                .setNeutralButton(delete, runOnClick(onDelete))
                .show();
    }

    private static DialogInterface.OnClickListener runOnClick(final Runnable action) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (action != null) {
                    action.run();
                }
            }
        };
    }

    // content gets paddingDp on every side.
    public static AlertDialog showViewDialog(Context context, String title, String positive, String negative,
                                             DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
                                             int paddingDp, View content) {
        int padding = (int) dpToPx(context, paddingDp);
        content.setPadding(padding, padding, padding, padding);
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .show();
    }

    // The buttons read the choice from the dialog's list view.
    public static void showSingleChoiceDialog(Context context, String title, String positive, String negative,
                                              DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
                                              String[] items, int checkedItem) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, checkedItem, null)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .show();
    }

    public static void showMultiChoiceDialog(Context context, String title, String positive, String negative, String neutral,
                                             DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
                                             DialogInterface.OnClickListener neutralListener, String[] items, boolean[] checkedItems,
                                             DialogInterface.OnMultiChoiceClickListener multiChoiceListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMultiChoiceItems(items, checkedItems, multiChoiceListener)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .setNeutralButton(neutral, neutralListener)
                .show();
    }

    /**
     * Picks the date of the range's start or end; its time of day stays as it was, so a search
     * range keeps running from 00:00 to 23:59:59.999.
     */
    public static void showDatePicker(final Context context, final TimeTotals range, final boolean isStart,
                                      final TextView startView, final TextView endView, final Runnable onChanged) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(isStart ? range.startMillis : range.endMillis);
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                if (isStart) {
                    range.startMillis = calendar.getTimeInMillis();
                    startView.setText(formatDate(context, range.startMillis));
                } else {
                    range.endMillis = calendar.getTimeInMillis();
                    endView.setText(formatDate(context, range.endMillis));
                }
                if (onChanged != null) {
                    onChanged.run();
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    // Picks the time of day of the range's start or end.
    private static void showTimePicker(final Context context, final TimeTotals range, final boolean isStart, final TextView timeView) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(isStart ? range.startMillis : range.endMillis);
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                if (isStart) {
                    range.startMillis = calendar.getTimeInMillis();
                } else {
                    range.endMillis = calendar.getTimeInMillis();
                }
                timeView.setText(formatTime(context, calendar.getTimeInMillis()));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(context)).show();
    }

    // -- task and history dialogs --

    /**
     * The task dialog's view: name, and the goal as hours and minutes.
     */
    private static View inflateTaskView(Context context, String name, long goalMinutes) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_task, null);
        ((EditText) view.findViewById(R.id.txtTaskName)).setText(name);
        NumberPicker hourPicker = (NumberPicker) view.findViewById(R.id.numberPickerHour);
        NumberPicker minutePicker = (NumberPicker) view.findViewById(R.id.numberPickerMinute);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(999);
        hourPicker.setValue((int) (goalMinutes / 60));
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue((int) (goalMinutes % 60));
        return view;
    }

    // Name and goal only, without tabs or deadline.
    private static View inflateGoalView(Context context, String name, long goalMinutes) {
        View view = inflateTaskView(context, name, goalMinutes);
        view.findViewById(R.id.tabLayout).setVisibility(View.GONE);
        view.findViewById(R.id.btnDeadline).setVisibility(View.GONE);
        return view;
    }

    /**
     * Tabs for name, goal and deadline, each showing its page. The goal pickers and the deadline
     * dialog write into source, which the save listener copies from.
     */
    private static TabLayout bindTaskTabs(final Context context, View view, final Task source, int tab, final boolean schedule) {
        final NumberPicker hourPicker = (NumberPicker) view.findViewById(R.id.numberPickerHour);
        final NumberPicker minutePicker = (NumberPicker) view.findViewById(R.id.numberPickerMinute);
        NumberPicker.OnValueChangeListener goalListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                source.goalNum = hourPicker.getValue() * 60L + minutePicker.getValue();
            }
        };
        hourPicker.setOnValueChangedListener(goalListener);
        minutePicker.setOnValueChangedListener(goalListener);

        final Button deadlineButton = (Button) view.findViewById(R.id.btnDeadline);
        if (source.deadlineNum == 0) {
            deadlineButton.setText(context.getString(R.string.not_set_2));
        } else {
            deadlineButton.setText(formatDateTime(context, source.deadlineNum));
        }
        deadlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeadlineDialog(context, source, deadlineButton, schedule);
            }
        });

        final View[] pages = {view.findViewById(R.id.txtTaskName), view.findViewById(R.id.goalLayout), deadlineButton};
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.task_dialog_name));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.duration));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.task_dialog_deadline));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab selected) {
                showPage(pages, selected.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab unselected) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab reselected) {
            }
        });
        showPage(pages, tab);
        tabLayout.getTabAt(tab).select();
        return tabLayout;
    }

    private static void showPage(View[] pages, int index) {
        for (int i = 0; i != pages.length; i++) {
            pages[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Deadline of target: date and time are picked on a copy, which Set copies over (Clear sets
     * it to 0), then valueButton shows the result. A new task gets the Schedule buttons, an
     * existing one the DateTimeReset buttons.
     */
    private static void showDeadlineDialog(Context context, Task target, Button valueButton, boolean schedule) {
        Task picked = new Task();
        picked.deadlineNum = (target.deadlineNum != 0) ? target.deadlineNum : System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(picked.deadlineNum);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_deadline, null);
        TextView dateLabel = (TextView) view.findViewById(R.id.tvDate);
        TextView timeLabel = (TextView) view.findViewById(R.id.tvTime);
        TextView rangeLabel = (TextView) view.findViewById(R.id.tvRange);
        updateDateLabel(context, picked.deadlineNum, dateLabel);
        updateTimeLabels(context, picked.deadlineNum, timeLabel, rangeLabel);
        dateLabel.setOnClickListener(new DatePickerClickListener(calendar, picked, context, dateLabel, timeLabel, rangeLabel));
        timeLabel.setOnClickListener(new TimePickerClickListener(context, calendar, picked, dateLabel, timeLabel, rangeLabel));

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.task_dialog_deadline))
                .setView(view)
                .setPositiveButton(context.getString(R.string.ok), null)
                .setNegativeButton(context.getString(R.string.cancel), null)
                .setNeutralButton(context.getString(R.string.task_dialog_clear), null)
                .create();
        if (schedule) {
            dialog.setOnShowListener(new ScheduleDialogListener(target, picked, valueButton, context, dialog));
        } else {
            dialog.setOnShowListener(new DateTimeResetDialogListener(target, picked, valueButton, context, dialog));
        }
        dialog.show();
    }

    // OK and Cancel without a listener of their own; the show listener wires them.
    private static AlertDialog createSaveDialog(Context context, int titleResId, View view) {
        return new AlertDialog.Builder(context)
                .setTitle(context.getString(titleResId))
                .setView(view)
                .setPositiveButton(context.getString(R.string.ok), null)
                .setNegativeButton(context.getString(R.string.cancel), null)
                .create();
    }

    /**
     * Edits a task's name, goal and deadline, opening on tab (0 name, 1 goal). fragment may be
     * null; a TaskFragment is reloaded after saving.
     */
    public static void openTaskDialog(Activity activity, Task task, Object fragment, int tab) {
        Task source = new Task();
        source.goalNum = task.goalNum;
        source.deadlineNum = task.deadlineNum;
        source.finishNum = task.finishNum;

        View view = inflateTaskView(activity, task.name, task.goalNum);
        TabLayout tabLayout = bindTaskTabs(activity, view, source, tab, false);
        // The save listener writes the icon tag back into description, so the tag carries the current
        // one.
        ImageView iconView = new ImageView(activity);
        try {
            iconView.setTag(Integer.valueOf(task.description));
        } catch (NumberFormatException e) {
            iconView.setTag(null);
        }

        AlertDialog dialog = createSaveDialog(activity, R.string.edit_task, view);
        dialog.setOnShowListener(new TaskSaveDialogListener((EditText) view.findViewById(R.id.txtTaskName), tabLayout,
                activity, iconView, task, source, fragment, dialog));
        dialog.show();
    }

    /**
     * Edits a task's name and goal from the project editor's task list. The dialog has no tabs,
     * so tab is not used.
     */
    public static void showEditTaskDialog(EditProjectActivity activity, Task task, TaskFragment fragment, int tab) {
        View view = inflateGoalView(activity, task.name, task.goalNum);
        AlertDialog dialog = createSaveDialog(activity, R.string.edit_task, view);
        dialog.setOnShowListener(new TaskDurationDialogListener((EditText) view.findViewById(R.id.txtTaskName), activity,
                (NumberPicker) view.findViewById(R.id.numberPickerMinute), (NumberPicker) view.findViewById(R.id.numberPickerHour),
                task, fragment, dialog));
        dialog.show();
    }

    /**
     * Adds a task to the project from the project tab: name, goal and deadline. Within the free
     * task limit only, unless the full app is bought; over it the limit dialog offers the upgrade.
     */
    public static void openAddTask(Activity activity, int projectKey) {
        if (activity == null) {
            return;
        }
        if (!EditProjectActivity.isWithinTaskLimit(activity, projectKey) && !AppPreferences.buyFullApp) {
            if (App.mainActivity != null) {
                App.mainActivity.showTaskLimitDialog();
            }
            return;
        }
        Task source = new Task();
        View view = inflateTaskView(activity, "", 0);
        TabLayout tabLayout = bindTaskTabs(activity, view, source, 0, true);

        AlertDialog dialog = createSaveDialog(activity, R.string.add_task, view);
        // The listener asks for an option button and an icon view that this dialog does not show.
        dialog.setOnShowListener(new TaskProjectDialogListener((EditText) view.findViewById(R.id.txtTaskName), tabLayout,
                activity, new RadioButton(activity), source, new ImageView(activity), projectKey, dialog));
        dialog.show();
    }

    /**
     * Adds a task with a name and goal from the project editor, which checks the task limit
     * first.
     */
    public static void openAddTaskInEditor(EditProjectActivity activity, int projectKey) {
        View view = inflateGoalView(activity, "", 0);
        AlertDialog dialog = createSaveDialog(activity, R.string.add_task, view);
        dialog.setOnShowListener(new ProjectEditDialogListener((EditText) view.findViewById(R.id.txtTaskName), activity,
                (NumberPicker) view.findViewById(R.id.numberPickerHour), (NumberPicker) view.findViewById(R.id.numberPickerMinute),
                projectKey, dialog));
        dialog.show();
    }

    /**
     * Adds a finished history entry to the task by hand ("add static history"): start and end,
     * an hour apart up to now at first, and a note.
     */
    public static void showAddHistoryDialog(final Context context, Task task, Project project) {
        final TimeTotals range = new TimeTotals();
        range.endMillis = System.currentTimeMillis();
        range.startMillis = range.endMillis - DateUtils.HOUR_IN_MILLIS;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_add_history, null);
        ((TextView) view.findViewById(R.id.tvTaskName)).setText(task.name);
        final TextView startDateView = (TextView) view.findViewById(R.id.tvStartDate);
        final TextView startTimeView = (TextView) view.findViewById(R.id.tvStartTime);
        final TextView endDateView = (TextView) view.findViewById(R.id.tvEndDate);
        final TextView endTimeView = (TextView) view.findViewById(R.id.tvEndTime);
        startDateView.setText(formatDate(context, range.startMillis));
        startTimeView.setText(formatTime(context, range.startMillis));
        endDateView.setText(formatDate(context, range.endMillis));
        endTimeView.setText(formatTime(context, range.endMillis));
        View.OnClickListener pickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == startDateView || v == endDateView) {
                    showDatePicker(context, range, v == startDateView, startDateView, endDateView, null);
                } else {
                    showTimePicker(context, range, v == startTimeView, (TextView) v);
                }
            }
        };
        startDateView.setOnClickListener(pickListener);
        startTimeView.setOnClickListener(pickListener);
        endDateView.setOnClickListener(pickListener);
        endTimeView.setOnClickListener(pickListener);

        AlertDialog dialog = createSaveDialog(context, R.string.add_history, view);
        dialog.setOnShowListener(new HistoryEntryDialogListener(range, (EditText) view.findViewById(R.id.txtNote),
                task, context, project, dialog));
        dialog.show();
    }
}
