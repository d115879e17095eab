/*
 * Handles incoming GCM push messages and the GCM registration callbacks. onMessage parses the JSON
 * "payload" extra with Gson into a PushMessage and compares its id with two string resources. A
 * general offer posts a catalogue notification directly; a special offer builds a notification and
 * passes it to SyncDataService instead of posting it. Registration and unregistration are
 * forwarded to NotificationUtil, which broadcasts them inside the app. A Flurry session is opened
 * in onCreate and closed in onDestroy, so it covers the service's whole lifetime.
 */
package dk.tallazo.coop.generic.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.CatalogueActivity;
import dk.tallazo.coop.generic.activities.ProductListActivity;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.SyncDataService;
import dk.tallazo.coop.generic.core.SystemNotification;
import dk.tallazo.coop.generic.data.OfferType;
import dk.tallazo.coop.generic.data.push.MessagePayload;
import dk.tallazo.coop.generic.data.push.PushMessage;

public class GCMIntentService extends GCMBaseIntentService {
    /**
     * Built lazily on the first getSenderIds call and reused afterwards; it holds a single sender
     * id read from resources.
     */
    private String[] mSenderIds;

    @Override
    protected String[] getSenderIds(final Context context) {
        if (mSenderIds == null) {
            mSenderIds = new String[]{ context.getString(R.string.gcm_sender_id) };
        }
        return mSenderIds;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with onEndSession in onDestroy; removing either call leaves the session
        // unbalanced.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
    }

    @Override
    public void onDestroy() {
        FlurryAgent.onEndSession(this);
        super.onDestroy();
    }

    @Override
    protected void onMessage(final Context context, final Intent intent) {
        final String payload = intent.getStringExtra(RlzPushConstants.EXTRA_MESSAGE_PAYLOAD);
        // A missing or empty extra is logged and dropped, so no notification is shown and nothing
        // is synced.
        if (TextUtils.isEmpty(payload)) {
            LogWrapper.e("GCMBaseIntentService", "Push message with empty payload can't be processed.");
        } else {
            final Gson parser = new Gson();
            final PushMessage message = parser.fromJson(payload, PushMessage.class);
            final String messageId = message.getMessageId();
            // The resource string is the receiver of equals, so a message whose id is null falls
            // through to the "not supported" log instead of throwing.
            if (getString(R.string.msg_id_general_offer).equals(messageId)) {
                // The general handler gets the whole message because it needs the top-level URL;
                // the special handler needs only the inner payload.
                handleGeneralOfferAlert(message, context);
            } else if (getString(R.string.msg_id_special_offer).equals(messageId)) {
                handleSpecialOfferAlert(message.getPayload(), context);
            } else {
                LogWrapper.e("GCMBaseIntentService", "Message with id = " + messageId + " is not supported.");
            }
        }
    }

    @Override
    protected void onError(final Context context, final String errorId) {
        // Both branches only log, and the service takes no recovery step.
        if ("ACCOUNT_MISSING".equals(errorId)) {
            LogWrapper.e("GCMBaseIntentService", "Google account is not configured.");
        } else {
            LogWrapper.e("GCMBaseIntentService", "Some unrecoverable error occured. Error id = " + errorId);
        }
    }

    @Override
    protected void onRegistered(final Context context, final String registrationId) {
        NotificationUtil.registerOnServer(registrationId, context);
    }

    @Override
    protected void onUnregistered(final Context context, final String registrationId) {
        // Tells the push server to unregister only when the GCM library has recorded a server
        // registration; otherwise the callback does nothing.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            NotificationUtil.unregisterOnServer(registrationId, context);
        }
    }

    private void handleSpecialOfferAlert(final MessagePayload payload, final Context context) {
        // The same badge count goes to the SystemNotification badge and to the builder's number
        // shown on the notification.
        final int badgeNumber = payload.getBadge();
        final String message = payload.getBody().getBodyText();
        // The finished notification is not posted here; it travels as an extra on this intent, and
        // SyncDataService handles it.
        final Intent syncIntent = new Intent(context, SyncDataService.class);
        final SystemNotification notification = new SystemNotification();
        notification.setBadge(badgeNumber);
        // A fixed id, so a later special-offer notification takes the place of an earlier one
        // instead of stacking.
        notification.setNotificationId(R.id.notification_id_special);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        final String title = getString(R.string.alert_title_special_offers);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setNumber(badgeNumber);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        final Intent notifyIntent = new Intent(context, ProductListActivity.class);
        // NEW_TASK is needed because the activity is started from a notification outside any
        // activity task; SINGLE_TOP reuses an activity already on top.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Parcelable offerType = OfferType.SPECIAL_OFFER;
        notifyIntent.putExtra("offer_type", offerType);
        notifyIntent.putExtra("reset_offer_badge", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the matching PendingIntent and replaces
        // its extras with the newest ones. Both handlers use code 0, but they target different
        // activities, so they do not overwrite each other.
        final PendingIntent action = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(action);
        notification.setNotification(builder.build());
        syncIntent.putExtra("notification", notification);
        syncIntent.putExtra("sync_command", 20);
        SyncDataService.runIntentInService(syncIntent, context);
    }

    private void handleGeneralOfferAlert(final PushMessage pushMessage, final Context context) {
        // The unread flag is saved and DirtyStateManager is touched before the notification is
        // built, so the unread state is set even if the user never taps the notification.
        NotificationUtil.markGeneralAlertsUnread(context);
        final String message = pushMessage.getPayload().getBody().getBodyText();
        // Falls back to the current-week catalogue URL from resources when the push carries no URL
        // or an empty one.
        final String url = TextUtils.isEmpty(pushMessage.getUrl()) ? getString(R.string.this_week_catalogue_url) : pushMessage.getUrl();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        final String title = getString(R.string.alert_title_catalogue);
        builder.setTicker(title);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        final Intent notifyIntent = new Intent(context, CatalogueActivity.class);
        notifyIntent.putExtra("catalogue_url", url);
        notifyIntent.putExtra("reset_catalogue_badge", true);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        final PendingIntent action = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(action);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id, so each new general alert takes the place of the previous one.
        notificationManager.notify(R.id.notification_id_general, builder.build());
    }
}
