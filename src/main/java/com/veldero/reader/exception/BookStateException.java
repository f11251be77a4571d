/*
 * A checked exception with only the default constructor, so it carries no message.
 */
package com.veldero.reader.exception;

public final class BookStateException extends Exception {
}
