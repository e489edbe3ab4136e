/*
 * Prints the instantiated TPCL shells recorded in the machine model that match optional filters.
 * execute first logs the query: shell type, version range and match properties, each shown only
 * when set. It then locks the machine model, reads it, and passes all three filters, possibly
 * null, to InstantiatedTPCLShellMetaDataLocator.lookupInstantiatedShells. Each result is logged as
 * a name and version line followed by its indented properties. A null or empty result logs a
 * single empty-result message instead. The lock is released in a finally block, and any failure is
 * rethrown as one execution-error BaseException.
 */
package com.tibco.devtools.installsupport.commands;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.devtools.installsupport.commands.tpclshell.InstantiatedTPCLShellConfig;
import com.tibco.devtools.installsupport.commands.tpclshell.InstantiatedTPCLShellMetaDataLocator;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineUtilities;
import com.tibco.neo.model.types.VersionNumberRange;

import java.util.List;
import java.util.Map;

/**
 * Command to describe instantiated TPCL shells.
 */
public class DescribeTPCLShellsCommand extends InstallLocationCommand {

  public DescribeTPCLShellsCommand(LogWrapper logger) {
    super(logger);
  }

  public void setShellVersionRange(VersionNumberRange shellVersionRange) {
    this.shellVersionRange = shellVersionRange;
  }

  public void setShellType(String shellType) {
    this.shellType = shellType;
  }

  public void setMatchProperties(Map<String, String> matchProperties) {
    this.matchProperties = matchProperties;
  }

  public boolean execute() throws BaseException {
    // When the inherited execute returns true, this returns true at once without querying
    // anything.
    if (super.execute()) {
      return true;
    }
    try {

      getLogger().add(CommandsMessageBundle.DESCRIBE_TPCL_SHELL_COMMAND_GETTING.format());
      getLogger().pushIndent();
      // Filters left null are not logged; they are still passed to the lookup as null.
      if (shellType != null) {
        getLogger().add(CommandsMessageBundle.DESCRIBE_TPCL_SHELL_COMMAND_SHELL_TYPE.format(shellType));
      }
      if (shellVersionRange != null) {
        getLogger().add(CommandsMessageBundle.DESCRIBE_TPCL_SHELL_COMMAND_SHELL_VERSION_RANGE.format(shellVersionRange));
      }
      if (matchProperties != null) {
        for (Map.Entry<String, String> ent : matchProperties.entrySet()) {
          getLogger().add(CommandsMessageBundle.DESCRIBE_TPCL_SHELL_COMMAND_SHELL_MATCH_PROP.format(ent.getKey(), ent.getValue()));
        }
      }
      getLogger().popIndent();
      getLogger().log();

      LockMachineContext lockMachineContext = new MachineUtilities().lockMachine(getMachineModelLocation().toURI());
      try {

        Machine machine = lockMachineContext.readMachine();

        List<InstantiatedTPCLShellConfig> results = InstantiatedTPCLShellMetaDataLocator.lookupInstantiatedShells(machine, shellType,
            shellVersionRange, matchProperties);
        // A null result from the lookup is handled the same as an empty list.
        if (results != null && results.size() != 0) {
          for (InstantiatedTPCLShellConfig config : results) {

            getLogger().add(CommandsMessageBundle.DESCRIBE_TPCL_SHELL_COMMAND_RESULT_SUMMARY.format(config.getName(), config.getVersion()));
            getLogger().pushIndent();

            // Properties are listed in the iteration order of the config's properties map, one
            // indented line per entry.
            for (Map.Entry<Object, Object> ent : config.getProperties().entrySet()) {
              getLogger().add(CommandsMessageBundle.DESCRIBE_TPCL_SHELL_COMMAND_RESULT_SUMMARY_PROPS.format(ent.getKey(), ent.getValue()));
            }
            getLogger().popIndent();
            getLogger().log();
          }

        } else {
          getLogger().log(CommandsMessageBundle.DESCRIBE_TPCL_SHELL_COMMAND_RESULT_EMPTY.format());
        }

      } finally {
        // Releases the machine lock whether or not the lookup or logging fails.
        lockMachineContext.destroy();
      }

    } catch (Exception e) {
      throw new BaseException(CommandsMessageBundle.DESCRIBE_TPCL_SHELL_COMMAND_EXECUTION_ERROR, e);

    }
    return true;
  }

  /**
   * Supplies the help text; unlike the sibling commands, this class adds no verify checks of its
   * own.
   */
  protected String getHelpText() {
    return CommandsMessageBundle.DESCRIBE_TPCL_SHELL_COMMAND_HELP.format();
  }

  private String shellType;

  private Map<String, String> matchProperties;

  private VersionNumberRange shellVersionRange;

}
