/*
 * Ant task that modifies an RPF. Operation, type, IDs and the optional flag go to a
 * ModifyRPFCommand, which the base class runs.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.ModifyRPFCommand;

public class ModifyRPFTask extends InstallLocationTask
{
	public void setOperation(String operation)
	{
		command.setOperation(operation);
	}
	
	public void setType(String rpfType)
	{
		command.setType(rpfType);
	}
	
	public void setRPFID(String rpfID)
	{
		command.setRPFID(rpfID);
	}
	
	public void setMemberID(String memberID)
	{
		command.setMemberID(memberID);
	}

	public void setDependencyID(String dependencyID)
	{
		command.setDependencyID(dependencyID);
	}
	
	public void setOptional(boolean optional)
	{
		// Only true sets the optional flag; false leaves the command's default.
		if (optional)
			command.setOptional();
	}
	
	public ModifyRPFTask()
	{
		initCommand(command);
	}
	
	private ModifyRPFCommand command = new ModifyRPFCommand(this);
}
