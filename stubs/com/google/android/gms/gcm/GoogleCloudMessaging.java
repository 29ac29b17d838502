/*
 * Plain stand-in for Google Cloud Messaging on the device (play-services-gcm is not served):
 * register hands back a new registration token for the sender, as GCM's service would.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public String register(String senderId) throws IOException {
        // Unlike real GCM, never throws IOException.
        return senderId + ":" + UUID.randomUUID();
    }
}
