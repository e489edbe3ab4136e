/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel;

import org.eclipse.emf.common.util.EList;

/**
 * The machine: its installations, runtimes and OS processes.
 */
public interface Machine {

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);

	String getOsName();

	void setOsName(String osName);

	String getOsVersion();

	void setOsVersion(String osVersion);

	String getArch();

	void setArch(String arch);

	EList<TIBCOInstallation> getInstallations();

	EList<Runtime> getRuntimes();

	EList<OSProcess> getOsProcesses();
}
