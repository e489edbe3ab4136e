package com.tibco.devtools.installsupport.commands;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.OSGiRuntime;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineQueries;
import com.tibco.neo.machine.utilities.MachineUtilities;
import com.tibco.neo.model.types.ComponentVersionInfo;

import java.net.URI;
import java.util.List;

/**
 * This class implements a command to add or remove a release unit member (bundle)
 * from an OSGi runtime in the machine model, or to set or remove a framework
 * property of that runtime.
 *
 * The command operates directly on the machine model.
 *
 * The command must be given the following attributes.
 *  <ul>
 *   <li>An operation - 'addMember', 'removeMember', 'setFrameworkProp' or 'removeFrameworkProp'.</li>
 *   <li>An OSGi node name. The op is applied to the runtime of this name.</li>
 *   <li>The id of a release unit member (component name and version, memberID attribute) -- in
 *       the case of 'addMember' or 'removeMember' op.</li>
 *   <li>Or a framework property name (frameworkProp attribute) -- in the case of
 *       'setFrameworkProp' or 'removeFrameworkProp' op.</li>
 *   <li>Or a framework property value (newValue attribute) -- in the case of 'setFrameworkProp' op.</li>
 *  </ul>
 *
 * To support this operation the machine model is locked for update, the runtime
 * is modified, and the machine model is then flushed back (or aborted on error).
 */
public class ModifyRuntimeCommand extends InstallLocationCommand {

   /**
    * Name of the operation that adds a release unit member to a node.
    */
   private static final String OP_ADD_MEMBER = "addMember";

   /**
    * Name of the operation that removes a release unit member from a node.
    */
   private static final String OP_REMOVE_MEMBER = "removeMember";

   /**
    * Name of the operation that sets a framework property of a node.
    */
   private static final String OP_SET_FRAMEWORK_PROP = "setFrameworkProp";

   /**
    * Name of the operation that removes a framework property of a node.
    */
   private static final String OP_REMOVE_FRAMEWORK_PROP = "removeFrameworkProp";

   /**
    * Name of the node to perform the operation on.
    */
   private String nodeName;

   /**
    * Name of the operation to perform.
    */
   private String operation;

   /**
    * ID of the member to add or remove from the node.
    */
   private String memberID;

   /**
    * Name of the property to set or remove.
    */
   private String frameworkPropName;

   /**
    * New value of a framework property.
    */
   private String newValue;

   /**
    * Constructs the command given the specified logger.
    *
    * @param logger the logger to use, not null.
    */
   public ModifyRuntimeCommand(LogWrapper logger) {
      super(logger);
   }

   /**
    * Sets the name of the OSGi node to operate on.
    *
    * @param nodeName the name of the OSGi node to operate on.
    */
   public void setNodeName(String nodeName) {
      this.nodeName = nodeName;
   }

   /**
    * Sets the name of the operation to perform.
    *
    * @param operation the name of the operation to perform,
    *                  one of the 'addMember', 'removeMember', 'setFrameworkProp' or 'removeFrameworkProp'.
    */
   public void setOperation(String operation) {
      this.operation = operation;
   }

   /**
    * Sets the id of the member to be added or removed from the node.
    *
    * @param memberID the id of the member to be added or removed from the node.
    */
   public void setMemberID(String memberID) {
      this.memberID = memberID;
   }

   /**
    * Sets the name of the framework property to be set or removed from the node.
    *
    * @param frameworkPropName the name of the framework property to be set or removed from the node.
    */
   public void setFrameworkProp(String frameworkPropName) {
      this.frameworkPropName = frameworkPropName;
   }

   /**
    * Sets the new value of a framework property.
    *
    * @param newValue the new value of a framework property.
    */
   public void setNewValue(String newValue) {
      this.newValue = newValue;
   }

   /*
    * Performs the configured operation on an OSGi runtime in the machine model.
    *
    * Returns true on success; failures are reported by throwing a BaseException.
    */
   @Override
   public boolean execute() throws BaseException {
      // A true result from the parent ends the command here, before the machine model is located,
      // locked or changed.
      if (super.execute()) return true;

      // Every exception raised below, including the specific BaseExceptions for a missing node or
      // member, reaches the catch at the end. There it is rewrapped under
      // MODIFY_RUNTIME_COMMAND_ERROR with the original as its cause.
      try {
      URI machineURI = getMachineModelLocation().toURI();

      /*
       * Display nice message about the modelling currently in progress.
       */
      if (operation.equals(OP_ADD_MEMBER))
         getLogger().log(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_ADD_MEMBER_OP.format(memberID, nodeName));
      else if (operation.equals(OP_REMOVE_MEMBER))
         getLogger().log(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_REMOVE_MEMBER_OP.format(memberID, nodeName));
      else if (operation.equals(OP_SET_FRAMEWORK_PROP))
          getLogger().log(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_SET_FRAMEWORK_PROP_OP.format(nodeName, frameworkPropName, newValue));
      else if (operation.equals(OP_REMOVE_FRAMEWORK_PROP))
          getLogger().log(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_REMOVE_FRAMEWORK_PROP_OP.format(nodeName, frameworkPropName));

      // Get machine model to update.
      MachineUtilities machineUtilities = new MachineUtilities();
      // The lock is taken before the try/finally, so destroy is only called on a context that was
      // actually obtained.
      LockMachineContext lockMachineContext = machineUtilities.lockMachine(machineURI);
      try {
         // This sits outside the inner try, so if updateMachine fails, destroy still runs but
         // abortMachine is not called.
         Machine machine = lockMachineContext.updateMachine();
         try {
            /*
             * Get TIBCO installations to use.
             */
            List<TIBCOInstallation> insts = machine.getInstallations();

            /*
             * Extract OSGi runtime of specified name.
             */
            OSGiRuntime runtime = MachineQueries.getOSGiRuntime(machine, nodeName);
            if (runtime == null) throw new BaseException(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_NO_SUCH_NODE,
                                                         new Object[]{nodeName});
            // If operation matches none of the four names, no branch runs and the unchanged model
            // is still flushed.
            if (operation.equals(OP_ADD_MEMBER)) {
               /*
                * Identify release unit member matching specified id.
                *
                * Check that it is not null ... and that it is at least known by the machine.
                */
               ComponentVersionInfo componentInfo = new ComponentVersionInfo(memberID);
               // Add and remove both look the member up by component ID and version across all
               // installations on the machine. An ID the machine does not know therefore fails
               // with MISSING_RUM before the runtime's own list is consulted.
               ReleaseUnitMember rum = MachineQueries.getReleaseUnitMember(insts, componentInfo.getComponentID(),
                                                                           componentInfo.getVersion());
               // Adding a member the runtime already holds fails with RUM_ALREADY_ADDED instead of
               // being skipped, so the list never gets a duplicate.
               if (rum == null) throw new BaseException(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_MISSING_RUM,
                                                        new Object[]{memberID});

               // Only add release unit member to runtime if not already there.
               if (runtime.getReleaseUnitMembers().contains(rum)) throw new BaseException(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_RUM_ALREADY_ADDED,
                                                                                          new Object[]{memberID, nodeName});

               // Ok, must be a candidate release unit member as specified, so add it to runtime.
               runtime.getReleaseUnitMembers().add(rum);
            }
            else if (operation.equals(OP_REMOVE_MEMBER)) {
               /*
                * Identify release unit member matching specified id.
                *
                * Check that it is not null ... and that it is at least known by the machine.
                */
               ComponentVersionInfo componentInfo = new ComponentVersionInfo(memberID);
               ReleaseUnitMember rum = MachineQueries.getReleaseUnitMember(insts, componentInfo.getComponentID(),
                                                                           componentInfo.getVersion());
               // A member the machine knows but this runtime lacks is reported as NO_SUCH_RUM
               // through remove returning false. An ID unknown to the machine is reported here as
               // MISSING_RUM instead.
               if (rum == null) throw new BaseException(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_MISSING_RUM,
                                                        new Object[]{memberID});

               // If specified release unit member is found to be in runtime then remove it.
               // 'remove' will return false if elem not present
               if (!runtime.getReleaseUnitMembers().remove(rum)) throw new BaseException(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_NO_SUCH_RUM,
                                                                                         new Object[]{memberID});
            }
            else if (operation.equals(OP_SET_FRAMEWORK_PROP)) {
               // An existing value for the same property name is replaced without any check or
               // message.
               runtime.getFrameworkProperties().put(frameworkPropName, newValue);
            }
            else if (operation.equals(OP_REMOVE_FRAMEWORK_PROP)) {
               // The result of removeKey is ignored, so removing a property that is not set is not
               // an error.
               runtime.getFrameworkProperties().removeKey(frameworkPropName);
            }
            // Flushing is reached only when the chosen operation threw nothing. Any earlier
            // failure goes to the abort below instead.
            lockMachineContext.flushMachine();
         }
         catch (Exception e) {
            // Pending edits are discarded before the exception is rethrown, so a failed operation
            // never leaves a partial change in the model.
            lockMachineContext.abortMachine();
            throw e;
         }
      }
      finally {
         // The lock is released on every path, whether the model was flushed, aborted, or
         // updateMachine itself failed.
         lockMachineContext.destroy();
      }

      // Show that machine model modifed for the specified machine model ... successful operation.
      getLogger().log(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_MACHINE_MODEL_MODIFIED.format(machineURI));
      // The success message is logged only after the lock has been released.
      return true;
      }
      catch (Exception e) {
         throw new BaseException(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_ERROR, e);
      }

    }

   /*
    * @see com.tibco.devtools.installsupport.commands.InstallLocationCommand#getHelpText()
    */
   @Override
   protected String getHelpText() {
      return CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_HELP.format();
   }

   /*
    * @see com.tibco.devtools.installsupport.commands.InstallLocationCommand#verify()
    */
   @Override
   protected void verify() throws BaseException {
      // The parent's checks run first, so its errors take precedence over the ones below.
      super.verify();

      // Compulsory ...
      if (nodeName == null) throw new BaseException(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_MISSING_NODE_NAME);

      // This null check must precede the equals calls below, which would otherwise throw
      // NullPointerException.
      if (operation == null) throw new BaseException(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_MISSING_OPERATION);

      // Only the add/remove member and set/remove framework property ops are supported.
      if (!(operation.equals(OP_ADD_MEMBER) || operation.equals(OP_REMOVE_MEMBER)
            || operation.equals(OP_REMOVE_FRAMEWORK_PROP) || operation.equals(OP_SET_FRAMEWORK_PROP))) throw new BaseException(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_INVALID_OPERATION,
                                                                                                                            new Object[] {operation});

      // Compulsory for the add or remove op
      if (operation.equals(OP_ADD_MEMBER) || operation.equals(OP_REMOVE_MEMBER)) {
         // Parameters that do not belong to the chosen operation are not checked and are ignored
         // by execute.
         if (memberID == null) throw new BaseException(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_MISSING_PARAM,
                                                       new Object[] {operation, "memberID"});
      }

      // Compulsory for the framework props operations ...
      if (operation.equals(OP_SET_FRAMEWORK_PROP) || operation.equals(OP_REMOVE_FRAMEWORK_PROP)) {
         if (frameworkPropName == null) throw new BaseException(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_MISSING_PARAM,
                                                                new Object[] {operation, "frameworkProp"});
      }

      // Compulsory for ... 'setFrameworkProp'.
      if (operation.equals(OP_SET_FRAMEWORK_PROP)) {
         // The newValue parameter is required only for setFrameworkProp. removeFrameworkProp
         // ignores it.
         if (newValue == null) throw new BaseException(CommandsMessageBundle.MODIFY_RUNTIME_COMMAND_MISSING_PARAM,
                                                       new Object[] {operation, "newValue"});
      }
   }
}
