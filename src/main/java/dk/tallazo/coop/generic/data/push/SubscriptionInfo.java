/*
 * Subscription record for the push service, mapped by Gson to the KEY_* names: a ClientToken, a
 * ClientAlert, a ClientState and a user id. All four fields carry @Expose, and the class only
 * stores references through plain accessors.
 */
package dk.tallazo.coop.generic.data.push;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SubscriptionInfo {

	public static final String KEY_CLIENT_TOKEN = "clientToken";
	public static final String KEY_CLIENT_ALERT = "clientAlert";
	public static final String KEY_CLIENT_STATE = "clientState";
	public static final String KEY_USER_ID = "userId";
	
	
	@Expose
	@SerializedName(KEY_CLIENT_TOKEN)
	private ClientToken clientToken;
	
	@Expose
	@SerializedName(KEY_CLIENT_ALERT)
	private ClientAlert clientAlert;
	
	@Expose
	@SerializedName(KEY_CLIENT_STATE)
	private ClientState clientState;
	
	/**
	 * userId is a primitive long, so a missing key leaves it at 0 rather than null, and an absent
	 * id reads the same as id 0.
	 */
	@Expose
	@SerializedName(KEY_USER_ID)
	private long userId;
	
	

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public ClientAlert getClientAlert() {
		return clientAlert;
	}

	public void setClientAlert(ClientAlert clientAlert) {
		this.clientAlert = clientAlert;
	}

	public ClientToken getClientToken() {
		return clientToken;
	}

	public void setClientToken(ClientToken clientToken) {
		this.clientToken = clientToken;
	}

	public ClientState getClientState() {
		return clientState;
	}

	public void setClientState(ClientState clientState) {
		this.clientState = clientState;
	}

	
}
