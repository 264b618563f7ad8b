/*
 * Searches projects, tasks and history by a typed keyword within a date range, each result set on
 * its own tab of a three-page ViewPager. Setup runs in a fixed order: the date range is filled
 * first, then the search listeners are attached, then the three fragments are built from the
 * current keyword and range. search() sends the keyword and range to all three fragments, with a
 * different call for the visible tab than for the other two. The fragments report back over
 * EventBus while the activity is started: an IntPairHolder updates a tab's badge count, and the
 * task-result string re-runs the task search.
 */
package selmevia.timetracker;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;

import app.util.AppPreferences;
import app.util.IntPairHolder;
import app.util.TimeTotals;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchActivity extends AppCompatActivity {
    /**
     * Holds the trimmed text from the most recent search() call, even when that text is empty;
     * stringEvent reuses it, and fragments created in setupViewPager receive its value at that
     * moment.
     */
    public String keyword = "";
    /**
     * The search range, set in setupDatePickers.
     */
    public TimeTotals dateRange = new TimeTotals();

    public TextView startDateView;
    public TextView endDateView;
    public EditText searchText;

    public TabLayout tabLayout;
    public ViewPager viewPager;
    public TabPagerAdapter pagerAdapter;

    public SearchProjectFragment projectFragment;
    public SearchTaskFragment taskFragment;
    public SearchHistoryFragment historyFragment;

    /**
     * Only a posted String equal to this value is acted on by stringEvent.
     */
    public static final String TASK_RESULT_EVENT = "event_update_task_result";
    /**
     * Negative, so adding it to the day field moves the range start a year back.
     */
    public static final int DAYS_BACK = -365;

    /**
     * When false, no custom tab views are inflated, and updateTabCounter and styleTabs do nothing;
     * both look up tvCounter and tvTitle, which exist only in the custom badge layouts.
     */
    public boolean tabBadgesEnabled = true;

    private void initContent() {
        // The layout must be set before bindViews, because every findViewById there searches this
        // content view.
        setContentView(R.layout.activity_search);
        setupActionBar();
        bindViews();
    }

    private void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.search));
    }

    private void bindViews() {
        tabLayout = findViewById(R.id.tabLayout);
        startDateView = (TextView) findViewById(R.id.tvStartDate);
        endDateView = (TextView) findViewById(R.id.tvEndDate);
        searchText = (EditText) findViewById(R.id.txtSearch);


        // Must run before setupViewPager, since the fragments are created with dateRange's millis;
        // run later, they would get whatever TimeTotals holds initially.
        setupDatePickers();
        setupSearchListeners();
        setupViewPager();
    }

    private void setupViewPager() {
        // Fragments are created only once and kept in fields, so the adapter and search() always
        // reach the same instances. After a rotation the manager has restored the pages, and the
        // pager shows those, so the fields take them.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchProjectFragment) projectFragment = (SearchProjectFragment) fragment;
            else if (fragment instanceof SearchTaskFragment) taskFragment = (SearchTaskFragment) fragment;
            else if (fragment instanceof SearchHistoryFragment) historyFragment = (SearchHistoryFragment) fragment;
        }
        // Only reached when the manager had no restored page of this type; the keyword passed is
        // still the initial empty string at this point.
        if (projectFragment == null) {
            projectFragment = SearchProjectFragment.newInstance(keyword, dateRange.startMillis, dateRange.endMillis);
        }

        if (taskFragment == null) {
            taskFragment = SearchTaskFragment.newInstance(keyword, dateRange.startMillis, dateRange.endMillis);
        }

        if (historyFragment == null) {
            historyFragment = SearchHistoryFragment.newInstance(keyword, dateRange.startMillis, dateRange.endMillis);
        }

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager)  findViewById(R.id.viewPager);
        // The adapter returns the activity's fields rather than building pages, so the adapter and
        // the fields refer to the same three instances.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With only three pages, a limit of 3 keeps every page alive, so the off-screen fragments
        // still exist when search() calls them.
        viewPager.setOffscreenPageLimit(3);

        // Creates one tab per adapter page titled by getPageTitle; the badge loop below needs
        // those tabs to exist before it swaps in custom views.
        tabLayout.setupWithViewPager(viewPager);

        if (tabBadgesEnabled) {
            final LayoutInflater inflater = LayoutInflater.from(this);
            for (int i = 0; i != tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    View v = inflater.inflate(R.layout.tab_badge, null);

                    // Japanese uses its own badge layout, which replaces the view inflated just
                    // above.
                    if (AppPreferences.isJapanese) {
                        v = inflater.inflate(R.layout.tab_badge_jp, null);
                    }
                    TextView text = (TextView) v.findViewById(R.id.tvTitle);
                    TextView counter = (TextView) v.findViewById(R.id.tvCounter);
                    final LinearLayout holder = (LinearLayout) v.findViewById(R.id.holderLayout);

                    // The counter stays hidden until updateTabCounter receives a nonzero count.
                    counter.setVisibility(View.GONE);
                    tab.setCustomView(v);

                    // Small screens show only an icon per tab and clear the title text; other
                    // screens show the text title.
                    if (MainActivity.isSmallScreen(this)) {
                        if (i == 0) {
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_action_project);
                            text.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                            text.setText("");
                        } else if (i == 1) {
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_action_task);
                            text.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                            text.setText("");
                        } else if (i == 2) {
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_action_archive);
                            text.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                            text.setText("");
                        }
                    } else {
                        if (i == 0) {
                            text.setText(getString(R.string.tab_project));
                        } else if (i == 1) {
                            text.setText(getString(R.string.tab_task));
                        } else if (i == 2) {
                            text.setText(getString(R.string.tab_history));
                        }
                    }
                }
            }
        }

        // onPageScrolled fires repeatedly during a drag, so search() and styleTabs run many times
        // per swipe. search() chooses its target from getCurrentItem(), while styleTabs uses the
        // position given here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the leftmost visible page, so during a swipe both the
                // search target and the highlighted tab follow that page.
                search();
                styleTabs(position);
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Serves the three fragment fields at fixed positions: 0 projects, 1 tasks, 2 history.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fragmentManager) {
            // Only the page on screen is moved to the resumed state; the other kept pages stay
            // started.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 or 1 falls through to the history fragment.
            if (position == 0) {
                return projectFragment;
            } else if (position == 1) {
                return taskFragment;
            } else {
                return historyFragment;
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside 0 to 2 yields an empty title.
            String pageTitle = "";
            if (position == 0) {
                pageTitle = getString(R.string.tab_project);
            } else if (position == 1) {
                pageTitle = getString(R.string.tab_task);
            } else if (position == 2) {
                pageTitle = getString(R.string.tab_history);
            }
            return pageTitle;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * A failed registration is only printed, leaving the activity running without its badge and
     * task-result events.
     */
    private void registerEventBus() {
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterEventBus() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the screen with no transition.
        overridePendingTransition(0, 0);
    }

    // Searches the visible tab first, then refreshes the other tabs.
    public final void search() {
        // With no search field nothing runs, including the keyboard hide.
        if (searchText != null) {
            keyword = searchText.getText().toString().trim();
            // An empty or all-blank keyword leaves every fragment untouched, but the keyboard is
            // still hidden below.
            if (!TextUtils.isEmpty(keyword)) {
                int tabPosition = viewPager.getCurrentItem();

                // For example, with the task tab showing (position 1), tasks get updateSearch
                // while projects get queryProjects and history gets searchHistory.
                if (tabPosition == 0) {
                    if (projectFragment != null) {
                        projectFragment.updateSearch(this, keyword, dateRange.startMillis, dateRange.endMillis);
                    }
                    if (taskFragment != null) {
                        taskFragment.queryTasks(this, keyword, dateRange.startMillis, dateRange.endMillis);
                    }
                    if (historyFragment != null) {
                        historyFragment.searchHistory(this, keyword, dateRange.startMillis, dateRange.endMillis);
                    }
                } else if (tabPosition == 1) {
                    if (taskFragment != null) {
                        taskFragment.updateSearch(this, keyword, dateRange.startMillis, dateRange.endMillis);
                    }
                    if (projectFragment != null) {
                        projectFragment.queryProjects(this, keyword, dateRange.startMillis, dateRange.endMillis);
                    }
                    if (historyFragment != null) {
                        historyFragment.searchHistory(this, keyword, dateRange.startMillis, dateRange.endMillis);
                    }
                } else {
                    if (historyFragment != null) {
                        historyFragment.search(this, keyword, dateRange.startMillis, dateRange.endMillis);
                    }
                    if (projectFragment != null) {
                        projectFragment.queryProjects(this, keyword, dateRange.startMillis, dateRange.endMillis);
                    }
                    if (taskFragment != null) {
                        taskFragment.queryTasks(this, keyword, dateRange.startMillis, dateRange.endMillis);
                    }
                }
            }

            AppUtils.hideKeyboard(this, searchText);
        }
    }

    /**
     * Builds a range from midnight 365 days ago to the last millisecond of today. Called at 14:30,
     * start becomes 00:00:00.000 on the day a year back and end becomes 23:59:59.999 today.
     */
    public final void setupDatePickers() {
        Calendar rangeStart = Calendar.getInstance();
        rangeStart.set(Calendar.HOUR_OF_DAY, 0);
        rangeStart.set(Calendar.MINUTE, 0);
        rangeStart.set(Calendar.SECOND, 0);
        rangeStart.set(Calendar.MILLISECOND, 0);

        Calendar rangeEnd = Calendar.getInstance();
        rangeEnd.set(Calendar.HOUR_OF_DAY, 23);
        rangeEnd.set(Calendar.MINUTE, 59);
        rangeEnd.set(Calendar.SECOND, 59);
        rangeEnd.set(Calendar.MILLISECOND, 999);

        // Applied after the time fields are zeroed, so the start keeps its midnight time;
        // Calendar.add carries the change across the year boundary.
        rangeStart.add(Calendar.DAY_OF_YEAR, DAYS_BACK);

        dateRange.startMillis = rangeStart.getTimeInMillis();
        dateRange.endMillis = rangeEnd.getTimeInMillis();

        // Wraps search() so the date picker helper is handed the same search path that the
        // keyboard and tab swipes use.
        final Runnable refresh = new Runnable() {
            public void run() {
                search();
            }
        };

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The only difference between the two pickers is this flag: true from the start
                // view, false from the end view.
                AppUtils.showDatePicker(SearchActivity.this, dateRange, true, startDateView, endDateView, refresh);
            }
        });

        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.showDatePicker(SearchActivity.this, dateRange, false, startDateView, endDateView, refresh);
            }
        });

        // The labels show the default range until a picker changes it.
        String startDateText = AppUtils.formatDate(SearchActivity.this, dateRange.startMillis);
        String endDateText = AppUtils.formatDate(SearchActivity.this, dateRange.endMillis);
        startDateView.setText(startDateText);
        endDateView.setText(endDateText);
    }

    public final void setupSearchListeners() {
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The soft keyboard's search key starts a search; returning true consumes the
                // action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter triggers, so the matching key-up does not run a
                // second search.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    search();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so the caller receives RESULT_OK however the screen is closed.
        setResult(RESULT_OK);
        initContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The action bar's up arrow closes this screen instead of going to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so events from the fragments are delivered only while the activity
        // is started.
        registerEventBus();
    }

    @Override
    public void onStop() {
        Log.d("Timetracker", "*** onStop");
        unregisterEventBus();
        super.onStop();
    }

    /**
     * A count of 0 hides the badge; any other count is tinted by tab and shown as text. For
     * example, position 1 with count 7 gets the tint it shares with position 2 and shows "7". A
     * position outside the tab range makes getTabAt return null, so nothing changes.
     */
    public void updateTabCounter(final int position, final int count) {
        try {
            if (tabBadgesEnabled) {
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                if (tab != null) {
                    TextView counter = (TextView) tab.view.findViewById(R.id.tvCounter);
                    if (count == 0) {
                        counter.setVisibility(View.GONE);
                    } else {
                        if (position == 0) {
                            counter.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#55FF9E80")));
                            counter.setTextColor(Color.DKGRAY);
                        } else if (position == 1) {
                            counter.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#55B0BEC5")));
                            counter.setTextColor(Color.DKGRAY);
                        } else if (position == 2) {
                            counter.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#55B0BEC5")));
                            counter.setTextColor(Color.DKGRAY);
                        }

                        // Negative counts are not filtered and would be shown as they are.
                        counter.setText(count + "");
                        counter.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Re-runs only the task tab's updateSearch with the stored keyword and range; unlike search(),
     * it does not skip an empty keyword.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void stringEvent(String event) {
        try {
            if (event != null && event.equals(TASK_RESULT_EVENT)) {
                if (taskFragment != null) {
                    taskFragment.updateSearch(this, keyword, dateRange.startMillis, dateRange.endMillis);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The pair's first value is the tab position and its second the result count.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void tabEvent(IntPairHolder counterResult) {
        // update the tab badge number
        if (counterResult != null) {
            try {
                updateTabCounter(counterResult.first, counterResult.second);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Colors the tab at selectedPosition and greys the rest, then sets title size by language.
     * When none of the language flags is set, the size is left as inflated.
     */
    private void styleTabs(int selectedPosition) {
        try {
            if (tabBadgesEnabled) {
                // Dimensions come back in pixels, while setTextSize(float) reads its value as sp,
                // hence the conversion.
                float enSizeSp = AppUtils.pxToSp(this, getResources().getDimension(R.dimen.en_tab_text_size_dp));
                float chineseSizeSp = AppUtils.pxToSp(this, getResources().getDimension(R.dimen.chinese_tab_text_size_dp));
                int selectedColor = getResources().getColor(R.color.red_700);
                int deselectedColor = getResources().getColor(R.color.dark_grey);

                for (int j = 0; j != tabLayout.getTabCount(); j++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(j);
                    if (tab != null) {
                        TextView text = (TextView) tab.view.findViewById(R.id.tvTitle);
                        if (j == selectedPosition) {
                            text.setTextColor(selectedColor);
                        } else {
                            text.setTextColor(deselectedColor);
                        }

                        if (AppPreferences.isDefaultLanguage || AppPreferences.isJapanese) {
                            text.setTextSize(enSizeSp);
                        } else if (AppPreferences.isChinese) {
                            text.setTextSize(chineseSizeSp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
