/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel.impl;

import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;

import java.net.URI;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * A plain installation; toString() is its install home.
 */
public class TIBCOInstallationImpl implements TIBCOInstallation {

	private String description;

	private URI installHome;

	private URI pluginsDirectory;

	private URI featuresDirectory;

	private URI temporaryDirectory;

	private final EList<ReleaseUnit> releaseUnits = new BasicEList<ReleaseUnit>();

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public URI getInstallHome() {
		return installHome;
	}

	public void setInstallHome(URI installHome) {
		this.installHome = installHome;
	}

	public URI getPluginsDirectory() {
		return pluginsDirectory;
	}

	public void setPluginsDirectory(URI pluginsDirectory) {
		this.pluginsDirectory = pluginsDirectory;
	}

	public URI getFeaturesDirectory() {
		return featuresDirectory;
	}

	public void setFeaturesDirectory(URI featuresDirectory) {
		this.featuresDirectory = featuresDirectory;
	}

	public URI getTemporaryDirectory() {
		return temporaryDirectory;
	}

	public void setTemporaryDirectory(URI temporaryDirectory) {
		this.temporaryDirectory = temporaryDirectory;
	}

	public EList<ReleaseUnit> getReleaseUnits() {
		return releaseUnits;
	}

	@Override
	public String toString() {
		return String.valueOf(installHome);
	}
}
