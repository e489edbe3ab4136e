/*
 * Edits a release unit in the machine model: it adds, removes or changes one of its member
 * bundles, or adds or removes custom properties. Setters collect the operation and its values, and
 * verify checks that the values each operation needs are present. execute logs the request, locks
 * the machine model at the install location, finds the release unit from its ID, applies the
 * change and flushes the model. Members are matched on component ID and version together. If
 * anything fails, the model is aborted and the error reaches the caller wrapped in a BaseException
 * with the command error message.
 */
package com.tibco.devtools.installsupport.commands;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.MachinemodelFactory;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineQueries;
import com.tibco.neo.machine.utilities.MachineUtilities;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.ComponentVersionInfo;
import com.tibco.neo.model.types.VersionNumber;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each instance performs one operation, named by one of the five constants below and compared case
 * sensitively with equals.
 */
public class ModifyRUCommand extends InstallLocationCommand {
  /**
   * Operations.
   */
  private static final String
    OP_ADD_MEMBER = "addMember",
    OP_REMOVE_MEMBER = "removeMember",
    OP_MODIFY_MEMBER = "modifyMember",
    OP_ADD_PROPERTIES = "addCustomProperties",
    OP_REMOVE_PROPERTIES = "removeCustomProperties";//$NON-NLS-1$

  /** RU ID. */
  private String ruID;

  /** Operation. */
  private String operation;

  /** Member ID. */
  private String memberID;

  /** New ID. */
  private ComponentID id;

  /** New version. */
  private VersionNumber version;

  /** New location. */
  private URI location;

  /** Custom properties modifications. */
  private Map<String, String> customProps;

  /** Custom property names for removal. */
  private List<String> customPropNames;

  /**
   * Constructor.
   * @param logger The logger.
   */
  public ModifyRUCommand(LogWrapper logger){
    super(logger);
  }

  /**
   * Set the operation.
   * @param operation The operation.
   */
  public void setOperation(String operation){
    this.operation = operation;
  }

  /**
   * Set the ru id.
   * @param ruID The RU ID.
   */
  public void setRUID(String ruID){
    this.ruID = ruID;
  }

  /**
   * Set the member ID.
   * @param memberID The member ID.
   */
  public void setMemberID(String memberID){
    // ComponentVersionInfo splits this into a component ID and a version, which together identify
    // the member bundle to add, remove or change.
    this.memberID = memberID;
  }

  /**
   * Set the ID.
   * @param id The ID.
   */
  public void setID(ComponentID id){
    // This is the replacement component ID. Only modifyMember applies it, and only when it is not
    // null.
    this.id = id;
  }

  /**
   * Set the version.
   * @param version The version.
   */
  public void setVersion(VersionNumber version){
    // This is the replacement version. Only modifyMember applies it, and only when it is not null.
    this.version = version;
  }

  /**
   * Set the location.
   * @param location The location.
   */
  public void setLocation(URI location){
    // addMember stores this on the new member, and verify requires it for that operation.
    // modifyMember replaces a member's location with it when it is set.
    this.location = location;
  }

  /**
   * Set the custom properties.
   * @param customProps The custom props.
   */
  public void setCustomProperties(Map<String, String> customProps){
    // addCustomProperties copies these entries into the release unit's custom properties,
    // overwriting the value of any key already present.
    this.customProps = customProps;
  }

  /**
   * Set the custom property names.
   * @param customPropNames The custom property names.
   */
  public void setCustomPropertyNames(List<String> customPropNames){
    // removeCustomProperties removes these names; by the Map contract a name that is not present
    // is simply skipped.
    this.customPropNames = customPropNames;
  }

  /*  (non-Javadoc)
   * @see com.tibco.devtools.installsupport.commands.InstallLocationCommand#execute()
   */
  @Override
  public boolean execute() throws BaseException{

    // When the base command's execute returns true, this returns true at once without locking or
    // changing the machine model.
    if (super.execute()){
      return true;
    }

    try {
      URI machineURI = getMachineModelLocation().toURI();

      // add collects message lines and log emits them together, with pushIndent and popIndent
      // indenting the detail lines for location, ID or version. The two property operations log
      // nothing before the change.
      if (operation.equals(OP_ADD_MEMBER)){
        getLogger().add(CommandsMessageBundle.MODIFY_RU_COMMAND_ADD_MEMBER_OP.format(memberID, ruID));
        getLogger().pushIndent();
        if (location != null){
          getLogger().add(CommandsMessageBundle.MODIFY_RU_COMMAND_MEMBER_OP_LOCATION.format(location));
        }
        getLogger().popIndent();
        getLogger().log();
      } else if (operation.equals(OP_REMOVE_MEMBER)) {
        getLogger().log(CommandsMessageBundle.MODIFY_RU_COMMAND_REMOVE_MEMBER_OP.format(memberID, ruID));
      } else if (operation.equals(OP_MODIFY_MEMBER)) {
        getLogger().add(CommandsMessageBundle.MODIFY_RU_COMMAND_UPDATE_MEMBER_OP.format(memberID, ruID));
        getLogger().pushIndent();
        if (id != null){
          getLogger().add(CommandsMessageBundle.MODIFY_RU_COMMAND_MEMBER_OP_ID.format(id));
        }
        if (version != null){
          getLogger().add(CommandsMessageBundle.MODIFY_RU_COMMAND_MEMBER_OP_VERSION.format(version));
        }
        if (location != null){
          getLogger().add(CommandsMessageBundle.MODIFY_RU_COMMAND_MEMBER_OP_LOCATION.format(location));
        }
        getLogger().popIndent();
        getLogger().log();
      }

      MachineUtilities mu = new MachineUtilities();
      // Locking and then calling updateMachine gives a model for editing. flushMachine writes the
      // changes and abortMachine discards them, while destroy in the finally block releases the
      // lock on both paths.
      LockMachineContext lockMachineContext = mu.lockMachine(machineURI);
      try {
        Machine machine = lockMachineContext.updateMachine();
        try {

          List<TIBCOInstallation> insts = machine.getInstallations();

          // get the RU
          ComponentVersionInfo ruci = new ComponentVersionInfo(ruID);
          // The RU ID is split into a component ID and a version and looked up across all
          // installations; a missing unit stops the command with an error.
          ReleaseUnit ru = MachineQueries.getReleaseUnit(insts, ruci.getComponentID(), ruci.getVersion());

          if (ru == null) {
            throw new BaseException(CommandsMessageBundle.MODIFY_RU_COMMAND_MISSING_RU, new Object[]{ruID});
          }

          if (operation.equals(OP_ADD_MEMBER)){
            ComponentVersionInfo ci = new ComponentVersionInfo(memberID);

            // does it already exist?
            boolean found = false;

            // If a member with both the same component ID and the same version already exists,
            // this only logs and adds nothing.
            for (Object o : ru.getMemberBundles()){
              ReleaseUnitMember rum = (ReleaseUnitMember)o;
              if (rum.getComponentID().equals(ci.getComponentID()) &&
                  rum.getVersion().equals(ci.getVersion())){
                getLogger().log(CommandsMessageBundle.MODIFY_RU_COMMAND_RUM_ALREADY_EXISTS.format(memberID, ruID));
                found = true;
                break;
              }
            }

            if (!found){
              // The new member is created through the model factory, given the requested ID,
              // version and location, and appended to the release unit's member bundles.
              ReleaseUnitMember rum = MachinemodelFactory.eINSTANCE.createReleaseUnitMember();
              rum.setComponentID(ci.getComponentID());
              rum.setVersion(ci.getVersion());
              rum.setLocation(location);
              ru.getMemberBundles().add(rum);
            }
          } else if (operation.equals(OP_REMOVE_MEMBER)){
            ComponentVersionInfo ci = new ComponentVersionInfo(memberID);

            // does it exist?
            boolean found = false;

            // Removing through the iterator drops the match during the scan, and the loop stops at
            // the first match. When nothing matches, this only logs.
            for (Iterator<Object> i = ru.getMemberBundles().iterator(); i.hasNext(); ){
              ReleaseUnitMember rum = (ReleaseUnitMember)i.next();
              if (rum.getComponentID().equals(ci.getComponentID()) &&
                  rum.getVersion().equals(ci.getVersion())){
                i.remove();
                found = true;
                break;
              }
            }

            if (!found){
              getLogger().log(CommandsMessageBundle.MODIFY_RU_COMMAND_NO_SUCH_RUM.format(memberID, ruID));
            }

          } else if (operation.equals(OP_MODIFY_MEMBER)){
            ComponentVersionInfo ci = new ComponentVersionInfo(memberID);

            // does it exist?
            boolean found = false;

            for (Object o : ru.getMemberBundles()){
              ReleaseUnitMember rum = (ReleaseUnitMember)o;
              if (rum.getComponentID().equals(ci.getComponentID()) &&
                  rum.getVersion().equals(ci.getVersion())){
                // Only the values set on the command change. For example, with only a version set,
                // the member keeps its ID and location and gets the new version.
                if (id != null){
                  rum.setComponentID(id);
                }
                if (version != null){
                  rum.setVersion(version);
                }
                if (location != null){
                  rum.setLocation(location);
                }
                found = true;
                break;
              }
            }

            if (!found){
              getLogger().log(CommandsMessageBundle.MODIFY_RU_COMMAND_NO_SUCH_RUM.format(memberID, ruID));
            }

          } else if (operation.equals(OP_ADD_PROPERTIES)){
            for (Map.Entry<String, String>ent : customProps.entrySet()){
              ru.getCustomProperties().put(ent.getKey(), ent.getValue());
            }
          } else if (operation.equals(OP_REMOVE_PROPERTIES)){
            for (String name : customPropNames){
              ru.getCustomProperties().remove(name);
            }
          }

          // This is reached only when the operation did not throw; the cases that only log still
          // flush.
          lockMachineContext.flushMachine();
        } catch (Exception e){
          lockMachineContext.abortMachine();
          throw e;
        }
      } finally {
        lockMachineContext.destroy();
      }

      getLogger().log(CommandsMessageBundle.MODIFY_RU_COMMAND_MACHINE_MODEL_MODIFIED.format(machineURI));

      return true;

    } catch (Exception e){
      // Every failure, including the missing-RU BaseException above, reaches the caller wrapped in
      // one carrying the command's general error message.
      throw new BaseException(CommandsMessageBundle.MODIFY_RU_COMMAND_ERROR, e);
    }


  }


  /* (non-Javadoc)
   * @see com.tibco.devtools.installsupport.commands.InstallLocationCommand#getHelpText()
   */
  protected String getHelpText(){
    return CommandsMessageBundle.MODIFY_RU_COMMAND_HELP.format();
  }


  /** Verify the parameters.
   * @throws BaseException
   */
  protected void verify() throws BaseException{

    // The base checks run first. Then the RU ID and the operation must be present, and the
    // operation must be one of the five names.
    super.verify();

    // Verify parameters.
    if (ruID == null){
      throw new BaseException(CommandsMessageBundle.MODIFY_RU_COMMAND_MISSING_RUID);
    }

    if (operation == null){
      throw new BaseException(CommandsMessageBundle.MODIFY_RU_COMMAND_MISSING_OPERATION);
    }

    if (!(operation.equals(OP_ADD_MEMBER) ||
          operation.equals(OP_ADD_PROPERTIES) ||
          operation.equals(OP_REMOVE_MEMBER) ||
          operation.equals(OP_REMOVE_PROPERTIES) ||
          operation.equals(OP_MODIFY_MEMBER))){
      throw new BaseException(CommandsMessageBundle.MODIFY_RU_COMMAND_INVALID_OPERATION, new Object[]{operation});
    }

    // All three member operations need memberID.
    if (((operation.equals(OP_ADD_MEMBER)) ||
         (operation.equals(OP_MODIFY_MEMBER)) ||
         (operation.equals(OP_REMOVE_MEMBER))) && (memberID == null)){
      throw new BaseException(CommandsMessageBundle.MODIFY_RU_COMMAND_MISSING_PARAM, new Object[]{operation, "memberID"});
    }

    // addMember needs a location, and modifyMember needs at least one of ID, version or location,
    // otherwise it would have nothing to change.
    if (operation.equals(OP_ADD_MEMBER) && (location == null)) {
      throw new BaseException(CommandsMessageBundle.MODIFY_RU_COMMAND_MISSING_PARAM, new Object[]{operation, "location"});
    }

    if (operation.equals(OP_MODIFY_MEMBER) && (id == null) && (version == null) && (location == null)){
      throw new BaseException(CommandsMessageBundle.MODIFY_RU_COMMAND_MISSING_MODIFY_PARAM, new Object[]{operation});
    }

  }
}
