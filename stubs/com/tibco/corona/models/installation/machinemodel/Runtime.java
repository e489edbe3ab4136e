/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel;

import com.tibco.neo.model.types.VersionNumber;

import org.eclipse.emf.common.util.EList;

/**
 * A runtime of the machine; the version may be null.
 */
public interface Runtime {

	String getName();

	void setName(String name);

	VersionNumber getVersion();

	void setVersion(VersionNumber version);

	EList<TIBCOInstallation> getInstallations();
}
