/*
 * Base for geocoder JSON replies, whose lower-case "status" string Gson reads into a
 * GeoCoderStatus. getStatus passes that enum to Status.getGeoCoderStatusCode, so geocoder replies
 * report the same Status type as the other responses.
 */
package dk.tallazo.coop.generic.core.remote.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.core.Status;
import dk.tallazo.coop.generic.data.GeoCoderStatus;

public class GoogleResponse implements BaseResponse {

    public static final String KEY_STATUS = "status";

    public static final String KEY_RESULTS = "results";

    @Expose
    @SerializedName(KEY_STATUS)
    private GeoCoderStatus statusCode;

    @Override
    public Status getStatus() {
        // statusCode is passed on as it is, and it can be null when the reply has no status field.
        return Status.getGeoCoderStatusCode(statusCode);
    }
}
