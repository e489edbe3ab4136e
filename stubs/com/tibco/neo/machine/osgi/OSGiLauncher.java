/*
 * Stand-in for the TIBCO library class com.tibco.neo.machine.osgi.OSGiLauncher,
 * which no registry serves: written from its callers in this project. It hands
 * on to the Apache Felix framework.
 */
package com.tibco.neo.machine.osgi;

import com.tibco.neo.util.FileUtils;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Runs an OSGi framework (Apache Felix) from the launch parameters of {@link LaunchEncoder}.
 */
public class OSGiLauncher {

	private boolean destroyOnExit;
	private Felix framework;
	private File storage;

	/**
	 * @param destroyOnExit true to stop the framework when the VM exits
	 */
	public void setDestroyOnExit(boolean destroyOnExit) {
		this.destroyOnExit = destroyOnExit;
	}

	/**
	 * Starts a framework with the framework properties and a fresh temporary
	 * storage folder, then installs and starts the bundles (fragments are only installed).
	 * 
	 * @param parameters the launch parameters (keys in {@link LaunchEncoder})
	 * @param listeners not called by the stand-in
	 * @throws Exception if the framework or a bundle fails to install or start
	 */
	public void start(Map<String, Object> parameters, ListenerProxy[] listeners) throws Exception {
		Map<String, Object> config = new HashMap<String, Object>();
		Map<?, ?> properties = (Map<?, ?>) parameters.get(LaunchEncoder.FRAMEWORK_PROPERTIES);
		if (properties != null) {
			for (Map.Entry<?, ?> entry : properties.entrySet()) {
				config.put(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
		storage = Files.createTempDirectory("osgi-storage").toFile(); //$NON-NLS-1$
		config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
		framework = new Felix(config);
		try {
			framework.start();
			if (destroyOnExit) {
				final Felix stopping = framework;
				Runtime.getRuntime().addShutdownHook(new Thread() {
					@Override
					public void run() {
						try {
							stopping.stop();
							stopping.waitForStop(10000);
						} catch (Exception e) {
							// the VM is exiting anyway
						}
					}
				});
			}
			BundleContext context = framework.getBundleContext();
			List<Bundle> bundles = new ArrayList<Bundle>();
			List<?> locations = (List<?>) parameters.get(LaunchEncoder.BUNDLES);
			if (locations != null) {
				for (Object location : locations) {
					bundles.add(context.installBundle(toInstallLocation(String.valueOf(location))));
				}
			}
			for (Bundle bundle : bundles) {
				if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
					bundle.start();
				}
			}
		} catch (Exception e) {
			framework.stop();
			waitForStop(0);
			throw e;
		}
	}

	/**
	 * An unpacked bundle folder is installed by reference.
	 */
	private static String toInstallLocation(String location) {
		if (location.startsWith("file:") && new File(URI.create(location)).isDirectory()) { //$NON-NLS-1$
			return "reference:" + location; //$NON-NLS-1$
		}
		return location;
	}

	/**
	 * Waits until the framework stops, then removes its storage folder.
	 * 
	 * @param timeout the longest wait in milliseconds; 0 (what the callers pass) waits until it has stopped
	 * @throws InterruptedException if the wait is interrupted
	 */
	public void waitForStop(long timeout) throws InterruptedException {
		framework.waitForStop(timeout);
		FileUtils.removeAll(storage);
	}
}
