/*
 * Shows one stored time-tracking history entry, lets the user switch into edit mode to change its
 * start, end, duration and note, and writes the changes back to the database. onCreate reads the
 * entry id from the launching Intent and loads the entry together with its project and task. Only
 * when all three load does it build the layout; otherwise it finishes as cancelled. The date, time
 * and duration listeners edit the shared history object in place and set dirty, and back, up and
 * the save button then persist it through updateHistory. While the entry is still running, edits
 * are redirected to a dialog that stops the session first.
 */
package selmevia.timetracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ads.AdConfig;
import app.util.AppPreferences;
import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class EditHistoryActivity extends AdActivity
{

    public HistoryFragment2 adHelper;

    public static final int MODE_ADD = 0;

    public static final int MODE_EDIT = 1;

    /**
     * Starts as MODE_ADD. readIntentExtras switches it to MODE_EDIT when an id is passed, and
     * updateHistory writes only in MODE_EDIT.
     */
    public int mode = EditHistoryActivity.MODE_ADD;

    /**
     * The entry being shown. Every picker and dialog listener edits this object directly, and
     * nothing reaches the database until updateHistory runs.
     */
    public HistoryEntry history = null;

    /**
     * The entry's owning project, loaded from its projectKey. Its total time is recomputed after a
     * save or delete.
     */
    public Project project = null;

    /**
     * The entry's task, loaded from its taskKey. Its total time is recomputed after a save or
     * delete when it is not null.
     */
    public Task task = null;

    public TextView projectNameView;

    public TextView taskNameView;

    public TextView startDateView;

    public TextView endDateView;

    public TextView startTimeView;

    public TextView endTimeView;

    public EditText noteField;

    public ScrollView scrollView;

    public TextView totalTimeView;

    public ImageView durationButton;

    public TextView inProgressView;

    public LinearLayout startTimeLayout;

    public LinearLayout endTimeLayout;

    public FloatingActionButton saveFab;

    /**
     * True once any field of history has changed since loading or since the last save. While it is
     * false, back, up and the save button finish without writing.
     */
    public boolean dirty = false;

    /**
     * Null until onCreateOptionsMenu has run, which is why updateMenuItem checks it.
     */
    public MenuItem editMenuItem;

    /**
     * Read from the duration_start extra; when true, the duration dialog opens once, right after
     * the layout is built.
     */
    public boolean startDurationOnCreate = false;

    /**
     * Current view state: false shows the entry read-only, and true enables the pickers, the note
     * and the save button.
     */
    public boolean editing = false;

    /**
     * The order matters. Views must be inflated before bindViews looks them up, saveFab must exist
     * before setEditing toggles it, and the automatic duration click needs the listener that
     * bindViews attaches.
     */
    public final void initLayout()
    {
        setContentView(R.layout.activity_history_edit);
        setupActionBar();
        bindViews();
        bindSaveButton();
        performDurationClickIfRequested();
        setEditing(false);
    }

    /**
     * Deletes the entry and recomputes the project and task totals so they no longer count it. It
     * then reports RESULT_OK, refreshes the main screen's project and history tabs and closes.
     * Nothing happens when no entry is loaded.
     */
    public final void deleteHistory()
    {
        if (this.history != null)
        {
            DBHelperHistory db = null;
            try
            {
                db = new DBHelperHistory(EditHistoryActivity.this);
                db.deleteEntry(this.history);
            }
            finally
            {
                if (db != null)
                {
                    db.close();
                }
            }

            if (this.project != null)
            {
                this.project.updateTotalTime(this);
            }

            if (this.task != null)
            {
                this.task.updateTotalTime(this);
            }

            setResult(Activity.RESULT_OK);

            // refresh the main screen
            if (App.mainActivity != null)
            {
                App.mainActivity.refreshProjectTab();
                App.mainActivity.refreshHistoryTab();
            }

            finish();
        }
    }

    /**
     * Keeps the end at or after the start; an end of 0 or -1 means none is recorded and is left as
     * it is. For example, a start of 10:00 and an end of 09:30 on the same day sets the end to
     * 10:00 and rewrites the end date and time labels. When nothing is clamped, the labels are
     * left to the caller.
     */
    public final void clampEndToStartTime()
    {
        if (history.endTime == 0 || history.endTime == -1)
        {
            return;
        }

        // the end must not lie before the start
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(history.startTime);

        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(history.endTime);

        // The Calendar instants are compared, so an end equal to the start is not changed.
        if (start.after(end))
        {
            history.endTime = history.startTime;

            endDateView.setText(AppUtils.formatHistoryTime(EditHistoryActivity.this,
                    history,
                    false, true));
            endTimeView.setText(AppUtils.formatHistoryTime(EditHistoryActivity.this,
                    history,
                    false, false));
        }
    }


    /**
     * Fires the duration button at most once: the flag is cleared before the click, so later calls
     * do nothing.
     */
    public final void performDurationClickIfRequested()
    {
        if (startDurationOnCreate)
        {
            startDurationOnCreate = false;
            if (durationButton != null)
            {
                durationButton.performClick();
            }
        }
    }

    /**
     * Returns true only when an idpk extra other than -1 was given and the entry, its project and
     * its task all loaded. The result is set to cancelled up front, so leaving without a save or a
     * delete reports RESULT_CANCELED to the caller.
     */
    public final boolean readIntentExtras()
    {
        setResult(Activity.RESULT_CANCELED);
        Intent intent = getIntent();
        if (intent != null)
        {
            int id = intent.getIntExtra("idpk", -1);
            startDurationOnCreate = intent.getBooleanExtra("duration_start", false);
            if (id != -1)
            {
                mode = EditHistoryActivity.MODE_EDIT;
                loadHistory(id);

                if ((history != null) && (task != null) && (project != null))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Opens a separate helper for each table and closes it in finally, even when a query throws.
     * Any exception, including a null entry whose keys cannot be read, is only printed. Callers
     * must therefore check history, project and task for null, as readIntentExtras does.
     */
    public final void loadHistory(int id)
    {
        try
        {
            DBHelperHistory db = null;
            try
            {
                db = new DBHelperHistory(EditHistoryActivity.this);
                this.history = db.getEntry(id);
            }
            finally
            {
                if (db != null)
                {
                    db.close();
                }
            }

            DBHelperProject dbProject = null;
            try
            {
                dbProject = new DBHelperProject(EditHistoryActivity.this);
                this.project = dbProject.getProject((int) history.projectKey);
            }
            finally
            {
                if (dbProject != null)
                {
                    dbProject.close();
                }
            }

            DBHelperTask dbTask = null;
            try
            {
                dbTask = new DBHelperTask(EditHistoryActivity.this);
                this.task = dbTask.getTask((int) history.taskKey);
            }
            finally
            {
                if (dbTask != null)
                {
                    dbTask.close();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void setupActionBar()
    {
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (mode == EditHistoryActivity.MODE_ADD)
        {
            setTitle(getString(R.string.add_history));
        }
        else
        {
            setTitle(getString(R.string.edit_history));
        }
    }

    /**
     * Ads are hidden when AdConfig disables them, when either purchase flag is set, or when
     * AppUtils.canShowAds refuses. Otherwise a banner is loaded only inside the first callback
     * that checkConsent runs.
     */
    public final void setupAds()
    {
        boolean noAds = AppPreferences.buyFullApp || AppPreferences.buyRemoveAd;

        if (!AppUtils.canShowAds(this))
        {
            noAds = true;
        }

        if (AdConfig.adsDisabled || noAds)
        {
            hideAdLayout(R.id.adRelativeLayout);
        }
        else
        {
            checkConsent(this, new Runnable()
            {
                @Override
                public void run()
                {
                    loadAds(EditHistoryActivity.this, R.id.adRelativeLayout, AdFormat.BANNER,
                            null);
                }
            }, new Runnable()
            {
                @Override
                public void run()
                {
                }
            }, null, true, true);
        }
    }

    // Date views open a date picker, time views a time picker.
    public final void bindDateTimeClicks(TextView dateView, TextView timeView, TextView totalView, boolean isStart)
    {
        // Either view may be null, in which case it simply gets no listener. Both listeners
        // receive totalView, so the total refreshes after a pick.
        if (dateView != null)
        {
            dateView.setOnClickListener(new DateClickListener(this, isStart, dateView, totalView));
        }
        if (timeView != null)
        {
            timeView.setOnClickListener(new TimeClickListener(this, isStart, timeView, totalView));
        }
    }

    /**
     * The same button opens the duration dialog for a finished entry but the stop dialog for a
     * running one, which has no end to measure a duration from.
     */
    public final void bindDurationClick()
    {
        durationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!isRunning())
                {
                    showDurationDialog(EditHistoryActivity.this);
                }
                else
                {
                    showStopDialog();
                }
            }
        });
    }

    /**
     * Saves only when something changed. If updateHistory refuses, for instance outside MODE_EDIT,
     * the screen stays open.
     */
    public final void bindSaveButton()
    {
        saveFab = findViewById(R.id.fabSaveHistory);
        saveFab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!dirty)
                {
                    finish();
                }
                else if (updateHistory())
                {
                    finish();
                }
            }
        });

    }

    /**
     * Looks up all views, fills them from history, project and task, and attaches every listener.
     * It runs again after a session is stopped, so each call sets the visibility of the end views
     * and of the in-progress label to match isRunning.
     */
    public final void bindViews()
    {
        scrollView = findViewById(R.id.scrollView);
        startDateView = findViewById(R.id.tvStartDate);
        endDateView = findViewById(R.id.tvEndDate);
        startTimeView = findViewById(R.id.tvStartTime);
        endTimeView = findViewById(R.id.tvEndTime);
        projectNameView = findViewById(R.id.tvProjectName);
        taskNameView = findViewById(R.id.tvTaskName);
        noteField = findViewById(R.id.txtNote);

        totalTimeView = findViewById(R.id.tvTotalTime);
        durationButton = findViewById(R.id.btnDuration);
        inProgressView = findViewById(R.id.tvInProgress);
        startTimeLayout = findViewById(R.id.startTimeLayout);
        endTimeLayout = findViewById(R.id.endTimeLayout);

        durationButton.setBackgroundResource(R.drawable.circle);

        if (isRunning())
        {
            // still running
            endDateView.setVisibility(View.GONE);
            endTimeView.setVisibility(View.GONE);
            inProgressView.setVisibility(View.VISIBLE);
        }
        else
        {
            endDateView.setVisibility(View.VISIBLE);
            endTimeView.setVisibility(View.VISIBLE);
            inProgressView.setVisibility(View.GONE);
        }

        try
        {
            if ((project != null) && (task != null))
            {
                // When the project and the task share a name, only the project name is shown.
                if (project.name.equals(task.name))
                {
                    // same name: don't repeat the task name
                    projectNameView.setText(project.name);
                    taskNameView.setVisibility(View.GONE);
                }
                else
                {
                    projectNameView.setText(project.name);
                    taskNameView.setText(task.name);
                    taskNameView.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e)
        {
            projectNameView.setText(project.name);
            taskNameView.setText(task.name);
            taskNameView.setVisibility(View.VISIBLE);
        }
        projectNameView.setTextColor(AppUtils.parseColour(project.colour + ""));

        // The note is filled in before the TextWatcher below is attached, so on the first call
        // loading the note does not mark the entry dirty.
        noteField.setText(history.note);

        startDateView.setText(AppUtils.formatHistoryTime
                (
                        EditHistoryActivity.this,
                        history,
                        true, true
                ));
        startTimeView.setText(AppUtils.formatHistoryTime
                (
                        EditHistoryActivity.this,
                        history,
                        true, false
                ));

        endDateView.setText(AppUtils.formatHistoryTime
                (
                        EditHistoryActivity.this,
                        history,
                        false, true
                ));
        endTimeView.setText(AppUtils.formatHistoryTime
                (
                        EditHistoryActivity.this,
                        history,
                        false, false
                ));

        String s = AppUtils.formatDuration
                (
                        EditHistoryActivity.this,
                        history
                );
        totalTimeView.setText(s);
        // Tapping the total behaves like tapping the duration button, including the redirect to
        // the stop dialog for a running entry.
        totalTimeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (durationButton != null)
                {
                    durationButton.performClick();
                }
            }
        });

        noteField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (history != null)
                {
                    // Every change stores the trimmed note text and marks the entry dirty.
                    history.note = noteField.getText().toString().trim();
                    dirty = true;
                }
            }
        });

        // Scroll to the bottom when the note gets focus
        noteField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // The scroll runs 300 ms later rather than immediately, and scrollView is
                    // checked again when it runs.
                    scrollView.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (scrollView != null)
                            {
                                scrollView.scrollTo(0, scrollView.getBottom());
                            }
                        }
                    }, 300);
                }
            }
        });

        // date time listeners
        bindDateTimeClicks(startDateView, startTimeView, totalTimeView, true);
        bindDateTimeClicks(endDateView, endTimeView, totalTimeView, false);

        // duration
        bindDurationClick();
    }

    /**
     * Switches between read-only and edit mode. It enables or disables the date, time, total and
     * note views and tints the toolbar. The dropdown arrows, the save button and the duration
     * button show only in edit mode, and entering edit mode also hides the ad layout.
     * updateMenuItem runs last so the edit action matches the new state.
     */
    public final void setEditing(boolean value)
    {
        editing = value;

        if (editing)
        {
            setTitle(getString(R.string.edit_history));

            // change Toolbar color
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                        getResources().getColor(R.color.editing_toolbar_color)));
            }

            totalTimeView.setEnabled(true);
            startTimeView.setEnabled(true);
            startDateView.setEnabled(true);
            endTimeView.setEnabled(true);
            endDateView.setEnabled(true);
            startTimeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_spinner_down, 0);
            startDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_spinner_down, 0);
            endTimeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_spinner_down, 0);
            endDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_spinner_down, 0);
            noteField.setEnabled(true);
            saveFab.setVisibility(View.VISIBLE);

            startTimeLayout.setBackgroundColor(Color.TRANSPARENT);
            endTimeLayout.setBackgroundColor(Color.TRANSPARENT);

            durationButton.setVisibility(View.VISIBLE);

            hideAdLayout(R.id.adRelativeLayout);
        }
        else
        {
            // change the Toolbar color
            int colorPrimary = MaterialColors.getColor(this, android.R.attr.colorPrimary, getResources().getColor(R.color.blue_300));
            // The toolbar takes the theme's colorPrimary, or blue_300 when the theme does not
            // resolve it.
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colorPrimary));
            }

            setTitle(getString(R.string.history));

            totalTimeView.setEnabled(false);
            startTimeView.setEnabled(false);
            startDateView.setEnabled(false);
            endTimeView.setEnabled(false);
            endDateView.setEnabled(false);
            startTimeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            startDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            endTimeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            endDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            noteField.setEnabled(false);
            saveFab.setVisibility(View.GONE);

            startTimeLayout.setBackgroundColor(Color.parseColor("#55eeeeee"));
            endTimeLayout.setBackgroundColor(Color.parseColor("#55eeeeee"));

            durationButton.setVisibility(View.GONE);
        }

        updateMenuItem();
    }

    /**
     * Shows the edit action only while not editing; does nothing before the menu exists.
     */
    public final void updateMenuItem()
    {
        if (editMenuItem != null)
        {
            if (!editing)
            {
                editMenuItem.setVisible(true);
            }
            else
            {
                editMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Writes history to the database and recomputes the project total, and the task total when a
     * task is loaded. It then reports RESULT_OK and clears dirty. It returns false without writing
     * when no entry is loaded or the screen is not in MODE_EDIT, and callers use that result to
     * keep the screen open.
     */
    public final boolean updateHistory()
    {
        if ((history != null) && (mode == EditHistoryActivity.MODE_EDIT))
        {
            DBHelperHistory db = null;
            try
            {
                db = new DBHelperHistory(EditHistoryActivity.this);
                db.updateEntry(history);
            }
            finally
            {
                if (db != null)
                {
                    db.close();
                }
            }

            this.project.updateTotalTime(this);

            if (this.task != null)
            {
                this.task.updateTotalTime(this);
            }

            setResult(Activity.RESULT_OK);
            dirty = false;
            return true;
        }

        return false;
    }


    /**
     * Asks before deleting; only the confirm button calls deleteHistory.
     */
    public final void showDeleteConfirm()
    {
        AppUtils.showConfirmDialog(
                EditHistoryActivity.this,
                getString(R.string.action_remove),
                getString(R.string.confirm_delete_history_desc),
                getString(R.string.ok),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        deleteHistory();
                    }
                },
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                    }
                });
    }

    /**
     * On confirm, the running entry gets an end and is saved at once, without waiting for the user
     * to press save.
     */
    public final void showStopDialog()
    {
        AppUtils.showConfirmDialog(
                EditHistoryActivity.this,
                getString(R.string.confirm_stop_session),
                getString(R.string.confirm_stop_session_update_history_desc),
                getString(R.string.ok),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dirty = true;

                        // A start in the future would give a negative duration, so such an entry
                        // ends at its own start with zero length.
                        if (history.startTime < System.currentTimeMillis())
                        {
                            history.endTime = System.currentTimeMillis();
                        }
                        else
                        {
                            // stop immediately with zero duration
                            history.endTime = history.startTime;
                        }

                        updateHistory();

                        // reload from db
                        loadHistory(history.itemKey);
                        // Rebinding swaps the in-progress label for the end views, since isRunning
                        // is now false.
                        bindViews();

                        // update MainActivity as well
                        if (App.mainActivity != null)
                        {
                            App.mainActivity.refreshProjectTab();
                            App.mainActivity.refreshHistoryTab();
                        }
                    }
                },
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                    }
                });
    }


    /**
     * Opens a dialog with hour, minute and second pickers preset from the entry's current length,
     * then leaves the buttons to DurationShowListener. The preset falls back to 1 h 0 m 0 s in two
     * cases. The first is an end that lies before the start, as an unset end of 0 or -1 does. The
     * second is a length beyond the hour picker's maximum of 10000.
     */
    public void showDurationDialog(final Context ctx)
    {
        if (ctx == null)
        {
            return;
        }

        int hh = 1;
        int mm = 0;
        int ss = 0;

        if (history.startTime > history.endTime)
        {
            // 1 hour
        }
        else
        {
            // Splits the length into whole hours, remaining minutes and remaining seconds,
            // dropping any milliseconds. For example, 3725000 ms gives 1 h, 62 − 60 = 2 min and
            // 3725 − 3720 = 5 s.
            long duration = history.endTime - history.startTime;
            long hours = TimeUnit.MILLISECONDS.toHours(duration);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) -
                    TimeUnit.HOURS.toMinutes(hours);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));

            // Matches the hour picker's maximum, so the preset never falls outside its range.
            if ((hours > 10000))
            {
                // 1 hour
            }
            else
            {
                hh = (int) hours;
                mm = (int) minutes;
                ss = (int) seconds;
            }
        }

        String title = ctx.getString(R.string.duration);
        final String okText = ctx.getString(R.string.ok);
        final String cancelText = ctx.getString(R.string.cancel);

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View dialogView = inflater.inflate(R.layout.dialog_duration_second, null);

        ((TextView) dialogView.findViewById(R.id.tvTimeEstimation)).setVisibility(View.GONE);

        final NumberPicker hourPicker = ((NumberPicker) dialogView.findViewById(R.id.numberPickerHour));
        final NumberPicker minutePicker = ((NumberPicker) dialogView.findViewById(R.id.numberPickerMinute));
        final NumberPicker secondPicker = ((NumberPicker) dialogView.findViewById(R.id.numberPickerSecond));

        // Ranges are 0 to 10000 hours and 0 to 59 minutes and seconds; the presets computed above
        // always fit.
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(10000);
        hourPicker.setValue(hh);

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(mm);

        secondPicker.setMinValue(0);
        secondPicker.setMaxValue(59);
        secondPicker.setValue(ss);

        // Build the dialog
        try
        {
            android.content.DialogInterface.OnClickListener noOpListener = new android.content.DialogInterface.OnClickListener()
            {
                // Required by API; actual onClick handled elsewhere
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(title);
            builder.setPositiveButton(okText, noOpListener);
            builder.setNegativeButton(cancelText, noOpListener);
            builder.setCancelable(true);
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();

            // The show listener takes over the buttons' click handling, so the dialog closes only
            // through its own dismiss calls.
            dialog.setOnShowListener
                    (
                            new DurationShowListener(this, hourPicker, minutePicker, secondPicker, dialog)
                    );

            dialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final boolean isEditable()
    {
        return true;
    }

    /**
     * Also hides the keyboard attached to the note field after the activity is asked to finish.
     */
    @Override
    public void finish()
    {
        super.finish();
        AppUtils.hideKeyboard(this, noteField);
    }

    /**
     * Back saves pending changes before closing; if the save is refused, the activity stays open.
     */
    @Override
    public void onBackPressed()
    {
        if (!dirty)
        {
            finish();
        }
        else if (updateHistory())
        {
            finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppUtils.setupActivity(this);

        // If failed to load data from extras (passed by parent activity), then close this activity.
        if (readIntentExtras())
        {
            initLayout();

            setupAds();
        }
        else
        {
            setResult(Activity.RESULT_CANCELED);
            finish();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.edit_history, menu);
        // Kept so that setEditing can hide the edit action. updateMenuItem runs here because the
        // menu may be created after setEditing(false) has already run.
        editMenuItem = menu.findItem(R.id.action_edit_task);

        updateMenuItem();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Handle item selection
        switch (menuItem.getItemId())
        {
            // Switches to edit mode; the menu item then hides itself through updateMenuItem.
            case R.id.action_edit_task:
                // Edit mode
                setEditing(true);
                break;

            // Up behaves like back: it saves if dirty, and closes only when there was nothing to
            // save or the save succeeded.
            case android.R.id.home:
                if (!dirty)
                {
                    finish();
                }
                else
                {
                    if (updateHistory())
                    {
                        finish();
                    }
                }
                break;

            // Saves even when nothing changed, and closes only if updateHistory accepted the save.
            case R.id.action_save_project:
                if (updateHistory())
                {
                    finish();
                }
                break;

            case R.id.action_remove_task:
                showDeleteConfirm();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * An entry is running when it has a start other than -1 and an end of exactly 0; an end of -1
     * does not count as running.
     */
    public boolean isRunning()
    {
        return (history.startTime != -1) && (history.endTime == 0);
    }
}
