/*
 * Ant task that modifies a runtime node. Node name, operation, member ID, framework property and
 * new value go to a ModifyRuntimeCommand, which the base class runs.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.ModifyRuntimeCommand;

public class ModifyRuntimeTask extends InstallLocationTask
{
	public void setNodeName(String nodeName)
	{
		command.setNodeName(nodeName);
	}

	public void setOperation(String operation)
	{
		command.setOperation(operation);
	}
	
	public void setMemberID(String memberID)
	{
		command.setMemberID(memberID);
	}

	public void setFrameworkProp(String frameworkPropName)
	{
		command.setFrameworkProp(frameworkPropName);
	}

	public void setNewValue(String newValue)
	{
		command.setNewValue(newValue);
	}

	public ModifyRuntimeTask()
	{
		initCommand(command);
	}
	
	private ModifyRuntimeCommand command = new ModifyRuntimeCommand(this);
}
