/*
 * Stands in for Google Play services' GoogleCloudMessaging (not served): hands out one
 * registration id per app install and sender list, and types received push intents.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getSharedPreferences("gcm_registration", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        String key = Arrays.toString(senderIds);
        String id = prefs.getString(key, null);
        if (id == null) {
            // This is a local random id, whereas the real service gets one from the GCM servers.
            id = UUID.randomUUID().toString();
            if (!prefs.edit().putString(key, id).commit())
                throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return id;
    }

    /** "gcm" for a received message without a type of its own; null for other intents. */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
            return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
