/*
 * Builds and posts the single ongoing notification of the voice service on a low-importance
 * channel. Tapping it opens the main screen, one action starts SingleNoteRecognitionService, and
 * the other reopens the main screen with a "shutdown" extra. Posting and cancelling use the same
 * notification id.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The ongoing notification that tells that the voice service runs. Tapping it opens the main
 * screen; its actions record a single note or shut the app down.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "voice_service";
    private static final int NOTIFICATION_ID = 1;
    private static final NotificationHelper instance = new NotificationHelper();

    public static NotificationHelper getInstance() {
        return instance;
    }

    public void showNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every call; creating one whose id already exists does not add
        // a second channel.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.str_notification_channel), NotificationManager.IMPORTANCE_LOW));

        Intent openIntent = new Intent(context, DriveByNoteMainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The open and shutdown intents differ only in an extra, and extras do not make
        // PendingIntents distinct. Request codes 0 and 1 keep them apart; without that, the
        // shutdown extra would be written into the tap action too.
        Intent shutdownIntent = new Intent(context, DriveByNoteMainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("shutdown", true);
        Intent recordIntent = new Intent(context, SingleNoteRecognitionService.class);
        // UPDATE_CURRENT makes an existing matching PendingIntent take the new extras.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.mic_on_list_transparent)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.str_dbn_service_is_running))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, openIntent, flags))
                .addAction(R.drawable.mic_on_list_transparent, context.getString(R.string.str_notification_record_note),
                        PendingIntent.getService(context, 0, recordIntent, flags))
                .addAction(R.drawable.mic_off_list_transparent, context.getString(R.string.str_notification_shutdown),
                        PendingIntent.getActivity(context, 1, shutdownIntent, flags))
                .build();
        // Posting again with the same id replaces the shown notification rather than adding
        // another.
        manager.notify(NOTIFICATION_ID, notification);
    }

    public void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
