package com.telvozo.basic;

/**
 * Checked exception thrown by the data and parsing code.
 */
public class BasicException extends Exception {

	public BasicException(String message) {
		super(message);
	}

	public BasicException(String message, Throwable cause) {
		super(message, cause);
	}
}
