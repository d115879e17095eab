/*
 * Holds one history entry that Gson fills from the "Dato", "Tekst", "Point" and "Beloeb" keys and
 * that is passed between components as a Parcelable. In the parcel the date travels as its
 * millisecond time, followed by the text, the points and the amount. The private constructor
 * rebuilds a Date from that long.
 */
package dk.tallazo.coop.generic.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One purchase in the member's history: when, where, the amount paid and the points earned.
 */
public class Transaction implements Parcelable {

    public static final String KEY_DATE = "Dato";

    public static final String KEY_TEXT = "Tekst";

    public static final String KEY_POINTS = "Point";

    public static final String KEY_AMOUNT = "Beloeb";

    @Expose
    @SerializedName(KEY_DATE)
    private Date date;

    @Expose
    @SerializedName(KEY_TEXT)
    private String text;

    @Expose
    @SerializedName(KEY_POINTS)
    private double points;

    @Expose
    @SerializedName(KEY_AMOUNT)
    private double amount;

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public double getPoints() {
        return points;
    }

    public double getAmount() {
        return amount;
    }

    private Transaction(Parcel in) {
        // This rebuilds the Date from the milliseconds written by writeToParcel. The read order
        // must match the write order: date, text, points, amount.
        date = new Date(in.readLong());
        text = in.readString();
        points = in.readDouble();
        amount = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // date must be set before parcelling, because getTime is called on it directly. A Date
        // such as 1 January 1970 00:00:01 UTC is written as 1000.
        dest.writeLong(date.getTime());
        dest.writeString(text);
        dest.writeDouble(points);
        dest.writeDouble(amount);
    }

    public static final Parcelable.Creator<Transaction> CREATOR = new Parcelable.Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };
}
