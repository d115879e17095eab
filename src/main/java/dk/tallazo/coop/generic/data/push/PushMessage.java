package dk.tallazo.coop.generic.data.push;

import com.google.gson.annotations.SerializedName;

/**
 * A push message as it arrives in the GCM "payload" extra: which alert it is, its text and badge,
 * and for catalogue alerts the page to open.
 */
public class PushMessage {

    public static final String KEY_MESSAGE_ID = "messageId";

    public static final String KEY_PAYLOAD = "payload";

    public static final String KEY_URL = "url";

    @SerializedName(KEY_MESSAGE_ID)
    private String messageId;

    @SerializedName(KEY_PAYLOAD)
    private MessagePayload payload;

    @SerializedName(KEY_URL)
    private String url;

    public String getMessageId() {
        return messageId;
    }

    public MessagePayload getPayload() {
        return payload;
    }

    public String getUrl() {
        return url;
    }
}
