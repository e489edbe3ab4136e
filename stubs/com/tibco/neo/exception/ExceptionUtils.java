/*
 * Stand-in for the TIBCO library class com.tibco.neo.exception.ExceptionUtils,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.exception;

import java.util.Locale;

/**
 * Message helpers for any throwable.
 */
public class ExceptionUtils {

	/**
	 * @param t the throwable
	 * @param locale unused: the messages are formatted when the exceptions are made
	 * @param causes true to add the messages of the causes
	 * @param children true to add each child's message of a {@link ContainingException} on its own indented line
	 * @return the message text
	 */
	public static String getLocalizedThrowableMessage(Throwable t, Locale locale, boolean causes, boolean children) {
		StringBuilder text = new StringBuilder(t.getMessage() != null ? t.getMessage() : t.toString());
		Throwable cause = t.getCause();
		if (causes && cause != null) {
			text.append(": ").append(getLocalizedThrowableMessage(cause, locale, causes, children)); //$NON-NLS-1$
		}
		if (children && t instanceof ContainingException) {
			for (Throwable child : ((ContainingException) t).getChildren()) {
				text.append("\n\t").append(getLocalizedThrowableMessage(child, locale, causes, children).replace("\n", "\n\t")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		return text.toString();
	}
}
