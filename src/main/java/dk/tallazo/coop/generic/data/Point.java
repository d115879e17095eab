/*
 * Holds seven account values read from JSON and passes them between Android components as a
 * Parcelable. Gson matches each field to the key constant named in its @SerializedName annotation,
 * and @Expose marks the field for inclusion when Gson is set to honour that annotation. A Parcel
 * is a flat stream with no field names, so writeToParcel and the private Parcel constructor must
 * handle the fields in the same order and with the same types. lastUpdate is the only field here
 * that can hold null.
 */
package dk.tallazo.coop.generic.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Point implements Parcelable {

	/**
	 * These are compile-time constants because annotation values require them, and they are public
	 * so the same keys can be used elsewhere.
	 */
	public static final String KEY_BALANCE = "Saldo";
	public static final String KEY_BALANCE_IDKK = "SaldoIDKK";
	public static final String KEY_RANK = "Trin";
	public static final String KEY_NEXT_STEP = "BeloebTilNaesteTrin";
	public static final String KEY_LAST_UPDATE = "SidstOpdateret";
	public static final String KEY_RESERVED = "Reserverede";
	public static final String KEY_FOR_USE_IN_STORE = "TilBrugIButik";

	@Expose
	@SerializedName(KEY_BALANCE)
	private double balance;

	@Expose
	@SerializedName(KEY_BALANCE_IDKK)
	private double balanceIDKK;

	@Expose
	@SerializedName(KEY_RANK)
	private int rank;

	@Expose
	@SerializedName(KEY_NEXT_STEP)
	private double nextStep;

	@Expose
	@SerializedName(KEY_LAST_UPDATE)
	private Date lastUpdate;

	@Expose
	@SerializedName(KEY_RESERVED)
	private double reserved;

	@Expose
	@SerializedName(KEY_FOR_USE_IN_STORE)
	private double forUseInStore;

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getBalanceIDKK() {
		return balanceIDKK;
	}

	public void setBalanceIDKK(double balanceIDKK) {
		this.balanceIDKK = balanceIDKK;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public double getNextStep() {
		return nextStep;
	}

	public void setNextStep(int nextStep) {
		this.nextStep = nextStep;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public double getReserved() {
		return reserved;
	}

	public void setReserved(double reserved) {
		this.reserved = reserved;
	}

	public double getForUseInStore() {
		return forUseInStore;
	}

	public void setForUseInStore(float forUseInStore) {
		this.forUseInStore = forUseInStore;
	}

	/**
	 * Reads in the exact order writeToParcel writes: double, double, int, double, long, double,
	 * double. Changing one side's order or types without the other shifts every later value.
	 */
	private Point(Parcel in) {
		balance = in.readDouble();
		balanceIDKK = in.readDouble();
		rank = in.readInt();
		nextStep = in.readDouble();
		// lastUpdate travels as epoch milliseconds, Long.MIN_VALUE when absent.
		long lastUpdateTime = in.readLong();
		lastUpdate = lastUpdateTime == Long.MIN_VALUE ? null : new Date(lastUpdateTime);
		reserved = in.readDouble();
		forUseInStore = in.readDouble();
	}

	@Override
	public int describeContents() {
		// Zero because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(balance);
		dest.writeDouble(balanceIDKK);
		dest.writeInt(rank);
		dest.writeDouble(nextStep);
		// Only the single value Long.MIN_VALUE is reserved, so dates before 1970 with negative
		// times still round-trip.
		dest.writeLong(lastUpdate != null ? lastUpdate.getTime() : Long.MIN_VALUE);
		dest.writeDouble(reserved);
		dest.writeDouble(forUseInStore);
	}

	/**
	 * Android finds this static field by name to rebuild a Point from a Parcel; newArray only
	 * allocates an array of nulls.
	 */
	public static final Parcelable.Creator<Point> CREATOR = new Parcelable.Creator<Point>() {
		public Point createFromParcel(Parcel in) {
			return new Point(in);
		}

		public Point[] newArray(int size) {
			return new Point[size];
		}
	};
}
