/*
 * Keeps the app's settings in public static fields and persists them in the default
 * SharedPreferences. getInstance builds one shared object on its first call. That call also stores
 * the application context, which every setter and the language check in loadAll use, so it must
 * run before any setter. loadAll copies each stored value into its static field and passes the
 * field's current value as the fallback, so a key never written leaves the initializer value in
 * place. Each setter commits the new value first and then updates the field. The static save
 * helpers write any key directly.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public class AppPreferences
{
    /* 달력확장 순서*/
    public static int calendarExpandIndex = 1;

    public static int historyFilterDateRangeIndex = 2;
    public static boolean calendarShowArchived = false;
    public static boolean projectListShowTotalRow = false;



    public static boolean askUpgrade1 = true;
    public static int weekStartIndex  = 0;

    public static boolean showCompletedTaskInHomePage = true;
    public static long lastTimeOpenStoreTime = 0;
    public static String lastHistory2TagSelection = "";
    public static boolean outsideEea = true;
    /**
     * Long.MAX_VALUE is the sentinel for "no birthdate stored". isBirthdateSaved and
     * isBirthdateChecked test against it, so a real birthdate can never use that value.
     */
    public static long birthdateTimestamp = Long.MAX_VALUE;
    public static AppPreferences instance = null;
    /**
     * Set by the constructor to the application context rather than the context passed in.
     * Constructing another instance directly overwrites it.
     */
    public static android.content.Context appContext = null;
    public SharedPreferences preferences;
    public static boolean firstLaunch = true;
    public static String FIRST_LAUNCH_KEY = "sp_first_launch";

    public static boolean askRate = true;

    public static String defaultTag = "";
    public static boolean isDefaultLanguage = true;
    public static boolean isChinese = false;
    public static boolean isJapanese = false;
    public static boolean isRussian = false;
    public static boolean exit = false;

    public static boolean buyRemoveAd = false;
    public static boolean buyFullApp = false;
    public static final String KEY_BUY_REMOVE_AD = "sp_buy_remove_ad";

    public static final String KEY_ASK_RATE = "sp_ask_rate";

    public static final String KEY_EXIT = "sp_exit";

    public static final String KEY_ASK_UPGRADE1 = "sp_ask_upgrade1";

    /**
     * Week start and FAB mode are kept as strings, not ints, and parsed back on read. Writing
     * either with saveInt would make getString throw ClassCastException on the next load.
     */
    public static final String KEY_WEEK_START_INDEX = "sp_week_start_index";
    public static final String KEY_CALENDAR_EXPAND_INDEX = "sp_calender_expand_index";
    public static final String KEY_HISTORY_FILTER_DATE_RANGE_INDEX = "sp_history_filter_date_range_index";
    public static final String KEY_CALENDAR_SHOW_ARCHIVED = "sp_calendar_show_archived";
    public static final String KEY_PROJECT_LIST_SHOW_TOTAL_ROW = "sp_project_list_show_total_row";
    public static final String KEY_FAB_MODE_INDEX = "sp_fab_mode_index";
    public static final String KEY_SHOW_COMPLETED_TASK_IN_HOME_PAGE = "sp_show_completed_task_in_home_page";
    public static final String KEY_BUY_FULL_APP = "sp_buy_full_app";
    public static final String KEY_LAST_TIME_OPEN_STORE_TIME_NUM = "sp_last_time_open_store_time_num";
    public static final String KEY_LAST_HISTORY2_TAG_SELECTION = "sp_last_history2_tag_selection";

    public static boolean showNotification = false;

    public static String KEY_SHOW_NOTIFICATION = "sp_show_notification";
    public static String KEY_OUTSIDE_EEA = "sp_outside_eea";
    public static String KEY_AGE_CHECK_BIRTHDATE_TIMESTAMP_NUM = "sp_age_check_birthdate_timestamp_num";


    public final static int MODE_NONE = 0;
    public final static int MODE_ALL = 1;
    /**
     * Holds MODE_NONE or MODE_ALL. Because it round-trips through a string key, the stored form is
     * "0" or "1".
     */
    public static int fabModeIndex = MODE_NONE;

    public final static int VIEW_LIST = 0;
    public final static int VIEW_GRID = 1;


    /**
     * Public, so extra instances can be built. Each one replaces appContext but leaves the shared
     * instance field untouched.
     */
    public AppPreferences(Context context) {
        appContext=context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Lazily creates the shared object. Later calls return that same object and ignore their
     * context argument.
     */
    public static AppPreferences getInstance(Context context)
    {
        if (instance==null)
        {
            instance=new AppPreferences(context);
        }

        return instance;
    }

    /**
     * Sets exactly one of the four language flags from the language part of the configuration
     * locale: "zh", "ja", "ru", or anything else as the default. Only the language code is
     * compared, so zh_TW, for example, gives isChinese true and isDefaultLanguage false.
     */
    public static void detectLanguage(Context appContext)
    {
        try {

            Locale current = appContext.getResources().getConfiguration().locale;

            if (current.getLanguage().equals("zh"))
            {
                isChinese = true;
                isJapanese = false;
                isRussian = false;
                isDefaultLanguage = false;
            }
            else if (current.getLanguage().equals("ja"))
            {
                isChinese = false;
                isJapanese = true;
                isRussian = false;
                isDefaultLanguage = false;
            }
            else if (current.getLanguage().equals("ru"))
            {
                isChinese = false;
                isJapanese = false;
                isRussian = true;
                isDefaultLanguage = false;
            }
            else {
                isChinese = false;
                isJapanese = false;
                isRussian = false;
                isDefaultLanguage = true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any failure while reading the configuration, such as a null context, falls back to
            // the default-language state, so exactly one flag is still true.
            isDefaultLanguage = true;
            isChinese = false;
            isJapanese = false;
            isRussian = false;
        }

    }

    /**
     * Looks up the shared preference file on every call. The save helpers go through this method
     * rather than the instance's preferences field, so they work with any context they are given.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveString(Context context, String key, String value) {
        // Each save helper uses commit, which writes synchronously on the calling thread. Its
        // boolean success result is not passed back to the caller.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void saveInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static void saveLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }

    /**
     * Needs an instance whose preferences and appContext have been set. Each read touches one key,
     * so their order is free. detectLanguage runs last, using the stored application context.
     * Calling this again re-reads storage, with the values already in memory as defaults.
     */
    public void loadAll() {
        firstLaunch = getFirstLaunch();
        askRate = getAskRate();
        weekStartIndex = getWeekStartIndex();
        calendarExpandIndex = getCalendarExpandIndex();
        historyFilterDateRangeIndex = getHistoryFilterDateRangeIndex();
        calendarShowArchived = getCalendarShowArchived();
        projectListShowTotalRow = getProjectListShowTotalRow();
        fabModeIndex = getFabModeIndex();
        showCompletedTaskInHomePage = getShowCompletedTaskInHomePage();
        lastTimeOpenStoreTime = getLastTimeOpenStoreTime();
        lastHistory2TagSelection = getLastHistory2TagSelection();
        showNotification = getShowNotification();
        outsideEea = getOutsideEea();
        birthdateTimestamp = getBirthdateTimestamp();
        exit = getExit();
        askUpgrade1 = getAskUpgrade1();

        buyRemoveAd = getBuyRemoveAd();
        buyFullApp = getBuyFullApp();

        detectLanguage(appContext);
    }
    public long getBirthdateTimestamp() {
        // Returns the stored birthdate, or the in-memory value when the key is absent
        // (Long.MAX_VALUE if nothing has been saved or set).
        return preferences.getLong(KEY_AGE_CHECK_BIRTHDATE_TIMESTAMP_NUM, birthdateTimestamp);
    }

    public boolean getFirstLaunch() {
        return preferences.getBoolean(FIRST_LAUNCH_KEY, firstLaunch);
    }

    public boolean getAskRate() {
        return preferences.getBoolean(KEY_ASK_RATE, askRate);
    }


    public boolean getExit() {
        return preferences.getBoolean(KEY_EXIT, exit);
    }

    public boolean getBuyRemoveAd() {
        return preferences.getBoolean(KEY_BUY_REMOVE_AD, buyRemoveAd);
    }

    public boolean getAskUpgrade1() {
        return preferences.getBoolean(KEY_ASK_UPGRADE1, askUpgrade1);
    }

    public boolean getBuyFullApp() {
        return preferences.getBoolean(KEY_BUY_FULL_APP, buyFullApp);
    }


    public void setBirthdateTimestamp(long value) {
        // Like every setter here, this persists first and then updates the static field. A reader
        // of the field after the call therefore sees what was committed.
        saveLong(appContext, KEY_AGE_CHECK_BIRTHDATE_TIMESTAMP_NUM, value);
        birthdateTimestamp = value;
    }

    public void setFirstLaunch(boolean value) {
        saveBoolean(appContext, FIRST_LAUNCH_KEY, value);
        firstLaunch = value;
    }

    public void setAskRate(boolean value) {
        saveBoolean(appContext, KEY_ASK_RATE, value);
        askRate = value;
    }

    public void setAskUpgrade1(boolean value) {
        saveBoolean(appContext, KEY_ASK_UPGRADE1, value);
        askUpgrade1 = value;
    }

    public void setExit(boolean value) {
        saveBoolean(appContext, KEY_EXIT, value);
        exit = value;
    }

    public void setBuyRemoveAd(boolean value) {
        saveBoolean(appContext, KEY_BUY_REMOVE_AD, value);
        buyRemoveAd = value;
    }
    public void setBuyFullApp(boolean value) {
        saveBoolean(appContext, KEY_BUY_FULL_APP, value);
        buyFullApp = value;
    }


    public int getWeekStartIndex() {
        // The value is stored as a string, so "1" parses to 1. A non-numeric stored string makes
        // parseInt throw NumberFormatException, which propagates out of loadAll.
        return Integer.parseInt(preferences.getString(KEY_WEEK_START_INDEX, String.valueOf(weekStartIndex)) );
    }

    public void setWeekStartIndex(int value) {
        saveString(appContext, KEY_WEEK_START_INDEX, String.valueOf(value));
        weekStartIndex = value;
    }

    public int getCalendarExpandIndex() {
        return preferences.getInt(KEY_CALENDAR_EXPAND_INDEX, calendarExpandIndex);
    }

    public void setCalendarExpandIndex(int value) {
        saveInt(appContext, KEY_CALENDAR_EXPAND_INDEX, value);
        calendarExpandIndex = value;
    }

    public int getHistoryFilterDateRangeIndex() {
        return preferences.getInt(KEY_HISTORY_FILTER_DATE_RANGE_INDEX, historyFilterDateRangeIndex);
    }

    public void setHistoryFilterDateRangeIndex(int value) {
        saveInt(appContext, KEY_HISTORY_FILTER_DATE_RANGE_INDEX, value);
        historyFilterDateRangeIndex = value;
    }

    public boolean getCalendarShowArchived() {
        return preferences.getBoolean(KEY_CALENDAR_SHOW_ARCHIVED, calendarShowArchived);
    }

    public void setCalendarShowArchived(boolean value) {
        saveBoolean(appContext, KEY_CALENDAR_SHOW_ARCHIVED, value);
        calendarShowArchived = value;
    }

    public boolean getProjectListShowTotalRow() {
        return preferences.getBoolean(KEY_PROJECT_LIST_SHOW_TOTAL_ROW, projectListShowTotalRow);
    }

    public void setProjectListShowTotalRow(boolean value) {
        saveBoolean(appContext, KEY_PROJECT_LIST_SHOW_TOTAL_ROW, value);
        projectListShowTotalRow = value;
    }

    public int getFabModeIndex() {
        // Uses the same string encoding as the week start index: MODE_ALL is saved as "1" and read
        // back as 1.
        return Integer.parseInt(preferences.getString(KEY_FAB_MODE_INDEX, String.valueOf(fabModeIndex)) );
    }

    public void setFabModeIndex(int value) {
        saveString(appContext, KEY_FAB_MODE_INDEX, String.valueOf(value));
        fabModeIndex = value;
    }

    public boolean getShowCompletedTaskInHomePage() {
        return preferences.getBoolean(KEY_SHOW_COMPLETED_TASK_IN_HOME_PAGE, showCompletedTaskInHomePage);
    }

    public void setShowCompletedTaskInHomePage(boolean value) {
        saveBoolean(appContext, KEY_SHOW_COMPLETED_TASK_IN_HOME_PAGE, value);
        showCompletedTaskInHomePage = value;
    }

    public long getLastTimeOpenStoreTime() {
        return preferences.getLong(KEY_LAST_TIME_OPEN_STORE_TIME_NUM, lastTimeOpenStoreTime);
    }

    public void setLastTimeOpenStoreTime(long value) {
        saveLong(appContext, KEY_LAST_TIME_OPEN_STORE_TIME_NUM, value);
        lastTimeOpenStoreTime = value;
    }

    public String getLastHistory2TagSelection() {
        // Falls back to the in-memory selection when nothing has been saved under the key.
        return preferences.getString(KEY_LAST_HISTORY2_TAG_SELECTION, lastHistory2TagSelection);
    }

    public void setLastHistory2TagSelection(String value) {
        saveString(appContext, KEY_LAST_HISTORY2_TAG_SELECTION, value);
        lastHistory2TagSelection = value;
    }

    public boolean getShowNotification()
    {
        return preferences.getBoolean(KEY_SHOW_NOTIFICATION, showNotification);
    }
    public void setShowNotification(boolean value)
    {
        saveBoolean(appContext, KEY_SHOW_NOTIFICATION, value);
        showNotification = value;
    }

    public boolean getOutsideEea()
    {
        return preferences.getBoolean(KEY_OUTSIDE_EEA, outsideEea);
    }
    public void setOutsideEea(boolean value)
    {
        saveBoolean(appContext, KEY_OUTSIDE_EEA, value);
        outsideEea = value;
    }

    public static boolean isBirthdateChecked() {
        // Both checks compare against the Long.MAX_VALUE sentinel. Either one becomes true only
        // after setBirthdateTimestamp, or loadAll, brings in a real value.
        return (AppPreferences.birthdateTimestamp != Long.MAX_VALUE) ;
    }
    public static boolean isBirthdateSaved() {
        return (AppPreferences.birthdateTimestamp != Long.MAX_VALUE);
    }
    /**
     * The age gate counts as on once a birthdate is stored, the same test AdActivity applies
     * outside the EEA.
     */
    public static boolean isAgeGateEnabled() {
        // Reads the static field only, so the result reflects storage just after loadAll or
        // setBirthdateTimestamp has run in this process.
        return isBirthdateSaved();
    }
}
