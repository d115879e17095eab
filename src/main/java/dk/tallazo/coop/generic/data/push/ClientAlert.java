package dk.tallazo.coop.generic.data.push;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An alert subscription as the push server echoes it, mirroring the clientAlert.* request values.
 */
public class ClientAlert {

    public static final String KEY_ALERT_TYPE = "alertType";

    public static final String KEY_ALERT_ID = "alertId";

    public static final String KEY_ENABLED = "enabled";

    @Expose
    @SerializedName(KEY_ALERT_TYPE)
    private int alertType;

    @Expose
    @SerializedName(KEY_ALERT_ID)
    private String alertId;

    @Expose
    @SerializedName(KEY_ENABLED)
    private boolean enabled;
}
