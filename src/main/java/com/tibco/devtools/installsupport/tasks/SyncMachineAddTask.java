/*
 * Ant task that only creates a SyncMachineAddCommand and hands it to the base class through
 * initCommand.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.SyncMachineAddCommand;

public class SyncMachineAddTask extends InstallLocationTask {

	private SyncMachineAddCommand	command	= new SyncMachineAddCommand(this);

	public SyncMachineAddTask() {
		initCommand(command);
	}
}
