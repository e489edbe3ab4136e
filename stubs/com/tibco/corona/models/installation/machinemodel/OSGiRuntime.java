/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;

/**
 * An OSGi runtime: references to members held by the installations, and the
 * framework properties.
 */
public interface OSGiRuntime extends Runtime {

	EList<ReleaseUnitMember> getReleaseUnitMembers();

	EList<ReleaseUnitMember> getFrameworkMembers();

	EMap<String, String> getFrameworkProperties();
}
