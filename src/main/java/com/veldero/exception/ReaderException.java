/*
 * Checked exception that holds only an optional message text.
 */
package com.veldero.exception;

public final class ReaderException extends Exception {

	public ReaderException() {
		super();
	}

	public ReaderException(String message) {
		super(message);
	}

}
