/*
 * Holds a count and a date read from JSON under the two keys below, and passes them between
 * Android components as a Parcelable. The int goes first, then the date as epoch milliseconds.
 */
package dk.tallazo.coop.generic.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PointOfChance implements Parcelable {

	public static final String KEY_SOLDER_NUMBER = "LodAntal";
	public static final String KEY_NEXT_DRAW = "NaesteTraekning";

	@Expose
	@SerializedName(KEY_SOLDER_NUMBER)
	private int solderNumber;

	@Expose
	@SerializedName(KEY_NEXT_DRAW)
	private Date nextDraw;

	public int getSolderNumber() {
		return solderNumber;
	}

	public void setSolderNumber(int solderNumber) {
		this.solderNumber = solderNumber;
	}

	public Date getNextDraw() {
		return nextDraw;
	}

	public void setNextDraw(Date nextDraw) {
		this.nextDraw = nextDraw;
	}

	private PointOfChance(Parcel in) {
		solderNumber = in.readInt();
		long timestamp = in.readLong();
		// Only positive times become a Date. The -1 written for null, and also any date at or
		// before the 1970 epoch, come back as null.
		if (timestamp > 0) {
			nextDraw = new Date(timestamp);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(solderNumber);
		// The -1 sentinel has to stay at or below zero, or the reader's positive check would turn
		// it into a date.
		dest.writeLong(nextDraw != null ? nextDraw.getTime() : -1);
	}

	public static final Parcelable.Creator<PointOfChance> CREATOR = new Parcelable.Creator<PointOfChance>() {
		public PointOfChance createFromParcel(Parcel in) {
			return new PointOfChance(in);
		}

		public PointOfChance[] newArray(int size) {
			return new PointOfChance[size];
		}
	};

}
