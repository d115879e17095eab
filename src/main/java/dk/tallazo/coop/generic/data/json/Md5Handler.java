/*
 * Streams a top-level JSON array of recipe MD5 entries, parsing each one into a single reused
 * RecipeMd5ItemJson and dispatching it to the callback.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.LegacyStreamHandler;
import dk.tallazo.coop.generic.data.json.api.ParserCallback;
import dk.tallazo.coop.generic.data.recipe.RecipeMd5Item;

import java.io.IOException;

public class Md5Handler extends LegacyStreamHandler<RecipeMd5Item> {

	public Md5Handler(final ParserCallback<RecipeMd5Item> callback) {
		super(callback);
	}

	@Override
	protected void handleChildren(JsonReader reader) throws IOException {
		reader.beginArray();
		// The same instance is reused across elements; reset after each dispatch clears its values
		// before the next entry is read.
		final RecipeMd5ItemJson item = new RecipeMd5ItemJson();
		while (reader.hasNext()) {
			item.fromJson(reader);
			dispatchChildObject(item);
			item.reset();
		}
		reader.endArray();
	}
	
}
