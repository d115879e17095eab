/*
 * Reads one recipe ingredient from a streamed JSON object into this RecipeIngredient: name,
 * quantity range, unit, preparation note and the server's ID. reset puts -1 in both IDs and zero
 * in both quantities. fromJson fills only the keys present, so the local ID and the sub recipe
 * link keep whatever value they held before.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.JsonParcelable;
import dk.tallazo.coop.generic.data.recipe.RecipeIngredient;

import java.io.IOException;

class RecipeIngredientJson extends RecipeIngredient implements JsonParcelable {

    @Override
    public void reset() {
        setId(-1);
        setName(null);
        setEndQuantity(0d);
        setExternalId(-1);
        setPreparation(null);
        setSubRecipe(null);
        setStartQuantity(0d);
        setUnit(null);
    }

    @Override
    public RecipeIngredient fromJson(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("Navn".equals(key)) { // Name
                setName(reader.nextString());
            } else if ("MaengdeTil".equals(key)) { // End quantity
                // Quantities are read as doubles, so a range such as 1.5 to 2 keeps its fraction;
                // Gson also accepts a numeric string here.
                setEndQuantity(reader.nextDouble());
            } else if ("Id".equals(key)) { // External ID
                // The JSON Id goes to the external ID, which keeps it apart from the local ID that
                // reset sets to -1.
                setExternalId(reader.nextLong());
            } else if ("Forberedelse".equals(key)) { // Preparation
                setPreparation(reader.nextString());
            } else if ("MaengdeFra".equals(key)) { // Start quantity
                setStartQuantity(reader.nextDouble());
            } else if ("Enhed".equals(key)) { // Unit
                setUnit(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return this;
    }
}
