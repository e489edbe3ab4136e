/*
 * Ant task that only creates a SyncMachineRemoveCommand and hands it to the base class through
 * initCommand.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.SyncMachineRemoveCommand;

public class SyncMachineRemoveTask extends InstallLocationTask {

	private SyncMachineRemoveCommand	command	= new SyncMachineRemoveCommand(this);

	public SyncMachineRemoveTask() {
		initCommand(command);
	}
}
