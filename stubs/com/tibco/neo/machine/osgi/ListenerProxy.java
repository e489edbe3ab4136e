/*
 * Stand-in for the TIBCO library type com.tibco.neo.machine.osgi.ListenerProxy,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.machine.osgi;

/**
 * A listener to an {@link OSGiLauncher}; the stand-in calls none.
 */
public interface ListenerProxy {
}
