/*
 * An IOException subtype, so it passes through code that catches IOException. The constructors
 * that take a cause carry @TargetApi(9), matching the API level where IOException gained those
 * constructors.
 */
package dk.tallazo.coop.generic.core;

import android.annotation.TargetApi;

import java.io.IOException;

public class UnauthorizedException extends IOException {
	private static final long serialVersionUID = 7419871339661761441L;

	public UnauthorizedException() {
	}

	public UnauthorizedException(String detailMessage) {
		super(detailMessage);
	}

	@TargetApi(9)
	public UnauthorizedException(Throwable throwable) {
		super(throwable);
	}

	@TargetApi(9)
	public UnauthorizedException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

}
