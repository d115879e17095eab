/*
 * Holds a latitude and longitude pair that Gson fills from the "lat" and "lng" keys and that can
 * be passed between Android components as a Parcelable. In the parcel form, writeToParcel writes
 * just the two doubles, latitude first, and the private constructor reached through CREATOR reads
 * them back in that order.
 */
package dk.tallazo.coop.generic.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A geocoded position in degrees.
 */
public class Location implements Parcelable {

    public static final String KEY_LATITUDE = "lat";

    public static final String KEY_LONGITUDE = "lng";

    @Expose
    @SerializedName(KEY_LATITUDE)
    private double latitude;

    @Expose
    @SerializedName(KEY_LONGITUDE)
    private double longitude;

    /**
     * This public no-argument constructor is how code outside the class makes an empty instance
     * and fills it through the setters, because the parcel constructor is private.
     */
    public Location() {
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * This must read in the order writeToParcel writes, latitude then longitude. If only one side
     * were reordered, the two values would be silently swapped.
     */
    private Location(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}
