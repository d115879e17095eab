/*
 * A Gson-mapped record describing the client: device id, path, request validator, source type, and
 * app version name and number, with JSON names taken from the KEY_* constants. It holds no logic,
 * every field is @Expose, and RegistrationInfo and SubscriptionInfo both nest it.
 */
package dk.tallazo.coop.generic.data.push;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ClientToken {
	public static final String KEY_DEVICE_ID = "deviceID";
	public static final String KEY_PATH = "path";
	public static final String KEY_RQ_VALIDATOR = "requestValidator";
	public static final String KEY_SRC_TYPE = "srcType";
	public static final String KEY_VERSION_NAME = "versionName";
	public static final String KEY_VERSION_NUMBER = "versionNR";
	
	@Expose
	@SerializedName(KEY_DEVICE_ID)
	private String deviceId;
	
	@Expose
	@SerializedName(KEY_PATH)
	private String path;
	
	@Expose
	@SerializedName(KEY_RQ_VALIDATOR)
	private String requestValidator;
	
	/**
	 * srcType is held as an int, unlike the string fields beside it, and stays 0 when its key is
	 * absent.
	 */
	@Expose
	@SerializedName(KEY_SRC_TYPE)
	private int srcType;
	
	@Expose
	@SerializedName(KEY_VERSION_NUMBER)
	private String versionNumber;
	
	@Expose
	@SerializedName(KEY_VERSION_NAME)
	private String verstionName;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getRequestValidator() {
		return requestValidator;
	}

	public void setRequestValidator(String requestValidator) {
		this.requestValidator = requestValidator;
	}

	public int getSrcType() {
		return srcType;
	}

	public void setSrcType(int srcType) {
		this.srcType = srcType;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}

	public String getVerstionName() {
		return verstionName;
	}

	public void setVerstionName(String verstionName) {
		this.verstionName = verstionName;
	}
}
