/*
 * Reply holding a list of TallazoBanner read from the "response" field, since KEY_DATA is the
 * MpxResponse version. Validity and status come from MpxResponse.
 */
package dk.tallazo.coop.generic.core.remote.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.TallazoBanner;

import java.util.List;

public class TallazoBannerResponse extends MpxResponse {

    @Expose
    @SerializedName(KEY_DATA)
    private List<TallazoBanner> banners;

    public List<TallazoBanner> getBanners() {
        return banners;
    }

    public void setBanners(List<TallazoBanner> banners) {
        this.banners = banners;
    }
}
