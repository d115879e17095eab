/*
 * Holds one department of a store (its id, name and opening hours), which Gson fills from the
 * "Id", "Navn" and "Aabningstider" keys, and passes it between components as a Parcelable. The
 * opening hours are written as a nested Parcelable after the id and name. The private constructor
 * reads them back with OpeningHours' class loader, so OpeningHours must itself be Parcelable.
 */
package dk.tallazo.coop.generic.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A department of a store with its own opening hours.
 */
public class StoreDepartment implements Parcelable {
    public static final String KEY_ID = "Id";
    public static final String KEY_NAME = "Navn";
    public static final String KEY_OPENING_HOURS = "Aabningstider";

    public static final Creator<StoreDepartment> CREATOR = new Creator<StoreDepartment>() {
        @Override
        public StoreDepartment createFromParcel(Parcel source) {
            return new StoreDepartment(source);
        }

        @Override
        public StoreDepartment[] newArray(int size) {
            return new StoreDepartment[size];
        }
    };

    @Expose
    @SerializedName(KEY_ID)
    private long id;

    @Expose
    @SerializedName(KEY_NAME)
    private String name;

    @Expose
    @SerializedName(KEY_OPENING_HOURS)
    private OpeningHours openingHours;

    public StoreDepartment() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private StoreDepartment(Parcel in) {
        id = in.readLong();
        name = in.readString();
        // The class loader lets the parcel locate OpeningHours' CREATOR. If writeToParcel wrote a
        // null openingHours, it comes back here as null.
        openingHours = in.readParcelable(OpeningHours.class.getClassLoader());
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OpeningHours getOpeningHours() {
        return openingHours;
    }

    public void setOpeningHours(OpeningHours openingHours) {
        this.openingHours = openingHours;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        // The flags are passed on so the nested opening hours are written in the same context as
        // this object.
        dest.writeParcelable(openingHours, flags);
    }
}
