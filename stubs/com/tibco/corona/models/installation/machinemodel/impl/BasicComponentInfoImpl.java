/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel.impl;

import com.tibco.corona.models.installation.machinemodel.BasicComponentInfo;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

import java.net.URI;

/**
 * The id, version and location shared by release units and their members.
 */
public abstract class BasicComponentInfoImpl implements BasicComponentInfo {

	private ComponentID componentID;

	private VersionNumber version;

	private URI location;

	public ComponentID getComponentID() {
		return componentID;
	}

	public void setComponentID(ComponentID componentID) {
		this.componentID = componentID;
	}

	public VersionNumber getVersion() {
		return version;
	}

	public void setVersion(VersionNumber version) {
		this.version = version;
	}

	public URI getLocation() {
		return location;
	}

	public void setLocation(URI location) {
		this.location = location;
	}

	@Override
	public String toString() {
		return componentID + ":" + version; //$NON-NLS-1$
	}
}
