/*
 * Holds the alert part of a push message, a body text and an action key. Gson fills it, and it is
 * a Parcelable so it can be passed between Android components.
 */
package dk.tallazo.coop.generic.data.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MessageBody implements Parcelable {
	public static final String KEY_BODY_TEXT = "body";
	public static final String KEY_ACTION_KEY = "action-loc-key";

	@Expose
	@SerializedName(KEY_BODY_TEXT)
	private String bodyText;

	@Expose
	@SerializedName(KEY_ACTION_KEY)
	private String actionKey;

	public MessageBody() {

	}

	/**
	 * Reads actionKey and then bodyText, the same order writeToParcel writes them. Changing the
	 * order on one side only would swap the two strings.
	 */
	private MessageBody(Parcel source) {
		this.actionKey = source.readString();
		this.bodyText = source.readString();
	}

	public String getActionKey() {
		return actionKey;
	}

	public void setActionKey(String actionKey) {
		this.actionKey = actionKey;
	}

	public String getBodyText() {
		return bodyText;
	}

	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(actionKey);
		dest.writeString(bodyText);
	}

	/**
	 * CREATOR is the static field Android looks up to rebuild instances from a Parcel, here
	 * through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<MessageBody> CREATOR = new Parcelable.Creator<MessageBody>() {
		public MessageBody[] newArray(int size) {
			return new MessageBody[size];
		}

		public MessageBody createFromParcel(Parcel source) {
			return new MessageBody(source);
		}
	};
}
