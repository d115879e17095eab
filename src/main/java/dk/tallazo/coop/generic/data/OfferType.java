/*
 * Offer category, paired with its server key, that can also be parcelled. toEnum maps text to a
 * constant and falls back to REGULAR_OFFER. Parcelling stores only the ordinal, so CREATOR depends
 * on the order in which the constants are declared.
 */
package dk.tallazo.coop.generic.data;

import android.os.Parcel;
import android.os.Parcelable;

public enum OfferType implements Parcelable {

    SPECIAL_OFFER("CoopPlus"),
    REGULAR_OFFER("Avis");


    private String mKey;

    private OfferType(String key) {
        mKey = key;
    }

    /**
     * Only "CoopPlus", ignoring case, gives SPECIAL_OFFER. "Avis", any unknown key and null all
     * fall back to REGULAR_OFFER.
     */
    public static OfferType toEnum(String key) {

        if (SPECIAL_OFFER.mKey.equalsIgnoreCase(key)) {
            return SPECIAL_OFFER;
        }

        return REGULAR_OFFER;
    }

    public String getKey() {
        return mKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the position of the constant (SPECIAL_OFFER is 0, REGULAR_OFFER is 1) rather than
        // its key.
        dest.writeInt(ordinal());
    }

    public static final Creator<OfferType> CREATOR = new Creator<OfferType>() {

        @Override
        public OfferType[] newArray(int size) {
            return new OfferType[size];
        }

        @Override
        public OfferType createFromParcel(Parcel source) {
            // Turns the stored ordinal back into a constant. Reordering the constants would decode
            // a 0 or 1 to a different offer type, and any other number throws
            // ArrayIndexOutOfBoundsException.
            int ordinal = source.readInt();
            return OfferType.values()[ordinal];
        }
    };
}
