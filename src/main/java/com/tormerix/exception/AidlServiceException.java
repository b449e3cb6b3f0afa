/*
 * Unchecked exception that AppTools throws when a version or interface check fails.
 */
package com.tormerix.exception;

public class AidlServiceException extends RuntimeException {

	public AidlServiceException(String message) {
		super(message);
	}
}
