/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel.impl;

import com.tibco.corona.models.installation.machinemodel.JavaProcess;

import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;

/**
 * A plain Java process.
 */
public class JavaProcessImpl extends OSProcessImpl implements JavaProcess {

	private final EMap<String, String> systemProperties = new BasicEMap<String, String>();

	public EMap<String, String> getSystemProperties() {
		return systemProperties;
	}
}
