/*
 * Declares the localized messages for classpath configuration and TRA file errors as public static
 * BundleMessage fields of a MessageBundle, set up once by a static initializer.
 */
package com.tibco.devtools.installsupport.commands.classpath;

import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.MessageBundle;

/**
 * All supplied messages in <code>Resources.properties</code> are defined in
 * this class.
 */
public class ClasspathMessageBundle extends MessageBundle {

	/**
	 * The bundle name.
	 */
	public static final String BUNDLE_NAME =
			"com.tibco.devtools.installsupport.commands.classpath.Resources"; //$NON-NLS-1$

	/**
	 * These fields have no initializers of their own and are not final, so they hold whatever the
	 * static block below leaves in them.
	 */
	public static BundleMessage CLASS_PATH_CONFIG_INVALID_INPUT_TEMPLATE;

	public static BundleMessage CLASS_PATH_CONFIG_INVALID_PROPS;

	public static BundleMessage CLASS_PATH_CONFIG_MISSING_PROPS;

	public static BundleMessage CLASS_PATH_CONFIG_MISSING_PROV_PROP;

	public static BundleMessage CLASS_PATH_CONFIG_VALIDATION_ERRORS;

	public static BundleMessage TRA_FILE_DELETE_FAILED_ERROR;

	public static BundleMessage TRA_FILE_DST_EXISTS_ERROR;

	public static BundleMessage TRA_FILE_ILLEGAL_UNICODE_ESCAPE_ERROR;

	public static BundleMessage TRA_FILE_INCLUDE_ERROR;

	public static BundleMessage TRA_FILE_RENAME_FAILED_ERROR;

	/* Initialize the messages. */
	static {
		// Runs once when the class is initialized, which Java guarantees happens before outside
		// code reads any of these static fields.
		initializeMessages(ClasspathMessageBundle.class);
	}
}
