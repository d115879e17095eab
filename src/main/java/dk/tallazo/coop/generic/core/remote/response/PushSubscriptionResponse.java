/*
 * Because it extends MpxResponse, KEY_DATA resolves to "response", where the SubscriptionInfo
 * payload is read. The status comes from the integer statusCode.
 */
package dk.tallazo.coop.generic.core.remote.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.push.SubscriptionInfo;

public class PushSubscriptionResponse extends MpxResponse {

    @Expose
    @SerializedName(KEY_DATA)
    private SubscriptionInfo subscriptionInfo;

    public SubscriptionInfo getSubscriptionInfo() {
        return subscriptionInfo;
    }

    public void setSubscriptionInfo(SubscriptionInfo registrationInfo) {
        this.subscriptionInfo = registrationInfo;
    }
}
