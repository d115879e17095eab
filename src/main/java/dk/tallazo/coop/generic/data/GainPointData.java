/*
 * Payload of a gain-point reply: a GainPointStatus that Gson reads from the "Status" key. A String
 * setter converts raw text through GainPointStatus.toEnum.
 */
package dk.tallazo.coop.generic.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GainPointData {

    public static final String KEY_STATUS = "Status";

    @Expose
    @SerializedName(KEY_STATUS)
    public GainPointStatus status;

    public GainPointStatus getStatus() {
        return status;
    }

    public void setStatus(GainPointStatus status) {
        this.status = status;
    }

    /**
     * Any text other than "Ok" (case-insensitive) becomes FAIL, so setStatus("ok") gives OK, while
     * setStatus("xyz") or null gives FAIL.
     */
    public void setStatus(String status) {
        this.status = GainPointStatus.toEnum(status);
    }

    @Override
    public String toString() {
        // Prints "UNDEFINED" when no status was set or parsed.
        return (status != null) ? status.toString() : "UNDEFINED";
    }
}
