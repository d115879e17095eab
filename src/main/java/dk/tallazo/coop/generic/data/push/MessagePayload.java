/*
 * The top-level push message payload: a nested MessageBody under the alert key and a badge count.
 * Gson fills it, and it is parcelable so it can be passed between Android components.
 */
package dk.tallazo.coop.generic.data.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessagePayload implements Parcelable {

	public static final String KEY_BADGE_NUMBER = "badge";
	public static final String KEY_MSG_BODY = "alert";
	@Expose
	@SerializedName(KEY_MSG_BODY)
	private MessageBody body;

	/**
	 * badge is a primitive int, so a payload without a badge key keeps 0.
	 */
	@Expose
	@SerializedName(KEY_BADGE_NUMBER)
	private int badge;
	
	public MessagePayload() {
		
	}
	
	private MessagePayload(Parcel source) {
		// The nested body is read with MessageBody's class loader and the badge int after it,
		// mirroring the order in writeToParcel. A null body written by writeParcelable reads back
		// as null.
		this.body = source.readParcelable(MessageBody.class.getClassLoader());
		this.badge = source.readInt();
	}

	public MessageBody getBody() {
		return body;
	}

	public void setBody(MessageBody body) {
		this.body = body;
	}

	public int getBadge() {
		return badge;
	}

	public void setBadge(int badge) {
		this.badge = badge;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(body, flags);
		dest.writeInt(badge);
	}

	public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
		public MessagePayload[] newArray(int size) {
			return new MessagePayload[size];
		}

		public MessagePayload createFromParcel(Parcel source) {
			return new MessagePayload(source);
		}
	};
}
