/*
 * Checked exception carrying an optional message and nothing else.
 */
package com.veldero.exception;

public final class DecodeException extends Exception {

	public DecodeException() {
		super();
	}

	public DecodeException(String message) {
		super(message);
	}

}
