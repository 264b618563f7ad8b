package selmevia.timetracker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import app.util.AppPreferences;
import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;
import app.util.TimeStats;

/**
 * Shows a project's history as a horizontal grid of days, one column per week. Each column holds a
 * month-label cell, the seven days and a year cell.
 */
public class ContributionFragment extends Fragment
{
    public Context context;
    public View rootView;
    public RecyclerView recyclerView;
    public ContributionAdapter adapter;
    public TextView tvSundayDesc, tvSaturdayDesc;

    public static final int item_limit = 1000;

    public List<HistoryEntry> entryList = new ArrayList<HistoryEntry>();
    public List<TimeStats> daysList = new ArrayList<TimeStats>();

    public String title = "History";
    public int projectIdpk = -1;

    public OnDayClickListener listener;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public ContributionAdapter getAdapter() {
        return adapter;
    }

    public List<TimeStats> getDaysList() {
        return daysList;
    }

    public OnDayClickListener getListener() {
        return listener;
    }

    /**
     * The data is loaded before the views are looked up, so rootView must already be inflated.
     */
    private void setUpViews() {
        setupRecyclerView();
    }

    /**
     * The implementing Activity can get notified of clicks in fragment via callbacks defined in the interface listener.
     */
    public void setListener(OnDayClickListener listener) {
        this.listener = listener;
    }

    /**
     * Mandatory Constructor.
     * Every fragment must have an empty constructor, so it can be instantiated when restoring its activity's state.
     */
    public ContributionFragment() {
    }


    /**
     * Factory for the fragment class
     * Allows for arguments to be bundled and attached to the fragment before being returned.
     *
     * @param idpk
     * @return fragment
     */
    public static ContributionFragment newInstance(int idpk) {

        // Create fragment
        ContributionFragment fragment = new ContributionFragment();

        // Attach arguments
        Bundle args = new Bundle();
        // This key must match the one read back in onCreate.
        args.putInt("projectIdpk", idpk);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

        // Extract passed arguments
        if (getArguments() != null) {
            // Without the argument, -1 is kept and the project queries run with that id.
            this.projectIdpk = getArguments().getInt("projectIdpk", -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Set again here because onCreateView runs loadData through setUpViews, and that needs the
        // context.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_contribution, container, false);
        setUpViews();
        return rootView;
    }

    private void setupRecyclerView() {
        // The adapter is still null at this point, so loadData skips notifyDataSetChanged. The
        // adapter created below reads the filled list directly.
        loadData(context);

        setupStartAndEndOfWeekDescription();

        recyclerView = rootView.findViewById(R.id.lvHistory);
        StaggeredGridLayoutManager layoutManager;
        // Nine rows: the seven days of a week plus the two marker cells that loadData adds around
        // each week.
        layoutManager = new StaggeredGridLayoutManager(9, StaggeredGridLayoutManager.HORIZONTAL);
        adapter = new ContributionAdapter(context);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // This must run after the adapter is assigned, because scrollToLastPosition does nothing
        // while getAdapter() is null.
        scrollToLastPosition();

        // Snap scrolling to items
        final SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
    }

    private void setupStartAndEndOfWeekDescription() {
        tvSundayDesc = rootView.findViewById(R.id.tvSunDesc);
        tvSaturdayDesc = rootView.findViewById(R.id.tvSatDesc);

        tvSundayDesc.setTextColor(Color.RED); // Sunday is always red text color
        // The Saturday label colour follows the same isJapanese switch as the Saturday cell
        // background in onBindViewHolder.
        if (AppPreferences.isJapanese) {
            // Blue for Saturday
            tvSaturdayDesc.setTextColor(getResources().getColor(R.color.week_bar_color_blue_saturday));
        } else {
            // Green for Saturday
            tvSaturdayDesc.setTextColor(getResources().getColor(R.color.week_bar_color_green_saturday));
        }
    }

    /**
     * Method to retrieve a value in minutes. History entry which has no end time, is considered as 1 minute.
     * Note: Returned result is in minutes.
     *
     * @param et
     * @return
     */
    public final double getEntryMinutes(HistoryEntry et) {
        // A null entry counts as 0 minutes.
        double result = 0.0;
        if (et != null) {
            // An entry with no end time counts as 1 minute, so its day still gets coloured.
            if (et.endTime == 0) {
                result = 1.0;
            } else {
                // abs keeps the value positive even when endTime is before startTime.
                long diff = Math.abs(et.endTime - et.startTime);

                // in case of entry has no time logging
                if (diff == 0) {
                    // A zero-length entry also counts as 1 minute, so minutes > 0 still holds
                    // when the day is drawn.
                    diff = DateUtils.MINUTE_IN_MILLIS; // 1 minute
                }

                // converted into minutes
                result = diff / 1000F / 60F;
            }
        }

        return result;
    }

    /**
     * Rebuilds daysList from the newest day backwards, then reverses it so the oldest day comes
     * first. Each day's logged minutes are summed into its entry.
     */
    public void loadData(Context context) {

        // With no context, entryList and daysList keep their previous contents.
        if (context == null) {
            return;
        }


        // Retrieve project info
        Hashtable<Integer, Task> tasksById = new Hashtable<>();

        DBHelperProject dbHelperProj = null;
        Project proj = null;
        List<Task> allTasks = new ArrayList<Task>();

        try {
            dbHelperProj = new DBHelperProject(context);

            proj = dbHelperProj.getProject(projectIdpk);

        } finally {
            if (dbHelperProj != null) {
                dbHelperProj.close();
            }
        }

        // Retrieve all tasks in that project
        DBHelperTask dbHelperTask = null;
        try {
            dbHelperTask = new DBHelperTask(context);

            allTasks = dbHelperTask.getTasksByProjectIds("" + projectIdpk);

        } finally {
            if (dbHelperTask != null) {
                dbHelperTask.close();
            }
        }

        // Convert array into hash by primary key
        for (Task t : allTasks) {
            tasksById.put(t.taskKey, t);
        }

        // Retrieve all history from the beginning
        DBHelperHistory dbHelper = null;
        try {
            dbHelper = new DBHelperHistory(context);

            entryList = dbHelper.getByProjects("" + projectIdpk);

        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        // Mapping information with project and task
        for (HistoryEntry el : entryList) {
            el.project = proj;
            // A key with no task in this project leaves task null.
            el.task = tasksById.get((int) el.taskKey);
        }


		/*
          This process is to prepare all information below to display on timeline
		 */

        // -----------------------------------------------
        // Fill out days history that will be displayed on screen
        // -----------------------------------------------
        Calendar cal;
        Calendar pivCal = Calendar.getInstance();
        long recordDiffWithTargetDateInDays = 0; // days between the starting point and the oldest record

        // By default the timeline ends at the local midnight of this week's Saturday.
        cal = AppUtils.getEndOfThisWeek();

        // set to the beginning of today
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Construct dirty marked on timeline
        List<Long> deadlineDays = new ArrayList<>();
        // Only tasks with deadlineNum > 0 mark a day. The match below is an exact millisecond
        // equality against a local midnight.
        for (Task t : allTasks) {
            if (t.deadlineNum > 0) {
                Calendar dateCal = AppUtils.getCalendarFor(t.deadlineNum);
                deadlineDays.add(dateCal.getTimeInMillis());
            }
        }

        // The default window is 364 days, which is 52 weeks.
        long itemDistance = 364;
        int count = entryList.size();
        if (count > 0) {
            // The first entry may move the timeline's newest day to getEndOfWeek of its start
            // time instead of today.
            HistoryEntry el = entryList.get(0);
            if (el.startTime != 0) {

                if (AppUtils.isWeekStart(el.startTime)) {
                    pivCal = Calendar.getInstance();
                    pivCal.setTimeInMillis(el.startTime);
                    cal = AppUtils.getEndOfWeek(pivCal);

                    // set to the beginning of the day
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                } else if (AppUtils.isMonthStart(el.startTime)) {
                    pivCal = Calendar.getInstance();
                    pivCal.setTimeInMillis(el.startTime);
                    cal = AppUtils.getEndOfWeek(pivCal);

                    // set to the beginning of the day
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                }
            }

            // diff between starting point and the oldest record
            el = entryList.get(entryList.size() - 1);
            if (el.startTime != 0) {

                pivCal = Calendar.getInstance();
                pivCal.setTimeInMillis(el.startTime);
                if (pivCal.before(cal)) {
                    // Partial days round up. Example: 10 days and 1 hour back gives ceil(10.04) =
                    // 11.
                    recordDiffWithTargetDateInDays = (long) Math.ceil((float) (cal.getTimeInMillis() - pivCal.getTimeInMillis()) /
                            (24F * 3600F * 1000F));
                    if (recordDiffWithTargetDateInDays > itemDistance) {
                        itemDistance = recordDiffWithTargetDateInDays; // extend item distance to the last record
                    }
                }

                // This runs only when the oldest entry has a start time. Example: 400 days gives
                // 400 % 7 = 1, so 399 + 7 = 406 (58 weeks). 364 gives 371 (53 weeks).
                long remainder = itemDistance % 7; // to make it convertable to number of weeks
                if (remainder != 0) {
                    itemDistance -= remainder;
                }
                itemDistance += 7; // more 1 week to match number of weeks for graphing
            }
        }

        daysList.clear();
        Hashtable<Long, TimeStats> statsByDay = new Hashtable<Long, TimeStats>();
        // Each pass moves one day further into the past, starting at cal.
        for (long i = 0; i != itemDistance; i++) {

            // Append start of the week's box.
            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {

                TimeStats st = new TimeStats();
                st.dayMillis = cal.getTimeInMillis();
                st.isMonthLabel = false; // end of week
                st.isYearLabel = true; // start of week

                daysList.add(st);
            }

            TimeStats stTimeStats = new TimeStats();
            stTimeStats.dayMillis = cal.getTimeInMillis();
            stTimeStats.isMonthLabel = false; // not a week marker
            stTimeStats.isYearLabel = false; // not a week marker

            // Mark days of the tasks' deadlines
            if (deadlineDays.contains(stTimeStats.dayMillis)) {
                stTimeStats.hasDeadline = true;
            } else {
                stTimeStats.hasDeadline = false;
            }

            daysList.add(stTimeStats);

            // Append end of the week box.
            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {

                TimeStats st = new TimeStats();
                st.dayMillis = cal.getTimeInMillis();
                st.isMonthLabel = true; // end of week
                st.isYearLabel = false; // start of week

                daysList.add(st);
            }

            // Cache it for easy usage.
            statsByDay.put(stTimeStats.dayMillis, stTimeStats);

            // Minus 1 day
            cal.add(Calendar.DAY_OF_YEAR, -1);
        }

        Calendar tmpCal = Calendar.getInstance();
        for (HistoryEntry et : entryList) {
            // check if the date of history entry is in displayDays
            tmpCal.setTimeInMillis(et.startTime);
            tmpCal.set(Calendar.HOUR_OF_DAY, 0);
            tmpCal.set(Calendar.MINUTE, 0);
            tmpCal.set(Calendar.SECOND, 0);
            tmpCal.set(Calendar.MILLISECOND, 0);

            long tmpTimeInMillis = tmpCal.getTimeInMillis();
            TimeStats ts = statsByDay.get(tmpTimeInMillis);
            if (ts != null) {

                // onBindViewHolder divides the minutes by 60.
                ts.totalMinutes += getEntryMinutes(et);

                // Map it back into hash
                statsByDay.put(tmpTimeInMillis, ts);
            } else {
                // for elements not in the display zone
                TimeStats newElement = new TimeStats();
                newElement.dayMillis = tmpTimeInMillis;
                newElement.totalMinutes += getEntryMinutes(et);
                statsByDay.put(tmpTimeInMillis, newElement);
            }
        }

        // After the reverse the oldest day comes first and the newest last, which
        // scrollToLastPosition relies on.
        Collections.reverse(daysList);


        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Move user to the last position of the list
     */
    public final void scrollToLastPosition() {
        View containerView = getRecyclerView();

        if (containerView != null && getAdapter() != null) {
            // Posted so the scroll runs after layout. The nulls are checked again because the view
            // may be gone by then.
            containerView.post(new Runnable() {
                public void run() {

                    if (getRecyclerView() != null) {

                        if (getAdapter() != null) {
                            getRecyclerView().scrollToPosition(getAdapter().getItemCount() - 1);
                        }
                    }
                }
            });
        }
    }

    /**
     * Day grid adapter
     */
    public class ContributionAdapter extends RecyclerView.Adapter<ContributionAdapter.DayViewHolder> {

        public int grayColor;
        public int lightBlueColor;
        public int blueColor;
        public int redColor;
        public int pinkColor;
        public Context context;
        public SimpleDateFormat monthDate;

        /**
         * Holds one cell of the grid.
         */
        public class DayViewHolder extends RecyclerView.ViewHolder {
            public TextView dateText;
            public RelativeLayout boxLayout;

            public DayViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.tvDate);
                boxLayout = itemView.findViewById(R.id.boxLayout);
            }
        }

        public ContributionAdapter(Context context) {
            this.context = context;

            //SimpleDateFormat: this class will take description broken into individual elements as letters. e.g. MMM (Jan, Dec)
            monthDate = new SimpleDateFormat("MMM", Locale.getDefault());
            grayColor = Color.parseColor("#9E9E9E");

            lightBlueColor = Color.parseColor("#C5CAE9");
            blueColor = Color.parseColor("#304FFE");

            redColor = Color.parseColor("#D50000");
            pinkColor = Color.parseColor("#FFBBFD");
        }
        @NonNull
        @Override
        public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.contribution_grid_item, parent, false);

            return new DayViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
            // A cell is one of three kinds: isMonthLabel is the month label, isYearLabel is the year
            // label, and neither is a day.
            final TimeStats st = getDaysList().get(position);
            int dayOfMonth = AppUtils.getDayOfMonth(st.dayMillis);

            holder.dateText.setTypeface(null, Typeface.NORMAL);

            if (st.isMonthLabel) {
                holder.dateText.setBackgroundResource(0);

                // Displaying the month name
                holder.dateText.setText("");
                holder.boxLayout.setBackgroundColor(Color.TRANSPARENT);

                boolean found = false;
                long firstDayOfMonth = 0;
                // Scans the next eight cells, i.e. the rest of this week's column. If any day in
                // it is the 1st, that month's name is shown. Marker cells are skipped.
                for (int i = 1; i != 9; i++) {
                    try {
                        if (position + i < daysList.size()) {
                            TimeStats st2 = daysList.get(position + i);
                            if (!st2.isMonthLabel && !st2.isYearLabel) {
                                int tmpDayOfMonth = AppUtils.getDayOfMonth(st2.dayMillis);
                                if (tmpDayOfMonth == 1) {
                                    found = true;
                                    firstDayOfMonth = st2.dayMillis;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                if (found) {
                    Date d = new Date(firstDayOfMonth);
                    Format formatter = monthDate;
                    String formatedDate = formatter.format(d);
                    holder.dateText.setText(formatedDate);
                    holder.dateText.setTextColor(Color.BLUE);
                    holder.dateText.setTextColor(Color.BLACK);
                }
            } else if (st.isYearLabel) {
                holder.dateText.setBackgroundResource(0);

                // Displaying the year
                holder.dateText.setText("");
                holder.boxLayout.setBackgroundColor(Color.TRANSPARENT);

                boolean found = false;
                long firstDayOfMonth = 0;
                // Scans the eight cells before this year cell. Near the start of the list a
                // negative index throws, and the catch ends the scan.
                for (int i = 1; i != 9; i++) {
                    try {
                        if (position - i < daysList.size()) {
                            TimeStats st2 = daysList.get(position - i);
                            if (!st2.isMonthLabel && !st2.isYearLabel) {
                                int tmpDayOfMonth = AppUtils.getDayOfMonth(st2.dayMillis);
                                if (tmpDayOfMonth == 1) {
                                    found = true;
                                    firstDayOfMonth = st2.dayMillis;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                if (found) {
                    // Displaying the year
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(firstDayOfMonth);
                    holder.dateText.setText("" + cal.get(Calendar.YEAR));
                    holder.dateText.setTextColor(Color.BLACK);
                } else {
                    // When no day in the column is the 1st, only the cell at position 8 shows a
                    // year, taken from the item just before it.
                    if (position == 8) { // fall back to the year of the previous item
                        TimeStats st2 = daysList.get(position - 1);

                        // Displaying the year
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(st2.dayMillis);
                        holder.dateText.setText("" + cal.get(Calendar.YEAR));
                        holder.dateText.setTextColor(Color.BLACK);
                    }
                }
            } else {
                boolean isToday = AppUtils.isToday(st.dayMillis);
                // The deadline mark takes precedence over the today mark.
                if (st.hasDeadline) {
                    holder.dateText.setBackgroundResource(R.drawable.circle_deadline_mark);
                } else {
                    if (isToday) {
                        holder.dateText.setBackgroundResource(R.drawable.circle_today_mark);
                    } else {
                        holder.dateText.setBackgroundResource(0);
                    }
                }

                holder.dateText.setText(String.valueOf(dayOfMonth));

                // Setting colors for a specific date
                int day = AppUtils.getDayOfWeek(st.dayMillis);
                if (day == Calendar.SUNDAY) { // sunday
                    holder.boxLayout.setBackgroundResource(R.drawable.box_bg_light_red);
                } else if (day == Calendar.SATURDAY) { // saturday
                    if (AppPreferences.isJapanese) {
                        holder.boxLayout.setBackgroundResource(R.drawable.box_bg_light_blue);
                    } else {
                        holder.boxLayout.setBackgroundResource(R.drawable.box_bg_light_green);
                    }
                } else {
                    holder.boxLayout.setBackgroundResource(R.drawable.box_bg_light_grey);
                }

                // The 1st of the month is bold grey. The colouring below may still change the text
                // colour.
                if (dayOfMonth == 1) { // change style for 1st day of month
                    holder.dateText.setTextColor(grayColor);
                    holder.dateText.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.dateText.setTextColor(Color.WHITE);
                }

                // Mark it with colors
                double minutes = st.totalMinutes;
                if (minutes > 0) {
                    // it has to be darker, max is 10 hours
                    final int MAX = 10;
                    float range = 1;
                    if (minutes > 0) {
                        // Minutes are converted to hours and scaled so 10 hours gives full colour.
                        // Example: 150 minutes gives 2.5 / 10 = 0.25. 600 minutes or more clamps
                        // to 1.
                        range = (float) ((minutes / 60F) / (float) MAX);
                    }
                    if (range > 1F) {
                        range = 1F;
                    }

                    int col = ColorUtils.blendARGB(lightBlueColor, blueColor, range);

                    // will need to dark color to be applied for text
                    if (range < 0.5) {
                        if (!st.hasDeadline) {
                            holder.dateText.setTextColor(Color.BLACK);
                        } else {
                            // marked day, apply highlight color
                            holder.dateText.setTextColor(redColor);
                        }
                    } else {
                        if (!st.hasDeadline) {
                            holder.dateText.setTextColor(Color.WHITE);
                        } else {
                            holder.dateText.setTextColor(pinkColor);
                        }
                    }

                    Drawable gd = getResources().getDrawable(R.drawable.box_bg_no_border);
                    // SRC_OVER paints the blended colour over the plain box drawable.
                    gd.setColorFilter(col, PorterDuff.Mode.SRC_OVER);
                    holder.boxLayout.setBackground(gd);
                } else {
                    if (st.hasDeadline) {
                        holder.dateText.setTextColor(Color.RED);
                    } else {
                        if (isToday) {
                            holder.dateText.setTextColor(Color.DKGRAY);
                        }
                    }
                }
            }

            // The tag lets the click handler ignore the two marker cells.
            holder.boxLayout.setTag(st);
            holder.boxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (getRecyclerView() != null) {
                        TimeStats tag = (TimeStats)v.getTag();
                        if (tag != null) {
                            if (!tag.isYearLabel && !tag.isMonthLabel) {
                                // only dates are allowed to select
                                if (listener != null) {
                                    // Only day cells reach the listener. It receives the TimeStats
                                    // bound at this position.
                                    listener.onDaySelected(st);
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            if (getDaysList() == null) {
                return 0;
            }

            return daysList.size();
        }
    }


    /**
     * Callback for clicks on a day
     */
    public interface OnDayClickListener {

        /**
         * Called only for day cells, never for the month or year marker cells.
         */
        void onDaySelected(TimeStats st);
    }

}
