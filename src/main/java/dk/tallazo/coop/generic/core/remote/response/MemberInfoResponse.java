package dk.tallazo.coop.generic.core.remote.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.MemberInfo;

/**
 * Reply of the member info call: the status and the member under "Data".
 */
public class MemberInfoResponse extends CoopBaseResponse {

    @Expose
    @SerializedName(KEY_DATA)
    private MemberInfo memberInfo;

    public MemberInfo getMemberInfo() {
        return memberInfo;
    }
}
