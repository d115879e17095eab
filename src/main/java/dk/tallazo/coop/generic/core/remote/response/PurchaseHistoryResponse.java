/*
 * Response whose payload under the inherited KEY_DATA ("Data") is parsed into a PurchaseHistory.
 * Status comes from the "Status" object handled by CoopBaseResponse.
 */
package dk.tallazo.coop.generic.core.remote.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.PurchaseHistory;

public class PurchaseHistoryResponse extends CoopBaseResponse {

    @Expose
    @SerializedName(KEY_DATA)
    private PurchaseHistory purchaseHistory;

    public PurchaseHistory getPurchaseHistory() {
        return purchaseHistory;
    }

    public void setPurchaseHistory(PurchaseHistory purchaseHistory) {
        this.purchaseHistory = purchaseHistory;
    }
}
