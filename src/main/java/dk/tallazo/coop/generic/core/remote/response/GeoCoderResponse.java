/*
 * Geocoder reply whose "results" array is read into GeoCoderResult objects, while the status comes
 * from GoogleResponse. The getter hands back the parsed list itself.
 */
package dk.tallazo.coop.generic.core.remote.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.GeoCoderResult;

import java.util.List;

public class GeoCoderResponse extends GoogleResponse {

    @Expose
    @SerializedName(value = KEY_RESULTS)
    private List<GeoCoderResult> results;

    public List<GeoCoderResult> getGoogleGeoCoderResults() {
        return results;
    }
}
