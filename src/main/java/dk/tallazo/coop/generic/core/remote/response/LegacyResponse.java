/*
 * Maps an older reply shape: a "HasErrors" flag and an "Errors" list of LegacyError, both read by
 * Gson. It does not implement BaseResponse, so callers check hasErrors and the error list
 * directly. The flag and the list are stored separately, and neither setter updates the other.
 */
package dk.tallazo.coop.generic.core.remote.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import dk.tallazo.coop.generic.data.LegacyError;

import java.util.ArrayList;
import java.util.List;

public class LegacyResponse {

    public static final String KEY_HAS_ERRORS = "HasErrors";

    public static final String KEY_RESPONSE = "Response";

    public static final String KEY_ERRORS = "Errors";

    @Expose
    @SerializedName(KEY_HAS_ERRORS)
    private boolean hasErrors;

    @Expose
    @SerializedName(KEY_ERRORS)
    private List<LegacyError> errors;

    public boolean hasErrors() {
        return hasErrors;
    }

    public void setHasErrors(boolean hasErrors) {
        this.hasErrors = hasErrors;
    }

    public List<LegacyError> getErrors() {
        return errors;
    }

    public void setErrors(List<LegacyError> errors) {
        this.errors = errors;
    }

    /**
     * Creates the list on first use, so errors can be added even when the JSON had no "Errors"
     * array. The hasErrors flag is left untouched.
     */
    public void addError(LegacyError error) {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        errors.add(error);
    }
}
