/*
 * Contract for consuming a whole response InputStream in one call.
 */
package dk.tallazo.coop.generic.data.json.api;

import java.io.IOException;
import java.io.InputStream;

public interface JsonStreamHandler {

	public void handleStream(InputStream in) throws IOException;
}
