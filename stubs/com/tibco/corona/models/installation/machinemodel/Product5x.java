/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel;

import org.eclipse.emf.common.util.EList;

/**
 * A 5.x product release unit.
 */
public interface Product5x extends ReleaseUnit {

	EList<Feature5x> getFeatures();
}
