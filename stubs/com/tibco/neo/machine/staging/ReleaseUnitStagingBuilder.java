/*
 * Stand-in for the TIBCO library class com.tibco.neo.machine.staging.ReleaseUnitStagingBuilder,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.machine.staging;

import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes release units into a staging zip.
 */
public class ReleaseUnitStagingBuilder {

	/**
	 * Writes a zip holding each release unit's feature (folder or jar) under
	 * <code>features/</code> and each member bundle under <code>plugins/</code>, each once.
	 * 
	 * @param zipFile the zip to write
	 * @param releaseUnits the release units
	 * @throws IOException when writing fails or a feature or bundle file is missing (no zip is left)
	 */
	public void createStagingArea(File zipFile, List<ReleaseUnit> releaseUnits) throws IOException {
		Set<String> added = new HashSet<String>();
		zipFile.getAbsoluteFile().getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (ReleaseUnit ru : releaseUnits) {
				add(out, "features/", ru.getLocation(), added); //$NON-NLS-1$
				for (Object member : ru.getMemberBundles()) {
					add(out, "plugins/", ((ReleaseUnitMember) member).getLocation(), added); //$NON-NLS-1$
				}
			}
		} catch (IOException | RuntimeException e) {
			zipFile.delete();
			throw e;
		}
	}

	private static void add(ZipOutputStream out, String folder, URI location, Set<String> added) throws IOException {
		File file = location == null ? null : new File(location);
		if (file == null || !file.exists()) {
			throw new FileNotFoundException("No such file: " + location); //$NON-NLS-1$
		}
		addFile(out, folder + file.getName(), file, added);
	}

	private static void addFile(ZipOutputStream out, String name, File file, Set<String> added) throws IOException {
		if (!added.add(name)) {
			return;
		}
		if (file.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + '/'));
			out.closeEntry();
			File[] children = file.listFiles();
			Arrays.sort(children);
			for (File child : children) {
				addFile(out, name + '/' + child.getName(), child, added);
			}
		} else {
			out.putNextEntry(new ZipEntry(name));
			Files.copy(file.toPath(), out);
			out.closeEntry();
		}
	}
}
