/*
 * Groups a store's opening hours into three arrays filled from JSON by Gson: current and general
 * entries as BaseOpeningHours, and exceptions as OpeningHoursException. Parceling delegates to
 * each element type's CREATOR and writeToParcel, in the fixed order current, general, exceptions.
 * Store.getTodaysOpeningHours searches the current array for today's entry.
 */
package dk.tallazo.coop.generic.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data container class that store information about a stores opening hours.
 */
public class OpeningHours implements Parcelable {
    public static final String KEY_CURRENT = "Aktuelle";
    public static final String KEY_GENERAL = "Generelle";
    public static final String KEY_EXCEPTION = "Undtagelser";

    public static final Creator<OpeningHours> CREATOR = new Creator<OpeningHours>() {
        @Override
        public OpeningHours createFromParcel(Parcel source) {
            return new OpeningHours(source);
        }

        @Override
        public OpeningHours[] newArray(int size) {
            return new OpeningHours[size];
        }
    };

    /**
     * These are the entries Store.getTodaysOpeningHours scans, matching each one's day number
     * against today's weekday.
     */
    @Expose
    @SerializedName(KEY_CURRENT)
    private BaseOpeningHours[] current;

    @Expose
    @SerializedName(KEY_GENERAL)
    private BaseOpeningHours[] general;

    /**
     * Deserialized from the KEY_EXCEPTION value; each element carries the same day and time fields
     * as BaseOpeningHours, plus date, week and year fields.
     */
    @Expose
    @SerializedName(KEY_EXCEPTION)
    private OpeningHoursException[] exceptions;

    public BaseOpeningHours[] getCurrent() {
        return current;
    }

    public void setCurrent(BaseOpeningHours[] current) {
        this.current = current;
    }

    public BaseOpeningHours[] getGeneral() {
        return general;
    }

    public void setGeneral(BaseOpeningHours[] general) {
        this.general = general;
    }

    public OpeningHoursException[] getExceptions() {
        return exceptions;
    }

    public void setExceptions(OpeningHoursException[] exceptions) {
        this.exceptions = exceptions;
    }

    /**
     * Gson builds the object with this constructor before assigning fields from JSON.
     */
    public OpeningHours() {
    }

    /**
     * Arrays are read back in the same order writeToParcel writes them; a null array written by
     * writeTypedArray comes back as null rather than as an empty array.
     */
    private OpeningHours(Parcel in) {
        current = in.createTypedArray(BaseOpeningHours.CREATOR);
        general = in.createTypedArray(BaseOpeningHours.CREATOR);
        exceptions = in.createTypedArray(OpeningHoursException.CREATOR);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(current, 0);
        dest.writeTypedArray(general, 0);
        dest.writeTypedArray(exceptions, 0);
    }
}
