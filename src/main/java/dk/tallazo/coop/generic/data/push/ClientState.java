/*
 * Carries three device flags, banned, logged in and request valid, which Gson maps to the KEY_*
 * JSON names. Every field is @Expose, so all three are kept even when Gson requires that
 * annotation.
 */
package dk.tallazo.coop.generic.data.push;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ClientState {
	public static final String KEY_BANNED = "deviceBanned";
	public static final String KEY_REQUEST_VALID = "requestValid";
	public static final String KEY_LOGGED_IN = "deviceLoggedIn";
	
	/**
	 * Primitive booleans stay false when the JSON omits their key.
	 */
	@Expose
	@SerializedName(KEY_BANNED)
	private boolean banned;
	
	@Expose
	@SerializedName(KEY_LOGGED_IN)
	private boolean loggedIn;
	
	@Expose
	@SerializedName(KEY_REQUEST_VALID)
	private boolean requestValid;

	public boolean isBanned() {
		return banned;
	}

	public void setBanned(boolean banned) {
		this.banned = banned;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public boolean isRequestValid() {
		return requestValid;
	}

	public void setRequestValid(boolean requestValid) {
		this.requestValid = requestValid;
	}
}
