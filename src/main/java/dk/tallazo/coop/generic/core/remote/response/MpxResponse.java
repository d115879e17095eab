/*
 * Response shape with a boolean "valid" and an integer "statusCode" in place of the inherited
 * "Status" object. getStatus is overridden to map that integer through Status.getCoopStatusCode.
 * The KEY_DATA constant is redeclared, which changes the payload key seen by subclasses.
 */
package dk.tallazo.coop.generic.core.remote.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.core.Status;

public class MpxResponse extends CoopBaseResponse {

    public static final String KEY_VALID = "valid";

    public static final String KEY_STATUS_CODE = "statusCode";

    /**
     * Hides CoopBaseResponse.KEY_DATA, so subclasses of this class map their payload to "response"
     * instead of "Data".
     */
    public static final String KEY_DATA = "response";

    @Expose
    @SerializedName(KEY_VALID)
    private boolean isValid;

    @Expose
    @SerializedName(KEY_STATUS_CODE)
    private int statusCode;

    @Override
    public Status getStatus() {
        // Reads the integer field, so the inherited status object, which stays null for this
        // format, is never dereferenced.
        return Status.getCoopStatusCode(statusCode);
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }
}
