/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;

/**
 * An OS process that runs runtimes.
 */
public interface OSProcess {

	String getName();

	void setName(String name);

	EList<Runtime> getRuntimes();

	EMap<String, String> getEnvironmentProperties();

	EList<String> getCommandLineArgs();
}
