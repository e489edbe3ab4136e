/*
 * Removes from the machine model the features and plugins that are missing from the install
 * folders. Unless the inherited execute returns true, execute locks the model and has a
 * RemoveComponentsContextImpl built on that lock remove the components. It destroys that context
 * before the lock context.
 */
package com.tibco.devtools.installsupport.commands;

import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.devtools.installsupport.commands.machine.RemoveComponentsContextImpl;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineUtilities;

import java.net.URI;

/**
 * Remove from the machine model the features and plugins missing from the installations' folders.
 */
public class SyncMachineRemoveCommand extends InstallLocationCommand {

	public SyncMachineRemoveCommand(LogWrapper logger) {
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
				getLogger().log(CommandsMessageBundle.SYNC_COMMAND_REMOVE_SYNCING.format(machineURI));
				MachineUtilities mu = new MachineUtilities();
				LockMachineContext lockMachineContext = mu.lockMachine(machineURI);
				// Stays null until construction succeeds, so the finally block only destroys a
				// context that was actually created, while the lock context is always destroyed.
				RemoveComponentsContextImpl removeContext = null;
				try {
					removeContext = new RemoveComponentsContextImpl(mu, lockMachineContext);
					removeContext.removeComponents();
				}
				finally {
					if (removeContext != null) {
						removeContext.destroy();
					}
					lockMachineContext.destroy();
				}
				getLogger().log(CommandsMessageBundle.SYNC_COMMAND_REMOVE_SYNCED.format());
				return true;
			} catch (Exception e) {
				// Any failure, whether in locking, removing or destroying, is rethrown with the
				// remove-sync execution-error message.
				throw new BaseException(CommandsMessageBundle.SYNC_COMMAND_REMOVE_EXECUTION_ERROR, e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.devtools.installsupport.commands.InstallLocationCommand#getHelpText()
	 */
	@Override
	protected String getHelpText() {
		return CommandsMessageBundle.SYNC_COMMAND_REMOVE_HELP.format();
	}
}
