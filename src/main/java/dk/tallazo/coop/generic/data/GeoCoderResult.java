package dk.tallazo.coop.generic.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One geocoder match: the address as text and where it lies.
 */
public class GeoCoderResult implements Parcelable {

    public static final String KEY_FORMATTED_ADDRESS = "formatted_address";

    public static final String KEY_GEOMETRY = "geometry";

    @Expose
    @SerializedName(KEY_FORMATTED_ADDRESS)
    private String formattedAddress;

    @Expose
    @SerializedName(KEY_GEOMETRY)
    private Geometry geometry;

    public GeoCoderResult() {
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    private GeoCoderResult(Parcel in) {
        formattedAddress = in.readString();
        geometry = in.readParcelable(Geometry.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(formattedAddress);
        dest.writeParcelable(geometry, flags);
    }

    public static final Parcelable.Creator<GeoCoderResult> CREATOR = new Parcelable.Creator<GeoCoderResult>() {
        @Override
        public GeoCoderResult createFromParcel(Parcel in) {
            return new GeoCoderResult(in);
        }

        @Override
        public GeoCoderResult[] newArray(int size) {
            return new GeoCoderResult[size];
        }
    };
}
