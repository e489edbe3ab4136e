package com.tibco.devtools.installsupport.commands.prodscripts;

import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.MessageBundle;

/**
 * Resource bundle for <code>prod-scripts</code> command.
 */
public class ProdscriptsMessageBundle extends MessageBundle
{
    /**
     * Resource bundle name.
     */
    public static final String BUNDLE_NAME = 
        "com.tibco.devtools.installsupport.commands.prodscripts.Resources";

    /**
     * Error: The product scripts configuration failed validation.
     */
    public static BundleMessage PROD_SCRIPTS_CONFIG_VALIDATION_ERRORS;
    /**
     * Error: The product scripts configuration has no properties.
     */
    public static BundleMessage PROD_SCRIPTS_CONFIG_MISSING_PROPS;
    /**
     * Error: A mandatory product scripts property is missing.
     * Parameter {0} is product scripts property name.
     */
    public static BundleMessage PROD_SCRIPTS_CONFIG_MISSING_PROP;
    /**
     * Error: The product scripts configuration must be unpacked.
     * Parameter {0} is release unit member component ID.
     * Parameter {1} is release unit member version.
     */
    public static BundleMessage PROD_SCRIPTS_CONFIG_MUST_BE_UNPACKED;
    /**
     * Error: The product scripts properties could not be loaded.
     * Parameter {0} is properties file path.
     * Parameter {1} is source bundle path.
     */
    public static BundleMessage PROD_SCRIPTS_CONFIG_INVALID_PROPS;
    /**
     * Error: The mandatory <em>scripts</em> folder is missing.
     * Parameter {0} is scripts folder path.
     */
    public static BundleMessage PROD_SCRIPTS_CONFIG_INVALID_SCRIPTS_FOLDER;

    /**
     * The message fields above are declared without values and are only filled by this call. Java
     * runs this block on class initialization, so no outside reader can see the fields before it
     * has run.
     */
    static
    {
        MessageBundle.initializeMessages(ProdscriptsMessageBundle.class);
    }
}
