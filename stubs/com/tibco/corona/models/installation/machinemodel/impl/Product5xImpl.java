/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel.impl;

import com.tibco.corona.models.installation.machinemodel.Feature5x;
import com.tibco.corona.models.installation.machinemodel.Product5x;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * A plain 5.x product.
 */
public class Product5xImpl extends ReleaseUnitImpl implements Product5x {

	private final EList<Feature5x> features = new BasicEList<Feature5x>();

	public EList<Feature5x> getFeatures() {
		return features;
	}
}
