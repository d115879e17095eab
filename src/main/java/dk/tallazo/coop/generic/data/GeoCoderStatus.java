/*
 * Geocoder status values, each paired with its upper-case wire string. toEnum turns text back into
 * a constant and returns null when nothing matches.
 */
package dk.tallazo.coop.generic.data;

public enum GeoCoderStatus {

    OK("OK"), ZERO_RESULTS("ZERO_RESULTS"), OVER_QUERY_LIMIT("OVER_QUERY_LIMIT"), REQUEST_DENIED(
            "REQUEST_DENIED"), INVALID_REQUEST("INVALID_REQUEST");

    private final String statusCode;

    private GeoCoderStatus(String statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Linear search ignoring case: "ok" gives OK, "zero_results" gives ZERO_RESULTS, and null or
     * an unlisted code such as "UNKNOWN_ERROR" gives null, so callers must handle null.
     */
    public static GeoCoderStatus toEnum(final String categoryKey) {
        for (GeoCoderStatus category : GeoCoderStatus.values()) {
            if (category.statusCode.equalsIgnoreCase(categoryKey)) {
                return category;
            }
        }
        return null;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
