/*
 * Response whose payload, mapped through the inherited KEY_DATA ("Data"), is parsed into
 * GainPointData. Status handling comes from CoopBaseResponse.
 */
package dk.tallazo.coop.generic.core.remote.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.GainPointData;

public class GainPointResponse extends CoopBaseResponse {

    @Expose
    @SerializedName(KEY_DATA)
    private GainPointData data;

    public GainPointData getData() {
        return data;
    }

    public void setData(GainPointData data) {
        this.data = data;
    }
}
