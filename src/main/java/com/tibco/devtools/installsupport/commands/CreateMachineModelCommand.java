/*
 * Creates a fresh machine model file for an install location, describing this host and one
 * installation. execute builds a Machine named after the local host, with OS name, version and
 * architecture from the JVM system properties, and adds a single TIBCOInstallation. That
 * installation's home is the install URI, and its plugins, features and temp directory URIs sit
 * inside a component store folder under the install location. The model is then written to the
 * machine model location. setOverwrite and setDescription must be called before execute to take
 * effect, and verify rejects a missing install location or an empty component store name.
 */
package com.tibco.devtools.installsupport.commands;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.MachinemodelFactory;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.utilities.MachineUtilities;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.text.MessageFormat;

/**
 * Command to create an initial machine model.
 */
public class CreateMachineModelCommand extends InstallLocationCommand {

  public CreateMachineModelCommand(LogWrapper logger) {
    super(logger);
  }

  public void setOverwrite() {
    this.overwrite = true;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public boolean execute() throws BaseException {

    // When the inherited execute returns true, this returns true at once and builds no model.
    if (super.execute()) {
      return true;
    }

    try {
      File machineLocation = getMachineModelLocation();

      // If a model file already exists and overwrite was not set, the command only logs and still
      // reports success, leaving the file untouched; with overwrite set, the old file is deleted
      // before the new one is written.
      if (machineLocation.exists()) {
        if (!overwrite) {
          getLogger().log(CommandsMessageBundle.CREATE_MACHINE_COMMAND_EXISTS.format(machineLocation));
          return true;
        }
        machineLocation.delete();
      }
      getLogger().log(CommandsMessageBundle.CREATE_MACHINE_COMMAND_CREATING.format(machineLocation));

      Machine machine = MachinemodelFactory.eINSTANCE.createMachine();

      // set machine details
      String hostName = getHostName();
      machine.setName(hostName);
      // An explicit description wins; otherwise a default message is formatted with the host name.
      machine.setDescription(description != null ? description : CommandsMessageBundle.CREATE_MACHINE_COMMAND_DESC.format(hostName));
      machine.setOsName(System.getProperty("os.name"));
      machine.setOsVersion(System.getProperty("os.version"));
      machine.setArch(System.getProperty("os.arch"));

      TIBCOInstallation inst = MachinemodelFactory.eINSTANCE.createTIBCOInstallation();

      inst.setDescription(CommandsMessageBundle.CREATE_MACHINE_COMMAND_INST_DESC.format());
      File componentStoreLocation;
      inst.setInstallHome(getInstallURI());
      // A named store gives install/components/<name>/<version> through COMPONENT_STORE_TEMPLATE;
      // with no name the store is install/components/eclipse.
      if (getComponentStoreName() != null) {
        componentStoreLocation = new File(getInstallLocation(), MessageFormat.format(COMPONENT_STORE_TEMPLATE, getComponentStoreName(), getComponentStoreVersion()));
      } else {
        componentStoreLocation = new File(getInstallLocation(), DEFAULT_COMPONENT_STORE_LOCATION);
      }

      // set the directory details under the home
      String pluginURI = new File(componentStoreLocation, PLUGINS_FOLDER).toURI().toString();

      // File.toURI adds a trailing slash only for a directory that already exists, and File drops
      // the slash in the folder constants, so it is appended here to keep the URI a directory URI
      // before the folder is created.
      if (!pluginURI.endsWith("/")) {
        pluginURI = pluginURI + '/';
      }

      inst.setPluginsDirectory(URI.create(pluginURI));

      String featureURI = new File(componentStoreLocation, FEATURES_FOLDER).toURI().toString();

      if (!featureURI.endsWith("/")) {
        featureURI = featureURI + '/';
      }
      inst.setFeaturesDirectory(URI.create(featureURI));

      String tempURI = new File(componentStoreLocation, TEMP_FOLDER).toURI().toString();

      if (!tempURI.endsWith("/")) {
        tempURI = tempURI + '/';
      }
      inst.setTemporaryDirectory(URI.create(tempURI));

      // add the installation to the machinemodel
      machine.getInstallations().add(inst);

      // write out model to disk
      new MachineUtilities().createMachine(machineLocation.toURI(), machine);

      getLogger().log(CommandsMessageBundle.CREATE_MACHINE_COMMAND_CREATED.format(machineLocation));

    } catch (Exception e) {
      // Every failure, including a BaseException from inside the block, is rethrown wrapped in the
      // single execution-error message.
      throw new BaseException(CommandsMessageBundle.CREATE_MACHINE_COMMAND_EXECUTION_ERROR, e);
    }
    return true;
  }

  protected String getHelpText() {
    return CommandsMessageBundle.CREATE_MACHINE_COMMAND_HELP.format();
  }

  /**
   * Checks, in order, that an install location was given, that it exists on disk, and that a
   * component store name, if set, is not the empty string.
   */
  protected void verify() throws BaseException {
    if (getInstallLocation() == null) {
      throw new BaseException(CommandsMessageBundle.CREATE_MACHINE_COMMAND_MISSING_INSTALL_HOME);
    }
    if (!getInstallLocation().exists()) {
      throw new BaseException(CommandsMessageBundle.INST_LOC_COMMAND_INVALID_INSTALL_HOME, new Object[] { getInstallLocation().getAbsolutePath() });
    }
    if (getComponentStoreName() != null && getComponentStoreName().length() == 0) {
      throw new BaseException(CommandsMessageBundle.INST_LOC_COMMAND_EMPTY_COMPONENT_STORE_NAME);
    }
  }

  /**
   * Any failure to resolve the local host name yields the fixed name "unknown-host" instead of
   * aborting model creation.
   */
  private static String getHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      return "unknown-host";
    }
  }

  private static final String COMPONENT_STORE_TEMPLATE = "components/{0}/{1}";

  private static final String TEMP_FOLDER = "temp/";

  private static final String FEATURES_FOLDER = "features/";

  private static final String PLUGINS_FOLDER = "plugins/";

  private static final String DEFAULT_COMPONENT_STORE_LOCATION = "components/eclipse";

  private boolean overwrite;

  private String description;

}
