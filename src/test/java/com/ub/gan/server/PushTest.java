/*
 * Covers both sides of push. The first test takes the registration service intent queued when the
 * application started and runs that service by hand. It waits for the token preference to fill,
 * then launches and checks the first recorded request's X-Device-Token header. The second test
 * builds GcmIntentService directly, feeds it intents made by push(), and counts the notifications
 * on the shadowed NotificationManager.
 */
package com.ub.gan.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ub.gan.R;
import com.ub.gan.stubs.server.ApiServer;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.services.GcmIntentService;
import com.ub.gan.utils.services.RegistrationPushNotificationsIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 22: the first start registers for push through the GCM stand-in and later requests carry
 * the token; a push message with a known type posts a notification, an unknown type none.
 */
public class PushTest extends ServerTestBase {

    @Test
    public void firstStartStoresTokenAndRequestsCarryIt() throws Exception {
        // The intent was queued at application start, before launchToStart, so it has to be taken
        // first; getNextStartedService also removes it from the queue.
        final Intent registration = shadowOf(mApp).getNextStartedService();
        assertEquals(RegistrationPushNotificationsIntentService.class.getName(), registration.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is created and given
        // one start command here (flags 0, start id 1).
        Robolectric.buildService(RegistrationPushNotificationsIntentService.class, registration).create().startCommand(0, 1);
        final String key = mApp.getString(R.string.key_settings_push_token);
        // The empty default turns a missing token into "", so the wait ends only once a token is
        // actually stored.
        waitFor(() -> !PreferenceUtils.getPref().getString(key, "").isEmpty());

        launchToStart();
        waitFor(() -> !mServer.getRequests().isEmpty());
        // Taking the first request checks that even the launch's earliest call carries the token,
        // which only holds because the wait above finished before the launch.
        final ApiServer.RecordedRequest request = mServer.getRequests().get(0);
        assertEquals(PreferenceUtils.getPref().getString(key, ""), request.getHeaders().getFirst("X-Device-Token"));
    }

    @Test
    public void pushPostsNotificationOnTheDefaultChannel() {
        final GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        final NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // An unknown or missing type is refused before anything is built.
        service.onHandleIntent(push("UNKNOWN"));
        service.onHandleIntent(push(null));
        // Both the unknown type and the null type must leave the manager with zero notifications.
        assertEquals(0, shadowOf(manager).size());

        service.onHandleIntent(push(GcmIntentService.NotificationType.VEHICLE_SETTINGS.name()));
        // Index 0 is the notification from this call, since the two refused pushes posted none.
        final Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New settings", shadowOf(notification).getContentTitle());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }

    /**
     * Builds a push with fixed message and title extras; a null type puts a null String extra, so
     * the "type" key is present but empty.
     */
    private static Intent push(String type) {
        return new Intent().putExtra("message", "Settings for your car were updated")
                .putExtra("title", "New settings").putExtra("type", type);
    }
}
