/*
 * Reads the Status object of a response into a CoopStatus, taking Code as an int and Message as a
 * string and skipping any other key; reset sets the code to -1 and clears the message.
 */
package dk.tallazo.coop.generic.data.json.api;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.CoopStatus;

import java.io.IOException;

class CoopStatusJson extends CoopStatus implements JsonParcelable {
	
	@Override
	public void reset() {
		setCode(-1);
		setMessage(null);
	}
	
	public CoopStatus fromJson(JsonReader reader) throws IOException {
		reader.beginObject();
		
		while(reader.hasNext()) {
			final String name = reader.nextName();
			if("Code".equals(name)) {
				setCode(reader.nextInt());
			} else if("Message".equals(name)) {
				setMessage(reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		
		reader.endObject();
		return this;
	}
	
}
