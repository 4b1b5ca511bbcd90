/*
 * Shows a system notification for each handled intent, using the "title" and "message" extras, but
 * only when the "type" extra names a NotificationType constant. Every notification uses the same
 * id 1, so a newer one replaces the previous one instead of stacking.
 */
package com.ub.gan.utils.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.ub.gan.R;

public class GcmIntentService extends IntentService {

    private static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super(TAG);
    }

    public enum NotificationType {
        VEHICLE_SETTINGS,
        CHIP_FIRMWARE
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String body = intent.getStringExtra("message");
        String title = intent.getStringExtra("title");
        // Validates the type extra; an unknown or missing type aborts the notification
        try {
            // valueOf throws NullPointerException when the extra is absent and
            // IllegalArgumentException for any other name. The parsed value itself is not used:
            // "CHIP_FIRMWARE" passes, while "chip_firmware" aborts.
            NotificationType.valueOf(intent.getStringExtra("type"));
        } catch (IllegalArgumentException | NullPointerException e) {
            return;
        }

        // On API 26 and later, the notification is only shown if a channel with the id
        // "default_channel" exists.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "default_channel")
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setGroup("group_new_message")
                .setGroupSummary(true);
        Notification notification = notificationBuilder.build();
        manager.notify(1, notification);


    }

}
