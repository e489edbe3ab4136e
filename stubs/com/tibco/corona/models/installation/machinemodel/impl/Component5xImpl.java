/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel.impl;

import com.tibco.corona.models.installation.machinemodel.Component5x;

import java.net.URI;

/**
 * A plain 5.x component.
 */
public class Component5xImpl implements Component5x {

	private URI location;

	public URI getLocation() {
		return location;
	}

	public void setLocation(URI location) {
		this.location = location;
	}
}
