// Stand-in for Google Cloud Messaging (play-services-gcm, not served by any registry).
// Registration fails as it does on a device without Google Play services; incoming push intents
// are read as GCM delivers them (message type in the "message_type" extra, a plain message if none).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * @throws IOException always: there is no Google Play services to register with
     */
    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return (type != null) ? type : MESSAGE_TYPE_MESSAGE;
    }
}
