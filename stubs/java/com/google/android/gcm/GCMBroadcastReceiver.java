/* Stand-in for the GCM client library (com.google.android.gcm), a host service: ids are made on the device. */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes registration and message intents to the service that
 * {@link #getGCMIntentServiceClassName} names.
 */
public abstract class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
    }

    protected abstract String getGCMIntentServiceClassName(Context context);
}
