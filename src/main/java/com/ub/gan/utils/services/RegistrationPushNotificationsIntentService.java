/*
 * Registers the app for push messages. It fetches an instance ID token for the sender ID held in
 * preferences, passes it to sendRegistrationToServer, stores it under the push-token key, then
 * subscribes it to each topic in TOPICS. Any failure in these steps is caught and only logged, so
 * the steps after the failing one are skipped.
 */
package com.ub.gan.utils.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.ub.gan.R;
import com.ub.gan.utils.LogUtils;
import com.ub.gan.utils.PreferenceUtils;

import java.io.IOException;

public class RegistrationPushNotificationsIntentService extends IntentService {

    private static final String[] TOPICS = {"global"};

    public RegistrationPushNotificationsIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String senderId = PreferenceUtils.getString(R.string.gcm_releaseSenderId);
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            sendRegistrationToServer(token);
            // The token is saved before topic subscription, so a failed subscription still leaves
            // it stored.
            PreferenceUtils.edit().putString(getString(R.string.key_settings_push_token), token).apply();
            subscribeTopics(token);
        } catch (Exception e) {
            LogUtils.e("RegIntentService", "Error registration push notifications");
        }
    }

    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // Each topic name gets the "/topics/" prefix, so "global" becomes "/topics/global".
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }


    private void sendRegistrationToServer(String token) {

    }
}
