/*
 * Image size options, each tied to a server key string, with a lookup from key to constant.
 */
package dk.tallazo.coop.generic.data;

public enum ImageSize {

    BIG("Stor"), MIDDLE("Mellem"), SMALL("Lille"), NO("Ingen");

    private final String mKey;

    private ImageSize(String key) {
        mKey = key;
    }

    /**
     * Unlike the other key lookups here, an unmatched or null key throws IllegalArgumentException
     * instead of returning a default. For example, "stor" gives BIG.
     */
    public static ImageSize toEnum(String key) {

        for (ImageSize size : ImageSize.values()) {
            if (size.mKey.equalsIgnoreCase(key)) {
                return size;
            }
        }

        throw new IllegalArgumentException("Size '" + key + "' is not supported.");
    }
}
