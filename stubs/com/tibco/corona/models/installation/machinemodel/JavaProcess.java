/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel;

import org.eclipse.emf.common.util.EMap;

/**
 * A Java process.
 */
public interface JavaProcess extends OSProcess {

	EMap<String, String> getSystemProperties();
}
