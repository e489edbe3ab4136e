/*
 * Stand-in for the TIBCO library class com.tibco.security.ObfuscationEngine,
 * which no registry serves: written from its callers in this project. It uses
 * its own reversible encoding, not TIBCO's.
 */
package com.tibco.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads obfuscated values: {@code #!} followed by the Base64 of the UTF-8 text.
 */
public class ObfuscationEngine {

	/** The prefix that marks an obfuscated value. */
	private static final String PREFIX = "#!"; //$NON-NLS-1$

	/**
	 * @return true if the value starts with {@code #!}
	 */
	public static boolean hasEncryptionPrefix(String value) {
		return value.startsWith(PREFIX);
	}

	/**
	 * @param value {@code #!} followed by the Base64 of the UTF-8 text
	 * @return the text
	 * @throws AXSecurityException if the Base64 is malformed
	 */
	public static char[] decrypt(String value) throws AXSecurityException {
		try {
			return new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8).toCharArray();
		} catch (IllegalArgumentException e) {
			throw new AXSecurityException("Malformed obfuscated value", e); //$NON-NLS-1$
		}
	}
}
