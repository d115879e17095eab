/*
 * Reads one store department, its name, ID and opening hours, from a streamed JSON object into
 * this StoreDepartment. reset clears all three and puts -1 in the ID.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.JsonParcelable;
import dk.tallazo.coop.generic.data.store.StoreDepartment;

import java.io.IOException;

class StoreDepartmentJson extends StoreDepartment implements JsonParcelable {

    @Override
    public void reset() {
        setId(-1);
        setName(null);
        setOpeningHours(null);
    }

    @Override
    public StoreDepartment fromJson(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("Navn".equals(key)) { // Name
                setName(reader.nextString());
            } else if ("Id".equals(key)) { // ID
                // Here the Id key fills the department's own ID, not an external ID.
                setId(reader.nextLong());
            } else if ("Aabningstider".equals(key)) { // Opening hours
                // The nested opening hours object, with its three arrays, is read in full by
                // ShopOpeningHoursJson, which leaves the reader at the next key.
                setOpeningHours(new ShopOpeningHoursJson().fromJson(reader));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return this;
    }
}
