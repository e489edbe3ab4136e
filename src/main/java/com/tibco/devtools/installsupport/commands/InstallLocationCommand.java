package com.tibco.devtools.installsupport.commands;

import com.tibco.devtools.installsupport.cmdutil.Command;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.utilities.MachineUtilities;
import com.tibco.neo.model.types.VersionNumber;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;

/**
 * The superclass for commands that take an install location or machine model as configuration (and verifies that the location exists).
 */
public abstract class InstallLocationCommand extends Command {

  public InstallLocationCommand(LogWrapper logger) {
    super(logger);
  }

  public File getInstallLocation() {
    return installLocation;
  }

  public void setInstallLocation(File installLocation) {
    this.installLocation = installLocation;
  }

  public String getComponentStoreName() {
    return componentStoreName;
  }

  public void setComponentStoreName(String componentStoreName) {
    this.componentStoreName = componentStoreName;
  }

  public VersionNumber getComponentStoreVersion() {
    return componentStoreVersion;
  }

  public void setComponentStoreVersion(VersionNumber componentStoreVersion) {
    this.componentStoreVersion = componentStoreVersion;
  }

  /**
   * These aliases set the component store that selects the machine model.
   * InstantiateProductScriptsCommand overrides both, so there they no longer change the store.
   */
  public void setProductName(String componentStoreName) {
    setComponentStoreName(componentStoreName);
  }

  public void setProductVersion(VersionNumber componentStoreVersion) {
    setComponentStoreVersion(componentStoreVersion);
  }

  /**
   * An explicit machine-model location wins, then one derived from the install location. The
   * result is null when neither is set, and the store version must be non-null for the derived
   * path.
   */
  public File getMachineModelLocation() {
    if (machineModelLocation != null) {
      return machineModelLocation;
    }
    if (installLocation != null) {
      return MachineUtilities.getMachineModelFile(installLocation, componentStoreName, componentStoreVersion.toString());
    }
    return null;
  }

  public void setMachineModelLocation(File machineModelLocation) {
    this.machineModelLocation = machineModelLocation;
  }

  public void setInstallURI(URI installURI) {

    this.installURI = installURI;

  }

  /**
   * An explicit install URI wins. Otherwise it is built from the install location, with the store
   * subfolder added when a store name is set.
   */
  public URI getInstallURI() {
    if (this.installURI != null) {
      return this.installURI;
    }

    if (installLocation != null) {
      String installURI;
      if (componentStoreName != null) {
        installURI = new File(installLocation, MessageFormat.format(COMPONENT_STORE_TEMPLATE, componentStoreName, componentStoreVersion)).toURI()
            .toString();
      } else {
        installURI = installLocation.toURI().toString();
      }
      // File.toURI adds the trailing slash only for existing directories. It is forced here so the
      // result always names a directory.
      if (!installURI.endsWith("/")) {
        installURI = installURI + '/';
      }
      return URI.create(installURI);

    }
    return null;
  }

  /**
   * When a machine-model location is set, only its existence is checked and the install location
   * is ignored. The store-name check applies in both cases.
   */
  protected void verify() throws BaseException {
    if (machineModelLocation != null) {
      if (!machineModelLocation.exists()) {
        throw new BaseException(CommandsMessageBundle.INST_LOC_COMMAND_INVALID_MACHINE_MODEL_LOC, new Object[] { machineModelLocation
            .getAbsolutePath() });
      }
    } else {

      if (installLocation == null) {

        throw new BaseException(CommandsMessageBundle.INST_LOC_COMMAND_MISSING_INSTALL_HOME);
      }

      if (!installLocation.exists()) {
        throw new BaseException(CommandsMessageBundle.INST_LOC_COMMAND_INVALID_INSTALL_HOME, new Object[] { installLocation.getAbsolutePath() });
      }
    }

    if (componentStoreName != null && componentStoreName.length() == 0) {
      throw new BaseException(CommandsMessageBundle.INST_LOC_COMMAND_EMPTY_COMPONENT_STORE_NAME);
    }
  }

  private File installLocation;

  private File machineModelLocation;

  private URI installURI;

  private String componentStoreName;

  /**
   * Used whenever no store version is set, so derived paths end in the 1.0.0 folder.
   */
  private VersionNumber componentStoreVersion = new VersionNumber(1, 0, 0, null);

  private static final String COMPONENT_STORE_TEMPLATE = "components/{0}/{1}";

}
