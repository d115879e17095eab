/*
 * Streams a response object and hands each recipe in its Opskrifter array to the parser callback
 * one at a time. Every other key is ignored.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.LegacyStreamHandler;
import dk.tallazo.coop.generic.data.json.api.ParserCallback;
import dk.tallazo.coop.generic.data.recipe.Recipe;

import java.io.IOException;

public class InspirationHandler extends LegacyStreamHandler<Recipe> {

	public static final String KEY_RECIPE 		= "Opskrifter";

	public InspirationHandler(final ParserCallback<Recipe> callback) {
		super(callback);
	}
	
	@Override
	protected void handleChildren(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			final String name = reader.nextName();
			if (KEY_RECIPE.equals(name)) {
				handleRecipes(reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	private void handleRecipes(final JsonReader reader) throws IOException {
		reader.beginArray();
		// One RecipeJson is reused for every array element. Calling reset after each dispatch
		// stops fields from one recipe leaking into the next when a key is missing.
		final RecipeJson item = new RecipeJson();
		while (reader.hasNext()) {
			item.fromJson(reader);
			dispatchChildObject(item);
			item.reset();
		}
		reader.endArray();
	}
}
