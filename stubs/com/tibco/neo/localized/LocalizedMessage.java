/*
 * Stand-in for the TIBCO library class com.tibco.neo.localized.LocalizedMessage,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.localized;

/**
 * A message with its arguments, formatted when it is shown.
 */
public class LocalizedMessage {

	private final BundleMessage message;

	private final Object[] args;

	public LocalizedMessage(BundleMessage message, Object[] args) {
		this.message = message;
		this.args = args;
	}

	@Override
	public String toString() {
		return message.format(args);
	}
}
