/*
 * Wraps the system NotificationManager to post and cancel one ongoing, low-importance notification
 * under a fixed id. Each createNotification call therefore replaces the earlier one rather than
 * adding another. The built notification is both posted and returned to the caller.
 */
package cz.d2s.goldlover;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The ongoing notification of the SMS service. A tap opens the main screen.
 */
public class NotificationHelper {

    /**
     * A single fixed id: posting again updates the same entry, and removeNotification cancels it.
     */
    public static final int NOTIFICATION_ID = 857394;
    private static final String CHANNEL_ID = "SMS_SERVICE";

    private Context context;
    private NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Posts the notification with the given text and returns it; a null contentIntent opens the
     * main screen.
     */
    public Notification createNotification(String text, PendingIntent contentIntent) {
        // From Android 8 a notification needs a channel; creating one with an existing id is
        // allowed, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notificationChannel), NotificationManager.IMPORTANCE_LOW));
        }

        // With request code 0 and no flags, an equal intent yields the same PendingIntent for the
        // main activity on each call.
        if (contentIntent == null)
            contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Activity_Main.class), 0);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();

        notificationManager.notify(NOTIFICATION_ID, notification);
        return notification;
    }

    public void removeNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
