/*
 * Stand-in for the TIBCO library class com.tibco.security.AXSecurityException,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.security;

/**
 * A security operation failed.
 */
public class AXSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public AXSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
