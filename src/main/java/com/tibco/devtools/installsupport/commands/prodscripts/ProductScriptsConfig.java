package com.tibco.devtools.installsupport.commands.prodscripts;

import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.machine.locator.GenericResourceConfig;
import com.tibco.neo.model.types.VersionNumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Represents a (maybe missing) installed product scripts config.
 */
public class ProductScriptsConfig extends GenericResourceConfig
{
    /**
     * The product name.
     */
    private String name;
    /**
     * The product version.
     */
    private VersionNumber version;
    /**
     * The resource configuration properties.
     */
    private Properties configProps;
    /**
     * The scripts root folder.
     */
    private File scriptsFolder;

    /**
     * Name of the product scripts configuration file (product.properties).
     */
    private static final String CONFIG_PROP_FILE = "product.properties";

    /**
     * Configuration property to define the product display name.
     */
    private static final String DISPLAY_NAME_PROP = "product.displayName";

    /**
     * Configuration property to define the product description.
     */
    private static final String DESC_PROP = "product.description";

    /**
     * Ths name of the scripts folder.
     */
    private static final String SCRIPTS_FOLDER = "scripts";

    /**
     * Creates an empty product scripts configuration.
     * @param  name             product name
     * @param  version          product version
     */
    public ProductScriptsConfig(String name, VersionNumber version)
    {
        // Only the name and version are set here. The properties and scripts folder stay null
        // until configure() runs, so a config that was never configured fails validate().
        this.name = name;
        this.version = version;
    }

    /**
     * Gets the resource name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Gets the target software version.
     */
    public VersionNumber getVersion()
    {
        return version;
    }

    /**
     * Gets the product's display name.
     * @return the product display name
     */
    public String getDisplayName()
    {
        // This reads configProps directly, so it must only be called once configure() has loaded a
        // properties file.
        return configProps.getProperty(DISPLAY_NAME_PROP);
    }

    /**
     * Gets the product's description.
     * @return the product description.
     */
    public String getDescription()
    {
        return configProps.getProperty(DESC_PROP);
    }

    /**
     * Gets all the product properties.
     * @return all the product properties
     */
    public Properties getProperties()
    {
        return configProps;
    }

    /**
     * Gets the scripts root folder.
     * @return the scripts resource folder
     */
    public File getScriptsFolder()
    {
        return scriptsFolder;
    }

    /**
     * Validates this configuration model instance. For the resource 
     * configuration to be valid, it must have properties that include 
     * a display name and description. A ContainingException will be 
     * thrown upon failure.
     */
    public void validate() 
        throws ContainingException
    {
        // Check for missing props

        ContainingException errors = new ContainingException(ProdscriptsMessageBundle.PROD_SCRIPTS_CONFIG_VALIDATION_ERRORS);
        // A null configProps means configure() found no product.properties file. That case is
        // reported once here instead of once per missing property.
        if (configProps == null)
        {
            // Missing config props
            errors.addChild(new BaseException(ProdscriptsMessageBundle.PROD_SCRIPTS_CONFIG_MISSING_PROPS));
        }
        else
        {
            // Individual prop checks

            if (getDisplayName() == null)
            {
                // Missing property
                errors.addChild(new BaseException(ProdscriptsMessageBundle.PROD_SCRIPTS_CONFIG_MISSING_PROP, new Object[]{DISPLAY_NAME_PROP}));
            }
            // Both properties are checked even when the first is missing, so all problems are
            // reported together.
            if (getDescription() == null)
            {
                // Missing property
                errors.addChild(new BaseException(ProdscriptsMessageBundle.PROD_SCRIPTS_CONFIG_MISSING_PROP, new Object[]{DESC_PROP}));
            }
        }
        // Errors are collected first and thrown once, so the caller gets every failure in one
        // exception.
        if (errors.getChildCount() > 0)
            throw errors;
    }

    /**
     * Does the work to configure this instance with the given resource info.
     * @param  sourceBundlePath file path to source embedded repository bundle
     * @param  owningRU         the release unit that owns this resource
     * @param  owningRUMember   the member of the release unit that owns this resource
     * @param  resourceRoot     installation root folder
     * @param  errors           the ContainingException that will contain any relevant load error messages 
     * @return <code>true</code> if successfully configured; 
     *         <code>false</code> otherwise
     */
    @Override
    public boolean configure(String sourceBundlePath, ReleaseUnit owningRU, ReleaseUnitMember owningRUMember, File resourceRoot, ContainingException errors)
    {
        // If the base configuration fails, nothing here is loaded, and configProps and
        // scriptsFolder stay null.
        if (!super.configure(sourceBundlePath, owningRU, owningRUMember, resourceRoot, errors))
            return false;

        boolean success = true;
        File propFile = new File(resourceRoot, CONFIG_PROP_FILE);
        // A missing file still counts as success: configProps stays null and validate() reports it
        // later.
        if (!propFile.exists())
        {
            // Missing properties file: the config is kept, so that validate() reports it
        }
        else
        {
            // Load properties
            FileInputStream fis = null;
            // configProps is created before loading, so a file that fails partway through leaves a
            // non-null, partly filled set. validate() then reports the missing properties one by
            // one, not as missing props.
            configProps = new Properties();
            try
            {
                fis = new FileInputStream(propFile);
                configProps.load(fis);
            }
            catch (Exception ex)
            {
                // Failed to load properties
                errors.addChild(new BaseException(ProdscriptsMessageBundle.PROD_SCRIPTS_CONFIG_INVALID_PROPS, new Object[]{propFile.getAbsolutePath(), sourceBundlePath}, ex));
                success = false;
            }
            finally 
            { 
                try 
                { 
                    // A failure in close() is ignored, so it cannot replace the load result.
                    if (fis != null)
                        fis.close(); 
                } 
                catch (IOException ex) {} 
                fis = null; 
            }
        }

        // Get scripts folder
        scriptsFolder = new File(resourceRoot, SCRIPTS_FOLDER);
        // The scripts folder is checked even when loading the properties failed, so both errors
        // reach the caller in one pass.
        if (!scriptsFolder.exists())
        {
            // Missing scripts folder
            errors.addChild(new BaseException(ProdscriptsMessageBundle.PROD_SCRIPTS_CONFIG_INVALID_SCRIPTS_FOLDER, new Object[]{scriptsFolder.getAbsolutePath()}));
            success = false;
        }
        // This is false if loading the properties failed or the scripts folder is missing. Either
        // way the errors are already added to the caller's container.
        return success;
    }

    /**
     * Rejects packed resources; product scripts must be unpacked.
     * @param  sourceBundlePath file path to source embedded repository bundle
     * @param  owningRU         the release unit that owns this resource
     * @param  owningRUMember   the member of the release unit that owns this resource
     * @param  zipIn            zip input instance positioned at the resource to be configured 
     * @param  ent              zip entry object that defines the resource to be configured 
     * @param  errors           the ContainingException that will contain any relevant load error messages 
     * @return always <code>false</code>
     */
    @Override
    public boolean configure(String sourceBundlePath, ReleaseUnit owningRU, ReleaseUnitMember owningRUMember, ZipInputStream zipIn, ZipEntry ent, ContainingException errors)
    {
        // Product scripts are only accepted from an unpacked folder, so every zip-entry resource
        // is rejected here. The error names the owning member's component ID and version.
        errors.addChild(new BaseException(ProdscriptsMessageBundle.PROD_SCRIPTS_CONFIG_MUST_BE_UNPACKED, new Object[]{owningRUMember.getComponentID(), owningRUMember.getVersion()}));
        return false;
    }
}
