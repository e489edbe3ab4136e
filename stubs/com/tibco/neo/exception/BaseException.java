/*
 * Stand-in for the TIBCO library class com.tibco.neo.exception.BaseException,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.exception;

import com.tibco.neo.localized.BundleMessage;

/**
 * A checked exception whose message comes from a message bundle.
 */
public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public BaseException(BundleMessage msg) {
		this(msg, null, null);
	}

	public BaseException(BundleMessage msg, Object[] args) {
		this(msg, args, null);
	}

	public BaseException(BundleMessage msg, Throwable cause) {
		this(msg, null, cause);
	}

	public BaseException(BundleMessage msg, Object[] args, Throwable cause) {
		super(msg.format(args), cause);
	}

	public BaseException(String msg) {
		super(msg);
	}

	public BaseException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * @param causes true to add the messages of the causes
	 * @return the message
	 */
	public String getMessage(boolean causes) {
		return ExceptionUtils.getLocalizedThrowableMessage(this, null, causes, false);
	}
}
