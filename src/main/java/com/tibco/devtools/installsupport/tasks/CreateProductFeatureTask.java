/*
 * Ant task that creates a product feature. Attributes go to a CreateProductFeatureCommand, nested
 * property file sets are resolved at execute, and the base class runs the command.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.CreateProductFeatureCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.FileSet;

public class CreateProductFeatureTask extends InstallLocationTask 
{
	public CreateProductFeatureTask()
	{
		// The field initializer for command runs before this constructor body, so a non-null
		// command is registered here.
		initCommand(command);
	}
	
	public void setOutputFolder(File outputFolder)
	{
		command.setOutputFolder(outputFolder);
	}
	
	public void setOutputFormat(String outputFormat)
	{
		command.setOutputFormat(outputFormat);
	}
	
	public void setBuildQualifier(String buildQualifier) {
		command.setBuildQualifier(buildQualifier);
	}
	
	public FileSet createProvisioningPropertyFiles()
	{
		FileSet fs = new FileSet();
		provisioningPropertyFiles.add(fs);
		return fs;
		
	}
	
	public void execute() throws BuildException 
	{
		// Nested sets are read only now, after Ant has populated them. They must be passed before
		// super.execute runs the command.
		command.setProvisioningPropertyFiles(processFileSet(provisioningPropertyFiles));
		super.execute();
	}
	
	/**
	 * Declared after the methods, but field initializers still run before the constructor body.
	 */
	private List<FileSet> provisioningPropertyFiles = new ArrayList<FileSet>();
	private CreateProductFeatureCommand command = new CreateProductFeatureCommand(this); 
}
