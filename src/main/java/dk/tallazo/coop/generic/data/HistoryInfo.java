package dk.tallazo.coop.generic.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Points earned in one month, one bar of the history chart.
 */
public class HistoryInfo implements Parcelable {

    public static final String KEY_MONTH = "Maaned";

    public static final String KEY_POINTS = "Point";

    @Expose
    @SerializedName(KEY_MONTH)
    private String month;

    @Expose
    @SerializedName(KEY_POINTS)
    private int points;

    public String getMonth() {
        return month;
    }

    public int getPoints() {
        return points;
    }

    private HistoryInfo(Parcel in) {
        month = in.readString();
        points = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(month);
        dest.writeInt(points);
    }

    public static final Parcelable.Creator<HistoryInfo> CREATOR = new Parcelable.Creator<HistoryInfo>() {
        @Override
        public HistoryInfo createFromParcel(Parcel in) {
            return new HistoryInfo(in);
        }

        @Override
        public HistoryInfo[] newArray(int size) {
            return new HistoryInfo[size];
        }
    };
}
