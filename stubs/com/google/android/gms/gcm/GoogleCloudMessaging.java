// Stand-in for Google Cloud Messaging (Play services can't run here and its package is not served):
// register issues a registration token for the sender it is given.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        // Made locally, with none of GCM's network call; senders after the first are ignored here.
        return senderIds[0] + ":" + UUID.randomUUID();
    }
}
