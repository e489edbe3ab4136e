/*
 * Ant task that instantiates a TPCL shell. Shell name and version go to an
 * InstantiateTPCLShellCommand. Nested source jar folder and file sets are kept in two lists, which
 * are resolved at execute into the command's source lists before the base class runs it.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.InstantiateTPCLShellCommand;
import com.tibco.neo.model.types.VersionNumber;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileSet;

public class InstantiateTPCLShellTask extends InstallLocationTask
{
	private InstantiateTPCLShellCommand command;
	
	public InstantiateTPCLShellTask()
	{
		command = new InstantiateTPCLShellCommand(this);
		initCommand(command);
	}
	
	public void setShellName(String shellName)
	{
		command.setShellName(shellName);
	}
	
	public void setShellVersion(VersionNumber shellVersion)
	{
		command.setShellVersion(shellVersion);
	}
	
	/**
	 * Folder sets are kept apart from file sets, and each goes to its own command setter.
	 */
	public DirSet createSourceJarFolder()
	{
		DirSet ds = new DirSet();
		sourceJarFolderList.add(ds);
		return ds;
	}

	public FileSet createSourceJarFile()
	{
		FileSet fs = new FileSet();
		sourceJarFileList.add(fs);
		return fs;
	}

	public void setOverwrite(boolean overwrite)
	{
		// Only true sets the flag; false leaves the default.
		if (overwrite)
			command.setOverwrite();
	}

	public void execute() throws BuildException
	{
		// Both lists are resolved only after Ant has configured every nested element, and before
		// the command runs.
		command.setSourceJarFolderList(processFileSet(sourceJarFolderList));
		command.setSourceJarFileList(processFileSet(sourceJarFileList));
		super.execute();
	}

	private List<FileSet> sourceJarFileList = new ArrayList<FileSet>();
	private List<DirSet> sourceJarFolderList = new ArrayList<DirSet>();
}
