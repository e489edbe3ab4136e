/*
 * Ant task that creates a machine model. Its attributes are forwarded to a
 * CreateMachineModelCommand, which the base class runs.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.CreateMachineModelCommand;

public class CreateMachineModelTask extends InstallLocationTask
{
	private CreateMachineModelCommand command;

	public CreateMachineModelTask()
	{
		command = new CreateMachineModelCommand(this);
		initCommand(command);
	}

	public void setOverwrite(boolean overwrite)
	{
		// The command has only a flag-setting call, so false leaves the default untouched.
		if (overwrite)
			command.setOverwrite();
	}
	
	public void setDescription(String description)
	{
		command.setDescription(description);
	}
}
