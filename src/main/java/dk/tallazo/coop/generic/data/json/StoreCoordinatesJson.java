/*
 * Reads a store's latitude and longitude from a streamed JSON object into this StoreCoordinates;
 * reset puts -1 in both.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.JsonParcelable;
import dk.tallazo.coop.generic.data.store.StoreCoordinates;

import java.io.IOException;

class StoreCoordinatesJson extends StoreCoordinates implements JsonParcelable {

    @Override
    public void reset() {
        setLatitude(-1);
        setLongitude(-1);
    }

    @Override
    public StoreCoordinates fromJson(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("Latitude".equals(key)) { // Latitude
                // Both values are read as doubles. Gson also accepts them as numeric strings, and
                // a non-numeric value makes it throw.
                setLatitude(reader.nextDouble());
            } else if ("Longitude".equals(key)) { // Longitude
                setLongitude(reader.nextDouble());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return this;
    }
}
