/*
 * Ant task that modifies a release unit. Operation, IDs, version, location and custom property
 * names go to a ModifyRUCommand. Nested customProperty name/value pairs are collected and
 * converted to a map at execute, then the base class runs the command.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.ModifyRUCommand;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;
import com.tibco.neo.util.BasicUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;

public class ModifyRUTask extends InstallLocationTask
{
	public void setOperation(String operation)
	{
		command.setOperation(operation);
	}
	
	public void setRUID(String ruID)
	{
		command.setRUID(ruID);
	}
	
	public void setMemberID(String memberID)
	{
		command.setMemberID(memberID);
	}

	public void setID(ComponentID id)
	{
		command.setID(id);
	}
	
	public void setVersion(VersionNumber version)
	{
		command.setVersion(version);
	}
	
	public void setLocation(URI location)
	{
		command.setLocation(location);
	}
	
	public void setCustomPropertyNames(String customPropNames)
	{
		// The single attribute string is split into a list by BasicUtils.stringToList before being
		// passed on.
		command.setCustomPropertyNames(BasicUtils.stringToList(customPropNames));
	}
	
	/**
	 * Each nested element adds one binding; Ant sets its name and value after this returns.
	 */
	public PropertyBinding createCustomProperty()
	{
		PropertyBinding pb = new PropertyBinding();
		customPropertyList.add(pb);
		return pb;
	}
	
	public ModifyRUTask()
	{
		command = new ModifyRUCommand(this);
		initCommand(command);
	}
	
	public void execute() throws BuildException
	{
		// Built at execute so that every nested binding is populated before the command runs.
		command.setCustomProperties(processPropertyBindingList(customPropertyList));
		super.execute();
	}

	/**
	 * Keys are binding names, and a repeated name keeps the value from the last binding in
	 * document order. For example, bindings a=1 then a=2 yield {a=2}.
	 */
	private Map<String, String> processPropertyBindingList(Collection<PropertyBinding> propertyBindingList)
	{
		Map<String, String> props = new HashMap<String, String>(propertyBindingList.size());
		for (PropertyBinding pb : propertyBindingList)
			props.put(pb.getName(), pb.getValue());
		return props;
	}
	
	private ModifyRUCommand command;
	private List<PropertyBinding> customPropertyList = new ArrayList<PropertyBinding>();
}
