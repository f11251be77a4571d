/*
 * Checked exception whose only content is an optional message.
 */
package com.veldero.exception;

public final class StorageException extends Exception {

	public StorageException() {
		super();
	}

	public StorageException(String message) {
		super(message);
	}

}
