package dk.tallazo.coop.generic.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the "Errors" list of a legacy reply. The code is kept as text.
 */
public class LegacyError {

    public static final String KEY_CODE = "ReturnCode";
    public static final String KEY_MESSAGE = "Message";

    @Expose
    @SerializedName(KEY_CODE)
    private String code;

    @Expose
    @SerializedName(KEY_MESSAGE)
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Used when the error list is logged or put in an exception message.
     */
    @Override
    public String toString() {
        return code + ": " + message;
    }
}
