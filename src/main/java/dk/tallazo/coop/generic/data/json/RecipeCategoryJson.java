/*
 * Parses one recipe category object, including its nested UnderKategorier array of subcategories,
 * into this instance and returns it as the RecipeCategory.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.JsonParcelable;
import dk.tallazo.coop.generic.data.recipe.RecipeCategory;
import dk.tallazo.coop.generic.data.recipe.RecipeSubCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

class RecipeCategoryJson extends RecipeCategory implements JsonParcelable {	
	
	@Override
	public void reset() {
		// Clears the name and subcategories and sets both ids to -1, so a reused instance starts
		// from empty; fromJson fills only the external id from "Id".
		this.setId(-1L);
		this.setName(null);
		this.setExternalId(-1L);
		this.setSubCategories(null);
	}
	@Override
	public RecipeCategory fromJson(final JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			final String name = reader.nextName();
			if ("Navn".equals(name)) {
				this.setName(reader.nextString());
			} else if ("Id".equals(name)) {
				this.setExternalId(reader.nextLong());
			} else if ("UnderKategorier".equals(name)) {
				reader.beginArray();
				// A new list is built on each parse, and each subcategory is pointed back at this
				// category before it is added. The list replaces any earlier one only after the
				// whole array has been read.
				final Collection<RecipeSubCategory> subCats = new ArrayList<RecipeSubCategory>();
				while (reader.hasNext()) {
					final RecipeSubCategory subCat = new RecipeSubCategoryJson().fromJson(reader);
					subCat.setCategory(this);
					subCats.add(subCat);
				}
				this.setSubCategories(subCats);
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return this;
	}

}
