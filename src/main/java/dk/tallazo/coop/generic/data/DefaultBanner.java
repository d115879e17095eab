/*
 * Stateless banner that always reports DEFAULT_BANNER. Parcelling writes nothing, and reading
 * builds a new instance.
 */
package dk.tallazo.coop.generic.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DefaultBanner implements CoopBanner {

    @Override
    public BannerType getBannerType() {
        return BannerType.DEFAULT_BANNER;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // no fields.
    }

    public static final Parcelable.Creator<DefaultBanner> CREATOR = new Creator<DefaultBanner>() {

        @Override
        public DefaultBanner[] newArray(int size) {
            return new DefaultBanner[size];
        }

        @Override
        public DefaultBanner createFromParcel(Parcel source) {
            // Reads nothing, which matches writeToParcel writing nothing, so each decoded instance
            // is a fresh DefaultBanner equal in content to the original.
            return new DefaultBanner();
        }
    };
}
