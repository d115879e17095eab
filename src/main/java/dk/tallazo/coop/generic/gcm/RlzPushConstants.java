/*
 * Shared keys for the gcm package: preference names, broadcast actions and extras, and parameter
 * names for the push server.
 */
package dk.tallazo.coop.generic.gcm;

interface RlzPushConstants {
    /**
     * This key and the next one hold the cached result and the SDK level last checked by
     * NotificationUtil.isGCMSupported.
     */
    String PREF_GCM_SUPPORTED = "gcm_supported";
    String PREF_GCM_LAST_CHECKED_PLATFORM = "gcm_last_checked_version";
    String PREF_SPECIAL_ALERTS = "special_alerts";
    String PREF_GENERAL_ALERTS = "general_alerts";
    /**
     * The confirmed flags are read with a default of true, so a missing key means nothing is
     * waiting to be sent.
     */
    String PREF_SPECIAL_ALERTS_CONFIRMED = "special_alerts_confirmed";
    String PREF_GENERAL_ALERTS_CONFIRMED = "general_alerts_confirmed";
    String PREF_UNREAD_SPECIAL_ALERTS = "unread_special_alerts";
    String PREF_UNREAD_GENERAL_ALERTS = "unread_general_alerts";
    /**
     * NotificationUtil.forceRegisterOnServer removes this key before registering again.
     */
    String PREF_CONFIRMED_DEVICE_TOKEN = "confirmed_device_token";
    String PREF_REGISTRATION_BACK_OFF = "registration_back_off";
    String PREF_UNREGISTRATION_BACK_OFF = "unregistration_back_off";
    String PREF_SPECIAL_SUBSCRIPTION_BACK_OFF = "special_subscription_back_off";
    String PREF_GENERAL_SUBSCRIPTION_BACK_OFF = "general_subscription_back_off";

    /**
     * Holds the JSON string that GCMIntentService.onMessage parses into a PushMessage.
     */
    String EXTRA_MESSAGE_PAYLOAD = "payload";

    /**
     * NotificationUtil sends these actions as ordered broadcasts limited to the app's own package.
     */
    String ACTION_REGISTER = "dk.coop.intent.REGISTER";
    String ACTION_UNREGISTER = "dk.coop.intent.UNREGISTER";
    String ACTION_SPECIAL_SUBSCRIPTION = "dk.coop.intent.SPECIAL_SUBSCRIPTION";
    String ACTION_GENERAL_SUBSCRIPTION = "dk.coop.intent.GENERAL_SUBSCRIPTION";
    String EXTRA_UNSUBSCRIBE = "dk.coop.intent.extra.UNSUBSCRIBE";
    String EXTRA_REGISTER_TOKEN = "dk.coop.intent.extra.REG_TOKEN";
    String EXTRA_UNREGISTER_TOKEN = "dk.coop.intent.extra.UNREG_TOKEN";
    String EXTRA_MEMBER_ID = "dk.coop.intent.extra.MEMBER_ID";
    String EXTRA_RETRY = "dk.coop.intent.extra.RETRY";

    String MPX_REGISTRATION_METHOD = "initDeviceApp";
    String MPX_SUBSCRIPTION_METHOD = "setDeviceAlert";
    String MPX_PARAM_DEVICE_TOKEN = "clientProfile.deviceToken";
    String MPX_PARAM_SUBSCRIBE = "clientAlert.enabled";
    String MPX_PARAM_REG_EMAIL = "clientProfile.userEmail";
    String MPX_PARAM_REGISTER = "clientProfile.registerForSubscription";
    String MPX_PARAM_ALERT_TYPE = "clientAlert.alertType";
    String MPX_PARAM_ALERT_ID = "clientAlert.alertId";
    /**
     * A format template with a single %d placeholder, so it must be formatted with an integer
     * argument.
     */
    String MPX_REG_MAIL_TEMPLATE = "%d@retailer.example";
    String ANDROID_ALERT_TYPE = "5";
}
