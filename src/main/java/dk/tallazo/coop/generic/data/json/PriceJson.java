/*
 * Parses one price object into this instance, which then serves directly as the Price. The amount
 * and name are kept as strings exactly as the JSON holds them.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.Price;
import dk.tallazo.coop.generic.data.json.api.JsonParcelable;

import java.io.IOException;

/**
 * 
 * <table>
 * <tr><td>amount</td><td>"Beloeb"</td></tr>
 * <tr><td>name</td><td>"Tekst"</td></tr>
 * </table>
 *
 */
class PriceJson extends Price implements JsonParcelable {
	@Override
	public void reset() {
		// Clears both fields so a reused instance starts empty.
		this.setAmount(null);
		this.setName(null);
	}
	@Override
	public Price fromJson(final JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			final String name = reader.nextName();
			if ("Beloeb".equals(name)) {
				this.setAmount(reader.nextString());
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
