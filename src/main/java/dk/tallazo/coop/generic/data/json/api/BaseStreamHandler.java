/*
 * Drives a streaming parse of the status/data envelope: handleStream opens a JsonReader, calls
 * onStart, reads the mandatory Status object, turns 401 into UnauthorizedException and any other
 * non-200 code into IOException, then hands the Data value to the subclass's handleChildren.
 * Subclasses pass each parsed item to dispatchChildObject, which forwards it to the
 * ParserCallback. onFinish is reached only when the whole envelope parsed without an exception.
 */
package dk.tallazo.coop.generic.data.json.api;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.UnauthorizedException;
import dk.tallazo.coop.generic.data.CoopStatus;
import dk.tallazo.coop.generic.data.MemberInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Base stream handler for parsing data that follow the base status/data structure
 * eg:
 * <pre>
 * {
 * 	"Status" : {
 * 		"Code" : code,
 * 		"Message" : msg
 * 	},
 * 	"Data" : { ... } // or [ { ... }, ... ]
 * }
 * </pre>
 */
public abstract class BaseStreamHandler<T> implements JsonStreamHandler {
	
	private static final String KEY_DATA = "Data";
	
	private static final String KEY_STATUS = "Status";
	
	private static final int STATUS_OK = 200;
	

	private final ParserCallback<T> mCallback;
	
	
	public BaseStreamHandler(ParserCallback<T> callback) {
		mCallback = callback;
	}
	
	
	public void handleStream(InputStream in) throws IOException {
		JsonReader reader = new JsonReader(new InputStreamReader(in));
		
		try {
			mCallback.onStart();
			
			reader.beginObject();
			
			CoopStatus status = handleStatus(reader);
			int statusCode = status.getCode();
			
			if(statusCode == 401) {
				// Unauthorized
				String exceptionMessage;
				MemberInfo memberInfo = CoopApplication.getInstance().getMemberInfo();
				if(memberInfo != null) {
					exceptionMessage = "User with id " + memberInfo.getMembersNumber() + " is not authorized to make server call";
				} else {
					exceptionMessage = "User is not authorized to make server call.";
				}
				throw new UnauthorizedException(exceptionMessage);
			} else if (statusCode != STATUS_OK) {
				throw new IOException("Request to server failed. Status code = " + statusCode);
			}
			
			// Only the one member after Status is examined; when it is absent or not Data, its
			// value is skipped and a warning logged, and endObject then expects no further
			// members.
			final String name = reader.hasNext() ? reader.nextName() : null;
			if (KEY_DATA.equals(name)) {
				handleChildren(reader);
			} else {
				if (name != null) {
					reader.skipValue();
				}
				LogWrapper.w("JSON Parser", "No children data provided from server.");
			}
			
			reader.endObject();
			
			mCallback.onFinish();
		} finally {
			// Runs on success and on any exception, closing the reader and, through it, the
			// wrapped input stream.
			reader.close();
		}
	}

	protected final void dispatchChildObject(T obj) throws IOException {
		mCallback.onChildObject(obj);
	}

	/**
	 * Implementations must consume exactly the Data value, object or array, leaving the reader
	 * before the closing brace.
	 */
	protected abstract void handleChildren(JsonReader reader) throws IOException;

	private CoopStatus handleStatus(final JsonReader reader) throws IOException {
		if (KEY_STATUS.equals(reader.nextName())) {
			return new CoopStatusJson().fromJson(reader);
		} else {
			throw new IOException( String.format("Can't find field '%s' field in server response", KEY_STATUS) );
		}
	}

}
