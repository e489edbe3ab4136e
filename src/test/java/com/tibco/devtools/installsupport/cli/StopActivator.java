package com.tibco.devtools.installsupport.cli;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of the test bundle that {@link LaunchOSGiTest} packs: records that it ran in the
 * system property {@link #RAN}, then stops the framework from another thread once it is active.
 */
public class StopActivator implements BundleActivator {

	/** The system property set to the bundle's symbolic name when the activator starts. */
	public static final String RAN = "stop.activator.ran";

	public void start(BundleContext context) {
		System.setProperty(RAN, context.getBundle().getSymbolicName());
		// The framework is still starting while start runs, so a separate thread polls bundle 0
		// for ACTIVE up to 1000 × 10 ms, about 10 s, and then calls stop whether or not it became
		// active.
		Bundle framework = context.getBundle(0);
		new Thread(() -> {
			try {
				for (int i = 0; i < 1000 && framework.getState() != Bundle.ACTIVE; i++) {
					Thread.sleep(10);
				}
				framework.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	public void stop(BundleContext context) {
	}
}
