/*
 * Displays tracked time history on a calendar and lists the entries of the selected day.
 * loadHistoryData reads projects, their tasks and the history entries in the visible month's date
 * range into the activity's lists, and updateSchemeDates turns those lists into per-day markers
 * that it hands to the calendar view. Selecting a day copies its time into the shared calendar
 * field; filterHistoryByDate then rebuilds filteredHistory, which the inner adapter reads
 * directly, and updateDayDetails lists tasks with a deadline or finish on that day. Markers and
 * day lists are built from the loaded lists, so each path that changes data reloads first and
 * filters or redraws afterwards. Tapping a row opens the editor for that entry, and an OK result
 * from it triggers a reload.
 */
package selmevia.timetracker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.AppPreferences;
import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

import calendar.CalendarDay;
import calendar.CalendarDay.CalendarSchemeEntry;

import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The activity keeps its loaded data and the selected day in fields that the calendar listeners
 * and the inner adapter read and replace.
 */
public class CalendarHistoryActivity extends AppCompatActivity
{
    /**
     * Request code sent when the edit screen is launched; onActivityResult reloads only when this
     * code comes back with RESULT_OK.
     */
    public static final int REQUEST_EDIT_HISTORY = 1;

    public CalendarLayout calendarLayout;
    public CalendarView calendarView;

    public TextView totalWorkTimeView;
    public TextView currentMonthWeekView;
    public LinearLayout specialEventLayout;
    public ListView historyListView;
    public Toolbar toolbar;
    public ImageView expandToggleView;

    /**
     * Projects loaded under the current archived setting; loadHistoryData replaces this list on
     * every call.
     */
    public List<Project> projectList = new ArrayList<>();
    /**
     * Tasks of the loaded projects, each linked to its project; read by updateDayDetails and by
     * the deadline and finish markers.
     */
    public ArrayList<Task> taskList = new ArrayList<>();
    /**
     * History entries in the visible month range whose project was loaded; loadHistoryData clears
     * and refills this list in place.
     */
    public List<HistoryEntry> historyList = new ArrayList<>();
    /**
     * Entries of the selected day only. Each filter replaces this with a new list, so the adapter
     * reads this field rather than the list given to its constructor.
     */
    public ArrayList<HistoryEntry> filteredHistory = new ArrayList<>();
    /**
     * Markers per day, keyed by the string form of a CalendarDay built for that date;
     * updateSchemeDates rebuilds the map from scratch.
     */
    public Map<String, CalendarDay> schemeMap = new HashMap<>();
    /**
     * The selected day; the select listener updates it in place, and it is passed to
     * filterHistoryByDate after reloads.
     */
    public Calendar calendar = Calendar.getInstance();
    public HistoryAdapter historyAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Shared activity setup runs before initViews, which sets the content view and wires the
        // listeners.
        AppUtils.setupActivity(this);
        initViews();
    } // end onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_calendar_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The archived toggle stores the flipped preference, reloads projects, tasks and history
        // under the new setting, and refilters the selected day, so rows of hidden projects leave
        // the list at once.
        if (id == R.id.action_show_archived_project)
        {
            // The new value is the opposite of the item's current check mark; onPrepareOptionsMenu
            // later sets the mark itself from the preference.
            boolean newValue = !item.isChecked();
            AppPreferences.getInstance(this).setCalendarShowArchived(newValue);
            reloadAll();
            filterHistoryByDate(calendar);
        }
        else if (id == R.id.action_today)
        {
            goToToday();
        }
        else if (id == R.id.action_goto_date)
        {
            showGoToDateDialog();
        }
        else if (id == android.R.id.home)
        {
            // The up arrow closes the screen through the finish override, so it leaves without a
            // transition animation.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The check mark is read from the static preference field that loadHistoryData also
        // consults, so the menu and the loaded data follow the same setting.
        MenuItem showArchivedItem = menu.findItem(R.id.action_show_archived_project);
        showArchivedItem.setChecked(AppPreferences.calendarShowArchived);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the layout and wires every calendar listener. The data load is deferred with post, so
     * the updateSchemeDates call in here runs over lists that are still empty.
     */
    private void initViews()
    {
        setContentView(R.layout.activity_calendar);

        setupToolbar();

        currentMonthWeekView = (TextView) findViewById(R.id.tvCurrentMonthWeek);
        totalWorkTimeView = (TextView) findViewById(R.id.tvTotalWorkTime);
        specialEventLayout = (LinearLayout) findViewById(R.id.specialEventLayout);
        expandToggleView = (ImageView) findViewById(R.id.ivToggleExpandCollapse);

        totalWorkTimeView.setVisibility(View.GONE);
        expandToggleView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Each tap flips between the expanded grid and the shrunk one, swaps the arrow
                // icon and stores 1 for expanded or 0 for shrunk, so the state can be restored the
                // next time the screen opens.
                if (calendarLayout != null)
                {
                    boolean expand = calendarLayout.isExpand();

                    if (expand)
                    {
                        calendarLayout.shrink();
                        expandToggleView.setImageResource(R.drawable.ic_action_down);
                        AppPreferences.getInstance(CalendarHistoryActivity.this).setCalendarExpandIndex(0);
                    }
                    else
                    {
                        calendarLayout.expand();
                        expandToggleView.setImageResource(R.drawable.ic_action_up);
                        AppPreferences.getInstance(CalendarHistoryActivity.this).setCalendarExpandIndex(1);
                    }
                }
            }
        });

        // Reset to now, so the first selection and the first history filter both start from today.
        calendar = Calendar.getInstance();
        calendarLayout = (CalendarLayout) findViewById(R.id.calendarLayout);
        calendarView = (CalendarView) findViewById(R.id.calendarView);

        // Row height comes from the screen width in dp. 380 or more gives 50, 350 to 379 gives 40,
        // 300 to 349 gives 38, and below 300 the initial 50 is kept. For example, a 360 dp screen
        // gets 40 dp rows, which are converted to pixels before use.
        int width = AppUtils.getScreenWidthDp(this);
        int height = 50;
        if (width >= 380)
        {
            height = 50;
        }
        else if (width >= 350)
        {
            height = 40;
        }
        else if (width >= 300)
        {
            height = 38;
        }

        calendarView.setCalendarItemHeight((int) AppUtils.dpToPx(this, height));
        // The calendar view takes a one-based month, hence MONTH plus one; for March,
        // Calendar.MONTH is 2 and 3 is passed.
        calendarView.scrollToCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        // Posted so the load and the list setup run later on the UI thread, after this setup has
        // returned; until then the data lists stay empty.
        calendarView.post(new Runnable()
        {
            @Override
            public void run()
            {
                reloadAll();
                setupHistoryList();
            }
        });

        // Runs before the posted load, so it sets a marker map built from empty lists; the posted
        // reloadAll replaces it.
        updateSchemeDates();

        // Start of Week
        if (AppPreferences.weekStartIndex == 0)
        {
            // Index 0 starts weeks on Sunday, 1 on Monday and 6 on Saturday; any other value falls
            // back to Sunday.
            calendarView.setWeekStarWithSun();
        }
        else if (AppPreferences.weekStartIndex == 1)
        {
            calendarView.setWeekStarWithMon();
        }
        else if (AppPreferences.weekStartIndex == 6)
        {
            calendarView.setWeekStarWithSat();
        }
        else
        {
            calendarView.setWeekStarWithSun();
        }

        // Each selection copies the chosen day into the activity's calendar, then refilters the
        // list, rebuilds the day's deadline and finish rows and retitles the toolbar, in that
        // order.
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener()
        {
            @Override
            public void onCalendarSelect(CalendarDay calendar, boolean isClick)
            {
                // The parameter shadows the field, so the field is reached through the activity;
                // only its time is copied and the object itself stays the same.
                CalendarHistoryActivity.this.calendar.setTimeInMillis(calendar.getTimeInMillis());
                filterHistoryByDate(CalendarHistoryActivity.this.calendar);
                updateDayDetails(true);
                updateTitle();
            }

            @Override
            public void onCalendarOutOfRange(CalendarDay calendar)
            {

            }
        });

        // Switching between month and week view refreshes the day details and the title, passing
        // the view flag through to updateDayDetails.
        calendarView.setOnViewChangeListener(new CalendarView.OnViewChangeListener()
        {
            @Override
            public void onViewChange(boolean isMonthView)
            {
                updateDayDetails(isMonthView);
                updateTitle();
            }
        });

        // A new month needs a new database range, so history is reloaded and markers rebuilt
        // before the details and the title are refreshed.
        calendarView.setOnMonthChangeListener(new CalendarView.OnMonthChangeListener()
        {
            @Override
            public void onMonthChange(int year, int month)
            {
                reloadAll();
                updateDayDetails(true);
                updateTitle();
            }
        });

        // Moving to another week redraws the markers from the lists already loaded, without a new
        // query.
        calendarView.setOnWeekChangeListener(new CalendarView.OnWeekChangeListener()
        {
            @Override
            public void onWeekChange(List<CalendarDay> weekCalendars)
            {
                updateSchemeDates();
                updateDayDetails(false);
            }
        });

        // restore the saved expand/collapse state
        if (AppPreferences.calendarExpandIndex == 0 && expandToggleView != null)
        {
            // Index 0 is stored when the toggle last shrank the calendar. The posted click runs
            // the same toggle listener once after setup, so layout, icon and stored value all
            // change through that one path.
            expandToggleView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    expandToggleView.performClick();
                }
            }, 0);
        }
    } // end initViews

    private void setupToolbar()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be the support action bar before getSupportActionBar can return it for
        // the up-arrow settings.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // updateTitle later replaces this title with the visible month once the shared
            // month-year format is available.
            setTitle(getString(R.string.history_calendar_view));
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // Passing 0 for both animations closes the screen with no transition; it is called after
        // super.finish.
        overridePendingTransition(0, 0);
    }

    /**
     * Builds a marker day from a one-based month, the way the calendar view counts months; the
     * schemes list is left for the caller to fill.
     */
    public final CalendarDay createSchemeCalendar(int year, int month, int day, int schemeColor, String scheme)
    {
        CalendarDay calendar = new CalendarDay();
        calendar.year = year;
        calendar.month = month;
        calendar.day = day;
        calendar.schemeColor = schemeColor;
        calendar.schemeText = scheme;

        return calendar;
    }

    public final void showGoToDateDialog()
    {
        // Holds the picked date and starts as now, so confirming without touching the picker jumps
        // to today. The picker listener writes into it, which is why it is final.
        final Calendar calendar = Calendar.getInstance();

        if (calendarView != null)
        {
            String title = getString(R.string.action_go_to_date);
            String confirmButton = getString(R.string.ok);
            String cancelButton = getString(R.string.cancel);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_date, null);

            DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
            // Blocking descendant focus keeps the picker's inner text fields from taking focus, so
            // dates are chosen by scrolling.
            datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

            Calendar todayCalendar = Calendar.getInstance();

            // The picker and its listener use Calendar's zero-based month, so the value is stored
            // as it comes, and one is added only when the calendar view is scrolled.
            datePicker.init(todayCalendar.get(Calendar.YEAR), todayCalendar.get(Calendar.MONTH), todayCalendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener()
            {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                }
            });

            // Confirm scrolls the calendar view to the picked day with a one-based month; cancel
            // does nothing.
            AppUtils.showConfirmDialog(this, title, confirmButton, cancelButton,
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (calendarView != null)
                            {
                                calendarView.scrollToCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                            }
                        }
                    },
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {

                        }
                    },
                    view);

        } // end if
    } // end showGoToDateDialog

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the edit screen reloads. The list is refiltered on the day still
        // selected, and the main screen's project tab is refreshed when App holds a main activity
        // reference.
        if (requestCode == REQUEST_EDIT_HISTORY && resultCode == RESULT_OK)
        {
            reloadAll();
            filterHistoryByDate(calendar);

            MainActivity mainActivity = App.mainActivity;
            if (mainActivity != null)
            {
                mainActivity.refreshProjectTab();
            }
        } // end if
    }

    public final void goToToday()
    {
        // Scrolls to the current date with a one-based month; this method itself does not reload
        // or filter.
        Calendar calendar = Calendar.getInstance();

        if (calendarView != null)
        {
            calendarView.scrollToCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        }
    } // end goToToday

    public final void filterHistoryByDate(Calendar dailyCalendar)
    {
        // A null day leaves filteredHistory as it was.
        if (dailyCalendar == null) return;

        // The day runs from 00:00:00.000 to 23:59:59.999 in the default time zone; only the date
        // of the given calendar is used, and its time of day is replaced.
        Calendar calFrom = Calendar.getInstance();
        calFrom.setTimeInMillis(dailyCalendar.getTimeInMillis());
        calFrom.set(Calendar.HOUR_OF_DAY, 0);
        calFrom.set(Calendar.MINUTE, 0);
        calFrom.set(Calendar.SECOND, 0);
        calFrom.set(Calendar.MILLISECOND, 0);

        Calendar calTo = Calendar.getInstance();
        calTo.setTimeInMillis(dailyCalendar.getTimeInMillis());
        calTo.set(Calendar.HOUR_OF_DAY, 23);
        calTo.set(Calendar.MINUTE, 59);
        calTo.set(Calendar.SECOND, 59);
        calTo.set(Calendar.MILLISECOND, 999);

        AppUtils.logCalendar(this, calFrom, "*** Query - Start: ");

        ArrayList<HistoryEntry> dayEntries = new ArrayList<>();

        Calendar historyCalendarStart = Calendar.getInstance();
        // Entries whose start time is zero or less are never listed. Running entries, whose end is
        // 0 or -1, and finished entries are both placed by their start time alone; for example, an
        // entry from 22:00 to 01:00 the next day appears only on the day it started. A start above
        // zero with an end below -1 matches neither branch, so that entry is skipped.
        for (HistoryEntry entry : historyList)
        {
            if (entry.startTime > 0 && (entry.endTime == 0 || entry.endTime == -1))
            {
                historyCalendarStart.setTimeInMillis(entry.startTime);

                // The day starts at 00:00:00.000 inclusive, so an entry starting at midnight is
                // listed on its day; the end bound is strict.
                if (!historyCalendarStart.before(calFrom) && historyCalendarStart.before(calTo))
                {
                    dayEntries.add(entry);
                }
            }
            else if (entry.startTime > 0 && entry.endTime > 0)
            {
                historyCalendarStart.setTimeInMillis(entry.startTime);
                if (!historyCalendarStart.before(calFrom) && historyCalendarStart.before(calTo))
                {
                    dayEntries.add(entry);
                }
            }
        } // end for

        // The list is replaced rather than changed in place. Detaching and reattaching the adapter
        // makes the list view rebind every row to the new list. Before setupHistoryList has run,
        // both views are null and only the field changes.
        filteredHistory = dayEntries;
        if (historyAdapter != null && historyListView != null)
        {
            historyListView.setAdapter(null);
            historyListView.setAdapter(historyAdapter);
        }
    } // end filterHistoryByDate

    public final void setupHistoryList()
    {
        // Filters for today before the list view exists; the adapter check in filterHistoryByDate
        // skips the rebind because the adapter and the list view are still null.
        filterHistoryByDate(Calendar.getInstance());
        historyListView = (ListView) findViewById(R.id.lvHistory);

        // The adapter is an inner class and reads filteredHistory through the activity, so it
        // stays bound to the current rows across refilters.
        historyAdapter = new HistoryAdapter(this, R.layout.calendar_history_list_row);
        historyListView.setAdapter(historyAdapter);

        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // Click positions count header views, so these are subtracted to index
                // filteredHistory; with no headers the position is used as it is.
                int headerCount = historyListView.getHeaderViewsCount();
                int rowPosition = position - headerCount;

                final HistoryEntry entry = filteredHistory.get(rowPosition);

                Intent intent = new Intent();
                intent.setClass(CalendarHistoryActivity.this, EditHistoryActivity.class);
                // The editor receives the entry key under the extra name idpk and reports back
                // with REQUEST_EDIT_HISTORY as the request code.
                intent.putExtra("idpk", entry.itemKey);
                startActivityForResult(intent, REQUEST_EDIT_HISTORY);
            }
        });
    }

    /**
     * Renders filteredHistory rows. getCount and getView read the activity field on each call
     * rather than the list passed to the superclass, which is only the list current at
     * construction.
     */
    public class HistoryAdapter extends ArrayAdapter<HistoryEntry>
    {
        public Context context;
        public int rowLayoutId;


        /**
         * When true, each row shows its one-based position; when false, the number holder is
         * hidden.
         */
        public boolean showRowNumbers = true;

        public HistoryAdapter(Context context, int layoutResourceId)
        {
            super(context, layoutResourceId, filteredHistory);
            this.context = context;
            this.rowLayoutId = layoutResourceId;
        }

        @Override
        public int getCount()
        {
            // A null list counts as empty, so the list view draws no rows.
            if (filteredHistory == null) return 0;
            return filteredHistory.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled: a row is inflated and given a ViewHolder tag only when no
            // recycled view is offered; otherwise the cached holder is reused.
            View itemView = convertView;
            ViewHolder holder = null;

            if (itemView == null)
            {
                itemView = View.inflate(getContext(), rowLayoutId, null);
                holder = new ViewHolder(itemView);
                itemView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) itemView.getTag();
            }

            HistoryEntry entry = filteredHistory.get(position);

            holder.noteView.setText(entry.note);

            // The first flag is true for the start and false for the end, and the second flag
            // picks the date or the time part. The start pieces are saved before the same
            // variables are reused for the end.
            String formatDate = AppUtils.formatHistoryTime(context, entry, true, true);
            String formatTime = AppUtils.formatHistoryTime(context, entry, true, false);
            String formatDateTime = formatDate + " " + formatTime;

            String formatStartDateTime = formatDateTime;
            String formatStartDate = formatDate;

            formatDate = AppUtils.formatHistoryTime(context, entry, false, true);
            formatTime = AppUtils.formatHistoryTime(context, entry, false, false);
            formatDateTime = formatDate + " " + formatTime;

            // same day: show only the end time
            if (formatStartDate.equals(formatDate))
            {
                formatDateTime = formatTime;
            }

            // When the end date formats as "-", the end part becomes " ~ "; this check runs after
            // the same-day one, so it wins over it.
            if (formatDate.equals("-"))
            {
                formatDateTime = " ~ ";
            }

            // If both dates format alike, the text is start date, start time, the arrow string and
            // the end time; otherwise the end date comes before the end time.
            String startEndDateTime = formatStartDateTime + " " + getString(R.string.arrow_bc) + " " + formatDateTime;
            holder.startDateView.setText(startEndDateTime);

            // row number
            if (showRowNumbers)
            {
                // Positions are zero-based, so the first row shows 1.
                String rowNumber = "" + (position + 1);
                holder.numberView.setText(rowNumber);
                holder.rowNumberHolder.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.rowNumberHolder.setVisibility(View.GONE);
            }

            String durationTime = AppUtils.formatDuration(context, entry);

            // A duration formatted as "-" shows the in-progress text in red; any other duration
            // shows in black.
            if (durationTime.equals("-"))
            {
                holder.durationView.setText(getString(R.string.in_progress));
                holder.durationView.setTextColor(Color.RED);
            }
            else
            {
                holder.durationView.setText(durationTime);
                holder.durationView.setTextColor(Color.BLACK);
            }

            // When the project and the task have the same name, only the project name shows and
            // the task line is hidden, so a task named after its project is not printed twice.
            if (entry.project.name.equals(entry.task.name))
            {
                holder.projectNameView.setText(entry.project.name);
                holder.taskNameView.setText("");
                holder.taskNameView.setVisibility(View.GONE);
            }
            else
            {
                holder.projectNameView.setText(entry.project.name);
                holder.taskNameView.setText(entry.task.name);
                holder.taskNameView.setVisibility(View.VISIBLE);
            }

            if (entry.project != null)
            {
                // The project colour is made into a string before parsing, whatever type it is
                // stored as.
                holder.projectNameView.setTextColor(AppUtils.parseColour("" + entry.project.colour));
            }
            else
            {
                holder.projectNameView.setTextColor(Color.BLACK);
            }

            holder.noteView.setText(entry.note);

            // An empty note hides the whole note block rather than leaving a blank line in the
            // row.
            if (entry.note.equals(""))
            {
                holder.noteLayout.setVisibility(View.GONE);
            }
            else
            {
                holder.noteLayout.setVisibility(View.VISIBLE);
            }

            return itemView;
        } // end getView
    }

    /**
     * Caches a row's child views once per inflated row, so recycled rows skip the lookups; it is
     * static because it needs nothing from the activity.
     */
    public static class ViewHolder
    {
        public TextView projectNameView;
        public TextView taskNameView;
        public TextView startDateView;
        public TextView durationView;
        public TextView noteView;
        public TextView numberView;

        public ImageView imageView;

        public LinearLayout noteLayout;
        public LinearLayout rowNumberHolder;

        public ViewHolder(View view)
        {
            projectNameView = (TextView) view.findViewById(R.id.tvProjectName);
            taskNameView = (TextView) view.findViewById(R.id.tvTaskName);
            startDateView = (TextView) view.findViewById(R.id.tvStartDate);
            durationView = (TextView) view.findViewById(R.id.tvDuration);
            noteView = (TextView) view.findViewById(R.id.tvNote);
            numberView = (TextView) view.findViewById(R.id.tvNumber);

            imageView = (ImageView) view.findViewById(R.id.image);

            noteLayout = (LinearLayout) view.findViewById(R.id.noteLayout);
            rowNumberHolder = (LinearLayout) view.findViewById(R.id.calendarHistoryRowNumberHolder);
        }
    } // end ViewHolder


    /**
     * Reads projects, then their tasks, then those tasks' history in the visible range, closing
     * each database helper in a finally block even when a query throws. Entries are linked to
     * projects and tasks through key tables.
     */
    public final void loadHistoryData()
    {
        Hashtable<Integer, Project> projectTable = new Hashtable<>();
        List<Project> projectList;
        DBHelperProject dbProject = null;

        try
        {
            dbProject = new DBHelperProject(this);

            // With archived projects hidden, only non-archived projects load. Tasks and history
            // are fetched by the loaded keys, so archived work drops out of every later step.
            if (AppPreferences.calendarShowArchived)
            {
                projectList = dbProject.getAllProjects();
            }
            else
            {
                projectList = dbProject.getProjectsByArchived(false);
            }

            this.projectList = projectList;
        }
        finally
        {
            if (dbProject != null) dbProject.close();
        }

        for (Project project : projectList)
        {
            // Keyed by project key so tasks and entries can find their project; a duplicate key
            // keeps the last project put.
            projectTable.put(project.projectKey, project);
        }

        // Tasks are fetched only for the joined keys of the projects just loaded.
        String allProjectKeys = ProjectFragment.joinProjectIds(projectList);

        // load data from database
        Hashtable<Integer, Task> taskTable = new Hashtable<>();
        ArrayList<Task> taskList;
        DBHelperTask dbTask = null;

        try
        {
            dbTask = new DBHelperTask(this);
            taskList = dbTask.getTasksByProjectIds(allProjectKeys);
            this.taskList = taskList;
        }
        finally
        {
            if (dbTask != null) dbTask.close();
        }

        for (Task task : taskList)
        {
            // Links each task to its loaded project; a task whose key is not in the table gets
            // null, and updateSchemeDates skips such tasks.
            task.project = projectTable.get((int) task.projectKey);
            taskTable.put(task.taskKey, task);
        }

        String taskKeys = ProjectFragment.joinTaskIds(taskList);

        // load history for all tasks in the month
        List<HistoryEntry> list = new ArrayList<>();
        DBHelperHistory historyDB = null;

        try
        {
            // The query range runs from 00:00:00.000 of the first day to 23:59:59.999 of the last
            // day in the list the calendar view returns for the current month.
            List<CalendarDay> currentCalendars = calendarView.getCurrentMonthCalendars();

            // When no days are returned, no query runs and the history list ends up empty.
            if (currentCalendars == null) currentCalendars = new ArrayList<>();

            if (currentCalendars.size() > 0)
            {
                CalendarDay firstCalendar = currentCalendars.get(0);
                CalendarDay lastCalendar = currentCalendars.get(currentCalendars.size() - 1);

                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTimeInMillis(firstCalendar.getTimeInMillis());
                startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                startCalendar.set(Calendar.MINUTE, 0);
                startCalendar.set(Calendar.SECOND, 0);
                startCalendar.set(Calendar.MILLISECOND, 0);

                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTimeInMillis(lastCalendar.getTimeInMillis());
                endCalendar.set(Calendar.HOUR_OF_DAY, 23);
                endCalendar.set(Calendar.MINUTE, 59);
                endCalendar.set(Calendar.SECOND, 59);
                endCalendar.set(Calendar.MILLISECOND, 999);

                historyDB = new DBHelperHistory(this);
                list = historyDB.getByTasksInRange(taskKeys, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis());
            }
        }
        finally
        {
            if (historyDB != null) historyDB.close();
        }

        // The list is cleared in place; filteredHistory is a separate list and keeps its old rows
        // until the next filter.
        this.historyList.clear();
        for (HistoryEntry item : list)
        {
            // Entries whose project was not loaded, such as archived ones while they are hidden,
            // are dropped. Entries with no matching task are kept with task left null.
            item.project = projectTable.get((int) item.projectKey);
            item.task = taskTable.get((int) item.taskKey);
            if (item.project == null) continue;
            this.historyList.add(item);
        }

    } // end loadHistoryData

    public final void reloadAll()
    {
        loadHistoryData();
        // Markers are built from the freshly loaded lists, so the load must come first; neither
        // step touches filteredHistory.
        updateSchemeDates();
    } // end reloadAll

    /**
     * Lists tasks whose deadline (deadlineNum) or finish time (finishNum) falls on the
     * selected day. Days are compared by year, month and day in the default time zone.
     */
    public final void updateDayDetails(boolean isMonthViewChange)
    {
        // Reads the selection from the calendar view, not from the activity's calendar field.
        CalendarDay dailyCalendar = calendarView.getSelectedCalendar();

        if (dailyCalendar != null)
        {
            int year = dailyCalendar.year;
            int month = dailyCalendar.month;
            int day = dailyCalendar.day;

            // update top bar
            Calendar tempCalendar = Calendar.getInstance();
            tempCalendar.set(Calendar.YEAR, year);
            // CalendarDay months are one-based and Calendar months are zero-based, hence the minus
            // one. The time is zeroed so the header shows the month of the selected day.
            tempCalendar.set(Calendar.MONTH, month - 1);
            tempCalendar.set(Calendar.DAY_OF_MONTH, day);
            tempCalendar.set(Calendar.HOUR_OF_DAY, 0);
            tempCalendar.set(Calendar.MINUTE, 0);
            tempCalendar.set(Calendar.SECOND, 0);
            tempCalendar.set(Calendar.MILLISECOND, 0);

            String formatMonthYear = AppUtils.formatMonthYear(this, tempCalendar.getTimeInMillis());
            currentMonthWeekView.setText(formatMonthYear);

            // update deadline
            ArrayList<Task> deadlineTaskList = new ArrayList<>();
            ArrayList<Task> finishedTaskList = new ArrayList<>();

            // Times of zero are skipped. Other times are split into year, month and day, with the
            // month raised by one so it compares against the one-based CalendarDay values.
            for (Task task : taskList)
            {
                // check deadline
                if (task.deadlineNum != 0)
                {
                    Calendar deadlineCalendar = Calendar.getInstance();
                    deadlineCalendar.setTimeInMillis(task.deadlineNum);
                    int deadlineYear = deadlineCalendar.get(Calendar.YEAR);
                    int deadlineMonth = deadlineCalendar.get(Calendar.MONTH) + 1;
                    int deadlineDay = deadlineCalendar.get(Calendar.DAY_OF_MONTH);

                    if (year == deadlineYear && month == deadlineMonth && day == deadlineDay)
                    {
                        deadlineTaskList.add(task);
                    }
                }

                // check finished
                if (task.finishNum != 0)
                {
                    Calendar finishedCalendar = Calendar.getInstance();
                    finishedCalendar.setTimeInMillis(task.finishNum);
                    int finishedYear = finishedCalendar.get(Calendar.YEAR);
                    int finishedMonth = finishedCalendar.get(Calendar.MONTH) + 1;
                    int finishedDay = finishedCalendar.get(Calendar.DAY_OF_MONTH);

                    if (year == finishedYear && month == finishedMonth && day == finishedDay)
                    {
                        finishedTaskList.add(task);
                    }
                }
            } // end for

            // Old rows are removed first so repeated calls do not stack them; deadline rows are
            // added before finished rows.
            specialEventLayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this);

            for (Task task : deadlineTaskList)
            {
                LinearLayout eventLayout = (LinearLayout) inflater.inflate(R.layout.inc_calendar_description_inner_info_row, null);
                TextView tvTime = (TextView) eventLayout.findViewById(R.id.tvDeadlineTime);
                TextView tvInfo = (TextView) eventLayout.findViewById(R.id.tvTaskName);
                ImageView icon = (ImageView) eventLayout.findViewById(R.id.image);

                tvInfo.setText(task.name);
                tvTime.setText(AppUtils.formatTime(this, task.deadlineNum));
                icon.setImageResource(R.drawable.ic_cal_deadline);
                specialEventLayout.addView(eventLayout);
            }

            for (Task task : finishedTaskList)
            {
                LinearLayout eventLayout = (LinearLayout) inflater.inflate(R.layout.inc_calendar_description_inner_info_row, null);
                TextView tvTime = (TextView) eventLayout.findViewById(R.id.tvDeadlineTime);
                TextView tvInfo = (TextView) eventLayout.findViewById(R.id.tvTaskName);
                ImageView icon = (ImageView) eventLayout.findViewById(R.id.image);

                tvInfo.setText(task.name);
                tvTime.setText(AppUtils.formatTime(this, task.finishNum));

                icon.setImageResource(R.drawable.ic_point_finished);
                // Finished rows tint their icon with the finish status colour, while deadline
                // icons are not tinted.
                icon.setColorFilter(getResources().getColor(R.color.status_finish_icon_color));

                specialEventLayout.addView(eventLayout);
            }

            // The section is hidden when the day has neither kind of row.
            if (deadlineTaskList.size() == 0 && finishedTaskList.size() == 0)
            {
                specialEventLayout.setVisibility(View.GONE);
            }
            else
            {
                specialEventLayout.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // With no selection, the section is emptied and hidden.
            if (specialEventLayout != null)
            {
                specialEventLayout.removeAllViews();
                specialEventLayout.setVisibility(View.GONE);
            }
        }

    }

    public final void updateTitle()
    {
        try
        {
            if (calendarView != null && toolbar != null)
            {
                // The month-year format is a static field of MainActivity; while it is null, the
                // toolbar keeps its previous title.
                if (MainActivity.monthYearFormat == null)
                {
                    return;
                }

                List<CalendarDay> list = calendarView.getCurrentMonthCalendars();

                if (list != null)
                {
                    // The middle day of the returned list names the month; for a 42-day list that
                    // is index 21. An empty list throws here, and the catch below prints the
                    // exception and ignores it.
                    CalendarDay middleDay = list.get(list.size() / 2);
                    String monthYear = MainActivity.monthYearFormat.format(middleDay.getTimeInMillis());
                    toolbar.setTitle(monthYear);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    } // end updateTitle


    public final void updateSchemeDates()
    {
        // A new map on each call, so markers for days no longer in the lists disappear once the
        // map is handed to the calendar view.
        schemeMap = new HashMap<>();

        // history
        {
            Calendar historyCal = Calendar.getInstance();

            for (HistoryEntry historyEntry : historyList)
            {
                // exclude missing project
                if (historyEntry.project == null) continue;
                // Entries whose start time is 1 or less get no marker.
                if (historyEntry.startTime <= 1) continue;

                historyCal.setTimeInMillis(historyEntry.startTime);

                // Each history entry adds one history tag to its start day, so a day with three
                // entries holds three scheme entries.
                String scheme = CustomMonthView.TAG_HISTORY;

                // task color first, project color as fallback
                int historyTaskColor = Color.BLACK;

                // The task description holds the colour as a decimal int string, with the project
                // colour as the fallback. If the task value fails to parse, the project colour is
                // not tried and the marker stays black.
                try
                {
                    boolean isHistoryTaskColorSet = false;
                    if (historyEntry.task != null && !TextUtils.isEmpty(historyEntry.task.getDescription()))
                    {
                        isHistoryTaskColorSet = true;
                        // For example, a description of "-16776961" parses to opaque blue.
                        historyTaskColor = Integer.parseInt(historyEntry.task.getDescription());
                    }

                    if (historyEntry.project != null && isHistoryTaskColorSet == false && !TextUtils.isEmpty(historyEntry.project.getColour()))
                    {
                        historyTaskColor = Integer.parseInt(historyEntry.project.getColour());
                    }

                }
                catch (Exception e)
                {

                }

                // Months are passed one-based to match the CalendarDay convention.
                CalendarDay calendar = createSchemeCalendar(historyCal.get(Calendar.YEAR),
                        historyCal.get(Calendar.MONTH) + 1,
                        historyCal.get(Calendar.DAY_OF_MONTH),
                        historyTaskColor,
                        scheme);

                // The first mark for a date creates its CalendarDay with that mark's colour; later
                // marks on the same date only append a scheme entry to the stored list. A red
                // history entry followed by a finished task on that day leaves a red day with two
                // entries.
                if (schemeMap.get(calendar.toString()) == null)
                {
                    CalendarSchemeEntry schemeEntry = new CalendarSchemeEntry(0);
                    schemeEntry.text = scheme;
                    List<CalendarSchemeEntry> schemeEntryList = new ArrayList<>();
                    schemeEntryList.add(schemeEntry);

                    calendar.schemes = schemeEntryList;
                    schemeMap.put(calendar.toString(), calendar);
                }
                else
                {
                    CalendarDay existingCalendar = schemeMap.get(calendar.toString());

                    List<CalendarSchemeEntry> schemeEntryList = existingCalendar.schemes;
                    CalendarSchemeEntry schemeEntry = new CalendarSchemeEntry(0);
                    schemeEntry.text = scheme;
                    schemeEntryList.add(schemeEntry);

                    existingCalendar.schemes = schemeEntryList;
                    schemeMap.put(existingCalendar.toString(), existingCalendar);
                }

            } // end for

        }


        // Tasks without a loaded project add no markers. Each remaining task can add a finished
        // mark and a deadline mark, each on its own day.
        for (Task task : taskList)
        {
            // exclude missing project
            if (task.project == null) continue;

            // check finished
            if (task.finishNum > 1)
            {
                Calendar taskCal = Calendar.getInstance();
                taskCal.setTimeInMillis(task.finishNum);

                // create scheme
                String scheme = CustomMonthView.TAG_FINISHED;
                // A finished mark is black unless an earlier mark on the same date already fixed
                // that day's colour.
                int schemeColor = Color.BLACK;

                CalendarDay calendar = createSchemeCalendar(taskCal.get(Calendar.YEAR),
                        taskCal.get(Calendar.MONTH) + 1,
                        taskCal.get(Calendar.DAY_OF_MONTH),
                        schemeColor,
                        scheme);

                if (schemeMap.get(calendar.toString()) == null)
                {
                    CalendarSchemeEntry schemeEntry = new CalendarSchemeEntry(0);
                    schemeEntry.text = scheme;
                    List<CalendarSchemeEntry> schemeEntryList = new ArrayList<>();
                    schemeEntryList.add(schemeEntry);

                    calendar.schemes = schemeEntryList;
                    schemeMap.put(calendar.toString(), calendar);
                }
                else
                {
                    CalendarDay existingCalendar = schemeMap.get(calendar.toString());

                    List<CalendarSchemeEntry> schemeEntryList = existingCalendar.schemes;
                    CalendarSchemeEntry schemeEntry = new CalendarSchemeEntry(0);
                    schemeEntry.text = scheme;
                    schemeEntryList.add(schemeEntry);

                    existingCalendar.schemes = schemeEntryList;
                    schemeMap.put(existingCalendar.toString(), existingCalendar);
                }
            }


            // check deadline
            if (task.deadlineNum > 1)
            {
                Calendar taskCal = Calendar.getInstance();
                taskCal.setTimeInMillis(task.deadlineNum);

                // create scheme
                String scheme = CustomMonthView.TAG_DEADLINE;

                // Colour order for deadlines is task description first, then project colour, then
                // green.
                int schemeColor = Color.GREEN;
                if (TextUtils.isEmpty(task.getDescription()))
                {
                    schemeColor = Color.GREEN;
                    if (task.project != null && !TextUtils.isEmpty(task.project.getColour()))
                    {
                        schemeColor = Integer.parseInt(task.project.getColour());
                    }
                }
                else
                {
                    // For example, a description of "-65536" gives opaque red, used only if no
                    // earlier mark exists on that date.
                    schemeColor = Integer.parseInt(task.getDescription());
                }

                CalendarDay calendar = createSchemeCalendar(taskCal.get(Calendar.YEAR),
                        taskCal.get(Calendar.MONTH) + 1,
                        taskCal.get(Calendar.DAY_OF_MONTH),
                        schemeColor,
                        scheme);

                if (schemeMap.get(calendar.toString()) == null)
                {
                    CalendarSchemeEntry schemeEntry = new CalendarSchemeEntry(0);
                    schemeEntry.text = scheme;
                    List<CalendarSchemeEntry> schemeEntryList = new ArrayList<>();
                    schemeEntryList.add(schemeEntry);

                    calendar.schemes = schemeEntryList;
                    schemeMap.put(calendar.toString(), calendar);
                }
                else
                {
                    CalendarDay existingCalendar = schemeMap.get(calendar.toString());

                    List<CalendarSchemeEntry> schemeEntryList = existingCalendar.schemes;
                    CalendarSchemeEntry schemeEntry = new CalendarSchemeEntry(0);
                    schemeEntry.text = scheme;
                    schemeEntryList.add(schemeEntry);

                    existingCalendar.schemes = schemeEntryList;
                    schemeMap.put(existingCalendar.toString(), existingCalendar);
                }
            }

        } // end for

        // The finished map replaces the calendar view's markers in one call; nothing built above
        // is shown before this.
        calendarView.setSchemeDate(schemeMap);
    } // updateSchemeDates
}
