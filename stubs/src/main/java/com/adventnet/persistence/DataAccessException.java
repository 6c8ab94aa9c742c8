// Stand-in for the framework's persistence exception.
package com.adventnet.persistence;

public class DataAccessException extends Exception {

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
