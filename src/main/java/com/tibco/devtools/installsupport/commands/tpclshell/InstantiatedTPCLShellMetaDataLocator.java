package com.tibco.devtools.installsupport.commands.tpclshell;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.locator.VersionedResourceLocator;
import com.tibco.neo.model.types.VersionNumber;
import com.tibco.neo.model.types.VersionNumberRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Locator for instantiated third-party shell meta data.
 */
public class InstantiatedTPCLShellMetaDataLocator extends VersionedResourceLocator<InstantiatedTPCLShellConfig>
{
    /**
     * Name for the installed shell metadata locator.
     */
    public static final String INSTANTIATED_TPCL_SHELL_META_DATA_LOCATOR_TYPE = "com.tibco.amx.instantiated.thirdparty.shell";

    /**
     * A <code>.</code> followed by the matching shell type suffix. Used to 
     * filter shells by shell type.
     */
    private String shellTypeSuffix;

    /**
     * Searches the given machine's installation set to find a set of 
     * instantiated third-party shell configs. A shell config matches if 
     * its type, version and properties all meet the given criteria.
     * @param  machine            the machine instance to scan
     * @param  shellType          the type name of the (sub-class) shell to look for -- <code>null</code> means any shell 
     * @param  shellVersionRange  the version range for acceptable shells -- <code>null</code> means any shell
     * @param  matchProperties    a map of key/value properties a shell must have to match -- you can use "*" to mean any value; <code>null</code> would means any shell
     * @return a list of shell config instances that represent matching shells
     * @throws BaseException if an error occurred
     */
    public static List<InstantiatedTPCLShellConfig> lookupInstantiatedShells(Machine machine, String shellType, 
        VersionNumberRange shellVersionRange, Map<String,String> matchProperties) 
        throws BaseException
    {
        // This gathers the machine's installations and hands off to the list-based lookup.
        List<TIBCOInstallation> insts = machine.getInstallations();
        return lookupInstantiatedShells(insts, shellType, shellVersionRange, matchProperties);
    }

    /**
     * Searches the given installation set to find a set of 
     * instantiated third-party shell configs. A shell config matches if 
     * its type, version and properties all meet the given criteria.
     * @param  insts              the installation set to scan
     * @param  shellType          the type name of the (sub-class) shell to look for -- <code>null</code> means any shell 
     * @param  shellVersionRange  the version range for acceptable shells -- <code>null</code> means any shell
     * @param  matchProperties    a map of key/value properties a shell must have to match -- you can use "*" to mean any value; <code>null</code> would means any shell
     * @return a list of shell config instances that represent matching shells
     * @throws BaseException if an error occurred
     */
    public static List<InstantiatedTPCLShellConfig> lookupInstantiatedShells(List<TIBCOInstallation> insts, String shellType, 
        VersionNumberRange shellVersionRange, Map<String,String> matchProperties) 
        throws BaseException
    {
        List<InstantiatedTPCLShellConfig> results = new ArrayList<InstantiatedTPCLShellConfig>();

        // Create locator

        InstantiatedTPCLShellMetaDataLocator locator = null;
        // A null type uses the unfiltered constructor. Passing null to the typed constructor would
        // build the suffix ".null" and match almost nothing.
        if (shellType == null)
            locator = new InstantiatedTPCLShellMetaDataLocator();
        else
            locator = new InstantiatedTPCLShellMetaDataLocator(shellType);

        // Find configs

        for (InstantiatedTPCLShellConfig config : locator.getResourceConfigs(insts))
        {
            // If performing a version range check ...

            if (shellVersionRange != null)
            {
                // Filter this shell based on version

                if (!shellVersionRange.includes(config.getVersion()))
                    continue;
            }

            // If performing properties check ...

            Properties shellProps = config.getProperties();
            // A null or empty match map applies no property filter, so every shell that passed the
            // version check is accepted.
            if ((matchProperties != null) && (matchProperties.size() != 0))
            {
                // If the number of matched properties is the same as the 
                // input property list length, this instance is a match

                int matchCount = 0;
                // Each key is counted at most once, so a count equal to the map size means every
                // key matched.
                for (Map.Entry<String,String> ent : matchProperties.entrySet())
                {
                    // A key missing from the shell's properties never counts, even when the wanted
                    // value is "*". For example, {a=*, b=1} matches a=x,b=1 but not b=1 alone.
                    String propVal = shellProps.getProperty(ent.getKey());
                    if (propVal != null)
                    {
                        if (ent.getValue().equals("*"))
                            matchCount++;
                        else if (propVal.equals(ent.getValue()))
                            matchCount++;
                    }
                }
                // A shell is added only when every requested key matched.
                if (matchCount == matchProperties.size())
                    results.add(config);
            }
            else
            {
                // No match props, so this is a match
                results.add(config);
            }
        }
        // The results keep the order in which the locator returned the configs. An empty list
        // means nothing matched.
        return results;
    }

    /**
     * Creates instance. Does not filter installed shells based on type.
     */
    public InstantiatedTPCLShellMetaDataLocator()
    {
    }

    /**
     * Creates instance to search for a given shell type.
     */
    public InstantiatedTPCLShellMetaDataLocator(String shellType)
    {
        // The leading dot stops partial-word matches. For example, type "foo" gives ".foo", which
        // accepts "x.foo" but rejects "xfoo".
        this.shellTypeSuffix = ('.' + shellType);
    }

    /**
     * Gets the resource locator's type name.
     * @return the resource locator type name
     */
    protected String getResourceLocatorTypeName()
    {
        return INSTANTIATED_TPCL_SHELL_META_DATA_LOCATOR_TYPE;
    }

    /**
     * Creates an instance of a resource config metadata for the given 
     * name and version.
     * @param  resourceName     the resource name
     * @param  resourceVersion  the resource version
     * @return a resource config metadata
     */
    @Override
    protected InstantiatedTPCLShellConfig createResource(String resourceName, VersionNumber resourceVersion)
    {
        // This returns a config with only a name and version. Its properties are loaded later by
        // configure().
        return new InstantiatedTPCLShellConfig(resourceName, resourceVersion);
    }

    /**
     * Constrains which resources will be considered during the search, 
     * based on the shell type suffix.
     * @param  owningRU        the TIBCO installation's owning release unit
     * @param  owningRUMember  the owning release unit's owning member
     * @param  resourceName    the resource name
     * @param  resourceVersion the embedded resource version
     * @return <code>true</code> if the resource should be considered; 
     *         <code>false</code>if the resource should be skipped
     */
    protected boolean acceptEntry(ReleaseUnit owningRU, ReleaseUnitMember owningRUMember, String resourceName, VersionNumber resourceVersion)
    {
        // A null suffix means the locator was built without a type, so every resource is accepted.
        if (shellTypeSuffix != null)
        {
            // Filter based on shell type 

            if (!resourceName.endsWith(shellTypeSuffix))
                return false;
        }
        return true;
    }
}
