/*
 * Stand-in for the TIBCO library class com.tibco.neo.model.types.ComponentVersionInfo,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.model.types;

/**
 * A component id with a version: <code>id:version</code>. Without a version
 * any version is meant.
 */
public class ComponentVersionInfo {

	private final ComponentID componentID;

	private final VersionNumber version;

	/**
	 * @param info <code>id:version</code> or <code>id</code>
	 * @throws IllegalArgumentException if the id or the version is invalid
	 */
	public ComponentVersionInfo(String info) {
		int colon = info.indexOf(':');
		componentID = new ComponentID(colon < 0 ? info : info.substring(0, colon));
		version = colon < 0 ? null : new VersionNumber(info.substring(colon + 1));
	}

	public ComponentVersionInfo(ComponentID componentID, VersionNumber version) {
		this.componentID = componentID;
		this.version = version;
	}

	public ComponentID getComponentID() {
		return componentID;
	}

	/**
	 * @return the version, null for any
	 */
	public VersionNumber getVersion() {
		return version;
	}

	public static String toString(ComponentID id, VersionNumber version) {
		return version == null ? id.toString() : id + ":" + version; //$NON-NLS-1$
	}

	@Override
	public String toString() {
		return toString(componentID, version);
	}
}
