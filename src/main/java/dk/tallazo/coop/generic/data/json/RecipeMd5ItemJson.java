/*
 * Reads one ID and MD5 pair from a streamed JSON object into this RecipeMd5Item; reset puts -1 in
 * the ID and clears the hash.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.JsonParcelable;
import dk.tallazo.coop.generic.data.recipe.RecipeMd5Item;

import java.io.IOException;

class RecipeMd5ItemJson extends RecipeMd5Item implements JsonParcelable {

    @Override
    public void reset() {
        setId(-1);
        setMd5(null);
    }

    @Override
    public Object fromJson(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            // Unlike the other recipe parsers here, the Id key fills the item's own ID rather than
            // an external ID.
            if ("Id".equals(key)) { // ID
                setId(reader.nextLong());
            } else if ("MD5Value".equals(key)) { // MD5
                setMd5(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return this;
    }
}
