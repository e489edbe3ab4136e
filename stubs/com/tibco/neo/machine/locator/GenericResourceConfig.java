/*
 * Stand-in for the TIBCO library class com.tibco.neo.machine.locator.GenericResourceConfig,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.machine.locator;

import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.neo.exception.ContainingException;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Base of the resource configs that a {@link VersionedResourceLocator} finds.
 */
public abstract class GenericResourceConfig {

	/**
	 * Configures the resource from its folder in an unpacked bundle.
	 * 
	 * @return true if configured (here always)
	 */
	public boolean configure(String sourceBundlePath, ReleaseUnit owningRU, ReleaseUnitMember owningRUMember, File resourceRoot,
			ContainingException errors) {
		return true;
	}

	/**
	 * Configures the resource from one entry of its folder in a bundle jar;
	 * <code>zipIn</code> is positioned at that entry.
	 * 
	 * @return true if configured (here always)
	 */
	public boolean configure(String sourceBundlePath, ReleaseUnit owningRU, ReleaseUnitMember owningRUMember, ZipInputStream zipIn,
			ZipEntry ent, ContainingException errors) {
		return true;
	}
}
