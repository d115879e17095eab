/*
 * Pairs an id with an MD5 string read from JSON by Gson. Implements Parcelable so instances can be
 * written to and rebuilt from an Android Parcel. It has no database mapping.
 */
package dk.tallazo.coop.generic.data.recipe;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RecipeMd5Item implements Parcelable {
	/*
	 * Constants
	 */
	public static final String KEY_ID = "Id";
	public static final String KEY_MD5_VALUE = "MD5Value";

	/*
	 * Variables
	 */
	@Expose
	@SerializedName(KEY_ID)
	private long id;

	@Expose
	@SerializedName(KEY_MD5_VALUE)
	private String md5;

	/*
	 * Constructor - initialize
	 */
	public RecipeMd5Item() {
	}

	/*
	 * Getters and setters
	 */
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	/*
	 * Parcelable
	 */
	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	/**
	 * Writes id then md5. The private constructor below must read in this same order, or values
	 * shift into the wrong fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(md5);
	}

	private RecipeMd5Item(Parcel source) {
		this.id = source.readLong();
		this.md5 = source.readString();
	}

	/**
	 * Android finds this field by its exact name to rebuild instances, so it must stay public,
	 * static and named CREATOR.
	 */
	public static final Parcelable.Creator<RecipeMd5Item> CREATOR = new Parcelable.Creator<RecipeMd5Item>() {
		public RecipeMd5Item createFromParcel(Parcel source) {
			return new RecipeMd5Item(source);
		}

		public RecipeMd5Item[] newArray(int size) {
			return new RecipeMd5Item[size];
		}
	};

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RecipeMd5Item [id=");
		builder.append(id);
		builder.append(", md5=");
		builder.append(md5);
		builder.append("]");
		return builder.toString();
	}
}
