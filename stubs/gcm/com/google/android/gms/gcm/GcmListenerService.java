/*
 * Stand-in for the GCM client library, which no registry serves: a Service that hands each
 * message intent it is started with to onMessageReceived. Not the real library.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /** Extra of a message intent that names the sender; the other extras are the message data. */
    public static final String EXTRA_FROM = "from";

    /**
     * Called for each message received.
     *
     * @param from the sender ID that sent the message
     * @param data the message's data
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
        String from = data.getString(EXTRA_FROM);
        data.remove(EXTRA_FROM);
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
