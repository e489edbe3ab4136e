/*
 * Declares the localized messages used by the help command as public static BundleMessage fields.
 * The static block passes this class to initializeMessages when the class first loads.
 */
package com.tibco.devtools.installsupport.corecmd;

import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.MessageBundle;

public class CorecmdMessageBundle extends MessageBundle {

	public static final String BUNDLE_NAME = "com.tibco.devtools.installsupport.corecmd.Resources"; //$NON-NLS-1$

	public static BundleMessage HELP_COMMAND_HELP;
	public static BundleMessage HELP_COMMAND_NO_HELP;

	static {
		initializeMessages(CorecmdMessageBundle.class);
	}
}
