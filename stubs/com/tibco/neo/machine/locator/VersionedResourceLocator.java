/*
 * Stand-in for the TIBCO library class com.tibco.neo.machine.locator.VersionedResourceLocator,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.machine.locator;

import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.model.types.VersionNumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Finds the resources that the member bundles of the installed release units
 * ship under <code>META-INF/&lt;type&gt;/&lt;name&gt;/&lt;version&gt;/</code>.
 */
public abstract class VersionedResourceLocator<T extends GenericResourceConfig> {

	/**
	 * Configures a resource for every name and version folder found in the
	 * member bundles (unpacked folders and jars; missing files are skipped).
	 * 
	 * @param insts the installations to search
	 * @return the configs whose configure calls all succeeded
	 * @throws ContainingException holding the errors the configs reported
	 */
	public List<T> getResourceConfigs(List<TIBCOInstallation> insts) throws ContainingException {
		String typePath = "META-INF/" + getResourceLocatorTypeName() + '/'; //$NON-NLS-1$
		ContainingException errors = new ContainingException("Errors reading the " //$NON-NLS-1$
				+ getResourceLocatorTypeName() + " resources:"); //$NON-NLS-1$
		List<T> result = new ArrayList<T>();
		for (TIBCOInstallation inst : insts) {
			for (ReleaseUnit ru : inst.getReleaseUnits()) {
				for (Object memberObject : ru.getMemberBundles()) {
					ReleaseUnitMember member = (ReleaseUnitMember) memberObject;
					File bundle = member.getLocation() == null ? null : new File(member.getLocation());
					if (bundle == null || !bundle.exists()) {
						continue;
					}
					if (bundle.isDirectory()) {
						searchFolder(bundle, new File(bundle, typePath), ru, member, errors, result);
					} else {
						searchJar(bundle, typePath, ru, member, errors, result);
					}
				}
			}
		}
		if (errors.getChildCount() > 0) {
			throw errors;
		}
		return result;
	}

	private void searchFolder(File bundle, File typeFolder, ReleaseUnit ru, ReleaseUnitMember member, ContainingException errors, List<T> result) {
		for (File nameFolder : sortedFolders(typeFolder)) {
			for (File versionFolder : sortedFolders(nameFolder)) {
				VersionNumber version = parseVersion(versionFolder.getName());
				if (version != null && acceptEntry(ru, member, nameFolder.getName(), version)) {
					T config = createResource(nameFolder.getName(), version);
					if (config.configure(bundle.getAbsolutePath(), ru, member, versionFolder, errors)) {
						result.add(config);
					}
				}
			}
		}
	}

	private void searchJar(File bundle, String typePath, ReleaseUnit ru, ReleaseUnitMember member, ContainingException errors, List<T> result) {
		Map<String, T> configs = new LinkedHashMap<String, T>();
		Set<String> failed = new HashSet<String>();
		try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(bundle))) {
			for (ZipEntry ent = zipIn.getNextEntry(); ent != null; ent = zipIn.getNextEntry()) {
				String[] parts = ent.getName().startsWith(typePath) ? ent.getName().substring(typePath.length()).split("/", 3) : null; //$NON-NLS-1$
				if (ent.isDirectory() || parts == null || parts.length < 3) {
					continue;
				}
				String key = parts[0] + '/' + parts[1];
				if (!configs.containsKey(key)) {
					VersionNumber version = parseVersion(parts[1]);
					boolean accept = version != null && acceptEntry(ru, member, parts[0], version);
					configs.put(key, accept ? createResource(parts[0], version) : null);
				}
				T config = configs.get(key);
				if (config != null && !config.configure(bundle.getAbsolutePath(), ru, member, zipIn, ent, errors)) {
					failed.add(key);
				}
			}
		} catch (IOException e) {
			errors.addChild(e);
			return;
		}
		for (Map.Entry<String, T> entry : configs.entrySet()) {
			if (entry.getValue() != null && !failed.contains(entry.getKey())) {
				result.add(entry.getValue());
			}
		}
	}

	private static List<File> sortedFolders(File folder) {
		File[] files = folder.listFiles(File::isDirectory);
		if (files == null) {
			return new ArrayList<File>();
		}
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	private static VersionNumber parseVersion(String name) {
		try {
			return new VersionNumber(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * @return the name of the <code>META-INF</code> folder holding this type's resources
	 */
	protected abstract String getResourceLocatorTypeName();

	/**
	 * @return a new, unconfigured resource
	 */
	protected abstract T createResource(String resourceName, VersionNumber resourceVersion);

	/**
	 * @return true to consider the resource (here always)
	 */
	protected boolean acceptEntry(ReleaseUnit owningRU, ReleaseUnitMember owningRUMember, String resourceName, VersionNumber resourceVersion) {
		return true;
	}
}
