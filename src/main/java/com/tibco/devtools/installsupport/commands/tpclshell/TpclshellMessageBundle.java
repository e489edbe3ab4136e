/*
 * Declares the messages that the shell configuration code passes to BaseException and
 * ContainingException when it reports reading and validation errors.
 */
package com.tibco.devtools.installsupport.commands.tpclshell;

import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.MessageBundle;

public class TpclshellMessageBundle extends MessageBundle {

	public static final String 								BUNDLE_NAME  						= "com.tibco.devtools.installsupport.commands.tpclshell.Resources";
	/**
	 * These fields are not final and nothing in this class assigns them, so each stays null unless
	 * the initializeMessages call sets it.
	 */
	public static BundleMessage 							TPCL_SHELL_CONFIG_INVALID_MANIFEST;
	public static BundleMessage 							TPCL_SHELL_CONFIG_INVALID_PROP;
	public static BundleMessage 							TPCL_SHELL_CONFIG_MISSING_MANIFEST;
	public static BundleMessage 							TPCL_SHELL_CONFIG_INVALID_PROPS;
	public static BundleMessage 							TPCL_SHELL_CONFIG_MISSING_PROPS;
	public static BundleMessage 							TPCL_SHELL_CONFIG_MISSING_PROP;
	public static BundleMessage								TPCL_SHELL_CONFIG_MISSING_TYPE;
	public static BundleMessage 							TPCL_SHELL_CONFIG_VALIDATION_ERRORS;
	
	static { 
		// Runs once, when the class is first initialized, so it finishes before any other class
		// can read a message field.
		MessageBundle.initializeMessages(TpclshellMessageBundle.class); 
	}
}
