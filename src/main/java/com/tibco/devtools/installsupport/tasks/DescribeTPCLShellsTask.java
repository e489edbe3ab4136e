/*
 * Ant task that describes TPCL shells. Shell type and version range attributes go straight to a
 * DescribeTPCLShellsCommand. Nested matchProperties name/value pairs are collected and turned into
 * a map at execute, then the base class runs the command.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.DescribeTPCLShellsCommand;
import com.tibco.neo.model.types.VersionNumberRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;

public class DescribeTPCLShellsTask extends InstallLocationTask
{
	private DescribeTPCLShellsCommand command;

	public DescribeTPCLShellsTask()
	{
		command = new DescribeTPCLShellsCommand(this);
		initCommand(command);
	}
	

	public void setShellType(String shellType)
	{
		command.setShellType(shellType);
	}
	
	public void setShellVersionRange(VersionNumberRange shellVersionRange)
	{
		command.setShellVersionRange(shellVersionRange);
	}
	
	/**
	 * Each nested element adds one binding; its name and value are set by Ant after this returns.
	 */
	public PropertyBinding createMatchProperties()
	{
		PropertyBinding pb = new PropertyBinding();
		matchPropertiesList.add(pb);
		return pb;
	}
	
	public void execute() throws BuildException
	{
		// Built at execute so that every binding is fully populated before the command runs.
		command.setMatchProperties(processPropertyBindingList(matchPropertiesList));
		super.execute();
	}

	/**
	 * Keys are binding names. If two bindings share a name, the later one in document order
	 * overwrites the earlier, so the map can be smaller than the list. A null name or value is
	 * stored as is.
	 */
	private Map<String, String> processPropertyBindingList(Collection<PropertyBinding> propertyBindingList)
	{
		Map<String, String> props = new HashMap<String, String>(propertyBindingList.size());
		for (PropertyBinding pb : propertyBindingList)
			props.put(pb.getName(), pb.getValue());
		return props;
	}
	
	private List<PropertyBinding> matchPropertiesList = new ArrayList<PropertyBinding>();
}
