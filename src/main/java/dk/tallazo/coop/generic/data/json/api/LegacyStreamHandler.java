/*
 * Parses the legacy Response/HasErrors/Errors envelope: handleStream calls onStart, walks every
 * top-level member through handleResponse, and only after the whole object has been read checks
 * the collected LegacyResponse for errors. A non-null Response value is handed to the subclass's
 * handleChildren, which passes items to the callback through dispatchChildObject.
 */
package dk.tallazo.coop.generic.data.json.api;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import dk.tallazo.coop.generic.core.remote.response.LegacyResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Base stream handler for parsing data that follow the legacy data/response structure
 * eg:
 * <pre>
 * {
 * 	"Response": { ... }, // or [{...}, ...],
 * 	"HasErrors": true|false,
 * 	"Errors" : [ { "ReturnCode": code, "Message": message }, ... ]
 * }
 * </pre>
 */
public abstract class LegacyStreamHandler<T> implements JsonStreamHandler {
	
	/**
	 * Recreated on each handleResponse call, so it holds only the flags and errors of the latest
	 * stream.
	 */
	private LegacyResponse mResponse;
	

	private final ParserCallback<T> mCallback;
	

	public LegacyStreamHandler(ParserCallback<T> callback) {
		mCallback = callback;
	}
	
	
	public void handleStream(InputStream in) throws IOException {
		JsonReader reader = new JsonReader(new InputStreamReader(in));
		
		try {
			mCallback.onStart();
			
			reader.beginObject();
			
			handleResponse(reader);
			
			if(mResponse.hasErrors()) {
				// Since members can arrive in any order, child objects a subclass dispatched from
				// Response may already have reached the callback before this is thrown; onFinish
				// is then not called.
				throw new IOException("Server Error: " + mResponse.getErrors());
			}
			
			reader.endObject();
			
			mCallback.onFinish();
		} finally {
			reader.close();
		}
	}

	protected final void dispatchChildObject(T obj) throws IOException {
		mCallback.onChildObject(obj);
	}

	protected abstract void handleChildren(JsonReader reader) throws IOException;
	
	private void handleResponse(final JsonReader reader) throws IOException {
		mResponse = new LegacyResponse();

		while(reader.hasNext()) {
			final String name = reader.nextName();
			
			if("HasErrors".equals(name)) {
				mResponse.setHasErrors(reader.nextBoolean());
			} else if ("Errors".equals(name)) {
				handleErrors(reader);
			} else if ("Response".equals(name) && reader.peek() != JsonToken.NULL) {
				handleChildren(reader);
			} else {
				reader.skipValue();
			}
		}
	}

	private void handleErrors(final JsonReader reader) throws IOException {
		reader.beginArray();
		while(reader.hasNext()) {
			mResponse.addError(new LegacyErrorJson().fromJson(reader));
		}
		reader.endArray();
	}
}
