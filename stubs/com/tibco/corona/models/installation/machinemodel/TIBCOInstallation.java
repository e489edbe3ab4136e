/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel;

import java.net.URI;

import org.eclipse.emf.common.util.EList;

/**
 * An installation: its folders and release units.
 */
public interface TIBCOInstallation {

	String getDescription();

	void setDescription(String description);

	URI getInstallHome();

	void setInstallHome(URI installHome);

	URI getPluginsDirectory();

	void setPluginsDirectory(URI pluginsDirectory);

	URI getFeaturesDirectory();

	void setFeaturesDirectory(URI featuresDirectory);

	URI getTemporaryDirectory();

	void setTemporaryDirectory(URI temporaryDirectory);

	EList<ReleaseUnit> getReleaseUnits();
}
