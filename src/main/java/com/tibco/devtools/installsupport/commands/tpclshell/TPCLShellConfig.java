package com.tibco.devtools.installsupport.commands.tpclshell;

import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.machine.locator.GenericResourceConfig;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;
import com.tibco.neo.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Accesses a manifest and other configuration information of a third party shell, read either
 * from a directory or from a .zip file.
 */
public class TPCLShellConfig extends GenericResourceConfig {

	private String 							name;
	private VersionNumber					version;
	// Initialized from the name, lazily.
	private String							type;
	private ComponentID						ruID; // Lazy-read
	private VersionNumber					ruVersion;  // Lazy-read
	private String[]						classNames; // Lazy-read
	private Properties						configProps;
	private Properties						instantiatedShellProperties;
	private byte[]							shellManifest;
	
	private static final String CLASS_NAMES_PROP = "shell.class.names";
	private static final String CONFIG_PROP_FILE = "shell.properties";
	private static final String FOLDER_LOC_INSTRS_PROP = "shell.folder.location.instructions";
	private static final String MANIFEST_FILE_NAME = "MANIFEST.MF";
	private static final String RU_ID_PROP = "shell.ru.id";
	private static final String RU_VERSION_PROP = "shell.ru.version";
	private static final String RU_DISPLAY_NAME_PROP = "shell.ru.name";
	private static final String RU_DESC_PROP = "shell.ru.desc";
	private static final String VENDOR_PROP = "shell.vendor.name";
	
	public static final String SHELL_INSTANTIATED_PROPERTIES = "shell.instantiated.properties";
	
	public TPCLShellConfig(String name, VersionNumber version) {
		this.name = name;
		this.version = version;
	}

	/**
	 * @return The name of the shell; its last dot-separated segment is the shell type.
	 */
	public String						getName() { return name; }
	/**
	 * @return The version of the shell within the feature.
	 */
	public VersionNumber				getVersion() { return version; }
	/**
	 * @return A <code>ByteArrayInputStream</code> to the manifest for the shell, or null if no
	 * manifest has been read. */
	public InputStream					getShellManifestStream() { return shellManifest != null ? 
														new ByteArrayInputStream(shellManifest) : null; }
	/**
	 * @return The ID of the RU with which the shell is packaged.
	 */
	public ComponentID					getRUID() {
		// Requires configProps to be loaded first. The parsed value is cached, but if the
		// constructor throws, the field stays null and the next call parses again.
		if (ruID == null) {
			ruID = new ComponentID(configProps.getProperty(RU_ID_PROP));
		}
		return ruID;
	}
	public VersionNumber				getRUVersion() {			
		// Same caching rule as getRUID: a failed parse leaves the field null, so each later call
		// retries it.
		if (ruVersion == null) {
			ruVersion = new VersionNumber(configProps.getProperty(RU_VERSION_PROP));
		}
		return ruVersion;
	}
	public String						getRUDisplayName() { return configProps.getProperty(RU_DISPLAY_NAME_PROP); }
	public String						getRUDescription() { return configProps.getProperty(RU_DESC_PROP); }
	public String						getVendor() { return configProps.getProperty(VENDOR_PROP); }
	
	/**
	 * @return The Properties model of the file defining metdata about the instantiated form of the shell.
	 */
	public Properties					getInstantiatedShellLocatorProperties() { return instantiatedShellProperties; }
	
	/**
	 * @return The type of this shell: the part of the name after the last '.', or an empty string if there is none.
	 */
	public String						getType() { 
		if (type == null) {
			String fullName = getName();
			
			// For example, "a.b.java" gives "java", "nodots" gives "", and "a." also gives ""
			// because nothing follows the last dot.
			int idx = fullName.lastIndexOf('.');
			if (idx == -1) {
				type = "";
			} else {
				type = fullName.substring(idx + 1);
			}
		}
		return type; 
	}
	
	/**
	 * @return The class names considered as installable classes within the shell, read from the
	 * comma-separated class names property.
	 */
	public String[] getClassNames() {
		// An absent or empty property yields an empty array, never null, and that result is
		// cached.
		if (classNames == null) {
			String classNamesValue = configProps.getProperty(CLASS_NAMES_PROP);
			if (classNamesValue == null || classNamesValue.length() == 0) {
				classNames = new String[0];
			} else {
				// Whitespace around commas is dropped, but not at the ends: " a , b,c," gives ["
				// a", "b", "c"]. The trailing empty item is dropped by String.split.
				classNames = classNamesValue.split("\\s*,\\s*");
			} 
		}
		return classNames;
	}
	
	/**
	 * @return The instructions on how to locate the folder of interest on a computer.
	 */
	public String getFolderLocationInstructions() { return configProps.getProperty(FOLDER_LOC_INSTRS_PROP); }
	
	/**
	 * Gathers every problem into one exception and throws only if at least one was added, so
	 * callers see all faults at once.
	 */
	public void validate() throws ContainingException {
		ContainingException errors = new ContainingException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_VALIDATION_ERRORS);
		
		if (getShellManifestStream() == null) { errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_MISSING_MANIFEST)); }
		if (getType().length() == 0) { errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_MISSING_TYPE, new Object[] { getName() })); }
		// This check must come before the property getters, since they all read configProps
		// directly.
		if (configProps == null) {
			errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_MISSING_PROPS));
		} else {			
			try {
				// The raw property is checked first so that an absent id is reported as missing
				// and never reaches the ComponentID constructor. A constructor rejection is
				// reported as invalid instead.
				if (configProps.getProperty(RU_ID_PROP) == null || getRUID() == null) { errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_MISSING_PROP, new Object[] { RU_ID_PROP })); }
			} catch (IllegalArgumentException e) { errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_INVALID_PROP, new Object[] { RU_ID_PROP })); }
			try {
				// There is no raw null check here, so an absent version goes straight into the
				// VersionNumber constructor.
				if (getRUVersion() == null) { errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_MISSING_PROP, new Object[] { RU_VERSION_PROP })); }
			} catch (IllegalArgumentException e) { errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_INVALID_PROP, new Object[] { RU_VERSION_PROP })); }
			if (getRUDisplayName() == null) { errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_MISSING_PROP, new Object[] { RU_DISPLAY_NAME_PROP })); }
			if (getRUDescription() == null) { errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_MISSING_PROP, new Object[] { RU_DESC_PROP })); }
			if (getVendor() == null) { errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_MISSING_PROP, new Object[] { VENDOR_PROP })); }
		}
		
		if (errors.getChildCount() > 0) { throw errors; }
	}

	/**
	 * Reads the bundle information when it is provided in a directory, rather than a ZIP file.
	 *
	 * @param sourceBundlePath The path of the bundle the resource comes from, used in error messages.
	 * @param owningRU The RU that contains this resource.
	 * @param owningRUMember The member of the containing RU that refers to this resource.
	 * @param resourceRoot The directory holding the shell's configuration files.
	 * @param errors A containing exception to which to add any errors that are found.
	 * @return  TRUE if the configuration read properly.  FALSE if not. 
	 */
	@Override
	public boolean	configure(String sourceBundlePath,
							ReleaseUnit owningRU, 
							ReleaseUnitMember owningRUMember,
							File resourceRoot,
							ContainingException errors) {
		// If the base configuration fails, none of the shell files are read.
		if (!super.configure(sourceBundlePath, owningRU, owningRUMember, resourceRoot, errors)) { return false; }
		
		boolean retVal = true;
		
		// Read the shell.properties file into a Java Properties system.
		File propFile = new File(resourceRoot, CONFIG_PROP_FILE);
		// A missing file makes the result false but adds no error, and configProps is not set
		// here, so validate later reports the properties as missing.
		if (!propFile.exists()) {
			retVal = false;
		} else {
			FileInputStream fis = null;
			// Assigned before loading, so a failed load leaves a partly filled Properties in place
			// rather than null.
			configProps = new Properties();
			try {
				fis = new FileInputStream(propFile);
				configProps.load(fis);
			} catch (Exception e) { 
				errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_INVALID_PROPS, new Object[] { propFile.getAbsolutePath(), sourceBundlePath }, e));
				retVal = false;
			} finally { 
				// Close failures are ignored, so they never change the result.
				try { if (fis != null) { fis.close(); } } 
				catch (IOException e) { }
				fis = null; 
			}
		}
		
		// None of the three files returns early, so load errors for all of them are collected in
		// one pass.
		File iPropFile = new File(resourceRoot, SHELL_INSTANTIATED_PROPERTIES);
		if (!iPropFile.exists()) {
			retVal = false;
		} else {
			FileInputStream fis = null;
			instantiatedShellProperties = new Properties();
			try {
				fis = new FileInputStream(iPropFile);
				instantiatedShellProperties.load(fis);
			} catch (Exception e) { 
				errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_INVALID_PROPS, new Object[] { iPropFile.getAbsolutePath(), sourceBundlePath }, e));
				retVal = false;
			} finally { 
				try { if (fis != null) { fis.close(); } } 
				catch (IOException e) { }
				fis = null; 
			}
		}

		// Read the manifest file; it is kept only if everything read properly.
		File manifest =  new File(resourceRoot, MANIFEST_FILE_NAME);
		if (!manifest.exists()) {
			retVal = false;
		} else {
			FileInputStream 		 fis = null;
			ByteArrayOutputStream 	bos = new ByteArrayOutputStream();
			try {
				fis = new FileInputStream(manifest);
				FileUtils.copyStream(fis, bos);
			} catch (Exception e) {
				errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_INVALID_MANIFEST, new Object[] { manifest.getAbsolutePath(), sourceBundlePath }, e));
				retVal = false;
			} finally {
				try { bos.close(); 
					  if (fis != null) { fis.close(); } 
				} catch (IOException e) { }
			}
			
			// retVal covers the earlier properties files too. Any failure there discards the
			// manifest, which validate then reports as missing.
			if (retVal == true) {
				shellManifest = bos.toByteArray();
			}
		}
		
		return retVal;
	}
	
	/**
	 * Reads the bundle information when it is provided in a ZIP file
	 *
	 * @param sourceBundlePath The path of the bundle the resource comes from, used in error messages.
	 * @param zipIn The stream positioned at the current entry.
	 * @param ent The current entry of the ZIP file.
	 * @param errors A containing exception to which to add any errors that are found.
	 * @return  TRUE if the configuration read properly.  FALSE if not, and should also have added
	 * 		some errors to the errors variable. 
	 */
	@Override
	public boolean configure(String sourceBundlePath,
							ReleaseUnit owningRU, 
							ReleaseUnitMember owningRUMember,
							ZipInputStream zipIn,
							ZipEntry ent,
							ContainingException errors) {
		// Called once per ZIP entry. Each call handles only the entry whose name ends with a known
		// file name, and the fields build up across calls.
		if (!super.configure(sourceBundlePath, owningRU, owningRUMember, zipIn, ent, errors)) { return false; }
		
		// Read in the manifest and configuration properties as we encounter them.
		if (ent.getName().endsWith(CONFIG_PROP_FILE)) {
			configProps = new Properties();
			try {
				// Properties.load leaves zipIn open, which lets the caller keep reading later
				// entries.
				configProps.load(zipIn);
			} catch (Exception e) { 
				errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_INVALID_PROPS, new Object[] { ent.getName(), sourceBundlePath }, e));
				return false;
			} 
		} 
			
		if (ent.getName().endsWith(SHELL_INSTANTIATED_PROPERTIES)) {
			instantiatedShellProperties = new Properties();
			try {
				instantiatedShellProperties.load(zipIn);
			} catch (Exception e) { 
				errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_INVALID_PROPS, new Object[] { ent.getName(), sourceBundlePath }, e));
				return false;
			}
		}
		
		if (ent.getName().endsWith(MANIFEST_FILE_NAME)) {
			ByteArrayOutputStream 	bos = new ByteArrayOutputStream();
			try {
				FileUtils.copyStream(zipIn, bos);
			} catch (Exception e) {
				errors.addChild(new BaseException(TpclshellMessageBundle.TPCL_SHELL_CONFIG_INVALID_MANIFEST, new Object[] { ent.getName(), sourceBundlePath }, e));
				return false;
			} finally {
				try { bos.close(); 
				} catch (IOException e) { }
			}
			
			// Unlike the directory form, the manifest is kept no matter how the other entries
			// fared.
			shellManifest = bos.toByteArray();
		}
		
		// Entries matching no known name are accepted without change.
		return true;
	}
}
