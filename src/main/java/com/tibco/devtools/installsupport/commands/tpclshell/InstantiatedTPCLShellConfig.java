package com.tibco.devtools.installsupport.commands.tpclshell;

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
 * Represents a (maybe missing) instantiated third-party shell config. 
 * Its properties are loaded from the shell.instantiated.properties file.
 */
public class InstantiatedTPCLShellConfig extends GenericResourceConfig
{
    /**
     * The shell name.
     */
    private String name;
    /**
     * The shell version.
     */
    private VersionNumber version;
    /**
     * The resource configuration properties.
     */
    private Properties configProps;

    /**
     * The shell runtime property that indicates if the shell is certified or not.
     */
    public static final String CERTIFIED_SHELL_PROP = "instantiated.tpcl.shell.certified";

    /**
     * The shell runtime property that holds the RPF ID for the shell (maybe <code>null</code>).
     */
    public static final String RPF_ID_PROP = "instantiated.tpcl.shell.rpfID";

    /**
     * Creates an empty installed shell configuration.
     * @param  name          shell name
     * @param  version       shell version
     */
    public InstantiatedTPCLShellConfig(String name, VersionNumber version)
    {
        // Properties stay null until configure() loads them, and validate() fails while they are
        // null.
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
     * Gets the shell properties.
     * @return the shell properties
     */
    public Properties getProperties()
    {
        return configProps;
    }

    /**
     * Validates this configuration model instance. For the resource 
     * configuration to be valid, it must have properties. A 
     * ContainingException will be thrown upon failure.
     */
    public void validate() 
        throws ContainingException
    {
        // Check for missing props

        ContainingException errors = new ContainingException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_VALIDATION_ERRORS);
        // The only rule is that properties were loaded. No individual keys are required.
        if (configProps == null)
        {
            // Missing config props
            errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_MISSING_PROPS));
        }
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
        // If the base configuration fails, configProps stays null.
        if (!super.configure(sourceBundlePath, owningRU, owningRUMember, resourceRoot, errors))
            return false;

        boolean success = true;
        File propFile = new File(resourceRoot, TPCLShellConfig.SHELL_INSTANTIATED_PROPERTIES);
        // A missing file fails configuration, but no error is added to the container here, unlike
        // a file that fails to load.
        if (!propFile.exists())
        {
            // Missing properties file
            success = false;
        }
        else
        {
            // Load properties
            FileInputStream fis = null;
            // This is created before loading, so a load that fails partway leaves a non-null,
            // partly filled set.
            configProps = new Properties();
            try
            {
                fis = new FileInputStream(propFile);
                configProps.load(fis);
            }
            catch (Exception ex)
            {
                // Failed to load properties
                errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_INVALID_PROPS, new Object[]{propFile.getAbsolutePath(), sourceBundlePath}, ex));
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

        return success;
    }

    /**
     * Does the work to configure this instance with the given zip entry info.
     * @param  sourceBundlePath file path to source embedded repository bundle
     * @param  owningRU         the release unit that owns this resource
     * @param  owningRUMember   the member of the release unit that owns this resource
     * @param  zipIn            zip input instance positioned at the resource to be configured 
     * @param  ent              zip entry object that defines the resource to be configured 
     * @param  errors           the ContainingException that will contain any relevant load error messages 
     * @return <code>true</code> if successfully configured; 
     *         <code>false</code> otherwise
     */
    @Override
    public boolean configure(String sourceBundlePath, ReleaseUnit owningRU, ReleaseUnitMember owningRUMember, ZipInputStream zipIn, ZipEntry ent, ContainingException errors)
    {
        // Unlike the product scripts config, packed resources are accepted here.
        if (!super.configure(sourceBundlePath, owningRU, owningRUMember, zipIn, ent, errors))
            return false;

        // Only an entry whose name ends with the instantiated-properties file name is read. Any
        // other entry returns true and leaves configProps unchanged.
        if (ent.getName().endsWith(TPCLShellConfig.SHELL_INSTANTIATED_PROPERTIES))
        {
            // Load properties
            configProps = new Properties();
            try
            {
                // ZipInputStream signals end of stream at the end of the current entry, so only
                // this entry's bytes are read. The stream is not closed here.
                configProps.load(zipIn);
            }
            catch (Exception ex)
            {
                // Failed to load properties
                errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_INVALID_PROPS, new Object[]{ent.getName(), sourceBundlePath}, ex));
                // The error records the entry name rather than a file path, since there is no
                // unpacked file.
                return false;
            }
        }
        return true;
    }
}
