/*
 * Packages a set of product feature release units, named by component-version strings, into a
 * staging output file. execute logs the target and the requested list, then locks the machine
 * model and reads it. It resolves each string to a release unit across all installations, failing
 * fast if one is missing or is not a product feature. For each requested unit it collects the
 * product feature units that MachineQueries returns plus the unit itself, and passes the combined
 * list to ReleaseUnitStagingBuilder. The machine lock is released in a finally block whether
 * staging succeeds or fails. verify requires both an output file and a non-empty list.
 */
package com.tibco.devtools.installsupport.commands;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.staging.ReleaseUnitStagingBuilder;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineQueries;
import com.tibco.neo.machine.utilities.MachineUtilities;
import com.tibco.neo.model.types.ComponentVersionInfo;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Command to creating a staging zip.
 */
public class CreateStagingZipCommand extends InstallLocationCommand {

  public CreateStagingZipCommand(LogWrapper logger)
  {
    super(logger);
  }

  public void setOutputFile(File outputFile)
  {
    this.outputFile = outputFile;
  }

  public void setRPFList(List<String> rpfList)
  {
    this.rpfList = rpfList;
  }

  @SuppressWarnings("resource")
  public boolean execute() throws BaseException
  {
    if (super.execute())
    {
      return true;
    }
    try
    {
      // get machine model
      URI machineURI = getMachineModelLocation().toURI();
      // The requested entries are added indented under the heading line and then emitted together
      // by log().
      getLogger().add(CommandsMessageBundle.CREATE_STAGING_ZIP_COMMAND_CREATING.format(outputFile));
      getLogger().pushIndent();
      for (String rpf : rpfList)
      {
        getLogger().add(rpf);
      }
      getLogger().popIndent();
      getLogger().log();

      MachineUtilities mu = new MachineUtilities();
      LockMachineContext lockMachineContext = mu.lockMachine(machineURI);
      try
      {
        Machine machine = lockMachineContext.readMachine();
        List<TIBCOInstallation> insts = machine.getInstallations();
        List<ReleaseUnit> rpfRUs = new ArrayList<ReleaseUnit>();

        // check all rpfs to ensure that their rus can be found and
        // stage all those ru's
        for (String rpf : rpfList)
        {
          // The text is parsed into a component ID and version, which together must match exactly
          // one lookup in the installations.
          ComponentVersionInfo ci = new ComponentVersionInfo(rpf);
          ReleaseUnit rpfRU = MachineQueries.getReleaseUnit(insts, ci.getComponentID(), ci.getVersion());
          // One unknown or non-product-feature entry aborts the whole command before anything is
          // staged; the outer catch wraps this error in the general staging error.
          if (rpfRU == null)
          {
            throw new BaseException(CommandsMessageBundle.CREATE_STAGING_ZIP_COMMAND_MISSING_RU, new Object[] { rpf });
          }
          // ensure that each one is a productfeature ru
          if (!rpfRU.isProductFeature())
          {
            throw new BaseException(CommandsMessageBundle.CREATE_STAGING_ZIP_COMMAND_NOT_RPF, new Object[] { rpf });
          }
          rpfRUs.add(rpfRU);
        }

        // need to stage each rpf, its child rpfs and all non-rpf RUs
        // that these rpfs depend on

        List<ReleaseUnit> allRUs = new ArrayList<ReleaseUnit>();

        // Each requested unit is added after the units returned for it; no duplicates are removed
        // when two requested features share units.
        for (ReleaseUnit rpfRU : rpfRUs)
        {
          allRUs.addAll(MachineQueries.getAllProductFeatureRUs(insts, rpfRU));
          // add the parent too
          allRUs.add(rpfRU);
        }

        ReleaseUnitStagingBuilder builder = new ReleaseUnitStagingBuilder();
        builder.createStagingArea(outputFile, allRUs);

      }
      finally
      {
        // Releases the machine lock even when lookup or staging throws, so later commands can lock
        // the model again.
        lockMachineContext.destroy();
      }

      getLogger().log(CommandsMessageBundle.CREATE_STAGING_ZIP_COMMAND_CREATED.format(outputFile));

    }
    catch (Exception e)
    {
      throw new BaseException(CommandsMessageBundle.CREATE_STAGING_ZIP_COMMAND_ERROR, e);
    }
    return true;
  }

  protected String getHelpText()
  {
    return CommandsMessageBundle.CREATE_STAGING_ZIP_COMMAND_HELP.format();
  }

  protected void verify() throws BaseException
  {
    // The inherited checks run first, then the output file and at least one entry are required.
    super.verify();

    if (outputFile == null)
    {
      throw new BaseException(CommandsMessageBundle.CREATE_STAGING_ZIP_COMMAND_MISSING_OUTPUT_FILE);
    }

    if (rpfList == null || rpfList.size() == 0)
    {
      throw new BaseException(CommandsMessageBundle.CREATE_STAGING_ZIP_COMMAND_MISSING_RPFS);
    }
  }

  private File outputFile;

  private List<String> rpfList;
}
