/*
 * Reads one recipe sub category, its name and external ID, from a streamed JSON object into this
 * RecipeSubCategory. reset clears those two fields as well as the local ID and the parent
 * category.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.JsonParcelable;
import dk.tallazo.coop.generic.data.recipe.RecipeSubCategory;

import java.io.IOException;

class RecipeSubCategoryJson extends RecipeSubCategory implements JsonParcelable {

    @Override
    public void reset() {
        setId(-1);
        setExternalId(-1);
        setName(null);
        setCategory(null);
    }

    /**
     * The parent category link is not set here, so after parsing it keeps whatever value it had
     * before the call.
     */
    @Override
    public RecipeSubCategory fromJson(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("Navn".equals(key)) { // Name
                setName(reader.nextString());
            } else if ("Id".equals(key)) { // External ID
                setExternalId(reader.nextLong());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return this;
    }
}
