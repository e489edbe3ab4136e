/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel;

import java.net.URI;

import org.eclipse.emf.common.util.EList;

/**
 * A feature of a 5.x product.
 */
public interface Feature5x {

	URI getLocation();

	void setLocation(URI location);

	EList<Component5x> getComponents();
}
