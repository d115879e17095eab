package dk.tallazo.coop.generic.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "Status" object of a Coop reply: an HTTP-like code (200 is OK) and a message.
 */
public class CoopStatus {

    public static final String KEY_CODE = "Code";
    public static final String KEY_MESSAGE = "Message";

    @Expose
    @SerializedName(KEY_CODE)
    private int code;

    @Expose
    @SerializedName(KEY_MESSAGE)
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
