/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel.impl;

import com.tibco.corona.models.installation.machinemodel.Component5x;
import com.tibco.corona.models.installation.machinemodel.Feature5x;

import java.net.URI;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * A plain 5.x feature.
 */
public class Feature5xImpl implements Feature5x {

	private URI location;

	private final EList<Component5x> components = new BasicEList<Component5x>();

	public URI getLocation() {
		return location;
	}

	public void setLocation(URI location) {
		this.location = location;
	}

	public EList<Component5x> getComponents() {
		return components;
	}
}
