/*
 * Ant task that launches OSGi through a LaunchOSGiCommand. It overrides the base execute so that a
 * BuildException from the command passes through unchanged. Other failures are converted as in the
 * base class.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.LaunchOSGiCommand;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.exception.ExceptionUtils;

import java.util.Locale;

import org.apache.tools.ant.BuildException;

public class LaunchOSGiTask extends InstallLocationTask
{
	private LaunchOSGiCommand command = new LaunchOSGiCommand(this);
	
	public LaunchOSGiTask()
	{
		initCommand(command);
	}
	
	public void setName(String name)
	{
		command.setName(name);
	}
	
	/**
	 * Without the BuildException branch, such an exception would fall to the generic Exception
	 * branch and be rewrapped with only its message.
	 */
	public void execute() throws BuildException 
	{
		try
		{
			command.execute();
		} 
		catch (BuildException e) 
		{ 
			e.printStackTrace();
			throw e; 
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
}
