/*
 * Changes a product-feature release unit (one whose isProductFeature is true) in the machine
 * model: it adds or removes bill-of-materials members, adds or removes dependencies on other
 * product features, or sets the feature type. Setters collect the operation and its IDs, and
 * verify rejects a missing or unknown operation or a missing parameter. execute logs the request,
 * locks the machine model at the install location, looks up the target release unit, applies the
 * one chosen change and flushes the model. If anything fails, the model is aborted and the error
 * reaches the caller wrapped in a BaseException with the command's error message.
 */
package com.tibco.devtools.installsupport.commands;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitDependency;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineQueries;
import com.tibco.neo.machine.utilities.MachineUtilities;
import com.tibco.neo.model.types.ComponentVersionInfo;
import com.tibco.neo.model.types.ComponentVersionRangeInfo;
import com.tibco.neo.model.types.VersionNumber;
import com.tibco.neo.model.types.VersionNumberRange;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Each instance performs one operation, named by one of the five constants below. execute and
 * verify compare against them with equals, so the match is case sensitive.
 */
public class ModifyRPFCommand extends InstallLocationCommand {
  /**
   * Operations.
   */
  private static final String
    OP_ADD_MEMBER = "addMember",
    OP_REMOVE_MEMBER = "removeMember",
    OP_ADD_DEP = "addDependency",
    OP_REMOVE_DEP = "removeDependency",
    OP_MODIFY_RPF = "modifyRPF";//$NON-NLS-1$
  
  /** RPF ID. */
  private String rpfID;
  
  /** RPF type. */
  private String rpfType;
    
  /** Operation. */
  private String operation;
  
  /** Member ID. */
  private String memberID;
  
  /** Dependency ID. */
  private String dependencyID;
  
  /** Optional. */
  private boolean optionalDependency;
  
  /**
   * Constructor.
   * @param logger The logger.
   */
  public ModifyRPFCommand(LogWrapper logger){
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
   * Set the type.
   * @param type The type.
   */
  public void setType(String type){
    this.rpfType = type;
  }
  
  /**
   * Set the rpf id.
   * @param rpfID The rpf ID.
   */
  public void setRPFID(String rpfID){
    this.rpfID = rpfID;
  }
  
  /**
   * Set the member ID.
   * @param memberID The member ID.
   */
  public void setMemberID(String memberID){
    // ComponentVersionInfo splits this into a component ID and a version; addMember and
    // removeMember both need it.
    this.memberID = memberID;
  }
  
  /**
   * Set the dependency ID.
   * @param dependencyID The dependency ID.
   */
  public void setDependencyID(String dependencyID){
    // ComponentVersionRangeInfo splits this into a component ID and a version range; only the two
    // dependency operations read it.
    this.dependencyID = dependencyID;
  }
  
  /**
   * Set optional.
   */
  public void setOptional(){
    // The flag can only be turned on and never reset. addDependency passes it to
    // addDependentProductFeature, and no other operation reads it.
    this.optionalDependency = true;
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
      // The URI is kept because both the machine lock and the final log message use it.
      URI machineURI = getMachineModelLocation().toURI();

      // The request is logged before the lock is taken, with one message for each of the five
      // operations.
      if (operation.equals(OP_ADD_MEMBER)){
        getLogger().log(CommandsMessageBundle.MODIFY_RPF_COMMAND_ADD_MEMBER_OP.format(memberID, rpfID));
      } else if (operation.equals(OP_REMOVE_MEMBER)){
        getLogger().log(CommandsMessageBundle.MODIFY_RPF_COMMAND_REMOVE_MEMBER_OP.format(memberID, rpfID));
      } else if (operation.equals(OP_MODIFY_RPF)){
        getLogger().log(CommandsMessageBundle.MODIFY_RPF_COMMAND_MODIFY_RPF_OP.format(rpfID, rpfType));
      } else if (operation.equals(OP_ADD_DEP)){
        getLogger().log(CommandsMessageBundle.MODIFY_RPF_COMMAND_ADD_DEP_OP.format(dependencyID, rpfID));
      } else if (operation.equals(OP_REMOVE_DEP)){
        getLogger().log(CommandsMessageBundle.MODIFY_RPF_COMMAND_REMOVE_DEP_OP.format(dependencyID, rpfID));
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
          ComponentVersionInfo ruci = new ComponentVersionInfo(rpfID);
          // The RPF ID is split into a component ID and a version and looked up across all
          // installations. A missing unit, or one that is not a product feature, stops the command
          // with an error.
          ReleaseUnit ru = MachineQueries.getReleaseUnit(insts, ruci.getComponentID(), ruci.getVersion());
          
          if (ru == null) {
            throw new BaseException(CommandsMessageBundle.MODIFY_RPF_COMMAND_MISSING_RU, new Object[]{rpfID});
          }
          
          if (!ru.isProductFeature()) {
            throw new BaseException(CommandsMessageBundle.MODIFY_RPF_COMMAND_NOT_RPF, new Object[]{rpfID});
          }
          
          // The map is built once and passed to the bill-of-materials and dependency queries
          // below.
          Map<String, ReleaseUnit> validationMap = ru.makeProductFeatureValidationMap(insts);
          
          if (operation.equals(OP_ADD_MEMBER)){
            ComponentVersionInfo ci = new ComponentVersionInfo(memberID);
            ReleaseUnit member = MachineQueries.getReleaseUnit(insts, ci.getComponentID(), ci.getVersion());
            if (member == null){
              throw new BaseException(CommandsMessageBundle.MODIFY_RPF_COMMAND_NO_SUCH_RU, new Object[]{memberID});
            }
            
            // A member that is already in the bill of materials is only logged, so repeating the
            // command changes nothing.
            if (ru.getProductFeatureBOM(validationMap).contains(member)){
              getLogger().log(CommandsMessageBundle.MODIFY_RPF_COMMAND_MEMBER_ALREADY_EXISTS.format(memberID, rpfID));
            } else {
              ru.addProductFeatureBOMMember(member);
            }

          } else if (operation.equals(OP_REMOVE_MEMBER)) {
            ComponentVersionInfo ci = new ComponentVersionInfo(memberID);
            // A null result means no member matched the ID and version; this is logged, not
            // treated as an error.
            if (ru.removeProductFeatureBOMMember(ci.getComponentID(), ci.getVersion()) == null){
              getLogger().log(CommandsMessageBundle.MODIFY_RPF_COMMAND_NO_SUCH_MEMBER.format(memberID, rpfID));
            }     
          } else if (operation.equals(OP_MODIFY_RPF)) {
            if (rpfType != null){
              ru.setProductFeatureType(rpfType);
            }
          } else if (operation.equals(OP_ADD_DEP)){
            ComponentVersionRangeInfo ci = new ComponentVersionRangeInfo(dependencyID);
            VersionNumberRange range;
            // An open-ended range is capped at the next major version, exclusive. For example, a
            // low bound of 1.2.0 inclusive with no high bound becomes [1.2.0, 2.0.0).
            if (ci.getVersionRange().getHighVersion() == null){
              // can't run off infinity, fix that.
              range = new VersionNumberRange(ci.getVersionRange().getLowVersion(),
                                             ci.getVersionRange().isLowInclusive(),
                                             new VersionNumber(ci.getVersionRange().getLowVersion().getMajor() + 1, 0, 0, null), false);
            } else {
              range = ci.getVersionRange();
            }
            
            // find a RU that matches the requested range.
            ReleaseUnit pfCandidate = null;
            // This scans every installation's release units for one with the requested component
            // ID and a version inside the range. A match that is not itself a product feature is
            // rejected below.
            for (TIBCOInstallation inst : insts){
              for (Object o : inst.getReleaseUnits()){
                ReleaseUnit pfRU = (ReleaseUnit)o;
                if (pfRU.getComponentID().equals(ci.getComponentID()) &&
                    range.includes(pfRU.getVersion())){
                  pfCandidate = pfRU;
                  break;
                }
              }
            }
            
            if (pfCandidate == null){
              throw new BaseException(CommandsMessageBundle.MODIFY_RPF_COMMAND_NO_SUCH_RU_RANGE, new Object[]{ci.getComponentID(), range});
            }
            
            if (!pfCandidate.isProductFeature()){
              throw new BaseException(CommandsMessageBundle.MODIFY_RPF_COMMAND_NOT_RPF, new Object[]{ComponentVersionInfo.toString(pfCandidate.getComponentID(), pfCandidate.getVersion())});
            }
            
            // See if it's already in the list
            boolean found = false;
            // The duplicate check compares component IDs only, so a dependency on the same feature
            // with a different range is reported as existing and is not added.
            for (ReleaseUnitDependency pfDep : ru.getDependentProductFeatures(validationMap)){
              if (pfDep.getComponentID().equals(ci.getComponentID())){
                getLogger().log(CommandsMessageBundle.MODIFY_RPF_COMMAND_DEP_ALREADY_EXISTS.format(ci.getComponentID(), rpfID));
                found = true;
                break;
              }
            }
            if (!found){
              ru.addDependentProductFeature(ci.getComponentID(), range, optionalDependency);
            }
          } else if (operation.equals(OP_REMOVE_DEP)){
            ComponentVersionRangeInfo ci = new ComponentVersionRangeInfo(dependencyID);
            
            VersionNumberRange range;
            // The range is capped the same way as in addDependency, so an open range given here
            // matches the range stored when the dependency was added.
            if (ci.getVersionRange().getHighVersion() == null){
              // can't run off infinity, fix that.
              range = new VersionNumberRange(ci.getVersionRange().getLowVersion(),
                                             ci.getVersionRange().isLowInclusive(),
                                             new VersionNumber(ci.getVersionRange().getLowVersion().getMajor() + 1, 0, 0, null), false);
            } else {
              range = ci.getVersionRange();
            }
            
            // A null result means no dependency with this component ID and range was found; this
            // only logs.
            if (ru.removeDependentProductFeature(ci.getComponentID(), range) == null){
              getLogger().log(CommandsMessageBundle.MODIFY_RPF_COMMAND_NO_SUCH_DEP.format(ComponentVersionRangeInfo.toString(ci.getComponentID(), range), rpfID));
            }
          }
          
          // This is reached only when the chosen operation did not throw. The cases that only log,
          // such as an existing member, still flush.
          lockMachineContext.flushMachine();
        } catch (Exception e){
          lockMachineContext.abortMachine();
          // The exception is rethrown after the abort so that the outer handler wraps it.
          throw e;
        }
      } finally {
        lockMachineContext.destroy();
      }
      
      getLogger().log(CommandsMessageBundle.MODIFY_RPF_COMMAND_MACHINE_MODEL_MODIFIED.format(machineURI));
      
      return true;

    } catch (Exception e){
      // Every failure, including the BaseExceptions raised above for a missing or non-feature
      // unit, reaches the caller wrapped in one carrying the command's general error message.
      throw new BaseException(CommandsMessageBundle.MODIFY_RPF_COMMAND_ERROR, e);
    }

  
  }
  
  
  /* (non-Javadoc)
   * @see com.tibco.devtools.installsupport.commands.InstallLocationCommand#getHelpText()
   */
  protected String getHelpText(){
    return CommandsMessageBundle.MODIFY_RPF_COMMAND_HELP.format();
  }
  
  
  /** Verify the parameters. 
   * @throws BaseException
   */
  protected void verify() throws BaseException{
    
    // The base checks run first. Then the RPF ID and the operation must be present, and the
    // operation must be one of the five names.
    super.verify();
    
    // Verify parameters.
    if (rpfID == null){
      throw new BaseException(CommandsMessageBundle.MODIFY_RPF_COMMAND_MISSING_RPFID);
    }
    
    if (operation == null){
      throw new BaseException(CommandsMessageBundle.MODIFY_RPF_COMMAND_MISSING_OPERATION);
    }

    if (!(operation.equals(OP_ADD_MEMBER) ||
          operation.equals(OP_REMOVE_MEMBER) ||
          operation.equals(OP_ADD_DEP) || 
          operation.equals(OP_REMOVE_DEP) ||
          operation.equals(OP_MODIFY_RPF))){
      throw new BaseException(CommandsMessageBundle.MODIFY_RPF_COMMAND_INVALID_OPERATION, new Object[]{operation}); 
    }
    
    // addMember and removeMember need memberID, modifyRPF needs type, and both dependency
    // operations need dependencyID. The error for a missing parameter names the operation and the
    // parameter.
    if (((operation.equals(OP_ADD_MEMBER)) ||
         (operation.equals(OP_REMOVE_MEMBER))) && (memberID == null)){
      throw new BaseException(CommandsMessageBundle.MODIFY_RPF_COMMAND_MISSING_PARAM, new Object[]{operation, "memberID"});
    }
    
    if (operation.equals(OP_MODIFY_RPF) && (rpfType == null)){
      throw new BaseException(CommandsMessageBundle.MODIFY_RPF_COMMAND_MISSING_PARAM, new Object[]{operation, "type"});
    } 
    
    if ((operation.equals(OP_ADD_DEP) || operation.equals(OP_REMOVE_DEP)) && (dependencyID == null)){
      throw new BaseException(CommandsMessageBundle.MODIFY_RPF_COMMAND_MISSING_PARAM, new Object[]{operation, "dependencyID"});
    }
    
    
  }
}
