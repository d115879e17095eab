/*
 * Holds a push-notification profile that Gson maps to JSON under the KEY_* names: whether it is
 * enabled, whether it is registered for subscription, a device token and a start date.
 */
package dk.tallazo.coop.generic.data.push;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ClientProfile {
	public static final String KEY_ENABLED = "profileEnabled";
	public static final String KEY_REGISTERED = "registerForSubscription";
	public static final String KEY_DEVICE_TOKEN = "deviceToken";
	public static final String KEY_START_DATE = "startDate";
	
	@Expose
	@SerializedName(KEY_ENABLED)
	private boolean enabled;
	
	@Expose
	@SerializedName(KEY_REGISTERED)
	private boolean registered;
	
	@Expose
	@SerializedName(KEY_DEVICE_TOKEN)
	private String deviceToken;
	
	@SerializedName(KEY_START_DATE)
	private Date startDate;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public boolean isRegistered() {
		return registered;
	}
	
	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	
}
