/*
 * Ant task that merges a machine model fragment file through a MergeMachineModelFragmentCommand.
 * The base class supplies the install-location attributes and execution.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.MergeMachineModelFragmentCommand;

import java.io.File;

public class MergeMachineModelFragmentTask extends InstallLocationTask
{
	private MergeMachineModelFragmentCommand command = new MergeMachineModelFragmentCommand(this);
	
	public MergeMachineModelFragmentTask()
	{
		initCommand(command);
	}
		
	public void setMachineModelFragment(File machineModelFragment)
	{
		command.setMachineModelFragment(machineModelFragment);
	}
}
