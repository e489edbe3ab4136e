/*
 * Removes the product features described by a list of files from the machine model of an install
 * location. Unless the inherited execute returns true, execute locks the machine model and passes
 * the lock context, install URI and file list to ProductFeatureUtils.removeProductFeatures. verify
 * requires a non-empty list of existing files and an install URI or location.
 */
package com.tibco.devtools.installsupport.commands;

import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.devtools.installsupport.commands.prodfeatures.ProductFeatureUtils;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineUtilities;

import java.io.File;
import java.net.URI;
import java.util.List;

/**
 * Remove ProductFeatures from an object model.
 */
public class RemoveProductFeaturesCommand extends InstallLocationCommand {
	
	/**
	 * Files describing the features to remove; stays null until setProductFeatureList is called,
	 * and verify rejects a null or empty list.
	 */
	private List<File> productFeatureList;
	
	public RemoveProductFeaturesCommand(LogWrapper logger) {
		super(logger);
	}

	/**
	 * @param productFeatureList The productFeatureList to set.
	 */
	public void setProductFeatureList(List<File> productFeatureList) {
		this.productFeatureList = productFeatureList;
	}
	
	public void setInstallHomeURI(URI installHomeURI) {
		super.setInstallURI(installHomeURI);
	}

	@Override
	public boolean execute() throws BaseException {
		// A true result from the inherited execute ends the command without touching the machine
		// model.
		boolean done = super.execute();
		if (done) {
			return true;
		} else {
			// remove product features
			try {
				URI machineURI = getMachineModelLocation().toURI();
				getLogger().log(CommandsMessageBundle.REMOVE_PRODUCT_FEATURES_COMMAND_ADDING.format(machineURI));
				MachineUtilities mu = new MachineUtilities();
				// The lock is taken before the inner try, so a failing lockMachine call leaves
				// nothing to destroy and goes straight to the outer catch.
				LockMachineContext lockMachineContext = mu.lockMachine(machineURI);
				try {
					ProductFeatureUtils.removeProductFeatures(lockMachineContext, getInstallURI(), productFeatureList);
				}
				finally {
					// Runs even when removal throws, so the lock context is destroyed before the
					// exception reaches the outer catch.
					lockMachineContext.destroy();
				}
				getLogger().log(CommandsMessageBundle.REMOVE_PRODUCT_FEATURES_COMMAND_ADDED.format());
				return true;
			} catch (Exception e) {
				// Any failure in the block, including one from getMachineModelLocation, is wrapped
				// in a BaseException with the execution-error message and the original as cause.
				throw new BaseException(CommandsMessageBundle.REMOVE_PRODUCT_FEATURES_COMMAND_EXECUTION_ERROR, e);
			}
		}
	}
	 
	/* (non-Javadoc)
	 * @see com.tibco.devtools.installsupport.commands.InstallLocationCommand#getHelpText()
	 */
	@Override
	protected String getHelpText() {
		return CommandsMessageBundle.REMOVE_PRODUCT_FEATURES_COMMAND_HELP.format();
	}

	/* (non-Javadoc)
	 * @see com.tibco.devtools.installsupport.commands.InstallLocationCommand#verify()
	 */
	@Override
	protected void verify() throws BaseException {		
		super.verify();
		// check product feature file list exists
		if (productFeatureList == null || productFeatureList.size() == 0) {
			throw new BaseException(CommandsMessageBundle.REMOVE_PRODUCT_FEATURES_COMMAND_MISSING_PROD_FEATURE_FILE);
		} else {
			// check that they all exist
			for (File f : productFeatureList) {
				if (!f.exists()) {
					throw new BaseException(CommandsMessageBundle.REMOVE_PRODUCT_FEATURES_COMMAND_INVALID_PROD_FEATURE_FILE,
							 new Object[] {f.getAbsolutePath()});
				}
			}
		}	
		// Fails only when both the install URI and the install location are null.
		if (!(getInstallURI() != null || getInstallLocation() != null)) {
			throw new BaseException(CommandsMessageBundle.INST_LOC_COMMAND_MISSING_INSTALL_HOME);
		}
	}
}
