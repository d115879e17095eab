/*
 * Carries a Notification, its id and an unread badge count as a Parcelable intent extra, which
 * SyncDataService reads to post the notification after an offer sync. writeToParcel writes id,
 * badge and then the Notification, and the private Parcel constructor reads them back in that same
 * order, so both must change together. CREATOR is what Android uses to rebuild instances.
 */
package dk.tallazo.coop.generic.core;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

public class SystemNotification implements Parcelable {
	private int mNotificationId;
	private int mBadge;
	private Notification mNotification;
	
	public SystemNotification() {
	}
	
	private SystemNotification(Parcel source) {
		mNotificationId = source.readInt();
		mBadge = source.readInt();
		// This class's class loader is used to unmarshal the Notification.
		mNotification = source.readParcelable(getClass().getClassLoader());
	}
	
	public int getNotificationId() {
		return mNotificationId;
	}
	
	public void setNotificationId(int notificationId) {
		mNotificationId = notificationId;
	}

	public Notification getNotification() {
		return mNotification;
	}

	public void setNotification(Notification notification) {
		mNotification = notification;
	}

	public int getBadge() {
		return mBadge;
	}

	public void setBadge(int badge) {
		mBadge = badge;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mNotificationId);
		dest.writeInt(mBadge);
		dest.writeParcelable(mNotification, flags);
	}
	
	public static final Parcelable.Creator<SystemNotification> CREATOR = new Parcelable.Creator<SystemNotification>() {

		@Override
		public SystemNotification[] newArray(int size) {
			return new SystemNotification[size];
		}

		@Override
		public SystemNotification createFromParcel(Parcel source) {
			return new SystemNotification(source);
		}
		
	};
}
