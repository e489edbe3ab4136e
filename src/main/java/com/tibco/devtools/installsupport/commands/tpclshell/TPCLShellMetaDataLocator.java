package com.tibco.devtools.installsupport.commands.tpclshell;

import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.neo.machine.locator.VersionedResourceLocator;
import com.tibco.neo.model.types.VersionNumber;

public class TPCLShellMetaDataLocator extends VersionedResourceLocator<TPCLShellConfig> {

	private static final String TPCL_SHELL_META_DATA_LOCATOR_TYPE = "com.tibco.amx.thirdparty.shell";
	private String shellTypeSuffix;
	
	public TPCLShellMetaDataLocator() {
		
	}
	
	public TPCLShellMetaDataLocator(String shellType) {
		// For example, "java" becomes ".java". This matches "x.shell.java" but not "x.shelljava",
		// the same last-dot rule used by TPCLShellConfig.getType.
		shellTypeSuffix = '.' + shellType;
	}

	protected String	getResourceLocatorTypeName() {
		return TPCL_SHELL_META_DATA_LOCATOR_TYPE;
	}
	
	/**
	 * @return A new resource of the type expected by this metadata locator.
	 */
	@Override
	protected TPCLShellConfig	createResource(String resourceName, VersionNumber resourceVersion) {
		return new TPCLShellConfig(resourceName, resourceVersion);
	}
	
	/**
	 * If a specific shell type has been specified in the constructor, then this checks with the shell type name
	 * to confirm that the shell type name is in the config file entry name.  If not, then we skip it and return false.
	 * If a type name was not indicated in the constructor, then we assume that we need to accept the entry.
	 * We return true in this case.
	 */
	protected boolean acceptEntry(ReleaseUnit owningRU,
			  			  		ReleaseUnitMember owningRUMember,
			  			  		String resourceName,
			  			  		VersionNumber resourceVersion) {
		
		// With the no-argument constructor the suffix is null, and every entry is accepted.
		if ((shellTypeSuffix != null) && !resourceName.endsWith(shellTypeSuffix)) {
			return false;
		}
		
		return true;
	}
}
