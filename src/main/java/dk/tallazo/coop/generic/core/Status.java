package dk.tallazo.coop.generic.core;

import dk.tallazo.coop.generic.data.GeoCoderStatus;

/**
 * Request status code.
 * 
 */
public enum Status {

	OK, REQUEST_DENIED, NOT_FOUND, UNAUTHORIZED;

	/**
	 * Returns the status, based on http connection status code
	 * 
	 * @param statusCode
	 *            - HTTP connection code.
	 * @return Status of request.
	 */
	public static Status getCoopStatusCode(int statusCode) {
		Status status;
		switch (statusCode) {
		case 200:
			status = Status.OK;
			break;
		case 401:
			status = Status.UNAUTHORIZED;
			break;
		case 404:
			status = Status.NOT_FOUND;
			break;
		// Every code except 200, 401 and 404 maps here, including other 2xx codes and redirects.
		default:
			status = Status.REQUEST_DENIED;
			break;
		}
		return status;
	}

	/**
	 * Returns the status for a geocoder status.
	 * 
	 * @param statusCode
	 *            {@link GeoCoderStatus}
	 * @return {@link Status}
	 */
	public static Status getGeoCoderStatusCode(GeoCoderStatus statusCode) {
		Status status;
		// Any status other than OK, including null, becomes REQUEST_DENIED.
		if (GeoCoderStatus.OK == statusCode)
			status = OK;
		else
			status = REQUEST_DENIED;

		return status;
	}
}
