/*
 * Receives the ordered push broadcasts, passes each one, whatever its action, to
 * RlzPushIntentService, and reports RESULT_OK back on the ordered broadcast.
 */
package dk.tallazo.coop.generic.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dk.tallazo.coop.generic.core.LogWrapper;

public class RlzPushBroadcastReceiver extends BroadcastReceiver {
    static final String LOG_TAG = RlzPushBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LogWrapper.i(LOG_TAG, "RlzPushBroadcastReceiver#onReceive: " + intent.getAction());
        RlzPushIntentService.runIntentInService(context, intent);
        // Sets only the result code, with no result data or extras.
        setResult(Activity.RESULT_OK, null, null);
    }
}
