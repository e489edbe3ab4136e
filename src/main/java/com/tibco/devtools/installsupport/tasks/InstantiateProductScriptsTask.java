/*
 * Ant task that instantiates product scripts. Product name, version, output folder and overwrite
 * attributes go to an InstantiateProductScriptsCommand, which the base class runs.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.InstantiateProductScriptsCommand;
import com.tibco.neo.model.types.VersionNumber;

import java.io.File;

public class InstantiateProductScriptsTask extends InstallLocationTask 
{
	public InstantiateProductScriptsTask()
	{
		initCommand(command);
	}
	
	/**
	 * Overrides the base alias, so productName reaches this command's own product name, not the
	 * component store name.
	 */
	public void setProductName(String productName)
	{
		command.setProductName(productName);
	}
	
	public void setProductVersion(VersionNumber productVersion)
	{
		command.setProductVersion(productVersion);
	}
	
	public void setOutputFolder(File outputFolder)
	{
		command.setOutputFolder(outputFolder);
	}
	
	public void setOverwrite(boolean overwrite)
	{
		// Only true calls the flag setter; false leaves the command's default.
		if (overwrite)
			command.setOverwrite();
	}
	
	private InstantiateProductScriptsCommand command = new InstantiateProductScriptsCommand(this); 
}
