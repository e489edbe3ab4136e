/* Stand-in for the TIBCO library com.tibco.neo.machine.utilities (not served by any registry): written from its callers in this project. */
package com.tibco.neo.machine.utilities;

/**
 * A context that holds resources until it is destroyed.
 */
public interface Context {

	/** Releases the context's resources; later calls do nothing. */
	void destroy();

	boolean isDestroyed();
}
