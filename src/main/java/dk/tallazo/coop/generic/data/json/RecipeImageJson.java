/*
 * Reads one image entry of a recipe, its URL and its size, from a streamed JSON object into this
 * RecipeImage; reset clears both fields.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.ImageSize;
import dk.tallazo.coop.generic.data.json.api.JsonParcelable;
import dk.tallazo.coop.generic.data.recipe.RecipeImage;

import java.io.IOException;

class RecipeImageJson extends RecipeImage implements JsonParcelable {

    @Override
    public void reset() {
        setUrl(null);
        // The cast selects the setSize overload that takes an ImageSize, because fromJson uses the
        // String overload and a bare null would be ambiguous between the two.
        setSize((ImageSize) null);
    }

    @Override
    public RecipeImage fromJson(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("billedURL".equals(key)) { // URL
                setUrl(reader.nextString());
            } else if ("billedStoerrelse".equals(key)) { // SIZE
                setSize(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return this;
    }
}
