/*
 * Hosts the settings screen. The activity stores the application context in a static field and
 * registers a listener that flags any change to the default SharedPreferences. It then places a
 * SettingsFragment into R.id.content. The fragment builds its screen from R.xml.pref_main, removes
 * the ad preference when ads may not be shown, and keeps the summaries of the week start, floating
 * button mode and completed task entries in step with stored values. On finish the activity
 * returns RESULT_OK if any preference changed while it was open, otherwise RESULT_CANCELED, and on
 * pause it reloads the AppPreferences values.
 */
package selmevia.timetracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import app.util.AppPreferences;

public class AppPreferenceActivity extends AppCompatActivity {
    /**
     * Set to true by preferenceListener on any preference write and read by finish to choose the
     * result code; within this class it is only ever set to true.
     */
    public boolean settingsChanged = false;
    public SettingsFragment settingsFragment;
    public SharedPreferences preferences = null;
    /**
     * Kept in a field because SharedPreferences holds only a weak reference to registered
     * listeners, so a listener with no other reference could be collected and stop firing.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = null;
    /**
     * Assigned at the start of onCreate and static so the nested fragment and the static getter
     * can reach it; it stays null until an activity's onCreate has run.
     */
    public static Context appContext;

    /**
     * Static setter called from the anonymous listener; it returns the value it stored.
     */
    public static boolean setSettingsChanged(AppPreferenceActivity activity, boolean isChanged) {
        activity.settingsChanged = isChanged;
        return isChanged;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Set by showSettingsFragment right after construction; a fragment the system recreates
         * from saved state keeps the default null.
         */
        public AppPreferenceActivity activity = null;
        /**
         * Filled by removeAdPreferenceIfNeeded and kept even after the preference is removed from
         * the screen, so the pause, resume and destroy hooks still forward to it.
         */
        public AdPreference adPreference;

        public static void refreshSummaries(SettingsFragment fragment) {
            fragment.updateSummaries();
        }

        public final void noOp() {
        }

        /**
         * Looks the ad preference up again and removes it from the pref_main screen when ads
         * cannot be shown or either purchase flag is set; a missing screen or an already removed
         * preference means nothing is done.
         */
        public final void removeAdPreferenceIfHidden() {
            PreferenceScreen mainScreen = (PreferenceScreen) findPreference("pref_main");
            if (!AppUtils.canShowAds(AppPreferenceActivity.getAppContext()) || AppPreferences.buyRemoveAd
                    || AppPreferences.buyFullApp) {
                Preference currentPreference = findPreference("ad_preference");
                if (currentPreference != null && mainScreen != null) {
                    mainScreen.removePreference(currentPreference);
                }
            }
        }

        /**
         * Ads stay only if neither purchase flag is set and, once a birthdate has been checked,
         * AdEligibility allows them. For example, with no purchase, a checked birthdate and an
         * ineligible user, showAds becomes false and the preference is removed from the root
         * screen.
         */
        public final void removeAdPreferenceIfNeeded() {
            adPreference = (AdPreference) this.getPreferenceScreen().findPreference("ad_preference");
            if (adPreference != null) {
                boolean showAds = !(AppPreferences.buyFullApp || AppPreferences.buyRemoveAd);
                if (AppPreferences.isBirthdateChecked() && !AdEligibility.isEligible()) {
                    showAds = false;
                }
                if (!AppUtils.canShowAds(AppPreferenceActivity.getAppContext()) || !showAds) {
                    this.getPreferenceScreen().removePreference(adPreference);
                }
            }
        }

        /**
         * Reloads AppPreferences from storage and writes the summaries of the three keys from its
         * static fields. Any exception is caught and printed, for example one caused by a key
         * absent from the screen leaving preference null, and the remaining summaries keep their
         * old text.
         */
        public final void updateSummaries() {
            if (AppPreferenceActivity.getAppContext() != null) {
                try {
                    AppPreferences prefs = AppPreferences.getInstance(appContext);
                    prefs.loadAll();
                    Preference preference;
                    String[] items;

                    //sp_week_start_index
                    {
                        items = appContext.getResources().getStringArray(R.array.weekStartTitleArray);
                        preference = this.getPreferenceScreen().findPreference("sp_week_start_index");
                        // Only the values 6, 0 and 1 are mapped, to title items 0, 1 and 2; any
                        // other index leaves the previous summary in place.
                        if (AppPreferences.weekStartIndex == 6) {
                            preference.setSummary(items[0]);
                        } else if (AppPreferences.weekStartIndex == 0) {
                            preference.setSummary(items[1]);
                        } else if (AppPreferences.weekStartIndex == 1) {
                            preference.setSummary(items[2]);
                        }
                    }
                    //sp_fab_mode_index
                    {

                        items = appContext.getResources().getStringArray(R.array.fabModeTitleArray);
                        preference = this.getPreferenceScreen().findPreference("sp_fab_mode_index");
                        if (AppPreferences.fabModeIndex == AppPreferences.MODE_NONE) {
                            preference.setSummary(items[0]);
                        } else if (AppPreferences.fabModeIndex == AppPreferences.MODE_ALL) {
                            preference.setSummary(items[1]);
                        } else {
                            // Values other than MODE_NONE and MODE_ALL fall back to the same title
                            // as MODE_NONE.
                            preference.setSummary(items[0]);
                        }
                    }
                    //sp_show_completed_task_in_home_page
                    {
                        preference = this.getPreferenceScreen().findPreference("sp_show_completed_task_in_home_page");
                        if (AppPreferences.showCompletedTaskInHomePage) {
                            preference.setSummary(appContext.getString(R.string.completed_task_show_with_strike_line));
                        } else {
                            preference.setSummary(appContext.getString(R.string.completed_task_hide));
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }//end try
            }
        }

        public SharedPreferences sharedPreferences = null;
        /**
         * Kept in a field so the weakly referenced listener stays registered while the fragment
         * lives.
         */
        public SharedPreferences.OnSharedPreferenceChangeListener changeListener;

        /**
         * Refreshes the summaries when one of the three summarised keys changes in the default
         * SharedPreferences and ignores other keys; it does nothing while appContext is null.
         */
        public final void registerSummaryListener() {
            if (AppPreferenceActivity.getAppContext() != null) {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        if (key.equals("sp_week_start_index")) {
                            updateSummaries();
                        } else if (key.equals("sp_fab_mode_index")) {
                            updateSummaries();
                        } else if (key.equals("sp_show_completed_task_in_home_page")) {
                            updateSummaries();
                        }

                    }// end onSharedPreferenceChanged
                };
                sharedPreferences.registerOnSharedPreferenceChangeListener(changeListener);
            }
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                // The rest of setup reads appContext, so with none set the hosting activity is
                // closed and setup is skipped.
                if (AppPreferenceActivity.getAppContext() == null) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // With readAgain false, the XML defaults are applied only if defaults were never
            // applied before, and stored values are not overwritten. The same XML then builds the
            // screen, so the summaries below read real values.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_main, false);
            addPreferencesFromResource(R.xml.pref_main);

            // IfNeeded runs first because it is the call that stores adPreference for the
            // lifecycle hooks; IfHidden then repeats the check against the pref_main screen.
            removeAdPreferenceIfNeeded();
            removeAdPreferenceIfHidden();

            // Summaries are filled once before the listener is registered, so the screen shows
            // stored values before any change arrives.
            updateSummaries();
            registerSummaryListener();
        }

        /**
         * Left empty because onCreate builds the screen with addPreferencesFromResource.
         */
        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (adPreference != null) {
                adPreference.destroyAds();
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // The ad view follows the fragment lifecycle: it is paused here, resumed in onResume
            // and destroyed in onDestroy, in each case only when removeAdPreferenceIfNeeded found
            // the preference.
            if (adPreference != null) {
                adPreference.pauseAds();
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            if (adPreference != null) {
                adPreference.resumeAds();
            }
        }

        @Override
        public boolean onPreferenceTreeClick(@NonNull Preference preference) {
            // For the three summarised keys the summaries are refreshed and true is returned to
            // mark the click as handled, so the superclass handling is skipped; other keys and
            // keyless preferences go to the superclass.
            String key = preference.getKey();
            if (key != null) {
                if (key.equals("sp_week_start_index")) {
                    updateSummaries();
                    return true;
                } else if (key.equals("sp_fab_mode_index")) {
                    updateSummaries();
                    return true;
                } else if (key.equals("sp_show_completed_task_in_home_page")) {
                    updateSummaries();
                    return true;
                }
            }//end if (key != null)

            return super.onPreferenceTreeClick(preference);
        }


    }//end class SettingsFragment


    /**
     * Creates a new SettingsFragment on each call and replaces whatever is in R.id.content,
     * including a fragment restored from saved state. The commit is asynchronous, so the
     * fragment's onCreate runs after this method returns.
     */
    private void showSettingsFragment() {
        setContentView(R.layout.activity_pref);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        settingsFragment = new SettingsFragment();
        settingsFragment.activity = this;
        transaction.replace(R.id.content, settingsFragment);
        transaction.commit();
    }

    /**
     * Set up the {@link ActionBar}, if it is available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Reads appContext, so this must run after onCreate has assigned it.
            setTitle(appContext.getString(R.string.action_settings));

        }
    }

    /**
     * Any write to the default SharedPreferences while this is registered marks the settings as
     * changed; the key is not inspected.
     */
    public final void registerPreferenceListener() {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                AppPreferenceActivity.setSettingsChanged(AppPreferenceActivity.this, true);
            }
        };
        this.preferences.registerOnSharedPreferenceChangeListener(this.preferenceListener);
    }

    /**
     * The result code tells the caller whether any preference changed; the Up button in
     * onOptionsItemSelected also ends up here.
     */
    @Override
    public void finish() {
        if (settingsChanged) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be set first, before super restores a saved fragment: setupActionBar and the
        // fragment both read appContext. The application context keeps no closed screen alive.
        appContext = getApplicationContext();
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);
        registerPreferenceListener();
        setupActionBar();
        // Runs after registerPreferenceListener and setupActionBar; the fragment it adds is
        // created later, when the transaction executes.
        showSettingsFragment();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Reloads the AppPreferences statics from storage when the screen is left, so edits made
        // here reach the rest of the app.
        AppPreferences prefs = AppPreferences.getInstance(appContext);
        prefs.loadAll();
    }
}//end public class AppPreferenceActivity extends AppCompatActivity
