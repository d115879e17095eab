/*
 * Base for Gson-mapped responses whose JSON holds a "Status" object. getStatus turns that object's
 * code into the shared Status type through Status.getCoopStatusCode. Subclasses add their payload
 * under the inherited KEY_DATA name.
 */
package dk.tallazo.coop.generic.core.remote.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.core.Status;
import dk.tallazo.coop.generic.data.CoopStatus;

public class CoopBaseResponse implements BaseResponse {

    public static final String KEY_STATUS = "Status";

    public static final String KEY_DATA = "Data";

    @Expose
    @SerializedName(KEY_STATUS)
    private CoopStatus status;

    @Override
    public Status getStatus() {
        // If the JSON had no "Status" field, status stays null and this call throws a
        // NullPointerException.
        return Status.getCoopStatusCode(status.getCode());
    }

    public void setStatus(CoopStatus status) {
        this.status = status;
    }
}
