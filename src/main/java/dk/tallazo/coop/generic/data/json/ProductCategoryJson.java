/*
 * Parses one category object, holding a display name and an integer sort order, into this instance
 * and returns it as the ProductCategory.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.ProductCategory;
import dk.tallazo.coop.generic.data.json.api.JsonParcelable;

import java.io.IOException;

/**
 * <table>
 * <tr><td>name</td><td>"Tekst"</td></tr>
 * <tr><td>sorting</td><td>"Sortering"</td></tr>
 * </table>
 */
class ProductCategoryJson extends ProductCategory implements JsonParcelable {
	@Override
	public void reset() {
		// Sorting goes back to -1 rather than 0, so an element without Sortering that is parsed
		// after reset reports -1.
		this.setSorting(-1);
		this.setName(null);
	}
	@Override
	public ProductCategory fromJson(final JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			final String name = reader.nextName();
			if ("Sortering".equals(name)) {
				this.setSorting(reader.nextInt());
			} else if ("Tekst".equals(name)) {
				this.setName(reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return this;
	}
	
}
