// Stand-in for InstanceID of Google Play services (Google Cloud Messaging), written from the
// app's calls (RegistrationPushNotificationsIntentService), not from the library's source. No
// push service is reachable here, so tokens are made locally.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Gives tokens for this install. A token is derived from the authorized entity (the sender id)
 * and a random id made once per install, so the same install always gets the same token.
 */
public class InstanceID {

    /**
     * A preferences file of its own, so the app's settings never see the id.
     */
    private static final String PREFS_NAME = "com.google.android.gms.iid.stub";
    private static final String KEY_ID = "instance_id";

    private static InstanceID sInstance;

    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            // The application context, so a service or activity passed in is not kept alive.
            sInstance = new InstanceID(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @param authorizedEntity the sender id the token is for
     * @param scope            the token's scope, e.g. GoogleCloudMessaging.INSTANCE_ID_SCOPE
     * @param extras           ignored here, may be null
     * @throws IOException when the entity or scope is missing, as no token can be made for it
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("Missing authorized entity");
        }
        if (scope == null || scope.isEmpty()) {
            throw new IOException("Missing scope");
        }
        String id = getId();
        return id + ":" + UUID.nameUUIDFromBytes((id + "|" + authorizedEntity + "|" + scope).getBytes());
    }

    private synchronized String getId() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit, not apply: the id must be on disk before a token made from it is handed out.
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
