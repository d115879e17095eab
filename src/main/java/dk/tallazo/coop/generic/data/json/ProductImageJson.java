/*
 * Parses one image object into this instance. The URL is taken as text, and the size text is
 * passed to the String overload of setSize.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.ImageSize;
import dk.tallazo.coop.generic.data.ProductImage;
import dk.tallazo.coop.generic.data.json.api.JsonParcelable;

import java.io.IOException;

/**
 * <table>
 * <tr><td>url</td><td>"Url"</td></tr>
 * <tr><td>size</td><td>"Stoerrelse"</td></tr>
 * </table>
 */
class ProductImageJson extends ProductImage implements JsonParcelable {
	@Override
	public void reset() {
		this.setUrl(null);
		// The cast is required: setSize has both a String and an ImageSize overload, so a bare
		// null would be ambiguous and would not compile.
		this.setSize((ImageSize)null);
	}
	@Override
	public ProductImage fromJson(final JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			final String name = reader.nextName();
			if ("Url".equals(name)) {
				this.setUrl(reader.nextString());
			} else if ("Stoerrelse".equals(name)) {
				this.setSize(reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return this;
	}
}
