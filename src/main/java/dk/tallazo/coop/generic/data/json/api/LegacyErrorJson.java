/*
 * Reads one entry of the Errors array into a LegacyError, taking ReturnCode and Message as strings
 * and skipping other keys; reset sets both back to null.
 */
package dk.tallazo.coop.generic.data.json.api;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.LegacyError;

import java.io.IOException;

class LegacyErrorJson extends LegacyError implements JsonParcelable {
	
	@Override
	public void reset() {
		setCode(null);
		setMessage(null);
	}
	
	public LegacyError fromJson(JsonReader reader) throws IOException {
		reader.beginObject();
		
		while (reader.hasNext()) {
			final String name = reader.nextName();
			
			if ("Message".equals(name)) {
				setMessage(reader.nextString());
			} else if ("ReturnCode".equals(name)) {
				// Gson's nextString also accepts a JSON number, so a numeric ReturnCode is kept as
				// its text.
				setCode(reader.nextString());
				
			} else {
				reader.skipValue();
			}
		}
		
		reader.endObject();
		return this;
	}

}
