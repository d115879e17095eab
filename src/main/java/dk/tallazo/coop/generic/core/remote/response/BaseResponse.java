/*
 * Common contract so callers can read a shared Status from any parsed remote response.
 */
package dk.tallazo.coop.generic.core.remote.response;

import dk.tallazo.coop.generic.core.Status;

public interface BaseResponse {

    Status getStatus();
}
