/*
 * Base for the install-location Ant tasks. Each subclass creates its own InstallLocationCommand
 * and registers it through initCommand in its constructor. The attribute setters here then forward
 * to that command, and execute runs it, turning each failure into an Ant BuildException. The
 * setters and execute require the command to have been registered first.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.InstallLocationCommand;
import com.tibco.devtools.installsupport.taskutil.GenericTask;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.exception.ExceptionUtils;
import com.tibco.neo.model.types.VersionNumber;

import java.io.File;
import java.net.URI;
import java.util.Locale;

import org.apache.tools.ant.BuildException;

public abstract class InstallLocationTask extends GenericTask
{
	public void setInstallLocation(File installLocation)
	{
		command.setInstallLocation(installLocation);
	}
	
	public void setMachineModelLocation(File machineModelLocation)
	{
		command.setMachineModelLocation(machineModelLocation);
	}

	public void setInstallURI(URI installURI)
	{
		command.setInstallURI(installURI);
	}

	public void setComponentStoreName(String componentStoreName)
	{
		command.setComponentStoreName(componentStoreName);
	}
	
	public void setComponentStoreVersion(VersionNumber componentStoreVersion)
	{
		command.setComponentStoreVersion(componentStoreVersion);
	}
	
	/**
	 * Alias: a productName attribute sets the component store name unless a subclass overrides
	 * this setter.
	 */
	public void setProductName(String componentStoreName)
	{
		command.setComponentStoreName(componentStoreName);
	}
	
	/**
	 * Alias: a productVersion attribute sets the component store version unless a subclass
	 * overrides this setter.
	 */
	public void setProductVersion(VersionNumber componentStoreVersion)
	{
		command.setComponentStoreVersion(componentStoreVersion);
	}

	public void execute() throws BuildException 
	{
		try
		{
			// Each failure prints its stack trace, then is rethrown as a BuildException built from
			// its message text. ContainingException is matched first, then BaseException with a
			// message localized to the default locale, then any other Exception.
			command.execute();
		}
		catch (ContainingException e)
		{
			e.printStackTrace();
			throw new BuildException(e.getMessage(true, true));			 
		}
		catch (BaseException e)
		{
			e.printStackTrace();
			throw new BuildException(ExceptionUtils.getLocalizedThrowableMessage(e, Locale.getDefault(), true, true));			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new BuildException(e.getMessage());			
		}
	}
	
	/**
	 * Must be called from every subclass constructor. Otherwise any forwarded setter or execute
	 * dereferences a null command.
	 */
	protected void initCommand(InstallLocationCommand command)
	{
		this.command = command;
	}

	
	private InstallLocationCommand command;
}
