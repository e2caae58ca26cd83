/*
 * Stand-in for the Getui push SDK's intent service base class (com.igexin.sdk). The stand-in
 * PushManager starts the app's subclass with a client id or a message payload; this class hands
 * them to the callbacks the app overrides.
 */
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GTIntentService extends IntentService {

    static final String EXTRA_CLIENT_ID = "com.igexin.sdk.clientid";
    static final String EXTRA_PAYLOAD = "com.igexin.sdk.payload";

    public GTIntentService() {
        super("GTIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String clientId = intent.getStringExtra(EXTRA_CLIENT_ID);
        if (clientId != null) {
            onReceiveClientId(this, clientId);
        }
        byte[] payload = intent.getByteArrayExtra(EXTRA_PAYLOAD);
        if (payload != null) {
            onReceiveMessageData(this, payload);
        }
    }

    public void onReceiveClientId(Context context, String clientid) {
    }

    public void onReceiveMessageData(Context context, byte[] payload) {
    }
}
