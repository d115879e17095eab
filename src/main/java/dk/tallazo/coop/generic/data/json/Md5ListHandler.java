/*
 * Declares a LegacyStreamHandler for RecipeMd5Item that forwards its callback to the base class;
 * its handleChildren reads nothing from the reader.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.LegacyStreamHandler;
import dk.tallazo.coop.generic.data.json.api.ParserCallback;
import dk.tallazo.coop.generic.data.recipe.RecipeMd5Item;

import java.io.IOException;

public class Md5ListHandler extends LegacyStreamHandler<RecipeMd5Item> {
	
	public Md5ListHandler(final ParserCallback<RecipeMd5Item> callback) {
		super(callback);
	}

	@Override
	protected void handleChildren(JsonReader reader) throws IOException {
	}

}
