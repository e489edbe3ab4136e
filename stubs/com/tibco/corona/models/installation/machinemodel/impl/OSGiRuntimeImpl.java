/* Stand-in for the TIBCO library machine model (not served by any registry): written from its callers in this project. */
package com.tibco.corona.models.installation.machinemodel.impl;

import com.tibco.corona.models.installation.machinemodel.OSGiRuntime;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;

/**
 * A plain OSGi runtime.
 */
public class OSGiRuntimeImpl extends RuntimeImpl implements OSGiRuntime {

	private final EList<ReleaseUnitMember> releaseUnitMembers = new BasicEList<ReleaseUnitMember>();

	private final EList<ReleaseUnitMember> frameworkMembers = new BasicEList<ReleaseUnitMember>();

	private final EMap<String, String> frameworkProperties = new BasicEMap<String, String>();

	public EList<ReleaseUnitMember> getReleaseUnitMembers() {
		return releaseUnitMembers;
	}

	public EList<ReleaseUnitMember> getFrameworkMembers() {
		return frameworkMembers;
	}

	public EMap<String, String> getFrameworkProperties() {
		return frameworkProperties;
	}
}
