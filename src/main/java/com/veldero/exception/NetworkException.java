/*
 * Checked exception with an optional message and no added behavior.
 */
package com.veldero.exception;

public final class NetworkException extends Exception {

	public NetworkException() {
		super();
	}

	public NetworkException(String message) {
		super(message);
	}

}
