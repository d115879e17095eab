/*
 * Reads one opening-hours JSON object into this instance itself, mapping the Danish keys to the
 * BaseOpeningHours setters. reset clears the instance so the same object can be parsed again.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.JsonParcelable;
import dk.tallazo.coop.generic.data.store.BaseOpeningHours;

import java.io.IOException;

/**
 * <table>
 *   <tr><td>dag</td><td>"Dagnummer"</td></tr>
 *   <tr><td>timeFrom</td><td>"FraKlokken"</td></tr>
 *   <tr><td>timeTo</td><td>"TilKlokken"</td></tr>
 *   <tr><td>closed</td><td>"ErLukket"</td></tr>
 * </table>
 */
public class BaseShopOpeningHoursJson extends BaseOpeningHours implements JsonParcelable {
	@Override
	public void reset() {
		this.setDayNumber(-1);
		this.setFromTime(null);
		this.setToTime(null);
		this.setDayNumber(-1);
	}
	@Override
	public BaseOpeningHours fromJson(final JsonReader reader) throws IOException {
		reader.beginObject();
		// Keys may arrive in any order. Unknown keys are skipped with skipValue, so their nested
		// content does not break the loop. Keys absent from the object leave their field as it
		// was.
		while (reader.hasNext()) {
			final String name = reader.nextName();
			if ("Dagnummer".equals(name)) {
				this.setDayNumber(reader.nextInt());
			} else if ("FraKlokken".equals(name)) {
				this.setFromTime(reader.nextString());
			} else if ("ErLukket".equals(name)) {
				this.setClosed(reader.nextBoolean());
			} else if ("TilKlokken".equals(name)) {
				this.setToTime(reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return this;
	}
}
