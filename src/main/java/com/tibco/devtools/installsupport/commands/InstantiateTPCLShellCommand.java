/*
 * Creates a concrete bundle and a wrapping release unit from a named shell template, and records
 * that release unit in an installation's machine model. Callers fill the fields through the
 * setters, and verify() cross-checks them and derives shellType from the shell name. execute()
 * locks the machine model and calls instantiateShell, which finds the matching shell config and
 * sets aside any existing release unit when overwriting. It then builds the new unit through
 * instantiateShellRU, which in turn has instantiateShellBundle write the bundle folder, its jars
 * and its manifest. On failure each builder deletes the folder it created, and instantiateShell
 * aborts the model update and renames the set-aside bundles back.
 */
package com.tibco.devtools.installsupport.commands;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.MachinemodelFactory;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.devtools.installsupport.commands.machine.Util;
import com.tibco.devtools.installsupport.commands.prodfeatures.ProductFeatureUtils;
import com.tibco.devtools.installsupport.commands.tpclshell.InstantiatedTPCLShellMetaDataLocator;
import com.tibco.devtools.installsupport.commands.tpclshell.TPCLShellConfig;
import com.tibco.devtools.installsupport.commands.tpclshell.TPCLShellMetaDataLocator;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineQueries;
import com.tibco.neo.machine.utilities.MachineUtilities;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.ComponentVersionInfo;
import com.tibco.neo.model.types.VersionNumber;
import com.tibco.neo.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Inputs come in through the setters below and are cross-checked in verify();
 * getMachineModelLocation() and getInstallURI() come from the InstallLocationCommand base.
 */
public class InstantiateTPCLShellCommand extends InstallLocationCommand {

    public InstantiateTPCLShellCommand(LogWrapper logger) {
        super(logger);
    }

    /**
     * The name must contain a dot: verify() takes the text after the last dot as shellType, which
     * selects the metadata locator used to find the shell.
     */
    public void setShellName(String shellName) {
        this.shellName = shellName;
    }
    /**
     * Compared with each shell config's version in findShell, together with the name, to pick the
     * template.
     */
    public void setShellVersion(VersionNumber shellVersion) {
        this.shellVersion = shellVersion;
    }

    /**
     * Folders and explicit jar files are mutually exclusive; verify() rejects a command that has
     * both lists non-empty.
     */
    public void setSourceJarFolderList(List<File> sourceJarFolderList) {
        this.sourceJarFolderList = sourceJarFolderList;
    }

    /**
     * Using explicit jar files makes verify() log a warning, and the bundle's locator properties
     * are then written with certified set to false.
     */
    public void setSourceJarFileList(List<File> sourceJarFileList) {
        this.sourceJarFileList = sourceJarFileList;
    }

    /**
     * There is no way to clear the flag once it is set; it lets an existing release unit with the
     * same ID and version be replaced.
     */
    public void setOverwrite() {
        this.overwrite = true;
    }

    @Override
    public boolean execute() throws BaseException {
        // When the base command returns true, this command stops here and still reports success
        // without creating anything.
        if (super.execute()) {
            return true;
        }

        try {
            // Log a message indicating that execution of the command is about to begin
            getLogger().log(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_CREATING.format(shellName, shellVersion, getMachineModelLocation()));

            // Create the shell
            MachineUtilities mu = new MachineUtilities();
            // The machine model is locked for the whole instantiation, and ctx.destroy() in the
            // finally block releases it even when instantiateShell throws.
            LockMachineContext ctx = mu.lockMachine(getMachineModelLocation().toURI());
            ReleaseUnit rpf;

            try {
                // shellType is assigned only in verify(), so verify() must have run before this
                // call or the lookup gets a null type.
                rpf = instantiateShell(ctx, shellName, shellType, shellVersion, sourceJarFolderList, sourceJarFileList, getInstallURI(), overwrite);
            } finally {
                ctx.destroy();
            }

            // Log a message indicating that execution of the command is complete
            getLogger().log(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_CREATED.format(new Object[]{
                    shellName, shellVersion,
                    rpf.getComponentID(), rpf.getVersion(),
                    getMachineModelLocation()}));
        } catch (Exception e) {
            // Every failure, including a BaseException already thrown by instantiateShell, is
            // wrapped again in a single execution-error BaseException.
            throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_EXECUTION_ERROR, e);
        }

        // Indicate that the command completed execution successfully
        return true;
    }
    @Override
    protected String getHelpText() {
        return CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_HELP.format();
    }

    @Override
    protected void verify() throws BaseException {
        super.verify();

        // At least one source is required; a null list and an empty list are treated alike.
        if ((sourceJarFolderList == null || sourceJarFolderList.size() == 0) &&
            (sourceJarFileList   == null || sourceJarFileList.size() == 0)) {
            throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_MISSING_SOURCE_JAR);
        }

        // Supplying both folders and files is rejected, so at most one of the two branches below
        // finds a non-empty list.
        if (sourceJarFolderList !=null && sourceJarFolderList.size() > 0 && (sourceJarFileList !=null && sourceJarFileList.size() > 0)) {
        	throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_ONE_OF_SOURCE_JAR_OR_FOLDER);
        }
        
        if (sourceJarFolderList !=null && sourceJarFolderList.size() > 0)
        {
        	// Nulling the empty or null file list matters: instantiateShellBundle takes the
        	// jar-file branch whenever sourceJarFileList is non-null, so an empty list left here
        	// would skip copying from the folders.
        	sourceJarFileList=null;
        	for(File f: sourceJarFolderList) {
                // Each folder must exist and be a directory; the first one that fails aborts with
                // its absolute path.
                if (!f.exists() || !f.isDirectory()) {
                    throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_INVALID_SOURCE_JAR_FOLDER, new Object[]{f.getAbsolutePath()});
                }
            }
        }
        
        if(sourceJarFileList !=null && sourceJarFileList.size() > 0) {
        	// Warn about using individual jars instead of folders
        	getLogger().log(LogWrapper.WARNING, CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_WARN_JARS.format());
        	// Nulling the folder list makes instantiateShellBundle take the jar-file branch and
        	// write certified=false into the locator properties.
        	sourceJarFolderList=null;
        	for (File f: sourceJarFileList) {
        		// A file passes only if it exists and is not a directory; any other entry falls
        		// through to the throw below.
        		if (f.exists() && !f.isDirectory()) {
		            continue;
		        }
				throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_INVALID_SOURCE_JAR_FILE, new Object[]{f.getAbsolutePath()});

        	}
        	
        }


        if (shellVersion == null) {
            throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_MISSING_SHELL_VERSION);
        }
        if (shellName == null) {
            throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_MISSING_SHELL_NAME);
        }

        // Example: "my.shell.jdbc" gives idx 8 and shellType "jdbc"; a name with no dot is
        // rejected here, and one ending in a dot gives an empty type that is rejected below.
        int idx = shellName.lastIndexOf('.');
        if (idx == -1) {
            throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_MISSING_SHELL_TYPE);
        }

        shellType = shellName.substring(idx+1);

        if (shellType.length() == 0) {
            throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_MISSING_SHELL_TYPE);
        }
    }

    /**
     * Runs under the lock taken in execute(). It edits the model obtained from updateMachine(),
     * commits with flushMachine() only after the new release unit is added, and on BaseException
     * or RuntimeException aborts and puts the renamed old bundles back.
     */
    private ReleaseUnit instantiateShell(LockMachineContext machineContext, String shellName, String shellType, VersionNumber shellVersion, List<File> sourceJarFolderList, List<File> sourceJarFileList, URI installURI, boolean overwrite) throws BaseException {
        Machine machine = machineContext.updateMachine();
        // Maps each original bundle location to its ".old" copy; only bundles that were actually
        // renamed are recorded, so restore and cleanup touch nothing else.
        Map<File, File> oldBundles = new HashMap<File, File>();

        try {
            // Find the shell
            TPCLShellConfig config = findShell(machine, this.shellName, this.shellType, this.shellVersion);
            if (config == null) {
                throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_NO_SUCH_SHELL, new Object[]{shellName, shellVersion});
            }
            TIBCOInstallation inst = MachineQueries.getInstallationFromURI(machine, installURI);
            if (inst == null) {
                throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_NO_SUCH_INSTALLATION, new Object[]{installURI});
            }

            // The target release unit ID and version come from the shell config, not the shell
            // name, so a clash is detected on the release unit's identity.
            ReleaseUnit existingRU = MachineQueries.getReleaseUnit(inst, config.getRUID(), config.getRUVersion());
            if (existingRU != null) {
                if (!overwrite) {
                    throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_TARGET_RU_EXISTS, new Object[]{config.getRUID(), config.getRUVersion()});
                } else {
                    // Keep the old bundles aside until the new shell is in the machine model
                    for (Object o : existingRU.getMemberBundles()) {
                        // Each member's model location is turned into a file path, and any stale
                        // ".old" copy from an earlier run is removed before renaming.
                        File bundle = new File(((ReleaseUnitMember) o).getLocation());
                        File aside = new File(bundle.getPath() + ".old");
                        FileUtils.removeAll(aside);
                        // If the rename fails, the bundle is not recorded; the new bundle is later
                        // written to the same path.
                        if (bundle.renameTo(aside)) oldBundles.put(bundle, aside);
                    }
                    // The old release unit is dropped from the in-memory model; the change reaches
                    // disk only through flushMachine() below.
                    inst.getReleaseUnits().remove(existingRU);
                }
            }

            // May be null; only a JDBC shell needs the activator, and instantiateShellBundle
            // raises the error in that case.
            ReleaseUnitMember activatorRUM = MachineQueries.getReleaseUnitMember(inst, SOURCE_ACTIVATOR_RUM_ID, null);

            // Instantiate the RU
            ReleaseUnit rpf = instantiateShellRU(config, sourceJarFolderList, sourceJarFileList, inst.getFeaturesDirectory(), inst.getPluginsDirectory(), activatorRUM, shellType);

            // Add the RU
            inst.getReleaseUnits().add(rpf);

            // Write the machine model file
            machineContext.flushMachine();
            // The ".old" copies are deleted only after the model file has been flushed, so a
            // failed flush still leaves them for restoreBundles.
            for (File aside : oldBundles.values()) FileUtils.removeAll(aside);

            return rpf;
        } catch (BaseException e) {
            // Only BaseException and RuntimeException trigger rollback; an Error propagates
            // without aborting or restoring.
            machineContext.abortMachine();
            restoreBundles(oldBundles);
            throw e;
        } catch (RuntimeException e) {
            machineContext.abortMachine();
            restoreBundles(oldBundles);
            throw e;
        }
    }

    /**
     * Deletes whatever now occupies each original path, such as a partly written new bundle, then
     * renames the ".old" copy back; a failed rename is ignored.
     */
    private void restoreBundles(Map<File, File> oldBundles) {
        for (Map.Entry<File, File> e : oldBundles.entrySet()) {
            FileUtils.removeAll(e.getKey());
            e.getValue().renameTo(e.getKey());
        }
    }

    /**
     * Walks the configs that the type-specific locator returns for all installations and returns
     * the first whose name and version both match, or null when none does.
     */
    private TPCLShellConfig findShell(Machine machine, String shellName, String shellType, VersionNumber shellVersion) throws BaseException {
        List<TIBCOInstallation> insts = machine.getInstallations();
        TPCLShellMetaDataLocator locator = new TPCLShellMetaDataLocator(shellType);
        Iterator<TPCLShellConfig> iterator = locator.getResourceConfigs(insts).iterator();
        TPCLShellConfig config;

        do {
            // Checking hasNext before each next() also covers an empty config list, which returns
            // null straight away.
            if (!iterator.hasNext()) return null;
            config = iterator.next();
        } while (!(config.getName().equals(shellName) && config.getVersion().equals(shellVersion)));

        return config;
    }


    /**
     * Builds an unattached ReleaseUnit, creates its single member bundle, then writes
     * additionalProps.txt and feature.xml into the feature folder. Any BaseException during folder
     * or file creation deletes the feature folder; the caller adds the returned unit to the model.
     */
    private ReleaseUnit instantiateShellRU(TPCLShellConfig config, List<File> sourceJarFolderList, List<File> sourceJarFileList, URI targetFeatureFolderURI, URI targetPluginFolderURI, ReleaseUnitMember activatorRUM, String shellType) throws BaseException {
        ReleaseUnit instantiatedShellRU;
        File            featureFolder;
        BufferedWriter  bow = null;

        // Create a new ReleaseUnit
        instantiatedShellRU = MachinemodelFactory.eINSTANCE.createReleaseUnit();
        // Type is fixed to "runtime"; the ID, version, name and description all come from the
        // shell config.
        instantiatedShellRU.setProductFeatureType("runtime");
        instantiatedShellRU.setComponentID(config.getRUID());
        instantiatedShellRU.setVersion(config.getRUVersion());
        // Folder name is "<componentID>_<version>" under the installation's features directory,
        // for example "a.b_1.0" for ID a.b and version 1.0.
        featureFolder = new File(new File(targetFeatureFolderURI),
                instantiatedShellRU.getComponentID().toString() + "_" + instantiatedShellRU.getVersion().toString());

        // Add the member bundle to the ReleaseUnit, and write the feature definition
        // file (feature.xml)
        // Fill in basic stuff
        instantiatedShellRU.setName(config.getRUDisplayName());
        instantiatedShellRU.setDescription(config.getRUDescription());
        // The bundle must be created and added before feature.xml is written, because the plugin
        // entries are generated from getMemberBundles().
        instantiatedShellRU.setLocation(featureFolder.toURI());

        // Instantiate the jar and add it to the feature:
        instantiatedShellRU.getMemberBundles().add(instantiateShellBundle(config, sourceJarFolderList, sourceJarFileList, targetPluginFolderURI, activatorRUM, shellType, instantiatedShellRU));

        // Add the instantiation property for identifying the RU as instantiated:
        instantiatedShellRU.getCustomProperties().put("com.tibco.amx.instantiated.thirdparty.shell", "true");

        // Add the RCS property for ensuring correct classloading from the RU:
        instantiatedShellRU.getCustomProperties().put(REQUIRE_CODE_SEGREGATION_CUSTOM_PROP, "true");

        // Ensure the feature folder exists
        try {
            // Every step from here to the end of the try is covered by the catch that removes
            // featureFolder on BaseException.
            FileUtils.maybeCreateFolder(featureFolder);

            // Create the additional properties file
            File addProps = new File(featureFolder, ADD_PROPS_FILE);

            // Copies every custom property of the new unit, including the two put above, into a
            // Properties object so they can be stored in standard properties format.
            Properties customProps = new Properties();
            FileOutputStream fos = null;
            // Write out the RU's custom properties
            try {
                fos = new FileOutputStream(addProps);
                Iterator<Map.Entry<String, String>> i = instantiatedShellRU.getCustomProperties().entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<String, String> ent = i.next();
                    customProps.setProperty(ent.getKey(), ent.getValue());
                }
                customProps.store(fos, CommandsMessageBundle.CREATE_PRODUCT_FEATURE_COMMAND_CUSTOM_PROPERTY_COMMENT.format(ComponentVersionInfo.toString(instantiatedShellRU.getComponentID(), instantiatedShellRU.getVersion())));
                // The stream is closed explicitly on success; on IOException Util.close releases
                // it before the error is rethrown with the file path.
                fos.close();
            } catch (IOException e) {
                Util.close(fos);
                throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_ADD_PROPS_CREATE_ERROR, new Object[]{addProps}, e);
            }

            // Create the feature definition file
            File featureXML = new File(featureFolder, FEATURE_XML_FILE);

            try {
                // The writer encodes in UTF-8 to match the encoding declared in the XML header
                // written first.
                FileWriter fow  = new FileWriter(featureXML, StandardCharsets.UTF_8);
                bow = new BufferedWriter(fow);

                bow.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); bow.newLine();
                bow.write("<feature"); bow.newLine();
                bow.write("      id=\""); bow.write(instantiatedShellRU.getComponentID().toString()); bow.write("\""); bow.newLine();
                bow.write("      version=\""); bow.write(instantiatedShellRU.getVersion().toString()); bow.write("\"");
                // The label attribute is written only for a non-empty name and is XML-escaped; it
                // goes on its own line, and the closing ">" that follows ends the start tag.
                if (instantiatedShellRU.getName() != null && instantiatedShellRU.getName().length()>0) {bow.newLine();bow.write("      label=\""); bow.write(ProductFeatureUtils.escapeXML(instantiatedShellRU.getName())); bow.write("\"");}
                bow.write(">"); bow.newLine();
                if (instantiatedShellRU.getDescription() != null && instantiatedShellRU.getDescription().length()>0) {bow.write("    <description>");bow.write(ProductFeatureUtils.escapeXML(instantiatedShellRU.getDescription()));bow.write("</description>");bow.newLine();}
                // One plugin element is written per member bundle, which here is the single bundle
                // added above; both sizes are written as 0, and unpack comes from the member.
                if (instantiatedShellRU.getMemberBundles().size() > 0) {
                    List<ReleaseUnitMember> rums = instantiatedShellRU.getMemberBundles();
                    for (ReleaseUnitMember rum : rums) {
                        bow.write("    <plugin"); bow.newLine();
                        bow.write("          id=\"");bow.write(rum.getComponentID().toString()); bow.write("\""); bow.newLine();
                        bow.write("          download-size=\"0\""); bow.newLine();
                        bow.write("          install-size=\"0\""); bow.newLine();
                        bow.write("          version=\"");bow.write(rum.getVersion().toString());bow.write("\""); bow.newLine();
                        bow.write("          unpack=\"");bow.write(Boolean.toString(rum.isUnpack()));bow.write("\"/>");bow.newLine();
                    }
                }

                bow.write("</feature>"); bow.newLine();
                bow.close();
            } catch (IOException e) {
                Util.close(bow);
                throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_FEATURE_XML_CREATE_ERROR, new Object[]{featureXML}, e);
            }
        } catch (BaseException e) {
            // Removes the partly written feature folder before rethrowing, so a failed run does
            // not leave a half-built feature behind.
            FileUtils.removeAll(featureFolder);
            throw e;
        }

        return instantiatedShellRU;
    }

    /**
     * Loads the shell's manifest template and checks its required headers, then lays out the
     * bundle folder with locator properties, jars and an updated MANIFEST.MF. A non-empty JDBC URL
     * header turns on activator handling. Any BaseException after the folder is created deletes
     * the bundle folder.
     */
    private ReleaseUnitMember instantiateShellBundle(TPCLShellConfig        config,
                                                     List<File>             sourceJarFolderList,
                                                     List<File>             sourceJarFileList,
                                                     URI                    targetPluginFolderURI,
                                                     ReleaseUnitMember      activatorRUM,
                                                     String                 shellType,
                                                     ReleaseUnit            instantiatedRU) throws BaseException {
        Manifest manifestProps;

        // Read the jar's Manifest properties:
        try {
            // The template manifest comes from the shell config; its main attributes are edited in
            // place and written out at the end.
            manifestProps = new Manifest(config.getShellManifestStream());
        } catch (IOException e) {
            throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_MANIFEST_LOAD_ERROR, e);
        }

        Attributes attrs = manifestProps.getMainAttributes();

        // Check that the required properties exist:
        String symbolicName = attrs.getValue(SYMBOLIC_NAME_PROP);
        // Symbolic name, version and class path are all mandatory, and the first missing or empty
        // one is named in the error.
        if (symbolicName == null || symbolicName.length() == 0) {
            throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_MISSING_MANIFEST_PROP, new Object[]{SYMBOLIC_NAME_PROP});
        }
        String version = attrs.getValue(VERSION_PROP);
        if (version == null || version.length() == 0) {
            throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_MISSING_MANIFEST_PROP, new Object[]{VERSION_PROP});
        }
        String classPath = attrs.getValue(CLASS_PATH_PROP);
        if (classPath == null || classPath.length() == 0) {
            throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_MISSING_MANIFEST_PROP, new Object[]{CLASS_PATH_PROP});
        }

        // If this shell is a JDBC driver, ensure that the appropriate activator is included:
        String   jdbcURL = attrs.getValue(JDBC_URL_PROP);
        File     sourceActivatorJar = null;
        // A non-empty JDBC protocol URL marks the shell as a driver, which needs a start level, an
        // OSGi framework import and the activator jar.
        if (jdbcURL != null && jdbcURL.length() > 0) {

            // Ensure the start level is correct:
            String startLevel = attrs.getValue(START_LEVEL_PROP);
            // A start level already in the template is kept; only a missing one gets
            // DEFAULT_DRIVER_START_LEVEL (11).
            if (startLevel == null) {
                attrs.putValue(START_LEVEL_PROP, Integer.toString(DEFAULT_DRIVER_START_LEVEL));
            }

            // Locate the activator
            if (activatorRUM == null) {
                throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_NO_ACTIVATOR_RUM, new Object[]{SOURCE_ACTIVATOR_RUM_ID});
            }

            // This is the installed activator bundle; it is copied into the new bundle as
            // activator.jar further down.
            sourceActivatorJar = new File(activatorRUM.getLocation());

            // Update the import list in the Manifest File:
            String ip = attrs.getValue(IMPORT_PACKAGE_PROP);
            StringBuilder sb = new StringBuilder();
            // The framework import is prepended to any existing imports; for example "javax.sql"
            // becomes the framework entry, then a comma, then "javax.sql".
            sb.append("org.osgi.framework;version=\"[1.3.0,2.0.0)\"");
            if (ip != null) {
                sb.append(',');
                sb.append(ip);
            }
            attrs.putValue(IMPORT_PACKAGE_PROP, sb.toString());
        }

        // Initialise the member bundle:
        ReleaseUnitMember rum = MachinemodelFactory.eINSTANCE.createReleaseUnitMember();
        // Malformed values fail in the ComponentID or VersionNumber constructors, and the
        // IllegalArgumentException is reported as an invalid manifest property.
        try { rum.setComponentID(new ComponentID(symbolicName)); } catch (IllegalArgumentException e) { throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_INVALID_MANIFEST_PROP, new Object[]{SYMBOLIC_NAME_PROP}); }
        try {   rum.setVersion(new VersionNumber(version));      } catch (IllegalArgumentException e) { throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_INVALID_MANIFEST_PROP, new Object[]{VERSION_PROP}); }

        // Folder is "<symbolicName>_<version>" under the plugins directory, built from the raw
        // manifest strings.
        File bundleFolder = new File(new File(targetPluginFolderURI), symbolicName + "_" + version);

        rum.setLocation(bundleFolder.toURI());

        // Ensure the bundle folder exists
        try {
            // Everything after the folder is created is covered by the catch that deletes
            // bundleFolder on BaseException.
            FileUtils.maybeCreateFolder(bundleFolder);

            File metaInfFolder = new File(bundleFolder, META_INF_FOLDER);
            FileUtils.maybeCreateFolder(metaInfFolder);

            // Copy over the locator properties:
            if (config.getInstantiatedShellLocatorProperties() != null) {
                // Add the standard properties
                Properties p = new Properties();
                p.putAll(config.getInstantiatedShellLocatorProperties());
                // certified is true only when building from folders, since verify() nulls the
                // folder list in jar-file mode; rpfID ties the bundle back to its release unit.
                p.setProperty("instantiated.tpcl.shell.certified",       Boolean.toString(sourceJarFolderList != null));
                p.setProperty("instantiated.tpcl.shell.rpfID", ComponentVersionInfo.toString(instantiatedRU.getComponentID(), instantiatedRU.getVersion()));

                // Store the properties
                File instantiatedShellLocatorPropertiesFolder = new File(new File(new File(metaInfFolder, InstantiatedTPCLShellMetaDataLocator.INSTANTIATED_TPCL_SHELL_META_DATA_LOCATOR_TYPE), config.getName()), config.getVersion().toString());
                // Layout is META-INF/<locator type>/<shell name>/<shell version>/, holding the
                // shell-instantiated properties file.
                FileUtils.maybeCreateFolder(instantiatedShellLocatorPropertiesFolder);
                File instantiatedShellLocatorPropertiesFile = new File(instantiatedShellLocatorPropertiesFolder, TPCLShellConfig.SHELL_INSTANTIATED_PROPERTIES);

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(instantiatedShellLocatorPropertiesFile);
                    p.store(fos, CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_PROP_COMMENT.format());
                    fos.close();
                } catch (IOException e) {
                    Util.close(fos);
                    throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_PROP_CREATE_ERROR, new Object[]{instantiatedShellLocatorPropertiesFile}, e);
                }
            }

            // Copy over the jars
            if (sourceJarFileList!=null) {
            	 // In jar-file mode the template class path is replaced by the copied jar names,
            	 // for example "a.jar, b.jar", with ", activator.jar" appended for a JDBC shell.
            	 File targetJar;
            	 StringBuilder sb = new StringBuilder();
            	 boolean first = true;
            	 for (File sourceJar: sourceJarFileList) {
            		 // Jars are copied flat into the bundle root by file name, so two sources with
            		 // the same name end up as a single target file.
            		 targetJar = new File(bundleFolder, sourceJar.getName());
            		    try {
	                        FileUtils.copyFile(sourceJar, targetJar);
	                    } catch (IOException e) {
	                        throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_JAR_COPY_ERROR, new Object[]{sourceJar, targetJar}, e);
	                    }
            		    if (first) {
		                    first = false;
		                } else {
		                    sb.append(", ");
		                }
		                sb.append(targetJar.getName());
            	 }

            	  //if it is a JDBC driver, add the activator to the jar list:
                if (sourceActivatorJar != null) {
                    // Appended after the loop, so the activator always comes last in the class
                    // path.
                    sb.append(", ");
                    sb.append(TARGET_ACTIVATOR_BUNDLE);
                 }
                attrs.putValue(CLASS_PATH_PROP, sb.toString());
            }
            else {
            	// Otherwise the classpath jars are taken from the source folders
            	String classPathElts[] = classPath.split("\\s*,\\s*");
            	// In folder mode the class path is split on commas and their surrounding
            	// whitespace, for example "x.jar , lib/y.jar" gives x.jar and lib/y.jar; each
            	// entry keeps its relative path inside the bundle.
            	for(String classPathElt: classPathElts) {
	                boolean found = false;
	                for (File sourceJarFolder : sourceJarFolderList) {
	                    File sourceJar = new File(sourceJarFolder, classPathElt);
	                    if (sourceJar.exists()) {
	                        found = true;
	                        File targetJar = new File(bundleFolder, classPathElt);
	                        try {
	                            FileUtils.copyFile(sourceJar, targetJar);
	                        } catch (IOException e) {
	                            throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_JAR_COPY_ERROR, new Object[]{sourceJar, targetJar}, e);
	                        }
	                        // The first folder in list order that holds the entry wins; later
	                        // folders are not searched for it.
	                        break;
	                    }
	                }
	                if (!found) {
	                    // An entry found in no folder aborts the whole instantiation, and the
	                    // bundle folder is removed by the outer catch.
	                    throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_MISSING_CLASSPATH_ELT, new Object[]{classPathElt});
	                }
            	}
            	//if it is a JDBC driver, add the activator to the classpath:
                if (sourceActivatorJar != null) {
                    // The template class path is kept unchanged here, since the jars were copied
                    // under those same names; only the activator is appended.
                    StringBuilder sb = new StringBuilder();
                    sb.append(classPath);
                    sb.append(", ");
                    sb.append(TARGET_ACTIVATOR_BUNDLE);
                    attrs.putValue(CLASS_PATH_PROP, sb.toString());
                 }
            }
        	
            // Copy the activator jar and update the activator manifest value
            if (sourceActivatorJar != null) {
                // The activator is registered by class name, and its jar is placed in the bundle
                // root as activator.jar, the name already added to the class path.
                attrs.putValue(ACTIVATOR_PROP, ACTIVATOR_CLASS);

                File targetActivatorJar = new File(bundleFolder, TARGET_ACTIVATOR_BUNDLE);
                try {
                    FileUtils.copyFile(sourceActivatorJar, targetActivatorJar);
                } catch (IOException e) {
                    throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_JAR_COPY_ERROR, new Object[]{sourceActivatorJar, targetActivatorJar}, e);
                }
            }

            // Update the driver type manifest property
            attrs.putValue(DRIVER_TYPE_PROP, shellType);

            // Write the MANIFEST.MF file
            File manifestFile = new File(metaInfFolder, MANIFEST_FILE_NAME);

            // The manifest is written last, after the start level, imports, class path, activator
            // and driver type have all been applied, so the file on disk reflects every one of
            // them.
            FileOutputStream manifestOutputStream = null;
            try {
                manifestOutputStream = new FileOutputStream(manifestFile);
                manifestProps.write(manifestOutputStream);
                manifestOutputStream.close();
            } catch (IOException e) {
                Util.close(manifestOutputStream);
                throw new BaseException(CommandsMessageBundle.INST_TPCL_SHELL_COMMAND_MANIFEST_COPY_ERROR, new Object[]{manifestFile}, e);
            }

            // All fields of the rum are set
            return rum;
        } catch (BaseException e) {
            // Removes the partly built bundle folder before rethrowing; instantiateShellRU's catch
            // then removes the feature folder.
            FileUtils.removeAll(bundleFolder);
            throw e;
        }
    }

    /**
     * Set through setShellName and split in verify() to produce shellType.
     */
    private String      shellName;
    private VersionNumber shellVersion;
    /**
     * Derived in verify() from the text after the last dot of shellName; there is no setter for
     * it.
     */
    private String      shellType;
    /**
     * After verify(), at most one of the two lists is non-null and the other has been set to null.
     */
    private List<File>  sourceJarFolderList;
    private List<File>  sourceJarFileList;
    private boolean     overwrite;

    /**
     * Written into the feature folder and holding the release unit's custom properties.
     */
    private static final String ADD_PROPS_FILE = "additionalProps.txt";
    private static final String FEATURE_XML_FILE = "feature.xml";
    private static final String META_INF_FOLDER = "META-INF";
    private static final String MANIFEST_FILE_NAME = "MANIFEST.MF";

    /**
     * Always written as "true" into the release unit's custom properties.
     */
    private static final String REQUIRE_CODE_SEGREGATION_CUSTOM_PROP = "com.tibco.amx.rpf.RequireCodeSegregation";
    /**
     * Looked up in the target installation; it must be present only when the shell is a JDBC
     * driver.
     */
    private static final ComponentID SOURCE_ACTIVATOR_RUM_ID = new ComponentID("com.tibco.devtools.install.support.jdbc.shell.activator");
    private static final String TARGET_ACTIVATOR_BUNDLE = "activator.jar";
    private static final String ACTIVATOR_CLASS = "com.tibco.devtools.installsupport.jdbc.shell.activator.internal.Activator";

    // Manifest property names:
    private static final String SYMBOLIC_NAME_PROP = "Bundle-SymbolicName";
    private static final String VERSION_PROP = "Bundle-Version";
    /**
     * Replaced in jar-file mode; extended with the activator jar for JDBC shells.
     */
    private static final String CLASS_PATH_PROP = "Bundle-ClassPath";
    private static final String START_LEVEL_PROP = "TIBCO-StartLevel";
    /**
     * Its presence with a non-empty value is what marks a shell as a JDBC driver.
     */
    private static final String JDBC_URL_PROP = "TIBCO-JDBCProtocolURL";
    private static final String IMPORT_PACKAGE_PROP = "Import-Package";
    private static final String ACTIVATOR_PROP = "Bundle-Activator";
    private static final String DRIVER_TYPE_PROP = "TIBCO-DriverType";

    /**
     * Applied only when a driver's manifest has no start level header of its own.
     */
    private static final int DEFAULT_DRIVER_START_LEVEL = 11;
}
