package com.tibco.devtools.installsupport.commands.prodscripts;

import com.tibco.neo.machine.locator.VersionedResourceLocator;
import com.tibco.neo.model.types.VersionNumber;

/**
 * Locator for installed product scripts meta data.
 */
public class ProductScriptsMetaDataLocator extends VersionedResourceLocator<ProductScriptsConfig>
{
    /** 
     * Name for the product scripts metadata locator.
     */
    private static final String PROD_SCRIPTS_META_DATA_LOCATOR_TYPE= "com.tibco.amx.product.scripts";

    /**
     * Gets the resource locator's type name.
     * @return the resource locator type name
     */
    protected String getResourceLocatorTypeName()
    {
        // This type name tells the base locator which kind of resource this locator searches for.
        return PROD_SCRIPTS_META_DATA_LOCATOR_TYPE;
    }

    /**
     * Creates an instance of a resource config metadata for the given 
     * name and version.
     * @param  resourceName     the resource name
     * @param  resourceVersion  the resource version
     * @return a resource config metadata
     */
    @Override
    protected ProductScriptsConfig createResource(String resourceName, VersionNumber resourceVersion)
    {
        // This returns a config with only a name and version. The base locator is expected to call
        // configure() on it before it is used.
        return new ProductScriptsConfig(resourceName, resourceVersion);
    }
}
