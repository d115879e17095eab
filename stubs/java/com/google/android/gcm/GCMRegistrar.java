/* Stand-in for the GCM client library (com.google.android.gcm), a host service: ids are made on the device. */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Keeps the registration id and the app's own server state in the preferences file
 * "com.google.android.gcm".
 */
public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_DEVICE_ID = "deviceId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** The host supports messaging, so this never throws. */
    public static void checkDevice(Context context) {
    }

    /** @return the registration id, or "" before registration */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    /**
     * Registers at once: the id is the sender ids and a random id kept for this device. It reaches
     * the app's GCMBroadcastReceiver as a registration intent, as the service's answer would.
     */
    public static void register(Context context, String... senderIds) {
        SharedPreferences preferences = getPreferences(context);
        String deviceId = preferences.getString(PROPERTY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(PROPERTY_DEVICE_ID, deviceId).commit();
        }
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, TextUtils.join(",", senderIds) + ":" + deviceId);
        context.sendBroadcast(intent);
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    /** Nothing is held between calls, so there is nothing to release. */
    public static void onDestroy(Context context) {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
