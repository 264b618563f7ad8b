/*
 * Static helpers that post, replace and cancel the app's ongoing tracking notification under one
 * fixed id, so each post replaces the previous one and a single cancel removes it.
 * showSummaryNotification lists the entries with their project and task names and picks a standard
 * or custom layout by the number of entries, while showTrackingNotification posts a plain notice
 * with only a title on the init channel. Both send taps to NotificationDialogActivity and pass the
 * built notification through applyMiuiCustomIcon before posting it. MIUI support is probed by
 * reflection, and both catch blocks there discard every failure.
 */
package selmevia.timetracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;

import app.util.AppPreferences;
import app.util.HistoryEntry;
import app.util.PendingIntentFactory;
import app.util.Project;

public class TrackingNotifications {
    public static final int NOTIFICATION_ID = 10001;

    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    // Attaches a MIUI extra notification object so MIUI shows the custom icon
    public static void applyMiuiCustomIcon(Notification notification) {
        // MiuiNotification and extraNotification are looked up by reflection; where they do not
        // exist, the lookup throws, the catch blocks swallow it and the notification is left
        // unchanged.
        try {
            if (notification == null || !isMiuiCustomIconEnabled()) {
                return;
            }
            Class<?> miuiClass = Class.forName("android.app.MiuiNotification");
            Object miuiNotification = miuiClass.newInstance();
            Field customizedIcon = miuiNotification.getClass().getDeclaredField("customizedIcon");
            customizedIcon.setAccessible(true);
            customizedIcon.set(miuiNotification, true);
            // getField finds only public fields, so the assignment happens only when
            // extraNotification is public on the notification's class.
            Field extraNotification = notification.getClass().getField("extraNotification");
            extraNotification.setAccessible(true);
            extraNotification.set(notification, miuiNotification);
        } catch (Exception exception) {
        } catch (Error error) {
        }
    }

    public static boolean isMiuiCustomIconEnabled() {
        // Returns true only when AppUtils reports MIUI and a MiuiNotification can be created and
        // have its customizedIcon field set; the probe object is then discarded.
        try {
            if (!AppUtils.isMiui()) {
                return false;
            }
            Class<?> miuiClass = Class.forName("android.app.MiuiNotification");
            Object miuiNotification = miuiClass.newInstance();
            Field customizedIcon = miuiNotification.getClass().getDeclaredField("customizedIcon");
            customizedIcon.setAccessible(true);
            customizedIcon.set(miuiNotification, true);
            return true;
        } catch (Exception exception) {
        } catch (Error error) {
        }
        return false;
    }

    /**
     * A null context is ignored; otherwise AppUtils.refreshTracking does all the work.
     */
    public static void refreshTrackingState(Context context) {
        if (context != null) {
            AppUtils.refreshTracking(context);
        }
    }

    public static Notification showSummaryNotification(Context context, ArrayList<HistoryEntry> items, boolean clearOnly) {
        int count;
        // A null context returns null without touching any notification.
        if (context == null) {
            return null;
        }
        try {
            // A clear request, or the showNotification preference being off, cancels the current
            // notification and returns null.
            if (clearOnly || !AppPreferences.showNotification) {
                cancelNotification(context);
                return null;
            }
            RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.custom_notification_small);
            RemoteViews largeView = new RemoteViews(context.getPackageName(), R.layout.custom_notification_large);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(context, NotificationDialogActivity.class);
            // A timestamp action makes this intent differ by action from those of earlier posts,
            // so the system does not treat its pending intent as the same one as before.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            PendingIntent pendingIntent = PendingIntentFactory.getActivityPendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            context.getString(R.string.notification_working_title);
            String projectItems = "";
            String contentText = "";
            String shownText = "";
            if (items != null) {
                // Entries without a project are left out of the text but still counted below; for
                // example, entry A with task X and then entry B with no task give the lines "A >
                // X" and "B", with "A > X" as the content text.
                for (HistoryEntry item : items) {
                    Project project = item.project;
                    if (project != null) {
                        if (item.task != null) {
                            projectItems = projectItems + project.name + " > " + item.task.name + "\n";
                            if (TextUtils.isEmpty(contentText)) {
                                contentText = item.project.name + " > " + item.task.name;
                            }
                        } else {
                            projectItems = projectItems + project.name + "\n";
                            if (TextUtils.isEmpty(contentText)) {
                                contentText = item.project.name;
                            }
                        }
                    }
                }
                // Counts every entry, including those skipped above, and this count is also shown
                // as the badge number.
                count = items.size();
                shownText = contentText;
            } else {
                count = 0;
            }
            // When AppUtils.showAllItemsInContent is on, the collapsed text lists every entry
            // instead of only the first one.
            if (AppUtils.showAllItemsInContent()) {
                shownText = projectItems;
            }
            // Trimming drops the final newline; both custom views get the same full list.
            smallView.setTextViewText(R.id.tvContent, projectItems.trim());
            largeView.setTextViewText(R.id.tvContent, projectItems.trim());
            String appName = context.getString(R.string.app_name);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppUtils.channelId)
                    .setSmallIcon(R.drawable.ic_notif_tracking)
                    .setContentText(shownText.trim())
                    .setAutoCancel(false)
                    .setShowWhen(false)
                    .setOngoing(true)
                    .setColor(Color.RED)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setNumber(count)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent);
            // Two entries switch to a decorated custom collapsed view, and from three on the
            // expanded view also uses the large layout; a single entry keeps the standard layout
            // with shownText.
            if (count >= 2) {
                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(smallView);
            }
            if (count >= 3) {
                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(smallView)
                        .setCustomBigContentView(largeView);
            }
            // The title is the app name unless AppUtils says to hide it.
            if (!AppUtils.hideNotificationTitle()) {
                builder.setContentTitle(appName);
            }

            Notification notification = builder.build();
            // Runs on the built notification before notify, because it sets a field on that
            // object.
            applyMiuiCustomIcon(notification);
            manager.notify(NOTIFICATION_ID, notification);
            return notification;
        } catch (Exception exception) {
            // Any failure while building or posting is printed and reported to the caller as null.
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Posts the initial notice, which has only a title; because it shares the fixed id, it
     * replaces any summary notification.
     */
    public static Notification showTrackingNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, NotificationDialogActivity.class);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent = PendingIntentFactory.getActivityPendingIntent(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String appName = context.getString(R.string.app_name);
        // Uses the channel from AppUtils.getInitChannelId and its own icon, with no content text
        // and no count.
        Notification notification = new NotificationCompat.Builder(context, AppUtils.getInitChannelId())
                .setSmallIcon(R.drawable.ic_notif_tracking_init)
                .setContentTitle(appName)
                .setAutoCancel(false)
                .setShowWhen(false)
                .setOngoing(true)
                .setColor(Color.RED)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .build();
        applyMiuiCustomIcon(notification);
        manager.notify(NOTIFICATION_ID, notification);
        return notification;
    }
}
