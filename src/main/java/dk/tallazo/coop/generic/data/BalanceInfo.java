package dk.tallazo.coop.generic.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A chain's share of the member's purchases, one slice of the balance chart.
 */
public class BalanceInfo implements Parcelable {

    public static final String KEY_NAME = "Navn";

    public static final String KEY_PERCENTAGE = "Procent";

    @Expose
    @SerializedName(KEY_NAME)
    private String name;

    @Expose
    @SerializedName(KEY_PERCENTAGE)
    private float percentage;

    public String getName() {
        return name;
    }

    public float getPercentage() {
        return percentage;
    }

    private BalanceInfo(Parcel in) {
        name = in.readString();
        percentage = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeFloat(percentage);
    }

    public static final Parcelable.Creator<BalanceInfo> CREATOR = new Parcelable.Creator<BalanceInfo>() {
        @Override
        public BalanceInfo createFromParcel(Parcel in) {
            return new BalanceInfo(in);
        }

        @Override
        public BalanceInfo[] newArray(int size) {
            return new BalanceInfo[size];
        }
    };
}
