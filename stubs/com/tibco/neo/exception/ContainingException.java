/*
 * Stand-in for the TIBCO library class com.tibco.neo.exception.ContainingException,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.exception;

import com.tibco.neo.localized.BundleMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An exception that collects several child errors.
 */
public class ContainingException extends BaseException {

	private static final long serialVersionUID = 1L;

	private final List<Throwable> children = new ArrayList<Throwable>();

	public ContainingException(BundleMessage msg) {
		super(msg);
	}

	public ContainingException(BundleMessage msg, Object[] args) {
		super(msg, args);
	}

	public ContainingException(String msg) {
		super(msg);
	}

	public void addChild(Throwable child) {
		children.add(child);
	}

	public void addChildren(Collection<? extends Throwable> children) {
		this.children.addAll(children);
	}

	public List<Throwable> getChildren() {
		return children;
	}

	public int getChildCount() {
		return children.size();
	}

	/**
	 * @param causes true to add the messages of the causes
	 * @param children true to add each child's message on its own indented line
	 * @return the message
	 */
	public String getMessage(boolean causes, boolean children) {
		return ExceptionUtils.getLocalizedThrowableMessage(this, null, causes, children);
	}
}
