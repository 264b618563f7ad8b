package app.util;

import androidx.fragment.app.Fragment;

import selmevia.timetracker.App;
import selmevia.timetracker.MainActivity;

/**
 * After MainActivity is recreated, the FragmentManager brings back the old tab fragments, while
 * the activity holds new ones in its fields and refreshes only those. A resumed tab fragment that
 * is not the one its MainActivity holds is such a stale copy: the main activity is then started
 * afresh, so the pager and the fields share the same fragments again.
 */
public class FragmentChecks {
    public static boolean isStaleArchiveFragment(Fragment fragment) {
        MainActivity activity = App.mainActivity;
        return activity != null && fragment.getActivity() == activity && activity.archiveFragment != fragment;
    }

    public static boolean isStaleHistoryFragment(Fragment fragment) {
        MainActivity activity = App.mainActivity;
        return activity != null && fragment.getActivity() == activity && activity.historyFragment != fragment;
    }

    public static boolean isStaleProjectFragment(Fragment fragment) {
        MainActivity activity = App.mainActivity;
        return activity != null && fragment.getActivity() == activity && activity.projectFragment != fragment;
    }

    public static void restartMainActivity() {
        if (App.mainActivity != null) {
            App.mainActivity.restartActivity();
        }
    }
}
