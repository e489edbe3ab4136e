/*
 * Stand-in for the TIBCO library class com.tibco.neo.model.types.ComponentVersionRangeInfo,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.model.types;

/**
 * A component id with a version range: <code>id:range</code>.
 */
public class ComponentVersionRangeInfo {

	private final ComponentID componentID;

	private final VersionNumberRange versionRange;

	/**
	 * @param info <code>id:range</code>
	 * @throws IllegalArgumentException if the id or the range is invalid
	 */
	public ComponentVersionRangeInfo(String info) {
		int colon = info.indexOf(':');
		if (colon < 0) {
			throw new IllegalArgumentException("Missing version range: " + info); //$NON-NLS-1$
		}
		componentID = new ComponentID(info.substring(0, colon));
		versionRange = new VersionNumberRange(info.substring(colon + 1));
	}

	public ComponentID getComponentID() {
		return componentID;
	}

	public VersionNumberRange getVersionRange() {
		return versionRange;
	}

	public static String toString(ComponentID id, VersionNumberRange range) {
		return id + ":" + range; //$NON-NLS-1$
	}
}
