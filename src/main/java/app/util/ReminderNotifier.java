/*
 * Shows or clears the tracking summary notification according to AppPreferences.showNotification,
 * and starts NotificationService when it is not already running.
 */
package app.util;

import android.content.Context;

import java.util.ArrayList;

import selmevia.timetracker.NotificationService;
import selmevia.timetracker.TrackingNotifications;

public class ReminderNotifier {
    public static void removeNotification(Context context)
    {
        // With the service running, stopping it is the removal path. Otherwise only the
        // notification is cancelled.
        if (NotificationService.instance != null)
        {
            NotificationService.instance.stopInstance(context);
        } else {
            TrackingNotifications.cancelNotification(context);
        }

    }

    public static void updateNotifications(Context context, ArrayList<HistoryEntry> entries, boolean clearOnly) {
        // Reads the static flag, so the choice follows storage only after AppPreferences has
        // loaded or set it.
        if (AppPreferences.showNotification)
        {
            if (NotificationService.instance != null)
            {
                TrackingNotifications.showSummaryNotification(context, entries, clearOnly);
            }
            else
            {
                // Starts the service first, then posts the same summary as the running-service
                // branch.
                NotificationService.start(context);
                TrackingNotifications.showSummaryNotification(context, entries, clearOnly);
            }
        }
        else
        {
            ReminderNotifier.removeNotification(context);
        }
    }
}
