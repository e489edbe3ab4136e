/*
 * Stand-in for the messages of the TIBCO library package com.tibco.neo.machine.locator,
 * which no registry serves.
 */
package com.tibco.neo.machine.locator;

import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.MessageBundle;

/**
 * The messages of the resource locators.
 */
public class LocatorMessageBundle extends MessageBundle {

	public static final String BUNDLE_NAME = "com.tibco.neo.machine.locator.Resources"; //$NON-NLS-1$

	public static BundleMessage VERSIONED_RESOURCE_LOCATOR__ERRORS;

	static {
		initializeMessages(LocatorMessageBundle.class);
	}
}
