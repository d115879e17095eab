/*
 * Extends MpxResponse, so KEY_DATA here resolves to "response". Registration info is read from
 * that field, and the status from the integer statusCode.
 */
package dk.tallazo.coop.generic.core.remote.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.push.RegistrationInfo;

public class PushRegistrationResponse extends MpxResponse {

    @Expose
    @SerializedName(KEY_DATA)
    private RegistrationInfo registrationInfo;

    public RegistrationInfo getRegistrationInfo() {
        return registrationInfo;
    }

    public void setRegistrationInfo(RegistrationInfo registrationInfo){
        this.registrationInfo = registrationInfo;
    }
}
