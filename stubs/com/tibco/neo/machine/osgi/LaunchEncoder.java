/*
 * Stand-in for the TIBCO library class com.tibco.neo.machine.osgi.LaunchEncoder,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.machine.osgi;

import com.tibco.corona.models.installation.machinemodel.OSGiRuntime;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns an OSGi runtime of the machine model into the launch parameters of an
 * {@link OSGiLauncher}: a serializable map of plain Java types.
 */
public class LaunchEncoder {

	/** Key of the runtime's name (String). */
	public static final String NAME = "name"; //$NON-NLS-1$
	/** Key of the runtime's version (String, or null). */
	public static final String VERSION = "version"; //$NON-NLS-1$
	/** Key of the bundle locations to install and start, in order (List of URI Strings). */
	public static final String BUNDLES = "bundles"; //$NON-NLS-1$
	/** Key of the framework properties (Map of String to String). */
	public static final String FRAMEWORK_PROPERTIES = "frameworkProperties"; //$NON-NLS-1$

	/**
	 * @param runtime the OSGi runtime
	 * @return its launch parameters
	 */
	public static Map<String, Object> encode(OSGiRuntime runtime) {
		List<String> bundles = new ArrayList<String>();
		for (ReleaseUnitMember member : runtime.getReleaseUnitMembers()) {
			bundles.add(member.getLocation().toString());
		}
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(NAME, runtime.getName());
		parameters.put(VERSION, runtime.getVersion() == null ? null : runtime.getVersion().toString());
		parameters.put(BUNDLES, bundles);
		parameters.put(FRAMEWORK_PROPERTIES, new HashMap<String, String>(runtime.getFrameworkProperties().map()));
		return parameters;
	}
}
