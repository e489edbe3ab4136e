/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel.impl;

import com.tibco.corona.models.installation.machinemodel.OSProcess;
import com.tibco.corona.models.installation.machinemodel.Runtime;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;

/**
 * A plain OS process.
 */
public class OSProcessImpl implements OSProcess {

	private String name;

	private final EList<Runtime> runtimes = new BasicEList<Runtime>();

	private final EMap<String, String> environmentProperties = new BasicEMap<String, String>();

	private final EList<String> commandLineArgs = new BasicEList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public EList<Runtime> getRuntimes() {
		return runtimes;
	}

	public EMap<String, String> getEnvironmentProperties() {
		return environmentProperties;
	}

	public EList<String> getCommandLineArgs() {
		return commandLineArgs;
	}
}
