/*
 * Materializes the control scripts of one installed product into
 * outputFolder/productName/productVersion. execute locks the machine model and delegates to
 * instantiateScripts, releasing the lock in a finally block. instantiateScripts finds the matching
 * ProductScriptsConfig via findProduct and refuses an existing target folder unless overwrite is
 * set, in which case it empties it first. It then calls instantiateProductScripts, which writes
 * the config properties to product.properties and copies the script files into a scripts
 * subfolder. verify requires an existing output directory, a product version and a product name,
 * after the inherited checks pass.
 */
package com.tibco.devtools.installsupport.commands;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.devtools.installsupport.commands.prodscripts.ProductScriptsConfig;
import com.tibco.devtools.installsupport.commands.prodscripts.ProductScriptsMetaDataLocator;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineUtilities;
import com.tibco.neo.model.types.VersionNumber;
import com.tibco.neo.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Command to instantiate control scripts for a product.
 */
public class InstantiateProductScriptsCommand extends InstallLocationCommand {

  /**
   * Constructor.
   * @param logger LogWrapper
   */
  public InstantiateProductScriptsCommand(LogWrapper logger) {
    super(logger);
  }

  // bean methods

  public void setOutputFolder(File outputFolder) {
    this.outputFolder = outputFolder;
  }

  public void setProductName(String productName) {
    this.productName = productName;
  }

  public void setProductVersion(VersionNumber productVersion) {
    this.productVersion = productVersion;
  }

  public void setOverwrite() {
    this.overwrite = true;
  }

  @SuppressWarnings("resource")
  public boolean execute() throws BaseException {
    // When the inherited execute returns true, this returns true at once and writes nothing.
    if (super.execute()) {
      return true;
    }
    try {

      getLogger().log(
      CommandsMessageBundle.INST_PROD_SCRIPTS_COMMAND_CREATING.format(productName, productVersion, outputFolder.getAbsolutePath()));

      LockMachineContext lockMachineContext = new MachineUtilities().lockMachine(getMachineModelLocation().toURI());

      try {
        // All work runs while the machine model is locked, so the lookup and the file writes see
        // one consistent model.
        instantiateScripts(lockMachineContext, outputFolder, productName, productVersion, overwrite);
      } finally {
        lockMachineContext.destroy();
      }

      getLogger().log(
      CommandsMessageBundle.INST_PROD_SCRIPTS_COMMAND_CREATED.format(new Object[] { productName, productVersion,
          outputFolder.getAbsolutePath() }));

    } catch (Exception e) {
      throw new BaseException(CommandsMessageBundle.INST_PROD_SCRIPTS_COMMAND_EXECUTION_ERROR, e);

    }
    return true;
  }

  protected String getHelpText() {
    return CommandsMessageBundle.INST_PROD_SCRIPTS_COMMAND_HELP.format();
  }

  protected void verify() throws BaseException {
    // The inherited checks run first; the output folder must then be given, exist and be a
    // directory, before version and name are checked.
    super.verify();
    if (outputFolder == null) {
      throw new BaseException(CommandsMessageBundle.INST_PROD_SCRIPTS_COMMAND_MISSING_OUTPUT_FOLDER);
    }
    if (!outputFolder.exists() || !outputFolder.isDirectory()) {
      throw new BaseException(CommandsMessageBundle.INST_PROD_SCRIPTS_COMMAND_INVALID_OUTPUT_FOLDER, new Object[] { outputFolder
          .getAbsolutePath() });
    }
    if (productVersion == null) {
      throw new BaseException(CommandsMessageBundle.INST_PROD_SCRIPTS_COMMAND_MISSING_PROD_VERSION);
    }
    if (productName == null) {
      throw new BaseException(CommandsMessageBundle.INST_PROD_SCRIPTS_COMMAND_MISSING_PROD_NAME);
    }

  }

  /**
   * Instantiate the scripts.
   * @param lockMachineContext LockMachineContext
   * @param outputFolder File
   * @param productName String
   * @param productVersion VersionNumber
   * @param overwrite boolean
   * @throws BaseException on failure
   */
  private void instantiateScripts(LockMachineContext lockMachineContext, File outputFolder, String productName, VersionNumber productVersion,
      boolean overwrite) throws BaseException {
    // The lookup uses the name and version held by this command; execute passes those same values
    // as arguments, so both agree.
    ProductScriptsConfig config = findProduct(lockMachineContext.readMachine(), this.productName, this.productVersion);
    if (config == null) {
      throw new BaseException(CommandsMessageBundle.INST_PROD_SCRIPTS_COMMAND_NO_SUCH_PRODUCT, new Object[] { productName, productVersion });
    }
    // For example, output folder out, product foo and a version whose text is 1.0 give the target
    // out/foo/1.0.
    File targetFolder = new File(new File(outputFolder, productName), productVersion.toString());
    if (targetFolder.exists()) {
      // An existing target without overwrite is an error rather than a silent skip, unlike the
      // machine-model command; with overwrite the whole folder tree is removed first.
      if (!overwrite) {
        throw new BaseException(CommandsMessageBundle.INST_PROD_SCRIPTS_COMMAND_TARGET_FOLDER_EXISTS, new Object[] { targetFolder
            .getAbsolutePath() });
      }
      FileUtils.removeAll(targetFolder);
    }
    instantiateProductScripts(config, targetFolder);
  }

  /**
   * Find the defined product in the machine model.
   * @param machine Machine
   * @param productName String
   * @param productVersion VersionNumber
   * @return ProductScriptsConfig
   * @throws BaseException on failure
   */
  private ProductScriptsConfig findProduct(Machine machine, String productName, VersionNumber productVersion) throws BaseException {
    // Scans every script config found across all installations and returns the first whose name
    // and version both match exactly.
    List<TIBCOInstallation> insts = machine.getInstallations();
    ProductScriptsMetaDataLocator locator = new ProductScriptsMetaDataLocator();
    for (ProductScriptsConfig config : locator.getResourceConfigs(insts)) {
      if (config.getName().equals(productName) && config.getVersion().equals(productVersion)) {
        // Validation runs only on the matched config and may throw, which aborts the command; null
        // means no product matched.
        config.validate();
        return config;
      }
    }
    return null;
  }

  /**
   * Instantiate the product scripts.
   * @param config ProductScriptsConfig
   * @param outputFolder File
   * @throws BaseException on failure
   */
  private void instantiateProductScripts(ProductScriptsConfig config, File outputFolder) throws BaseException {
    try {
      // The target folder and its parents are created before any file is written into it.
      FileUtils.maybeCreateFolder(outputFolder);

      // write out properties file
      {
        File outputPropertiesFile = new File(outputFolder, PROPERTIES_FILE);
        FileOutputStream fos = new FileOutputStream(outputPropertiesFile);
        try {
          // The config's properties are written in standard Java properties format with an empty
          // comment, and the stream is closed even when writing fails.
          config.getProperties().store(fos, "");
        } finally {
          fos.close();
        }
      }

      // copy scripts folder
      {
        File outputScriptsFolder = new File(outputFolder, SCRIPTS_FOLDER);
        for (File scriptFile : config.getScriptsFolder().listFiles()) {
          // Entries whose names start with a dot are skipped, so hidden files in the scripts
          // folder are not copied.
          if (!scriptFile.getName().startsWith(".")) {
            FileUtils.copyFile(scriptFile, new File(outputScriptsFolder, scriptFile.getName()));
          }
        }
      }

    } catch (Exception e) {
      // On any failure the whole target folder is deleted, so no half-written product folder is
      // left behind, and the error names that folder.
      FileUtils.removeAll(outputFolder);
      throw new BaseException(CommandsMessageBundle.INST_PROD_SCRIPTS_COMMAND_INSTANTIATE_FAIL, new Object[] { outputFolder }, e);
    }
  }

  // instance data

  private File outputFolder;

  private String productName;

  private VersionNumber productVersion;

  private boolean overwrite;

  /**
   * Name of the properties file written directly in the product/version folder.
   */
  private static final String PROPERTIES_FILE = "product.properties";

  /**
   * Name of the subfolder that receives the copied script files.
   */
  private static final String SCRIPTS_FOLDER = "scripts";

}
