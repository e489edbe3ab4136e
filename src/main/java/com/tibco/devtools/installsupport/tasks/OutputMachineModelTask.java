/*
 * Ant task that outputs the machine model by running an OutputMachineModelCommand through the base
 * class.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.OutputMachineModelCommand;

public class OutputMachineModelTask extends InstallLocationTask
{
	public OutputMachineModelTask()
	{
		initCommand(command);
	}
	private OutputMachineModelCommand command = new OutputMachineModelCommand(this);
}
