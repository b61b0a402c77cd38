/*
 * Stand-in for the unserved library play-services-gcm (com.google.android.gms.gcm, not on any
 * served registry). Only the members Vide calls, written from its caller (RegisterGcmJob). A push
 * service is the host's, so no server is asked: register gives a registration id made from the
 * sender ids and a random id kept for the life of the instance.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private final String mInstanceId = UUID.randomUUID().toString();

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * The same sender ids give the same id from one instance.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        StringBuilder id = new StringBuilder();
        for (String senderId : senderIds) {
            id.append(senderId).append(':');
        }
        return id.append(mInstanceId).toString();
    }
}
