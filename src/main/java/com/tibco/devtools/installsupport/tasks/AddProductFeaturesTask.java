/*
 * Ant task that adds product features. It gathers nested productFeatureList file sets and, at
 * execute, resolves them through processFileSet into the command's feature list before the shared
 * base execution runs.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.AddProductFeaturesCommand;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.FileSet;

public class AddProductFeaturesTask extends InstallLocationTask
{
	private AddProductFeaturesCommand command;

	public AddProductFeaturesTask()
	{
		command = new AddProductFeaturesCommand(this);
		initCommand(command);
	}

	// normally provided by InstallLocationTask
	public void setInstallHomeURI(URI installHomeURI)
	{
		setInstallURI(installHomeURI);
	}

	public FileSet createProductFeatureList()
	{
		FileSet fs = new FileSet();
		// Ant calls this once per nested element, so the list keeps every nested set in document
		// order.
		productFeatureList.add(fs);
		return fs;
	}

	public void execute() throws BuildException
	{
		// Resolved here rather than in the create method, because Ant fills in the returned set
		// only after that method returns.
		command.setProductFeatureList(processFileSet(productFeatureList));
		super.execute();
	}

	private List<FileSet> productFeatureList = new ArrayList<FileSet>();
}
