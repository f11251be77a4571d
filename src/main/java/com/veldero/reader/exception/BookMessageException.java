/*
 * A checked exception that can be built with or without a message string.
 */
package com.veldero.reader.exception;

public final class BookMessageException extends Exception {
	
	public BookMessageException(){
		
	}
	
	public BookMessageException(String message){
		super(message);
	}

}
