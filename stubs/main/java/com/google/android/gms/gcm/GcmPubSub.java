// Stand-in for GcmPubSub of Google Play services (Google Cloud Messaging), written from the
// app's calls (RegistrationPushNotificationsIntentService), not from the library's source. No
// push service is reachable here: a subscription is checked and logged only.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

/**
 * Subscribes a token to topics.
 */
public class GcmPubSub {

    private static final String TAG = "GcmPubSub";
    private static final String TOPIC_PREFIX = "/topics/";

    private static GcmPubSub sInstance;

    private GcmPubSub() {
    }

    public static synchronized GcmPubSub getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GcmPubSub();
        }
        return sInstance;
    }

    /**
     * @param token  a token from InstanceID.getToken
     * @param topic  the topic, "/topics/" followed by its name
     * @param extras ignored here, may be null
     * @throws IllegalArgumentException when the token is missing or the topic is not a
     *                                  "/topics/" name
     */
    public void subscribe(String token, String topic, Bundle extras) throws IOException {
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("Invalid token: " + token);
        }
        if (topic == null || !topic.startsWith(TOPIC_PREFIX) || topic.length() == TOPIC_PREFIX.length()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        Log.d(TAG, "Subscribed to " + topic);
    }
}
