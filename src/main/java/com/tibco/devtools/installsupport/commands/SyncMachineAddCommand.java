/*
 * Adds the features and plugins found in the install folders to the machine model. Unless the
 * inherited execute returns true, execute locks the model and builds an
 * InstallComponentsContextImpl on that lock to install the components. It then destroys the
 * install context first and the lock context last.
 */
package com.tibco.devtools.installsupport.commands;

import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.devtools.installsupport.commands.machine.InstallComponentsContextImpl;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineUtilities;

import java.net.URI;

/**
 * Add to the machine model the features and plugins found in the installations' folders.
 */
public class SyncMachineAddCommand extends InstallLocationCommand {

	public SyncMachineAddCommand(LogWrapper logger) {
		super(logger);
	}

	@Override
	public boolean execute() throws BaseException {
		boolean done = super.execute();
		if (done) {
			return true;
		} else {
			try {
				URI machineURI = getMachineModelLocation().toURI();
				getLogger().log(CommandsMessageBundle.SYNC_COMMAND_ADD_SYNCING.format(machineURI));
				MachineUtilities mu = new MachineUtilities();
				LockMachineContext lockMachineContext = mu.lockMachine(machineURI);
				// Stays null until construction succeeds, so the finally block destroys only a
				// context that exists; the lock context is destroyed in every case.
				InstallComponentsContextImpl installContext = null;
				try {
					installContext = new InstallComponentsContextImpl(mu, lockMachineContext);
					installContext.installComponents();
				}
				finally {
					if (installContext != null) {
						installContext.destroy();
					}
					lockMachineContext.destroy();
				}
				getLogger().log(CommandsMessageBundle.SYNC_COMMAND_ADD_SYNCED.format());
				return true;
			} catch (Exception e) {
				// Any failure, whether in locking, installing or destroying, is wrapped with the
				// add-sync execution-error message.
				throw new BaseException(CommandsMessageBundle.SYNC_COMMAND_ADD_EXECUTION_ERROR, e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.devtools.installsupport.commands.InstallLocationCommand#getHelpText()
	 */
	@Override
	protected String getHelpText() {
		return CommandsMessageBundle.SYNC_COMMAND_ADD_HELP.format();
	}
}
