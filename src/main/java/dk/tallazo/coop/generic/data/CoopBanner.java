/*
 * Marks banner objects that can be parcelled and that report a BannerType, so callers can tell the
 * three banner kinds apart. The BannerType enum is itself Parcelable and is stored as its ordinal.
 */
package dk.tallazo.coop.generic.data;

import android.os.Parcel;
import android.os.Parcelable;

public interface CoopBanner extends Parcelable {

    BannerType getBannerType();

    enum BannerType implements Parcelable {
        TALLAZO_BANNER, SPECIAL_OFFER, DEFAULT_BANNER;

        public static final Creator<BannerType> CREATOR = new Creator<BannerType>() {

            @Override
            public BannerType createFromParcel(Parcel source) {
                // Rebuilds the constant from the ordinal written by writeToParcel. Writer and
                // reader must share the same constant order, and an ordinal outside 0..2 throws
                // ArrayIndexOutOfBoundsException.
                return values()[source.readInt()];
            }

            @Override
            public BannerType[] newArray(int size) {
                return new BannerType[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }
}
