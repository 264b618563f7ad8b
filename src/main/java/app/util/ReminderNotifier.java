package app.util;

import android.content.Context;

import java.util.ArrayList;

import selmevia.timetracker.NotificationService;
import selmevia.timetracker.TrackingNotifications;

/**
 * Either the running service is stopped or, with no instance, the notification is cancelled. The
 * two are never both done.
 */
public class ReminderNotifier {
    public static void removeNotification(Context paramContext)
    {
        if (NotificationService.instance != null)
        {
            NotificationService.instance.stopInstance(paramContext);
        } else {
            TrackingNotifications.cancelNotification(paramContext);
        }

    }

    /**
     * When notifications are turned off in preferences, the running service or notification is
     * torn down instead.
     */
    public static void updateNotifications(Context paramContext, ArrayList<HistoryEntry> paramArrayList, boolean paramBoolean) {
        if (AppPreferences.showNotification)
        {
            if (NotificationService.instance != null)
            {
                TrackingNotifications.showSummaryNotification(paramContext, paramArrayList, paramBoolean);
            }
            else
            {
                // With no instance, the service is started first. The summary is shown on both
                // paths.
                NotificationService.start(paramContext);
                TrackingNotifications.showSummaryNotification(paramContext, paramArrayList, paramBoolean);
            }
        }
        else
        {
            ReminderNotifier.removeNotification(paramContext);
        }
    }
}
