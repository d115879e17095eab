/*
 * Reads a sub-recipe JSON object into this SubRecipe, parsing each ingredient array entry with
 * RecipeIngredientJson and linking it back to this instance. reset clears all fields, while
 * fromJson only overwrites keys present in the stream.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.JsonParcelable;
import dk.tallazo.coop.generic.data.recipe.RecipeIngredient;
import dk.tallazo.coop.generic.data.recipe.SubRecipe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class SubRecipeJson extends SubRecipe implements JsonParcelable {

	public void reset() {
		setId(-1);
		setExternalId(-1);
		setName(null);
		setText(null);
		setRecipe(null);
		setIngredients(null);
	}

	public SubRecipe fromJson(JsonReader reader) throws IOException {
		reader.beginObject();

		while (reader.hasNext()) {
			final String name = reader.nextName();
			if ("Id".equals(name)) {
				// The JSON Id is stored as the external id; the id set by reset is left untouched.
				setExternalId(reader.nextLong());
			} else if ("Navn".equals(name)) {
				setName(reader.nextString());
			} else if ("Tekst".equals(name)) {
				setText(reader.nextString());
			} else if ("Ingredienser".equals(name)) {
				reader.beginArray();
				List<RecipeIngredient> ings = new ArrayList<RecipeIngredient>();
				while (reader.hasNext()) {
					RecipeIngredient ing = new RecipeIngredientJson().fromJson(reader);
					// Each ingredient gets a back-reference to its owning sub-recipe before it is
					// added to the list.
					ing.setSubRecipe(SubRecipeJson.this);
					ings.add(ing);
				}
				setIngredients(ings);
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();

		return this;
	}

}
