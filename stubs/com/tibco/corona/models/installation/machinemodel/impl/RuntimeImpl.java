/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel.impl;

import com.tibco.corona.models.installation.machinemodel.Runtime;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.neo.model.types.VersionNumber;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * A plain runtime.
 */
public class RuntimeImpl implements Runtime {

	private String name;

	private VersionNumber version;

	private final EList<TIBCOInstallation> installations = new BasicEList<TIBCOInstallation>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public VersionNumber getVersion() {
		return version;
	}

	public void setVersion(VersionNumber version) {
		this.version = version;
	}

	public EList<TIBCOInstallation> getInstallations() {
		return installations;
	}
}
