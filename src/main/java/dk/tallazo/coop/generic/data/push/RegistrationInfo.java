/*
 * Registration record for the push service, mapped by Gson to the KEY_* JSON names. It combines
 * numeric application, device, profile and user ids with a locale and the nested ClientToken,
 * ClientProfile and ClientState objects, so a single JSON object carries all of them. It is a
 * plain holder: the setters store the nested objects by reference, without copying.
 */
package dk.tallazo.coop.generic.data.push;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class RegistrationInfo {

	public static final String KEY_APP_ID = "appId";
	public static final String KEY_DEVICE_ID = "deviceId";
	public static final String KEY_PROFILE_ID = "profileId";
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_LOCALE = "locale";
	public static final String KEY_CLIENT_TOKEN = "clientToken";
	public static final String KEY_CLIENT_PROFILE = "clientProfile";
	public static final String KEY_CLIENT_STATE = "clientState";
	
	@Expose
	@SerializedName(KEY_APP_ID)
	private int applicationId;
	
	/**
	 * This deviceId is a long under the key deviceId, while ClientToken keeps a String under
	 * deviceID, so the two are separate values.
	 */
	@Expose
	@SerializedName(KEY_DEVICE_ID)
	private long deviceId;
	
	@Expose
	@SerializedName(KEY_PROFILE_ID)
	private long profileId;

	@Expose
	@SerializedName(KEY_USER_ID)
	private long userId;
	
	@SerializedName(KEY_LOCALE)
	private Locale locale;
	
	/**
	 * The nested objects are null until they are set or present in the JSON, so callers must check
	 * them before reading their fields.
	 */
	@Expose
	@SerializedName(KEY_CLIENT_TOKEN)
	private ClientToken clientToken;
	
	@Expose
	@SerializedName(KEY_CLIENT_PROFILE)
	private ClientProfile clientProfile;
	
	@Expose
	@SerializedName(KEY_CLIENT_STATE)
	private ClientState clientState;

	public int getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(int applicationId) {
		this.applicationId = applicationId;
	}

	public long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}

	public long getProfileId() {
		return profileId;
	}

	public void setProfileId(long profileId) {
		this.profileId = profileId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public ClientToken getClientToken() {
		return clientToken;
	}

	public void setClientToken(ClientToken clientToken) {
		this.clientToken = clientToken;
	}

	public ClientProfile getClientProfile() {
		return clientProfile;
	}

	public void setClientProfile(ClientProfile clientProfile) {
		this.clientProfile = clientProfile;
	}

	public ClientState getClientState() {
		return clientState;
	}

	public void setClientState(ClientState clientState) {
		this.clientState = clientState;
	}
	
	
}
