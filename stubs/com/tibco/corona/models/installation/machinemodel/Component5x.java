/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel;

import java.net.URI;

/**
 * A component of a 5.x feature.
 */
public interface Component5x {

	URI getLocation();

	void setLocation(URI location);
}
