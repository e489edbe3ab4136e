/*
 * Holds the prod-features command's error messages as static BundleMessage fields, and hands this
 * class to MessageBundle.initializeMessages as soon as the class loads.
 */
package com.tibco.devtools.installsupport.commands.prodfeatures;

import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.MessageBundle;

public class ProdfeaturesMessageBundle extends MessageBundle
{
    /**
     * Resource bundle name.
     */
    public static final String BUNDLE_NAME = 
        "com.tibco.devtools.installsupport.commands.prodfeatures.Resources";

    /**
     * Left non-final and unassigned here, so any value they hold must be set from outside this
     * class.
     */
    public static BundleMessage PROD_FEATURE_FEATURE_XML_ERROR;
    public static BundleMessage PROD_FEATURE_INVALID_VALUE;
    public static BundleMessage PROD_FEATURE_NO_SUCH_INSTALLATION;
    public static BundleMessage PROD_FEATURE_PLUGIN_DEP_NOT_ALLOWED;
    public static BundleMessage PROD_FEATURE_MEMBER_PLUGIN_NOT_ALLOWED;
    public static BundleMessage PROD_FEATURE_RU_NOT_FOUND;
    
    static
    {
        // Runs once at class load, before any of the fields above can be read.
        MessageBundle.initializeMessages(ProdfeaturesMessageBundle.class);
    }
}
