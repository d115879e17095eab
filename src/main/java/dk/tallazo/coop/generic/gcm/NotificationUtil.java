/*
 * Keeps push-notification state in the default SharedPreferences and turns changes into
 * permission-guarded ordered broadcasts to this app's own push components. The special and general
 * alert types each have an enabled flag and a confirmed flag. Enabling or disabling a type writes
 * both flags, with confirmed set to false, and broadcasts a subscription action; syncSubscription
 * resends any type still unconfirmed once GCM reports a server registration. Every outgoing
 * broadcast is limited to this package and carries a random per-process origin token that isValid
 * compares. It also stores the unread special-offer count and the unread general-alert flag,
 * touching DirtyStateManager after each write.
 */
package dk.tallazo.coop.generic.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.DirtyStateManager;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.data.MemberInfo;

import java.security.SecureRandom;
import java.util.Random;

public final class NotificationUtil {
    static final String LOG_TAG = NotificationUtil.class.getSimpleName();
    private static final String EXTRA_ORIGIN_TOKEN = "origin_token";
    private static final String DIRTY_STATE_TAG = "notification_util";
    /**
     * Set once in the static block and never changed; a new process gets a new value, so intents
     * carrying a token from an earlier process fail isValid.
     */
    private static final String ORIGIN_TOKEN;
    private static final String PUSH_PRERMISSION_SUFFIX = ".permission.RLZ_PUSH_MESSAGE";
    /**
     * Cached permission name, filled on the first call to getRlzPushPermission.
     */
    private static String sPushPermission;

    // Per-process token that marks intents sent from this class, checked by isValid().
    static {
        final Random generator = new SecureRandom();
        // toBinaryString writes the long as unsigned bits with no leading zeros, so a negative
        // value gives 64 characters of 0s and 1s.
        ORIGIN_TOKEN = Long.toBinaryString(generator.nextLong());
    }

    private NotificationUtil() {
    }

    /**
     * The cached answer is checked again only when the SDK level is higher than the one last
     * stored. For example, stored 19 on a device now at 21 runs checkDevice again. The default of
     * 0 forces a check on the first call, and either outcome stores the current level so the check
     * does not repeat.
     */
    public static boolean isGCMSupported(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean supported = prefs.getBoolean(RlzPushConstants.PREF_GCM_SUPPORTED, false);
        final int lastCheckedVersion = prefs.getInt(RlzPushConstants.PREF_GCM_LAST_CHECKED_PLATFORM, 0);
        if (lastCheckedVersion < Build.VERSION.SDK_INT) {
            try {
                GCMRegistrar.checkDevice(context);
                // commit writes synchronously, so the cached result is on disk before the method
                // returns.
                prefs.edit()
                     .putBoolean(RlzPushConstants.PREF_GCM_SUPPORTED, true)
                     .putInt(RlzPushConstants.PREF_GCM_LAST_CHECKED_PLATFORM, Build.VERSION.SDK_INT)
                     .commit();
                supported = true;
            } catch (final UnsupportedOperationException e) {
                LogWrapper.e(LOG_TAG, "GCM is not supported on this device.", e);
                prefs.edit()
                     .putBoolean(RlzPushConstants.PREF_GCM_SUPPORTED, false)
                     .putInt(RlzPushConstants.PREF_GCM_LAST_CHECKED_PLATFORM, Build.VERSION.SDK_INT)
                     .commit();
                supported = false;
            }
        }
        return supported;
    }

    public static boolean isEnabledForSpecial(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(RlzPushConstants.PREF_SPECIAL_ALERTS, false);
    }

    public static boolean isEnabledForGeneral(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(RlzPushConstants.PREF_GENERAL_ALERTS, false);
    }

    /**
     * Defaults to true, so a type that was never toggled counts as saved, and syncSubscription
     * sends nothing for it.
     */
    public static boolean isSpecialSavedOnServer(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(RlzPushConstants.PREF_SPECIAL_ALERTS_CONFIRMED, true);
    }

    public static boolean isGeneralSavedOnServer(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(RlzPushConstants.PREF_GENERAL_ALERTS_CONFIRMED, true);
    }

    public static void enableSpecialNotifications(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Acts only on a real change; calling enable twice sends a single broadcast.
        if (!preferences.getBoolean(RlzPushConstants.PREF_SPECIAL_ALERTS, false)) {
            preferences.edit()
                       .putBoolean(RlzPushConstants.PREF_SPECIAL_ALERTS, true)
                       .putBoolean(RlzPushConstants.PREF_SPECIAL_ALERTS_CONFIRMED, false)
                       .commit();
            sendSubscriptionToServer(RlzPushConstants.ACTION_SPECIAL_SUBSCRIPTION, false, context);
        }
    }

    public static void enableGeneralNotifications(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.getBoolean(RlzPushConstants.PREF_GENERAL_ALERTS, false)) {
            preferences.edit()
                       .putBoolean(RlzPushConstants.PREF_GENERAL_ALERTS, true)
                       .putBoolean(RlzPushConstants.PREF_GENERAL_ALERTS_CONFIRMED, false)
                       .commit();
            sendSubscriptionToServer(RlzPushConstants.ACTION_GENERAL_SUBSCRIPTION, false, context);
        }
    }


    /**
     * Clears enabled, marks the change unconfirmed, and broadcasts with unsubscribe true, but only
     * if the type was enabled.
     */
    public static void disableSpecialNotifications(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean(RlzPushConstants.PREF_SPECIAL_ALERTS, false)) {
            preferences.edit()
                       .putBoolean(RlzPushConstants.PREF_SPECIAL_ALERTS, false)
                       .putBoolean(RlzPushConstants.PREF_SPECIAL_ALERTS_CONFIRMED, false)
                       .commit();
            sendSubscriptionToServer(RlzPushConstants.ACTION_SPECIAL_SUBSCRIPTION, true, context);
        }
    }

    public static void disableGeneralNotifications(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean(RlzPushConstants.PREF_GENERAL_ALERTS, false)) {
            preferences.edit()
                       .putBoolean(RlzPushConstants.PREF_GENERAL_ALERTS, false)
                       .putBoolean(RlzPushConstants.PREF_GENERAL_ALERTS_CONFIRMED, false)
                       .commit();
            sendSubscriptionToServer(RlzPushConstants.ACTION_GENERAL_SUBSCRIPTION, true, context);
        }
    }

    /**
     * Removes the stored confirmed device token before sending the same broadcast as
     * registerOnServer; an empty id only logs and leaves the preference untouched.
     */
    public static void forceRegisterOnServer(final String registrationId, final Context context) {
        if (TextUtils.isEmpty(registrationId)) {
            LogWrapper.w(LOG_TAG, "Must be registered on GCM before registering on Acme push server.");
        } else {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().remove(RlzPushConstants.PREF_CONFIRMED_DEVICE_TOKEN).commit();
            registerOnServer(registrationId, context);
        }
    }

    public static void registerOnServer(final String registrationId, final Context context) {
        if (TextUtils.isEmpty(registrationId)) {
            LogWrapper.w(LOG_TAG, "Must be registered on GCM before registering on Acme push server.");
        } else {
            final Intent intent = new Intent(RlzPushConstants.ACTION_REGISTER);
            final String packageName = context.getPackageName();
            // The category and the explicit package are both the app's package name, so the
            // broadcast stays inside this app.
            intent.addCategory(packageName);
            intent.setPackage(packageName);
            intent.putExtra(EXTRA_ORIGIN_TOKEN, ORIGIN_TOKEN);
            intent.putExtra(RlzPushConstants.EXTRA_REGISTER_TOKEN, registrationId);
            final CoopApplication application = CoopApplication.getInstance();
            final MemberInfo memberInfo = application.getMemberInfo();
            // The member number is attached only when the application already holds member info;
            // otherwise the extra is left out.
            if (memberInfo != null) {
                intent.putExtra(RlzPushConstants.EXTRA_MEMBER_ID, memberInfo.getMembersNumber());
            }
            // Ordered and guarded by the package-specific permission, so only receivers holding
            // that permission get it.
            context.sendOrderedBroadcast(intent, getRlzPushPermission(context));
        }
    }

    public static void unregisterOnServer(final String registrationId, final Context context) {
        if (TextUtils.isEmpty(registrationId)) {
            LogWrapper.w(LOG_TAG, "Device can not be unregistered from Acme push server because registration id is not provided.");
        } else {
            final Intent intent = new Intent(RlzPushConstants.ACTION_UNREGISTER);
            final String packageName = context.getPackageName();
            intent.addCategory(packageName);
            intent.setPackage(packageName);
            intent.putExtra(EXTRA_ORIGIN_TOKEN, ORIGIN_TOKEN);
            intent.putExtra(RlzPushConstants.EXTRA_UNREGISTER_TOKEN, registrationId);
            context.sendOrderedBroadcast(intent, getRlzPushPermission(context));
        }
    }

    /**
     * Does nothing until GCM reports a server registration. The unsubscribe flag is the inverse of
     * the enabled flag: with special enabled false and confirmed false, it resends
     * SPECIAL_SUBSCRIPTION with unsubscribe true.
     */
    public static void syncSubscription(final Context context) {
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (!prefs.getBoolean(RlzPushConstants.PREF_SPECIAL_ALERTS_CONFIRMED, true)) {
                sendSubscriptionToServer(RlzPushConstants.ACTION_SPECIAL_SUBSCRIPTION, !prefs.getBoolean(RlzPushConstants.PREF_SPECIAL_ALERTS, false), context);
            }
            if (!prefs.getBoolean(RlzPushConstants.PREF_GENERAL_ALERTS_CONFIRMED, true)) {
                sendSubscriptionToServer(RlzPushConstants.ACTION_GENERAL_SUBSCRIPTION, !prefs.getBoolean(RlzPushConstants.PREF_GENERAL_ALERTS, false), context);
            }
        }
    }

    /**
     * Stores the count as given, with no range check, then touches the special-alert dirty event
     * so observers can refresh.
     */
    public static void setUnreadSpecialOffers(final int unreadOffers, final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(RlzPushConstants.PREF_UNREAD_SPECIAL_ALERTS, unreadOffers).commit();
        CoopApplication.getInstance().getDirtyStateManager().touch(DirtyStateManager.EVENT_SPECIAL_ALERT, DIRTY_STATE_TAG);
    }

    public static void resetUnreadSpecialOffers(final Context context) {
        setUnreadSpecialOffers(0, context);
    }

    public static int getUnreadSpecialOffers(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(RlzPushConstants.PREF_UNREAD_SPECIAL_ALERTS, 0);
    }

    public static void markGeneralAlertsUnread(final Context context) {
        changeUnreadGeneralAlert(true, context);
    }

    public static void resetUnreadGeneralAlerts(final Context context) {
        changeUnreadGeneralAlert(false, context);
    }

    public static boolean hasUnreadGeneralAlerts(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(RlzPushConstants.PREF_UNREAD_GENERAL_ALERTS, false);
    }

    /**
     * The general type keeps only a true or false flag, not a count; each write touches the
     * general-alert dirty event.
     */
    private static void changeUnreadGeneralAlert(final boolean hasUnread, final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(RlzPushConstants.PREF_UNREAD_GENERAL_ALERTS, hasUnread).commit();
        CoopApplication.getInstance().getDirtyStateManager().touch(DirtyStateManager.EVENT_GENERAL_ALERT, DIRTY_STATE_TAG);
    }

    /**
     * False for any intent without the extra or carrying a token from another process, because the
     * token is compared to this process's value.
     */
    static boolean isValid(final Intent intent) {
        return ORIGIN_TOKEN.equals(intent.getStringExtra(EXTRA_ORIGIN_TOKEN));
    }

    private static String getRlzPushPermission(final Context context) {
        if (TextUtils.isEmpty(sPushPermission)) {
            // For example, package "a.b" gives "a.b.permission.RLZ_PUSH_MESSAGE".
            sPushPermission = context.getPackageName() + PUSH_PRERMISSION_SUFFIX;
        }
        return sPushPermission;
    }

    private static void sendSubscriptionToServer(final String action, final boolean unsubscribe, final Context context) {
        final Intent intent = new Intent(action);
        final String packageName = context.getPackageName();
        intent.addCategory(packageName);
        intent.setPackage(packageName);
        intent.putExtra(EXTRA_ORIGIN_TOKEN, ORIGIN_TOKEN);
        // The unsubscribe extra is added only when true; a subscribe request carries no such
        // extra.
        if (unsubscribe) {
            intent.putExtra(RlzPushConstants.EXTRA_UNSUBSCRIBE, true);
        }
        context.sendOrderedBroadcast(intent, getRlzPushPermission(context));
    }
}
