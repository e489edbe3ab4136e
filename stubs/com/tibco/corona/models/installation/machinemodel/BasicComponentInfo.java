/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel;

import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

import java.net.URI;

/**
 * A component with an id, a version and a location.
 */
public interface BasicComponentInfo {

	ComponentID getComponentID();

	void setComponentID(ComponentID componentID);

	VersionNumber getVersion();

	void setVersion(VersionNumber version);

	URI getLocation();

	void setLocation(URI location);
}
