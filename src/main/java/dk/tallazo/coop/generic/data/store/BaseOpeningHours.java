/*
 * Holds one day's opening entry (a day number, a closed flag and from/to time strings), filled by
 * Gson from the JSON keys in the KEY_ constants and passed between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor must handle the fields in the same
 * order (day, closed flag, from, to), because a Parcel is read back by position.
 */
package dk.tallazo.coop.generic.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data container class that store information about an opening hours. Used in the
 * GENERAL or CURRENT lists of opening hours.
 */
public class BaseOpeningHours implements Parcelable {
    public static final String KEY_DAY_NUMBER = "Dagnummer";
    public static final String KEY_IS_CLOSED = "ErLukket";
    public static final String KEY_FROM_TIME = "FraKlokken";
    public static final String KEY_TO_TIME = "TilKlokken";

    /**
     * CREATOR rebuilds instances through the private Parcel constructor, and OpeningHours uses it
     * to restore its typed arrays of these entries.
     */
    public static final Creator<BaseOpeningHours> CREATOR = new Creator<BaseOpeningHours>() {
        @Override
        public BaseOpeningHours createFromParcel(Parcel source) {
            return new BaseOpeningHours(source);
        }

        @Override
        public BaseOpeningHours[] newArray(int size) {
            return new BaseOpeningHours[size];
        }
    };

    @Expose
    @SerializedName(KEY_DAY_NUMBER)
    private int dayNumber;

    @Expose
    @SerializedName(KEY_IS_CLOSED)
    private boolean isClosed;

    @Expose
    @SerializedName(KEY_FROM_TIME)
    private String fromTime;

    @Expose
    @SerializedName(KEY_TO_TIME)
    private String toTime;

    public int getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(int dayNumber) {
        this.dayNumber = dayNumber;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public void setClosed(boolean closed) {
        isClosed = closed;
    }

    public String getFromTime() {
        return fromTime;
    }

    public void setFromTime(String fromTime) {
        this.fromTime = fromTime;
    }

    public String getToTime() {
        return toTime;
    }

    public void setToTime(String toTime) {
        this.toTime = toTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dayNumber);
        // The flag is stored inverted: true is written as 0 and false as 1, and the constructor
        // reads it back with == 0, so both sides must change together.
        dest.writeInt(isClosed ? 0 : 1);
        dest.writeString(fromTime);
        dest.writeString(toTime);
    }

    private BaseOpeningHours(Parcel source) {
        dayNumber = source.readInt();
        isClosed = source.readInt() == 0;
        fromTime = source.readString();
        toTime = source.readString();
    }

    public BaseOpeningHours() {
    }
}
