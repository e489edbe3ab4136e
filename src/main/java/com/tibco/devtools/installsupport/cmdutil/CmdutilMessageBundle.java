/*
 * Holds the localized messages for command processing as static BundleMessage fields, with
 * BUNDLE_NAME naming the resource bundle; the static initializer hands the class to
 * initializeMessages when it loads.
 */
package com.tibco.devtools.installsupport.cmdutil;

import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.MessageBundle;

/**
 * Localized messages for command processing.
 */

public class CmdutilMessageBundle extends MessageBundle {
	public static final String BUNDLE_NAME = "com.tibco.devtools.installsupport.cmdutil.Resources";
	
	/**
	 * Command passes these to BaseException with argument arrays, and formats COMMAND_NULL_LOGGER
	 * into a NullPointerException message.
	 */
	public static BundleMessage COMMAND_ARG_CONFIG_ERROR;
	public static BundleMessage COMMAND_ARG_COUNT_MISMATCH;
	public static BundleMessage COMMAND_INVALID_COMMAND;
	public static BundleMessage COMMAND_INVALID_OPTION_ARG;
	public static BundleMessage COMMAND_INVALID_OPTION_ARG_SPEC;
	public static BundleMessage COMMAND_INVOKE_ERROR;
	public static BundleMessage COMMAND_INVOKE_HEADER;
	public static BundleMessage COMMAND_NO_SUCH_COMMAND;
	public static BundleMessage COMMAND_NULL_LOGGER;
	public static BundleMessage COMMAND_UNKNOWN_ARG;
	public static BundleMessage COMMAND_UNSUPPORTED_OPTION_ARG_TYPE;
	public static BundleMessage COMMAND_VERIFY_ERROR;
    
	static { initializeMessages(CmdutilMessageBundle.class); }
}
