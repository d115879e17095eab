package dk.tallazo.coop.generic.data.json.api;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * A model that fills itself from a JsonReader positioned at its value.
 */
public interface JsonParcelable {

	/**
	 * Reinitialize the parcelable so it can be reused
	 */
	public void reset();
	
	/**
	 * Define a parcelable from a json stream
	 */
	public Object fromJson(JsonReader reader) throws IOException;
}
