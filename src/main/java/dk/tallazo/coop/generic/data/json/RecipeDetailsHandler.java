package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.LegacyStreamHandler;
import dk.tallazo.coop.generic.data.json.api.ParserCallback;
import dk.tallazo.coop.generic.data.recipe.Recipe;

import java.io.IOException;

/**
 * Parses a recipe details response whose root is a JSON array of recipe objects, and hands the
 * parsed recipe to the callback.
 */
public class RecipeDetailsHandler extends LegacyStreamHandler<Recipe> {

    /**
     * Constructs a new handler that dispatches the parsed {@link Recipe} to the given parser callback.
     *
     * @param callback the auto dispatch callback for the parsed objects
     */
    public RecipeDetailsHandler(ParserCallback<Recipe> callback) {
        super(callback);
    }

    @Override
    protected void handleChildren(JsonReader reader) throws IOException {
        reader.beginArray();
        // Only the first recipe of the array is dispatched
        if (reader.hasNext()) {
            // An empty array dispatches nothing and is not an error.
            RecipeJson r = new RecipeJson();
            r.fromJson(reader);
            dispatchChildObject(r);
        }
        reader.endArray();
    }
}
