package dk.tallazo.coop.generic.data.xml.api;

import java.io.IOException;
import java.io.InputStream;

/** Handler for an XML response stream */
public interface XMLResponseHandler {
    /** Handle the given response InputStream */
    void handleStream(InputStream in) throws IOException;
}
