/*
 * Holds a store's latitude and longitude, which Gson fills from the "Latitude" and "Longitude"
 * keys, and passes them between components as a Parcelable of two doubles.
 */
package dk.tallazo.coop.generic.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Position of a store.
 */
public class StoreCoordinates implements Parcelable {
    public static final String KEY_LATITUDE = "Latitude";
    public static final String KEY_LONGITUDE = "Longitude";

    /**
     * Android finds this static field by the name CREATOR when unparcelling. It rebuilds instances
     * through the private parcel constructor and sizes arrays for parcelled lists.
     */
    public static final Creator<StoreCoordinates> CREATOR = new Creator<StoreCoordinates>() {
        @Override
        public StoreCoordinates createFromParcel(Parcel source) {
            return new StoreCoordinates(source);
        }

        @Override
        public StoreCoordinates[] newArray(int size) {
            return new StoreCoordinates[size];
        }
    };

    @Expose
    @SerializedName(KEY_LATITUDE)
    private double latitude;

    @Expose
    @SerializedName(KEY_LONGITUDE)
    private double longitude;

    /**
     * This public no-argument constructor creates an empty instance to fill through the setters,
     * because the parcel constructor is private.
     */
    public StoreCoordinates() {
    }

    /**
     * This reads latitude and then longitude, the same order writeToParcel writes them. Reordering
     * only one side would swap the values.
     */
    private StoreCoordinates(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
