/*
 * Two-outcome status for gain-point replies, each constant paired with the server string it stands
 * for.
 */
package dk.tallazo.coop.generic.data;

public enum GainPointStatus {

    OK("Ok"), FAIL("AlleredeTildelt");

    private String mStatusKey;

    private GainPointStatus(String statusKey) {
        mStatusKey = statusKey;
    }

    /**
     * Only "Ok", ignoring case, gives OK. Every other string, including null, gives FAIL.
     */
    public static GainPointStatus toEnum(String status) {
        if (OK.mStatusKey.equalsIgnoreCase(status)) {
            return OK;
        }
        return FAIL;
    }

    public String getStatusKey() {
        return mStatusKey;
    }
}
