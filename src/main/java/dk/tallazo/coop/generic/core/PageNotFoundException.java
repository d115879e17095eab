package dk.tallazo.coop.generic.core;

import android.annotation.TargetApi;

import java.io.IOException;

/**
 * Thrown when a page is not found. It is not an unchecked runtime exception, it must be caught inside try catch
 * block.
 */
public class PageNotFoundException extends IOException {

	private static final long serialVersionUID = 7419871339661761441L;

	public PageNotFoundException() {
		super();
	}

	public PageNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * The IOException constructors that take a cause exist only from API level 9.
	 */
	@TargetApi(9)
	public PageNotFoundException(Throwable cause) {
		super(cause);
	}

	@TargetApi(9)
	public PageNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
