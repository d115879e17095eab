/*
 * Maps application id strings to the three supported store chains; toEnum scans them in order.
 */
package dk.tallazo.coop.generic.core;

public enum AppType {
    KVICKLY("2"), 

    SUPER_BRUGSEN("3"),
    
    DAGLI_BRUGSEN("4");

    private final String mAppId;

    private AppType(String appId) {
        mAppId = appId;
    }

    public static AppType toEnum(String appId) {
        AppType[] vals = values();
        for (AppType val : vals) {
            if (val.mAppId.equals(appId)) {
                return val;
            }
        }

        // Unknown or null ids throw instead of returning null.
        throw new IllegalStateException("Application with id = " + appId + " is not supported.");
    }

    public String getAppId() {
        return mAppId;
    }
}
