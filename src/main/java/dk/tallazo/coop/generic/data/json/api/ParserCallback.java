/*
 * Receives parse events: onStart, then onChildObject per item, then onFinish.
 */
package dk.tallazo.coop.generic.data.json.api;

import java.io.IOException;

public interface ParserCallback<T> {

	void onStart() throws IOException;
	
	void onChildObject(T obj) throws IOException;
	
	void onFinish() throws IOException;
}
