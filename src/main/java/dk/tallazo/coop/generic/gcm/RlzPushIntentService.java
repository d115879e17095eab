/*
 * Sends push-server registration, unregistration and alert-subscription requests on an
 * IntentService worker thread. Callers go through runIntentInService, which takes a shared partial
 * wake lock and starts the service. onHandleIntent releases that lock in a finally block after
 * each intent. Each action picks a handler that builds a request, sends it through
 * ServerCommunicator and records the confirmed state in the default SharedPreferences. On
 * IOException the handler calls retry, which schedules the same intent as an alarm broadcast
 * carrying a RETRY flag, with a randomized backoff kept per operation. Registering while a
 * different token is confirmed first unregisters that token and then re-enters registration.
 */
package dk.tallazo.coop.generic.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.remote.ServerCommunicator;
import dk.tallazo.coop.generic.core.remote.request.MpxRequestBuilder;
import dk.tallazo.coop.generic.core.remote.request.RequestBuilder;
import dk.tallazo.coop.generic.core.remote.response.PushRegistrationResponse;
import dk.tallazo.coop.generic.core.remote.response.PushSubscriptionResponse;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpUriRequest;

public class RlzPushIntentService extends IntentService {

    /**
     * Starting backoff, and the value each backoff key is reset to after a successful call.
     */
    private static final int DEFAULT_BACKOFF_MS = 3000;
    
    private static final String SERVICE_NAME = "RlzPushIntentService";

    private static final String WAKELOCK_KEY = "RLZ_PUSH";

    static final String LOG_TAG = RlzPushIntentService.class.getSimpleName();
    
    /**
     * Uses the class object as the monitor guarding the lazy creation and the release of the
     * shared wake lock.
     */
    private static final Object LOCK = RlzPushIntentService.class;
    
    /**
     * Shared by all instances and created once. runIntentInService acquires it once per started
     * intent, and onHandleIntent releases it once per handled intent.
     */
    private static PowerManager.WakeLock sWakeLock;
    
    /**
     * Gives each instance a distinct worker thread name, e.g. the first becomes
     * "RlzPushIntentService-1".
     */
    private static int sCounter = 0;
    private static final Random sRandom = new Random();

    /**
     * Doubling stops once a stored backoff reaches this 3,600,000 ms. Starting from 3000, the
     * value 3,072,000 is still below it, so the stored backoff ends at 6,144,000.
     */
    private static final int MAX_BACKOFF_MS =
            (int) TimeUnit.SECONDS.toMillis(3600);

    public RlzPushIntentService() {
        super(SERVICE_NAME + "-" + (++sCounter));
    }

    /**
     * Acquires the wake lock before startService so the device can stay awake until onHandleIntent
     * releases it. It also retargets the given intent to this service, overwriting any class it
     * named.
     */
    static void runIntentInService(Context context, Intent intent) {
        synchronized (LOCK) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
            }
        }
        LogWrapper.i(LOG_TAG, "Acquiring wakelock");
        sWakeLock.acquire();
        intent.setClassName(context, RlzPushIntentService.class.getName());
        context.startService(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Opens a session per service lifetime; onDestroy closes it once the IntentService stops
        // after its queue empties.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
    }

    @Override
    public void onDestroy() {
        FlurryAgent.onEndSession(this);
        super.onDestroy();
    }
    
    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            // Rejects intents that fail NotificationUtil.isValid before any network work. The
            // finally block still releases the wake lock.
            if (!NotificationUtil.isValid(intent)) {
                LogWrapper.e(LOG_TAG, "Intent is not verified. Possibly malicious app.");
                return;
            }

            Context context = getApplicationContext();

            String action = intent.getAction();
            if ("dk.coop.intent.REGISTER".equals(action)) {
                handleRegistration(intent, context);
            } else if ("dk.coop.intent.UNREGISTER".equals(action)) {
                handleUnregistration(intent, context);
            } else if ("dk.coop.intent.GENERAL_SUBSCRIPTION".equals(action)) {
                handleGeneralSubscription(intent, context);
            } else if ("dk.coop.intent.SPECIAL_SUBSCRIPTION".equals(action)) {
                handleSpecialSubscription(intent, context);
            } else {
                LogWrapper.e(LOG_TAG, "Invalid action received: " + action);
            }
        } finally {
            // Runs after every intent, including early returns and runtime exceptions, to balance
            // the acquire made in runIntentInService.
            synchronized (LOCK) {
                if (sWakeLock != null) {
                    LogWrapper.i(LOG_TAG, "Releasing wakelock");
                    sWakeLock.release();
                } else {
                    LogWrapper.e(LOG_TAG, "Wakelock reference is null");
                }
            }
        }
    }

    /**
     * Takes one of three paths. If the token is already confirmed, it does nothing. If this is a
     * retry and the server flag is already set, it also does nothing. Otherwise it registers
     * directly, or, when a different token is confirmed, it unregisters that token first.
     */
    private void handleRegistration(Intent intent, Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String deviceToken = intent.getStringExtra("dk.coop.intent.extra.REG_TOKEN");

        String confirmedDeviceToken =
                prefs.getString("confirmed_device_token", null);
        if (deviceToken.equals(confirmedDeviceToken)) {
            LogWrapper.i(LOG_TAG, "Device is already registered on server.");
        } else if (intent.getBooleanExtra("dk.coop.intent.extra.RETRY", false)
                && GCMRegistrar.isRegisteredOnServer(context)) {
            LogWrapper.w(LOG_TAG,
                    "No need to retry to register token. Server already confirmed registration.");
        } else {
            // Clears the registered flag before the call, so the subscription handlers refuse to
            // run until this registration succeeds.
            GCMRegistrar.setRegisteredOnServer(context, false);
            if (TextUtils.isEmpty(confirmedDeviceToken)) {
                try {
                	// A default of -1 means no member email is sent, because
                	// buildRegistrationRequest only adds one for ids above zero.
                	long memberId = intent.getLongExtra("dk.coop.intent.extra.MEMBER_ID", -1);
                    HttpUriRequest request = buildRegistrationRequest(false, deviceToken, memberId);

                    ServerCommunicator.doRemoteCall(request, PushRegistrationResponse.class);

                    // Reached only when doRemoteCall returns without IOException. The token is
                    // then recorded as confirmed and the registration backoff is reset to 3000.
                    prefs.edit().putString("confirmed_device_token", deviceToken)
                            .putInt("registration_back_off", DEFAULT_BACKOFF_MS)
                            .commit();

                    GCMRegistrar.setRegisteredOnServer(context, true);
                    // Runs after the registered flag is set, so subscription work started from
                    // here passes the isRegisteredOnServer check.
                    NotificationUtil.syncSubscription(context);
                } catch (IOException e) {
                    LogWrapper.e(LOG_TAG, "Unable to register device on push server.", e);
                    retry("registration_back_off", intent);
                }
            } else {
                // Reuses the same intent and keeps its REG_TOKEN extra. That makes
                // handleUnregistration register the new token after removing the old one.
                intent.setAction("dk.coop.intent.UNREGISTER");
                intent.putExtra("dk.coop.intent.extra.UNREG_TOKEN", confirmedDeviceToken);
                handleUnregistration(intent, context);
            }
        }
    }
    
    private void handleUnregistration(Intent intent, Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
   	
    	String unregDeviceToken = intent.getStringExtra("dk.coop.intent.extra.UNREG_TOKEN");

        // On a retry, skips the call when the confirmed token no longer matches. This also covers
        // the case where it was removed, since getString then returns null.
        if (intent.getBooleanExtra("dk.coop.intent.extra.RETRY", false)
                && !unregDeviceToken.equals(
                        prefs.getString("confirmed_device_token", null))) {
            LogWrapper.w(LOG_TAG,
                   "No need to retry to unregister token.  "
                            + "Server already confirmed device with another token.");
        } else {
            try {
                HttpUriRequest request = buildRegistrationRequest(true, unregDeviceToken, -1);

                ServerCommunicator.doRemoteCall(request, PushRegistrationResponse.class);

                GCMRegistrar.setRegisteredOnServer(context, false);

                // Removing the confirmed token is required before the chained handleRegistration.
                // Without it, that call would see a different confirmed token and loop straight
                // back into unregistration.
                prefs.edit().remove("confirmed_device_token")
                        .putInt("unregistration_back_off", DEFAULT_BACKOFF_MS)
                        .commit();

                // Unregistration done. Now register if intended.
                if (!TextUtils.isEmpty(intent.getStringExtra("dk.coop.intent.extra.REG_TOKEN"))) {
                    // Resets both subscription confirmations for the new token, so pending
                    // subscription retries are not skipped as already done.
                    prefs.edit()
                            .putBoolean("special_alerts_confirmed", false)
                            .putBoolean("general_alerts_confirmed", false)
                            .commit();
                    intent.setAction("dk.coop.intent.REGISTER");
                    // Drops the old token so that a later retry of this intent carries only the
                    // new registration data.
                    intent.removeExtra("dk.coop.intent.extra.UNREG_TOKEN");
                    handleRegistration(intent, context);
                }
            } catch (IOException e) {
                LogWrapper.e(LOG_TAG, "Unable to unregister device on push server.", e);
                retry("unregistration_back_off", intent);
            }
        }
    }

    /**
     * Sends the special-offer alert subscription, or the unsubscription when the UNSUBSCRIBE extra
     * is set. Only runs once the device is marked registered on the server.
     */
    private void handleSpecialSubscription(Intent intent, Context context) {
        if (!GCMRegistrar.isRegisteredOnServer(context)) {
            LogWrapper.w(LOG_TAG, "Unable to subscribe/unsubscribe for special notifications."
                    + " Register on server first.");
        } else {
        	SharedPreferences prefs = 
        			PreferenceManager.getDefaultSharedPreferences(context);

            // A retry is dropped when an earlier attempt has already succeeded and set the
            // confirmed flag.
            if (intent.getBooleanExtra("dk.coop.intent.extra.RETRY", false)
                    && prefs.getBoolean("special_alerts_confirmed", false)) {
                LogWrapper.w(LOG_TAG, "No need to retry. Special subscription"
                        + " successfully stored on the push server.");
            } else {
                try {
                    String alertId =
                            getString(R.string.alert_id_special_offer);
                    boolean unsubscribe =
                            intent.getBooleanExtra("dk.coop.intent.extra.UNSUBSCRIBE", false);

                    HttpUriRequest request = buildSubscriptionRequest(unsubscribe, alertId);

                    ServerCommunicator.doRemoteCall(request, PushSubscriptionResponse.class);

                    prefs.edit()
                            .putBoolean("special_alerts_confirmed", true)
                            .putInt("special_subscription_back_off", DEFAULT_BACKOFF_MS)
                            .commit();
                } catch (IOException e) {
                    LogWrapper.e(LOG_TAG, "Unable to subscribe/unsubscribe for" +
                    		" special notifications.", e);
                    // Clearing the flag on failure keeps the scheduled retry from being skipped by
                    // the check above.
                    prefs.edit().putBoolean("special_alerts_confirmed", false).commit();
                    retry("special_subscription_back_off", intent);
                }
            }
        }
    }

    /**
     * Mirrors the special subscription, using the general alert id and its own confirmation and
     * backoff keys.
     */
    private void handleGeneralSubscription(Intent intent, Context context) {
        if (!GCMRegistrar.isRegisteredOnServer(context)) {
            LogWrapper.w(LOG_TAG, "Unable to subscribe/unsubscribe for general notifications." +
            		" Register on server first.");
        } else {
        	SharedPreferences prefs = 
        			PreferenceManager.getDefaultSharedPreferences(context);
            if (intent.getBooleanExtra("dk.coop.intent.extra.RETRY", false)
                    && prefs.getBoolean("general_alerts_confirmed", false)) {
                LogWrapper.w(LOG_TAG, "No need to retry. General subscription"
                        + " successfully stored on the push server.");
            } else {
                try {
                    String alertId =
                            getString(R.string.alert_id_general_offer);
                    boolean unsubscribe =
                            intent.getBooleanExtra("dk.coop.intent.extra.UNSUBSCRIBE", false);

                    HttpUriRequest request = buildSubscriptionRequest(unsubscribe, alertId);

                    ServerCommunicator.doRemoteCall(request, PushSubscriptionResponse.class);

                    prefs.edit()
                            .putBoolean("general_alerts_confirmed", true)
                            .putInt("general_subscription_back_off", DEFAULT_BACKOFF_MS)
                            .commit();
                } catch (IOException e) {
                    LogWrapper.e(LOG_TAG, "Unable to subscribe/unsubscribe for general notifications.", e);
                    prefs.edit().putBoolean("general_alerts_confirmed", false).commit();
                    retry("general_subscription_back_off", intent);
                }
            }
        }
    }

    /**
     * Schedules the intent again as a broadcast and grows the stored backoff for that key. For
     * example, a stored backoff of 3000 gives a delay between 1500 and 4499 ms and stores 6000 for
     * the next round.
     */
    private void retry(String backOffKey, Intent intent) {
    	SharedPreferences prefs = 
    			PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        int backoffTimeMs = prefs.getInt(backOffKey, DEFAULT_BACKOFF_MS);

        // Lets each handler recognise the re-delivered intent as a retry and skip work that has
        // already been confirmed.
        intent.putExtra("dk.coop.intent.extra.RETRY", true);
        // Clears the explicit component that runIntentInService pointed at this service, so the
        // broadcast is delivered to receivers matching the intent rather than to a service class.
        intent.setComponent(null);

        // The delay is half the backoff plus a random share of up to the full backoff, i.e.
        // between 0.5x and just under 1.5x.
        int nextAttempt = backoffTimeMs / 2 + sRandom.nextInt(backoffTimeMs);
        LogWrapper.d(LOG_TAG, "Scheduling retry action " + intent.getAction()
                + ", backoff = " + nextAttempt
                + " (" + backoffTimeMs + ")");

        // Request code 0 makes retries with the same action share one PendingIntent, and its extras
        // are updated, so a newer alarm replaces an older pending one.
        PendingIntent retryPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                0 /* requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am =
                (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; the alarm fires at the first moment the
        // device is awake after the delay.
        am.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + nextAttempt,
                retryPendingIntent);

        // Doubling the backoff for next round up to max
        if (backoffTimeMs < MAX_BACKOFF_MS) {
            prefs.edit()
                    .putInt(backOffKey, backoffTimeMs * 2)
                    .commit();
        }
    }

    private HttpUriRequest buildRegistrationRequest(boolean unregister, String deviceToken, long memberId) throws IOException {
		Context context = getApplicationContext();

        RequestBuilder builder = new MpxRequestBuilder(getString(R.string.push_server_url), context);
        
        // Member based email only when a member id is known
        if(memberId > 0) {
        	builder.addParameter("clientProfile.userEmail", String.format("%d@members.example", memberId));
        }

        builder.addParameter("clientProfile.deviceToken", deviceToken);

        builder.addParameter("clientProfile.registerForSubscription", unregister ? "0" : "1");

        builder.addParameter("methodId", "initDeviceApp");

        return builder.getHttpRequest();
    }

    /**
     * Builds the setDeviceAlert request for one alert id, with alertType fixed at "5" and enabled
     * set to "0" to unsubscribe.
     */
    private HttpUriRequest buildSubscriptionRequest(boolean unsubscribe, String alertId)
            throws IOException {
    	Context context = getApplicationContext();

        RequestBuilder builder = new MpxRequestBuilder(getString(R.string.push_server_url), context);

        builder.addParameter("clientAlert.alertType", "5");

        builder.addParameter("clientAlert.alertId", alertId);

        builder.addParameter("clientAlert.enabled", unsubscribe ? "0" : "1");

        builder.addParameter("methodId", "setDeviceAlert");

        return builder.getHttpRequest();
    }
}
