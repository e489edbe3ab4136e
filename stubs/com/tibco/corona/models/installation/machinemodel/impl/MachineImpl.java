/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel.impl;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.OSProcess;
import com.tibco.corona.models.installation.machinemodel.Runtime;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * A plain machine.
 */
public class MachineImpl implements Machine {

	private String name;

	private String description;

	private String osName;

	private String osVersion;

	private String arch;

	private final EList<TIBCOInstallation> installations = new BasicEList<TIBCOInstallation>();

	private final EList<Runtime> runtimes = new BasicEList<Runtime>();

	private final EList<OSProcess> osProcesses = new BasicEList<OSProcess>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getArch() {
		return arch;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	public EList<TIBCOInstallation> getInstallations() {
		return installations;
	}

	public EList<Runtime> getRuntimes() {
		return runtimes;
	}

	public EList<OSProcess> getOsProcesses() {
		return osProcesses;
	}
}
