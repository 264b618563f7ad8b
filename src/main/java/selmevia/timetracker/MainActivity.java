/*
 * Runs the app's main screen: a toolbar with an options menu over a three-page ViewPager of
 * project, history and archive fragments, whose tabs can carry custom title views and count
 * badges. onCreate sets preference defaults, stores this instance in App.mainActivity, builds the
 * layout and tabs, then adds a demo project when the app is unlocked and the database holds no
 * projects. Menu items open other screens, several with request codes that onActivityResult
 * matches to reload fragments or to pass a chosen document Uri to BackupManager. Before the
 * project editor opens, the count of active projects is checked against the free limit, and an
 * upgrade dialog is shown if the limit is reached. Static date formats are shared through this
 * class, and App.mainActivity is cleared on destroy unless restartActivity is relaunching the
 * screen.
 */
package selmevia.timetracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.AppPreferences;
import app.util.Project;
import app.util.Task;

public class MainActivity extends RateAndUnlockActivity {

	public static boolean useDayUnit = true;
	public static boolean tabBadgesShown = false;
	/**
	 * When false, setUpTabs keeps the default tab views, and updateTabBadge, updateArchiveBadge
	 * and updateTabTextStyles return at once, because they look up the tvTitle and tvCounter views
	 * that only the custom badge layouts provide.
	 */
	public boolean tabBadgesEnabled = true;
	public ScreenReceiver screenReceiver;
	public IntentFilter screenOnFilter;
	public IntentFilter screenOffFilter;
	
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult, so each must stay
	 * distinct; onActivityResult here has no branch for REQUEST_UPGRADE, so that result only
	 * reaches super.onActivityResult.
	 */
	public static final int REQUEST_PROJECT_SORT = 9001;
	public static final int REQUEST_PREFERENCES = 9002;
	public static final int REQUEST_SEARCH = 9003;
	public static final int REQUEST_BACKUP = 9004;
	public static final int REQUEST_RESTORE = 9005;
	public static final int REQUEST_EDIT_PROJECT = 9006;
	public static final int REQUEST_UPGRADE = 9007;
	/**
	 * Passed to ActivityCompat.requestPermissions from the notification dialog;
	 * onRequestPermissionsResult in this class only forwards the result to super.
	 */
	public static final int REQUEST_NOTIFICATION_PERMISSION = 10001;
	/**
	 * isUnderFreeProjectLimit compares the active count with a strict less-than, so with 3 a free
	 * user may add a project while 0, 1 or 2 are active, ending at 3 active projects; both limits
	 * are also formatted into the dialog messages.
	 */
	public static final int FREE_PROJECT_LIMIT = 3;
	public static final int FREE_TASK_LIMIT = 6;
	
	public final static String LOG_TAG = "Timetracker";
	/**
	 * createBackupDocument suggests file names of the form prefix-yyyy-MM-dd.zip built from this
	 * value.
	 */
	public final static String BACKUP_FILE_PREFIX = "time-tracker";
	
	public static final String ACTION_PROJECT_UPDATE = "event_project_update";
	public static final String ACTION_HISTORY_UPDATE = "event_history_update";
	public static final String ACTION_REFRESH_ALL = "event_refresh_all";
	public static final String ACTION_TASK_ADD = "event_task_add";

	public static final String APP_ID_FIRST = "YOUR_APP_ID_1";
	public static final String APP_ID_SECOND = "YOUR_APP_ID_2";
	public static final String APP_ID_THIRD = "YOUR_APP_ID_3";

	public CoordinatorLayout coordinatorLayout;
	public Toolbar toolbar;
	public TabLayout tabLayout;
	public ViewPager viewPager;
	public SectionsPagerAdapter pagerAdapter;
	
	public TextView debugMessageView;
	
	public AlertDialog permissionDialog;
	
	public MenuItem rateMenuItem;
    
    /**
     * Static formats filled by initDateFormats and read through the class; in this class
     * dateTimeFormat, shortDateTimeFormat and fullDateFormat are assigned only in its
     * Japanese/Chinese branch.
     */
    public static SimpleDateFormat dateTimeFormat;
    public static SimpleDateFormat shortDateTimeFormat;
    public static SimpleDateFormat fullDateFormat;
    public static SimpleDateFormat monthYearFormat;


    public static DateFormat dateFormat;
    public static DateFormat timeFormat;
	
    /**
     * Each fragment is created once in setUpTabs and handed to the pager adapter; the null checks
     * in the refresh methods cover calls made before setUpTabs has run.
     */
    public ProjectFragment projectFragment;
    public HistoryFragment historyFragment;
    public ArchiveListFragment archiveFragment;
	
	/**
	 * Set by restartActivity so that the finishing instance's onDestroy, which may run after the
	 * new instance registered itself in onCreate, does not clear App.mainActivity out from under
	 * the new instance.
	 */
	public boolean restarting = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate (RateAndUnlockActivity) runs AppUtils.setupActivity first, so missing keys
		// already hold their XML defaults before anything reads preferences.
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "*** MainActivity onCreate...");
	    
		// setUpPreferences writes the XML defaults and cancels the tracking notification if
		// notifications are off; registerInstance runs before setUpLayout, so App.mainActivity
		// already points at this instance while the tabs and fragments are built.
		setUpPreferences();
		AppUtils.setupActivity(this);
		TrackingNotifications.refreshTrackingState(this);
		registerInstance();
		setUpLayout();

		// Runs before insertDemoProjectIfEmpty, which returns early unless isProUnlocked reports
		// the unlocked state.
		initUnlockState();
		insertDemoProjectIfEmpty();
	}

	/**
	 * The bound is inclusive: a 360dp-wide screen counts as small and gets icon-only tabs, while
	 * 361dp gets text labels.
	 */
	public static boolean isSmallScreen(Context context){
		return (AppUtils.getScreenWidthDp(context) <= 360);
	}


	/**
	 * setContentView must come first because every following step calls findViewById;
	 * updateArchiveBadge relies on the tab custom views that setUpTabs installs.
	 */
	private void setUpLayout(){
		setContentView(R.layout.activity_main);
		setupToolbar();
		setUpTabs();
		updateArchiveBadge();
		hideDebugMessage();
	}

	/**
	 * Lazy initialiser: a non-null dateFormat marks the formats as built, and forceUpdate rebuilds
	 * them anyway; a null context leaves every format unchanged.
	 */
	public static void initDateFormats(Context context, boolean forceUpdate) {
		if(context == null){
			return;
		}
		if(dateFormat==null || forceUpdate){
			if(AppPreferences.isJapanese || AppPreferences.isChinese) {
				// The system 12/24-hour setting picks the time part: "HH:mm" for 24-hour, or
				// "ah:mm", where the AM/PM marker comes before the hour.
				boolean is24Hour = android.text.format.DateFormat.is24HourFormat(context);
				dateTimeFormat = new SimpleDateFormat("yyyy年M月d日 " + (is24Hour ? "HH:mm" : "ah:mm"), Locale.getDefault());
				fullDateFormat = new SimpleDateFormat("yyyy年M月d日", Locale.getDefault());

				shortDateTimeFormat = new SimpleDateFormat("M月d日 "+ (is24Hour ? "HH:mm" : "ah:mm"), Locale.getDefault());
				// In this branch dateFormat includes the time of day, whereas the other branch
				// uses the system's date-only format.
				dateFormat = new SimpleDateFormat("yyyy年M月d日 "+ (is24Hour ? "HH:mm" : "ah:mm"), Locale.getDefault());
				timeFormat = android.text.format.DateFormat.getTimeFormat(context);
				monthYearFormat = new SimpleDateFormat("yyyy年M月", Locale.getDefault());
			}
			else{
				// Other languages take the system's short date and time formats, and only the
				// month-year pattern is built explicitly.
				dateFormat = android.text.format.DateFormat.getDateFormat(context);
				timeFormat = android.text.format.DateFormat.getTimeFormat(context);
				monthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
			}
		}
	}


	private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); //load toolbar
    }
	
	
	/**
	 * Reads the tvCounter badge from the custom view that setUpTabs gave the tab; a total of 0
	 * hides it, and any other value is shown as its decimal text, e.g. 4 shows "4". Any exception,
	 * such as a tab without that custom view, is caught and logged, so a badge update never throws
	 * to the caller.
	 */
	public void updateTabBadge(int tabIndex, int total){
		try{
			if(!tabBadgesEnabled){
				return;
			}
			
			TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
			if(tab!=null){
				TextView tvCounter = (TextView) tab.view.findViewById(R.id.tvCounter);
				if(total==0){
					tvCounter.setVisibility(View.GONE);
				}
				else{
					if(tabIndex == 0){
						int color = Color.parseColor("#55B0BEC5");
						tvCounter.setBackgroundTintList(ColorStateList.valueOf(color));
						
						int textColor = Color.DKGRAY;
						tvCounter.setTextColor(textColor);
					}
					else if(tabIndex == 1){
						int color = Color.parseColor("#55B0BEC5");
						tvCounter.setBackgroundTintList(ColorStateList.valueOf(color));
						
						int textColor = Color.DKGRAY;
						tvCounter.setTextColor(textColor);
					}
					else if(tabIndex == 2){
						int color = Color.parseColor("#55B0BEC5");
						tvCounter.setBackgroundTintList(ColorStateList.valueOf(color));
						
						int textColor = Color.DKGRAY;
						tvCounter.setTextColor(textColor);
					}

					tvCounter.setText(total+"");
			        tvCounter.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only scrolls the project list to its end; no data is reloaded here.
	 */
	private void reloadProjectsFragment(){
    	if(projectFragment!=null){
    		projectFragment.scrollToEnd();
    	}
	}

	/**
	 * A null context returns false, so callers treat it as being at the limit. Only active
	 * projects count: with 2 active and 5 archived the result is true, and with 3 active it is
	 * false. The helper is closed in finally on every path.
	 */
	public static boolean isUnderFreeProjectLimit(Context context) {
		DBHelperProject dbHelper = null;
		try {
			if (context == null) {
				return false;
			}

			dbHelper = new DBHelperProject(context);
			int count = dbHelper.countActive(); //count only active projects

			return count < FREE_PROJECT_LIMIT;
		} finally {
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}

	/**
	 * Reached from the store menu item and, through openUpgradeFromDialog, from the upgrade button
	 * of both limit dialogs.
	 */
	private void openUpgrade() {
		Intent intent = new Intent();
    	intent.setClass(this, UpgradeActivity.class);
    	startActivityForResult(intent, REQUEST_UPGRADE);
	}

	/**
	 * The upgrade button opens UpgradeActivity; the second listener is empty, so choosing later
	 * takes no further action here.
	 */
	public void showFreeProjectLimitDialog(){
        String title = getString(R.string.free_active_project);
        String message = getString(R.string.free_active_project_restriction, FREE_PROJECT_LIMIT);
        String upgradeButtonTitle = getString(R.string.upgrade);
		String laterButtonTitle = getString(R.string.buy_later);

        AppUtils.showConfirmDialog(this, title, message, upgradeButtonTitle, laterButtonTitle,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openUpgradeFromDialog(MainActivity.this);
                    }

                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }

    /**
     * Same flow as the project limit dialog, with the message formatted from FREE_TASK_LIMIT.
     */
    public void showTaskLimitDialog(){
		String title = getString(R.string.task_restriction);
		String message = getString(R.string.free_task_restriction, FREE_TASK_LIMIT);
		String upgradeButtonTitle = getString(R.string.upgrade);
		String laterButtonTitle = getString(R.string.buy_later);

		AppUtils.showConfirmDialog(this, title, message, upgradeButtonTitle, laterButtonTitle,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						openUpgradeFromDialog(MainActivity.this);
					}

				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
	}
	
	
	/**
	 * Each refresh skips a fragment that has not been created yet.
	 */
	public void refreshAllTabs(){
		refreshProjectTab();
		refreshHistoryTab();
		refreshArchiveTab();
	}

	public void refreshArchiveTab(){
		if(archiveFragment!=null){
			archiveFragment.refresh(this);
		}
	}
	

	
	/**
	 * Called before a new permission dialog is shown, so an earlier one is closed rather than left
	 * open behind the new one.
	 */
	public final void dismissPermissionDialog(){
		if(permissionDialog!=null){
			if(permissionDialog.isShowing()){
				permissionDialog.dismiss();
			}
		}
	}

	/**
	 * The menu's add item is visible only when fabModeIndex is 1 and hidden for every other mode;
	 * before the menu is prepared fabMenuItem is null and nothing changes.
	 */
	public final void updateFabVisibility() {
		if (fabMenuItem != null) {
			fabMenuItem.setVisible(AppPreferences.fabModeIndex == 1);
		}
	}


	/**
	 * Captured in onPrepareOptionsMenu; null until the menu has been prepared.
	 */
	public MenuItem fabMenuItem = null;

	/**
	 * Items are looked up again each time the menu is prepared and their visibility reapplied, so
	 * a changed fabModeIndex takes effect the next time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		fabMenuItem = menu.findItem(R.id.action_fab);
		rateMenuItem = menu.findItem(R.id.action_rate);
		hideRateMenuItem();
		updateFabVisibility();
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The rate item is hidden whenever either menu callback runs, although onOptionsItemSelected
	 * still handles it.
	 */
	public final void hideRateMenuItem() {
		if(rateMenuItem!=null){
			rateMenuItem.setVisible(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		rateMenuItem = menu.findItem(R.id.action_rate);
		hideRateMenuItem();
		
		return super.onCreateOptionsMenu(menu);
	}	

	/**
	 * Every branch falls through to super, so ids not listed here, such as the home button, are
	 * still handled by the base class; the add item goes through openAddProject and its free-limit
	 * check.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.action_rate) {
			showRatePrompt();
		}else if(id == R.id.action_achievement) {
			openAchievements();
		} else if(id == R.id.action_store) {
			openUpgrade();
		}else if(id == R.id.action_fab){
			openAddProject();
		} else if (id == R.id.action_restore) {
			confirmRestore();
		}else if(id == R.id.action_backup){
			confirmBackup();
		}
		else if (id == R.id.action_search) {
			openSearch();
		}
		else if(id == R.id.action_calendar_show){
			openCalendar();
		} else if (id == R.id.action_about) {
			openAbout();
		}
		else if (id == R.id.action_settings) {
			openSettings();
		}

		return super.onOptionsItemSelected(item);
	}

	public final void openAchievements() {
		Intent intent = new Intent();
		intent.setClass(this, AchievementActivity.class);
		startActivity(intent);
	}

	/**
	 * Confirming starts the chain restoreFromBackup, openRestoreDocument, the system picker with
	 * REQUEST_RESTORE, and finally BackupManager.importBackup in onActivityResult.
	 */
	public final void confirmRestore(){
		
		String message = getString(R.string.restore_confirm);
		String title = getString(R.string.restore);
		String okButtonTitle = getString(R.string.ok);
		String cancelButtonTitle = getString(R.string.cancel);
		
		AppUtils.showConfirmDialog(this, title, message, okButtonTitle, cancelButtonTitle, 
				new DialogInterface.OnClickListener() { //confirm
					public void onClick(DialogInterface dialog, int which) {
						restoreFromBackup(MainActivity.this);
					}
					
				}, new DialogInterface.OnClickListener() { //cancel
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	}
	
	/**
	 * overridePendingTransition must follow startActivity to affect it: calendarExpandIndex 0
	 * fades this screen out, and any other value switches with no animation.
	 */
	public final void openCalendar(){
		Intent intent = new Intent();
    	intent.setClass(this, CalendarHistoryActivity.class);
		startActivity(intent);

		if(AppPreferences.calendarExpandIndex == 0){
			overridePendingTransition(0, R.anim.my_fade_out);
		}
		else{
			overridePendingTransition(0, 0); //no slide animation
		}
	}
	
	/**
	 * Confirming leads to createBackupDocument and then BackupManager.exportBackup once a save
	 * location is returned with RESULT_OK.
	 */
	public final void confirmBackup(){
		String message = getString(R.string.backup_confirm);
		String title = getString(R.string.backup);
		String okButtonTitle = getString(R.string.ok);
		String cancelButtonTitle = getString(R.string.cancel);
		
		AppUtils.showConfirmDialog(this, title, message, okButtonTitle, cancelButtonTitle, 
				new DialogInterface.OnClickListener() { //confirm
					public void onClick(DialogInterface dialog, int which) {
						startBackup(MainActivity.this);
					}
					
				}, new DialogInterface.OnClickListener() { //cancel
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	}
	
	public final void openAddProject(){
		// Goes over the free limit only once the full app is bought (as the floating button does); the editor's
		// RESULT_OK refreshes the project list in onActivityResult.
		if(isUnderFreeProjectLimit(this) || AppPreferences.buyFullApp){
			Intent intent = new Intent();
	    	intent.setClass(this, EditProjectActivity.class);
	    	// -999 is the same idpk that openNewProject sends to EditProjectActivity.
	    	intent.putExtra("idpk", -999);
	    	startActivityForResult(intent, REQUEST_EDIT_PROJECT);
		}
		else{
			showFreeProjectLimitDialog();
		}
	}
	

	

	
	/**
	 * A RESULT_OK return updates the add item's visibility and reloads the project list and its
	 * add button.
	 */
	public final void openSettings(){
		Intent intent = new Intent();
    	intent.setClass(this, AppPreferenceActivity.class);
    	startActivityForResult(intent, REQUEST_PREFERENCES);
	}

	public final void openDebugHistory(){
		Intent intent = new Intent();
		intent.setClass(this, DebugHistoryActivity.class);
		startActivity(intent);
	}

	public final void openAbout(){
		Intent intent = new Intent();
    	intent.setClass(this, AboutActivity.class);
    	startActivity(intent);
	}


	
	/**
	 * A RESULT_OK return reloads all three tabs.
	 */
	public final void openSearch(){
		Intent intent = new Intent();
		intent.setClass(this, SearchActivity.class);
		startActivityForResult(intent, REQUEST_SEARCH);
		overridePendingTransition(0, 0); //no slide animation
	}
	
	public final void openTaskSort(int projectIdpk){
		Intent intent = new Intent();
    	intent.setClass(this, TaskSortActivity.class);
    	intent.putExtra("projectIdpk", projectIdpk);
    	startActivity(intent);
	}
	/**
	 * Prompts only when all four hold: the platform needs the permission, notifications are on in
	 * preferences, isRateDue is true and the permission is not yet granted. Because onResume calls
	 * this, the prompt can reappear each time the screen returns while they still hold.
	 */
	public final void checkNotificationPermission() {
		if (!AppUtils.requiresNotificationPermission()) {
			return;
		}
		if (AppPreferences.showNotification) {
			if (isRateDue()) {
				if (!AppUtils.hasNotificationPermission(this)) {
					showNotificationPermissionDialog();
				}
			}
		}
	}

	public final void showNotificationPermissionDialog() {
		if (!AppUtils.requiresNotificationPermission()) {
			return;
		}
		try {
			dismissPermissionDialog();

			String title = getString(R.string.notification_permission);
			String message = getString(R.string.notification_permission_desc);
			String okButtonTitle = getString(R.string.ok);
			String cancelButtonTitle = getString(R.string.cancel);
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The permission is checked again at tap time, because it may have been
					// granted while the dialog was open.
					if (AppUtils.requiresNotificationPermission() && !AppUtils.hasNotificationPermission(MainActivity.this)) {
						ActivityCompat.requestPermissions(MainActivity.this,
								new String[]{Manifest.permission.POST_NOTIFICATIONS},
								REQUEST_NOTIFICATION_PERMISSION);
					}
				}
			};

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			};

			// Inflated without a parent because the view is handed to the dialog as its content.
			View dialogView = LayoutInflater.from(this).inflate(R.layout
					.notification_permission_screen_holder, null);
			try {
				ImageView imageView = (ImageView) dialogView.findViewById(R.id.image);
				// Language codes tw, cn and hk select the _tw preview image and every other code
				// gets the _en image; the inner try keeps an image failure from stopping the
				// dialog.
				String lang = getString(R.string.lang_code);
				if (lang.equals("tw") || lang.equals("cn") || lang.equals("hk")) {
					imageView.setImageResource(R.drawable.notification_preview_tw);
				} else {
					imageView.setImageResource(R.drawable.notification_preview_en);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The returned dialog is kept so dismissPermissionDialog can close it later.
			permissionDialog = AppUtils.showViewDialog(this, title, okButtonTitle, cancelButtonTitle,
					okListener, cancelListener, 16, dialogView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode == REQUEST_PROJECT_SORT){
			if(resultCode == RESULT_OK){
				if(projectFragment!=null){
					projectFragment.reloadData(this);
				}
			}
		}else if(requestCode == REQUEST_PREFERENCES){
			if(resultCode == RESULT_OK){ 
				updateFabVisibility();

				if(projectFragment!=null){
					projectFragment.reloadData(this);
					projectFragment.updateAddButtonVisibility();
				}
			}
		}
		else if(requestCode == REQUEST_SEARCH){ //search window
			if(resultCode == RESULT_OK){
				if(projectFragment!=null){
					projectFragment.reloadData(this);
				}
				if(historyFragment!=null){
					historyFragment.reloadHistory(this);
				}
				if(archiveFragment!=null){
					archiveFragment.refresh(this);
				}
			}
		}
		else if(requestCode == REQUEST_BACKUP) {
			if(resultCode == RESULT_OK){
				if(intent!=null){
					BackupManager.exportBackup(this, intent.getData());
				}
			}
		}
		else if(requestCode == REQUEST_RESTORE) {
			if(resultCode == RESULT_OK){
				if(intent!=null){
					BackupManager.importBackup(this, intent.getData());
				}
			}
		}
		else if(requestCode == REQUEST_EDIT_PROJECT) {
			if(resultCode == RESULT_OK){
				if(projectFragment!=null){
					projectFragment.reloadData(this);
				}
			}
		}
	}
	
	/**
	 * Unlike openAddProject, there is no free-limit check and no request code, so onActivityResult
	 * does not reload the project list afterwards.
	 */
	public final void openNewProject(){
		Intent intent = new Intent();
    	intent.setClass(this, EditProjectActivity.class);
    	intent.putExtra("idpk", -999);
    	startActivity(intent);
	}
	

	/**
	 * The order matters: the flag and the cleared App reference come before finish, so the old
	 * instance cannot clear the new one's registration; the same intent is then relaunched without
	 * animation and this screen fades out. Exceptions are logged and the restart is abandoned.
	 */
	public void restartActivity(){
		try {
	        restarting = true;
			App.mainActivity = null;
			finish();
			
			Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			
			startActivity(intent);

			overridePendingTransition(0, R.anim.my_fade_out);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Replaces any reference to an earlier instance with this one.
	 */
	public final void registerInstance() {
		if (App.mainActivity != null) {
			App.mainActivity = null;
		}
		App.mainActivity = this;
	}

    /**
     * Marks this screen as in the foreground, then checks whether to ask for notification
     * permission.
     */
    @Override
    public void onResume() {
        super.onResume();

		// Marks this screen as in the foreground; onPause clears the flag.
		App.setMainScreenResumed();

		checkNotificationPermission();
    }
	
	@Override
    public void onPause(){
    	super.onPause();
		App.clearMainScreenResumed();
    }
	
	
    /**
     * Clears the shared reference unless a restart is in progress, because the relaunched instance
     * has already registered itself.
     */
    @Override
    public void onDestroy(){
    	super.onDestroy();
		
		if(!restarting){
			App.mainActivity = null;
		}
    	
    	Log.d(LOG_TAG, "*** MainActivity onDestory...");
    }




	/**
	 * Provides the project, history and archive fragments for the tabs.
	 */
	@SuppressLint("WrongConstant")
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment reaches the
		 * resumed state, while the others stop at started.
		 */
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		/**
		 * Returns the fragments built in setUpTabs rather than creating new ones; any position
		 * other than 0 or 1 yields the archive fragment.
		 */
		@Override
		public Fragment getItem(int position) {
			if(position==0){
				return projectFragment;
			}
			else if(position==1){
				return historyFragment;
			}
			else{
				return archiveFragment;
			}
		}

		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}
		
		@Nullable
		@Override
		public CharSequence getPageTitle(int position) {
		    switch (position) {
		        case 0:	        
			            return getString(R.string.tab_project);
			            
		        case 1:
			            return getString(R.string.tab_history);
			            
			    case 2:
		            return getString(R.string.tab_archive);
		    }
		    return "";
		}
	} 
	
	/**
	 * The fragments are created only when null, so a second call reuses them. An offscreen limit
	 * of 3 keeps all three pages alive, and Japanese uses start gravity so the tabs are not
	 * stretched to fill the width.
	 */
	public final void setUpTabs(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
		
        
        if(projectFragment == null){
			projectFragment = ProjectFragment.newInstance(getString(R.string.tab_project));
		}
        
        if(historyFragment == null){
            historyFragment = HistoryFragment.newInstance(getString(R.string.tab_history));
        }

		if(archiveFragment == null){
			archiveFragment = ArchiveListFragment.newInstance(getString(R.string.tab_archive));
		}
        
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.mainCoordinatorLayout);
        
		pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOffscreenPageLimit(3);

		// Set up the tabs.
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		tabLayout.setupWithViewPager(viewPager);
		if(AppPreferences.isJapanese){
			tabLayout.setTabGravity(TabLayout.GRAVITY_START);
		}
		else{
			tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		}

		if(tabBadgesEnabled){
			boolean smallScreen = isSmallScreen(this);
			LayoutInflater inflater = LayoutInflater.from(this);

			// Each tab gets a custom view: tab_badge by default, replaced by a per-tab Japanese
			// layout on wider screens. The badge starts hidden until updateTabBadge sets a count;
			// small screens show only an icon with empty text, and other screens show the text
			// label.
			for(int i=0; i!=tabLayout.getTabCount(); i++){
				TabLayout.Tab tab = tabLayout.getTabAt(i);
				if(tab!=null){
					View view = inflater.inflate(R.layout.tab_badge, null);

					if(AppPreferences.isJapanese && !smallScreen){
						if(i==0){
							view = inflater.inflate(R.layout.tab_badge_jp1, null);
						}
						else if(i==1){
							view = inflater.inflate(R.layout.tab_badge_jp2, null);
						}
						else{
							view = inflater.inflate(R.layout.tab_badge_jp3, null);
						}
					}

					TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
					TextView tvCounter = (TextView) view.findViewById(R.id.tvCounter); //badge
					LinearLayout holderLayout = (LinearLayout) view.findViewById(R.id.holderLayout);

					tvCounter.setVisibility(View.GONE);
					tab.setCustomView(view);

					if(smallScreen){
						//use icons
						if(i==0){
							tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_action_project), null, null, null);
							tvTitle.setText("");
						}
						else if(i==1){
							tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_action_history), null, null, null);
							tvTitle.setText("");
						}
						else if(i==2){
							tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_action_archive), null, null, null);
							tvTitle.setText("");
						}
					}
					else{
						//use text labels
						if(i==0){
							tvTitle.setText(getString(R.string.tab_project));
						}
						else if(i==1){
							tvTitle.setText(getString(R.string.tab_history));
						}
						else if(i==2){
							tvTitle.setText(getString(R.string.tab_archive));
						}
					}

				}
			}
		}
		
		// onPageScrolled fires repeatedly during a swipe with the leftmost visible page, so the
		// title highlight follows the drag instead of waiting for the page to settle.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		     @Override
		     public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
		    	setActiveTabStyle(MainActivity.this, pos);
			 }

		     @Override
			 public void onPageScrollStateChanged(int state) {

			 }

		     @Override
			 public void onPageSelected(int pos) {

		     }
		});
		
	}

	/**
	 * Reads the archived project count from the database, closes the helper and shows the count on
	 * tab 2; a count of 0 hides the badge.
	 */
	public final void updateArchiveBadge() {
		if (tabBadgesEnabled) {
			DBHelperProject dbHelper = null;
			int count;
			try {
				dbHelper = new DBHelperProject(this);
				count = dbHelper.countArchived();
			} finally {
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
			updateTabBadge(2, count);
		}
	}

	public final void hideDebugMessage() {
		debugMessageView = (TextView) findViewById(R.id.tvDebugMessage);
		debugMessageView.setVisibility(View.GONE);
	}
	
	
	/**
	 * Static entry point so the anonymous page listener can restyle the tabs of the given
	 * activity.
	 */
	public static void setActiveTabStyle(MainActivity activity, int pos){
		activity.updateTabTextStyles(pos);
	}

	@SuppressWarnings("deprecation")
	public final void updateTabTextStyles(int selectedPos){
		try {
			if(!tabBadgesEnabled){
				return;
			}
			float enTextSize = AppUtils.pxToSp(this, getResources().getDimension(R.dimen.en_tab_text_size_dp));
			float chineseTextSize = AppUtils.pxToSp(this, getResources().getDimension(R.dimen.chinese_tab_text_size_dp));

			int activeColor = getResources().getColor(R.color.red_700);
			int inactiveColor = getResources().getColor(R.color.dark_grey);

			for(int i=0; i!=tabLayout.getTabCount(); i++){
				TabLayout.Tab tab = tabLayout.getTabAt(i);
				if(tab!=null){

					TextView tvTitle = (TextView) tab.view.findViewById(R.id.tvTitle);
					if(i==selectedPos){
						tvTitle.setTextColor(activeColor);
					}
					else{
						tvTitle.setTextColor(inactiveColor);
					}

					if(AppPreferences.isDefaultLanguage || AppPreferences.isJapanese){
						tvTitle.setTextSize(enTextSize);
					}
					else if(AppPreferences.isChinese){
						tvTitle.setTextSize(chineseTextSize);
					}

				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Static helpers that let the dialog listeners call back into the given activity instance.
	 */
	public static void restoreFromBackup(MainActivity activity){
		activity.openRestoreDocument();
	}


	public static void startBackup(MainActivity activity){
		activity.createBackupDocument();
	}

	public static void openUpgradeFromDialog(MainActivity activity) {
		activity.openUpgrade();
	}

	/**
	 * With readAgain false, setDefaultValues writes the XML defaults only on its first run and
	 * leaves values the user has set; when notifications are off, any tracking notification is
	 * cancelled.
	 */
	public final void setUpPreferences(){
		PreferenceManager.setDefaultValues(this, R.xml.pref_main, false);
		
		if(!AppPreferences.showNotification){
			TrackingNotifications.cancelNotification(this);
		}
	}
	
	/**
	 * Starts NotificationService only when notifications are enabled in preferences.
	 */
	public final void restartNotifications(){
		if(AppPreferences.showNotification){
			NotificationService.start(this);
		}
	}
	


	
	/**
	 * Back from the history or archive tab first returns to the project tab; only on the project
	 * tab does back reach the default behaviour.
	 */
	@Override
	public void onBackPressed() {
		try {
			if(viewPager!=null){
				if(viewPager.getCurrentItem()!=0){
					viewPager.setCurrentItem(0);
					return;
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	    super.onBackPressed();
	}


	public void refreshHistoryTab(){
		if(historyFragment!=null){
			historyFragment.reloadHistory(this);
		}
	} 
	

	
	public void refreshProjectTab(){
		if(projectFragment!=null){
			projectFragment.reloadData(this);
		}
	}



	/**
	 * The starting colour is entry 7 of the default colour values array, shown in 5 columns with
	 * size argument 1 on tablets and 2 otherwise; the selection listener does nothing with the
	 * chosen colour.
	 */
	public final void showColorPicker(){
		int initColour = Color.parseColor(getResources().getStringArray(R.array.default_color_choice_values)[7]);
		
		it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerDialog dialog = it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerDialog.newInstance(R.string.color_picker_default_title, 
				it.gmariotti.android.example.colorpicker.Utils.ColorUtils.colorChoice(this), initColour, 5, it.gmariotti.android.example.colorpicker.Utils.isTablet(this) ? 1 : 2);
	    dialog.setOnColorSelectedListener(new it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerSwatch.OnColorSelectedListener() {

			@Override
			public void onColorSelected(int color) {
			}
	    });
	   
	    dialog.show(getFragmentManager(), "cal");
	}

	public final void createBackupDocument() {
		// ACTION_CREATE_DOCUMENT lets the user pick where the zip backup is saved.
		String zipType = "application/zip";

		// Locale.ENGLISH keeps the date digits ASCII whatever the device language, giving names
		// like time-tracker-yyyy-MM-dd.zip.
		String zipFileName = BACKUP_FILE_PREFIX + "-" + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()) + ".zip";

		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

		// Filter by MIME type
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(zipType); //filter by this MIME type

		intent.putExtra(Intent.EXTRA_TITLE, zipFileName);

		// The picker's RESULT_OK returns the chosen Uri, which onActivityResult passes to
		// BackupManager.exportBackup.
		startActivityForResult(intent, REQUEST_BACKUP);
	}

	public final void openRestoreDocument() {
		// ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
		// browser. To limit the search results and show only zip files, we filter on MIME type.
		String zipType = "application/zip";

		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

		// Filter by MIME type
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(zipType); //filter by this MIME type

		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false); //don't allow selecting multiple files

		// The picked zip Uri comes back through onActivityResult and is passed to
		// BackupManager.importBackup.
		startActivityForResult(intent, REQUEST_RESTORE);
	}



	// This method inserts a demo project if there are no projects and the app is unlocked.
	public final void insertDemoProjectIfEmpty() {
		if (!isProUnlocked()) {
			return;
		}
		DBHelperProject dbHelper = null;
		try {
			dbHelper = new DBHelperProject(this);
			// countProjects counts every project, so an app with only archived projects gets no
			// demo.
			if (dbHelper.countProjects() != 0) {
				return;
			}

			String title = getString(R.string.demo_project_title);
			String notes = getString(R.string.demo_project_description);
			String tags = getString(R.string.demo_project_tags);
			String task1Name = getString(R.string.demo_project_task1_title);
			String task2Name = getString(R.string.demo_project_task2_title);

			Project project = new Project();
			project.name = title;
			project.notes = notes;
			project.typecode = "";
			project.tagLine = tags;
			// The demo takes the next order number and blank colour, type code and tags where none
			// are set, keeping those string columns non-null.
			project.orderNum = dbHelper.getNextOrderNum();
			if (project.colour == null) {
				project.colour = "";
			}
			if (project.tagLine == null) {
				project.tagLine = "";
			}
			long projectId = dbHelper.insertProject(project);
			// An id of -1 means the insert failed, and in that case projectKey is left unset.
			if (projectId != -1L) {
				project.projectKey = (int) projectId;
			}

			long goalMinutes[] = {30L, 60L};
			Task task1 = new Task();
			task1.goalNum = goalMinutes[0];
			task1.deadlineNum = 0;
			task1.name = task1Name;
			task1.description = "";
			task1.finishNum = 0;

			Task task2 = new Task();
			task2.goalNum = goalMinutes[1];
			task2.deadlineNum = 0;
			task2.name = task2Name;
			task2.description = "";
			task2.finishNum = 0;
			// Two demo tasks are stored through AppUtils.insertTask under the new project id, with
			// goals of 30 and 60.
			AppUtils.insertTask(this, task1Name, "", goalMinutes[0], 0,
					(int) projectId, 0);
			AppUtils.insertTask(this, task2Name, "", goalMinutes[1], 0,
					(int) projectId, 0);
		} finally {
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}


	/**
	 * Does nothing before the project fragment exists or when the project is null; otherwise the
	 * fragment opens that project's view.
	 */
	public void onProjectUpdated(Project project) {
		if (projectFragment == null) {
			return;
		}

		if(project!=null){
			projectFragment.openViewProject(project);
		}
	}

	/**
	 * Delegates to reloadProjectsFragment, which only scrolls the project list to its end.
	 */
	public void reloadProjects(){
		reloadProjectsFragment();
	}

	/**
	 * A RESULT_OK return reloads the project list in the new order.
	 */
	public void openProjectSort(){
		Intent intent = new Intent();
		intent.setClass(this, ProjectSortActivity.class);
		startActivityForResult(intent, REQUEST_PROJECT_SORT);
		overridePendingTransition(0, R.anim.my_fade_out);
	}

	/**
	 * Only forwards to super; this class takes no action on whether notification permission was
	 * granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
