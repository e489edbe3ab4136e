/*
 * Finds class-path metadata resources of a fixed locator type through the generic versioned
 * locator and builds a ClassPathConfig for each resource name and version it reports. When
 * constructed with a type and version, it accepts only entries that match both.
 */
package com.tibco.devtools.installsupport.commands.classpath;

import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.neo.machine.locator.VersionedResourceLocator;
import com.tibco.neo.model.types.VersionNumber;

public class ClassPathMetaDataLocator
	extends VersionedResourceLocator<ClassPathConfig>
{

	private String configType;
	private VersionNumber configTypeVersion;
	private static final String CLASS_PATH_META_DATA_LOCATOR_TYPE = "com.tibco.amf.ant.classpath.metadata";

	public ClassPathMetaDataLocator()
	{
		
	}
	
	public ClassPathMetaDataLocator(
		String configType,
		VersionNumber configTypeVersion)
	{
		this.configType = configType;
		this.configTypeVersion = configTypeVersion;
	}
	
	protected String getResourceLocatorTypeName()
	{
		return CLASS_PATH_META_DATA_LOCATOR_TYPE;
	}

	@Override
	protected ClassPathConfig createResource(
		String resourceName,
		VersionNumber resourceVersion)
	{
		return new ClassPathConfig(resourceName, resourceVersion);
	}

	protected boolean acceptEntry(
		ReleaseUnit owningRU,
		ReleaseUnitMember owningRUMember,
		String resourceName,
		VersionNumber resourceVersion)
	{
		// With the no-argument constructor configType is null, so every entry is accepted;
		// configTypeVersion is compared only when configType is set.
		if(configType != null && (!configType.equals(resourceName) || !configTypeVersion.equals(resourceVersion)))
		{
			return false;
		}
		return true;
	}

}
