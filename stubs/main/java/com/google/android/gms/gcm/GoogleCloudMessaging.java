// Stand-in for GoogleCloudMessaging of Google Play services, written from the app's calls
// (RegistrationPushNotificationsIntentService), not from the library's source. Only the scope
// constant is used.
package com.google.android.gms.gcm;

/**
 * Holds the scope under which Cloud Messaging tokens are requested.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
