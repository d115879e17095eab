/*
 * Holds one exception to a store's regular opening hours, filled from JSON by Gson. It has the
 * same day, closed-flag and time fields as BaseOpeningHours, plus years, a Date and a week number.
 * It is parceled field by field, so writeToParcel and the private Parcel constructor must keep the
 * same order. OpeningHours restores arrays of it through CREATOR.
 */
package dk.tallazo.coop.generic.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Data container class that store information about a stores opening hours exceptions.
 */
public class OpeningHoursException implements Parcelable {
    public static final String KEY_DAY_NUMBER = "Dagnummer";
    public static final String KEY_IS_CLOSED = "ErLukket";
    public static final String KEY_FROM_TIME = "FraKlokken";
    public static final String KEY_TO_TIME = "TilKlokken";
    public static final String KEY_YEARS = "Aar";
    public static final String KEY_DATE = "Dato";
    public static final String KEY_WEEK_NUMBER = "UgeNr";

    public static final Creator<OpeningHoursException> CREATOR = new Creator<OpeningHoursException>() {
        @Override
        public OpeningHoursException createFromParcel(Parcel source) {
            return new OpeningHoursException(source);
        }

        @Override
        public OpeningHoursException[] newArray(int size) {
            return new OpeningHoursException[size];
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

    @Expose
    @SerializedName(KEY_YEARS)
    public int years;

    /**
     * How Gson turns the JSON value into a Date depends on the date format configured on the Gson
     * instance that parses it.
     */
    @Expose
    @SerializedName(KEY_DATE)
    private Date date;

    @Expose
    @SerializedName(KEY_WEEK_NUMBER)
    private int weekNumber;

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

    public int getYears() {
        return years;
    }

    public void setYears(int years) {
        this.years = years;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getWeekNumber() {
        return weekNumber;
    }

    public void setWeekNumber(int weekNumber) {
        this.weekNumber = weekNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dayNumber);
        // As in BaseOpeningHours, true is written as 0 and false as 1; the constructor's == 0 test
        // relies on that.
        dest.writeInt(isClosed ? 0 : 1);
        dest.writeString(fromTime);
        dest.writeString(toTime);
        dest.writeInt(years);
        // A null date is written as the marker -1, so a long is always present and weekNumber
        // after it stays in position.
        dest.writeLong(date != null ? date.getTime() : -1);
        dest.writeInt(weekNumber);
    }

    public OpeningHoursException() {
    }

    private OpeningHoursException(Parcel in) {
        dayNumber = in.readInt();
        isClosed = in.readInt() == 0;
        fromTime = in.readString();
        toTime = in.readString();
        years = in.readInt();
        // Only positive millis rebuild a Date, so a null date reads back as null. Any date at or
        // before the epoch (millis of 0 or below) also reads back as null.
        long tmpDate = in.readLong();
        if (tmpDate > 0) {
            date = new Date(tmpDate);
        }
        weekNumber = in.readInt();
    }
}
