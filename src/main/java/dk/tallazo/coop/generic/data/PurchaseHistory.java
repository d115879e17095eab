/*
 * Groups three lists and a min/max date range read from JSON, and passes them between Android
 * components as a Parcelable. The lists are written with writeList and read with readArrayList, so
 * each list comes back as an ArrayList whatever its original type. Its elements must be types that
 * Parcel.writeValue accepts, such as Parcelables. Dates travel as epoch milliseconds, with -1
 * meaning null.
 */
package dk.tallazo.coop.generic.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class PurchaseHistory implements Parcelable {

	public static final String KEY_BALANCE_INFO = "Diagram";
	public static final String KEY_HISTORY_INFO = "GrafHistorikker";
	public static final String KEY_TRANSACTION_INFO = "Transaktioner";
	public static final String KEY_MIN_DATE = "MinDato";
	public static final String KEY_MAX_DATE = "MaxDato";

	@Expose
	@SerializedName(KEY_BALANCE_INFO)
	private List<BalanceInfo> balanceInfo;

	@Expose
	@SerializedName(KEY_HISTORY_INFO)
	private List<HistoryInfo> historyInfo;

	@Expose
	@SerializedName(KEY_TRANSACTION_INFO)
	private List<Transaction> transactionInfo;

	@Expose
	@SerializedName(KEY_MIN_DATE)
	private Date minDate;

	@Expose
	@SerializedName(KEY_MAX_DATE)
	private Date maxDate;

	/**
	 * Declaring the private Parcel constructor removes the implicit default constructor, so this
	 * public one is the only way for other code to create an empty instance.
	 */
	public PurchaseHistory() {
	}

	private PurchaseHistory(Parcel in) {
		// This class's loader is passed so that Parcel can resolve the list element classes while
		// unmarshalling. The raw ArrayList results are then assigned to the typed fields without
		// any check.
		ClassLoader classLoader = getClass().getClassLoader();

		balanceInfo = in.readArrayList(classLoader);
		historyInfo = in.readArrayList(classLoader);
		transactionInfo = in.readArrayList(classLoader);
		// Both longs are read before either is tested, to keep the stream position in step with
		// the write order. Only positive values become dates, so -1 and any time before 1970 give
		// null.
		long minDateInMillis = in.readLong();
		long maxDateInMillis = in.readLong();
		if (minDateInMillis > 0) {
			minDate = new Date(minDateInMillis);
		}
		if (maxDateInMillis > 0) {
			maxDate = new Date(maxDateInMillis);
		}
	}

	public List<BalanceInfo> getBalanceInfo() {
		return balanceInfo;
	}

	public void setBalanceInfo(List<BalanceInfo> balanceInfo) {
		this.balanceInfo = balanceInfo;
	}

	public List<HistoryInfo> getHistoryInfo() {
		return historyInfo;
	}

	public void setHistoryInfo(List<HistoryInfo> historyInfo) {
		this.historyInfo = historyInfo;
	}

	public List<Transaction> getTransactionInfo() {
		return transactionInfo;
	}

	public void setTransactionInfo(List<Transaction> transactionInfo) {
		this.transactionInfo = transactionInfo;
	}

	public Date getMinDate() {
		return minDate;
	}

	public void setMinDate(Date minDate) {
		this.minDate = minDate;
	}

	public Date getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(Date maxDate) {
		this.maxDate = maxDate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the contract with the Parcel constructor: the three lists, then minDate,
		// then maxDate.
		dest.writeList(balanceInfo);
		dest.writeList(historyInfo);
		dest.writeList(transactionInfo);
		dest.writeLong(minDate != null ? minDate.getTime() : -1);
		dest.writeLong(maxDate != null ? maxDate.getTime() : -1);
	}

	public static final Parcelable.Creator<PurchaseHistory> CREATOR = new Parcelable.Creator<PurchaseHistory>() {
		public PurchaseHistory createFromParcel(Parcel in) {
			return new PurchaseHistory(in);
		}

		public PurchaseHistory[] newArray(int size) {
			return new PurchaseHistory[size];
		}
	};

}
