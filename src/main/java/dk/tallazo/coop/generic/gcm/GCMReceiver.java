/*
 * Points the GCM broadcast receiver at GCMIntentService by giving back its fully qualified class
 * name.
 */
package dk.tallazo.coop.generic.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
    /**
     * Computed once from the class literal, so renaming GCMIntentService keeps this in step.
     */
    private static final String GCM_SERVICE_NAME = GCMIntentService.class.getName();

    @Override
    protected String getGCMIntentServiceClassName(final Context context) {
        return GCM_SERVICE_NAME;
    }
}
