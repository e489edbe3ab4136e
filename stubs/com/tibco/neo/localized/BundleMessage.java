/*
 * Stand-in for the TIBCO library class com.tibco.neo.localized.BundleMessage,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.localized;

import java.text.MessageFormat;

/**
 * A message text read from a resource bundle.
 */
public class BundleMessage {

	private final String text;

	BundleMessage(String text) {
		this.text = text;
	}

	/**
	 * @param args the message arguments
	 * @return the text formatted with {@link MessageFormat}
	 */
	public String format(Object... args) {
		return MessageFormat.format(text, args);
	}
}
