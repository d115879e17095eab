/*
 * Holds a banner that Gson fills from "imageUrl" and "actionUrl". It reports its kind as
 * TALLAZO_BANNER through CoopBanner and is passed between components as a parcel of its two
 * strings.
 */
package dk.tallazo.coop.generic.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A banner from the banner server: an image and the page a tap opens.
 */
public class TallazoBanner implements CoopBanner {

    public static final String KEY_IMAGE_URL = "imageUrl";

    public static final String KEY_ACTION_URL = "actionUrl";

    @Expose
    @SerializedName(KEY_IMAGE_URL)
    private String bannerImage;

    @Expose
    @SerializedName(KEY_ACTION_URL)
    private String actionUrl;

    public String getBannerImage() {
        return bannerImage;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    @Override
    public BannerType getBannerType() {
        // This is fixed for every instance and marks the banner's kind for code that holds it only
        // as a CoopBanner.
        return BannerType.TALLAZO_BANNER;
    }

    /**
     * This reads the image URL and then the action URL, the order writeToParcel writes them. The
     * two methods must change together.
     */
    private TallazoBanner(Parcel in) {
        bannerImage = in.readString();
        actionUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bannerImage);
        dest.writeString(actionUrl);
    }

    public static final Parcelable.Creator<TallazoBanner> CREATOR = new Parcelable.Creator<TallazoBanner>() {
        @Override
        public TallazoBanner createFromParcel(Parcel in) {
            return new TallazoBanner(in);
        }

        @Override
        public TallazoBanner[] newArray(int size) {
            return new TallazoBanner[size];
        }
    };
}
