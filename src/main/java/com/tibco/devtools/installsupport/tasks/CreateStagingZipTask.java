/*
 * Ant task that builds a staging zip. Nested RPF elements, each with an ID and a version, are
 * turned into "id:version" strings at execute and handed to a CreateStagingZipCommand, which the
 * base class runs.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.devtools.installsupport.commands.CreateStagingZipCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.tools.ant.BuildException;

public class CreateStagingZipTask extends InstallLocationTask
{
	public void setOutputFile(File outputFile)
	{
		command.setOutputFile(outputFile);
	}

	/**
	 * Returns an empty descriptor that Ant then fills through its setID and setVersion attributes.
	 */
	public ReleaseUnitDesc createRPF()
	{
		ReleaseUnitDesc desc = new ReleaseUnitDesc();
		rpfList.add(desc);
		return desc;
	}
	
	public CreateStagingZipTask()
	{
		command = new CreateStagingZipCommand(this);
		initCommand(command);
	}
	
	public void execute() throws BuildException
	{
		command.setRPFList(processReleaseUnitDescList(rpfList));
		super.execute();
	}
	
	/**
	 * Each descriptor becomes its ID, a colon, then the string form of its version. For example,
	 * ID abc with a version printing as 1.0 gives "abc:1.0". A missing field prints as null. Order
	 * and duplicates are kept.
	 */
	private List<String> processReleaseUnitDescList(Collection<ReleaseUnitDesc> descList)
	{
		List<String> res = new ArrayList<String>(descList.size());
		for (ReleaseUnitDesc desc : descList)
			res.add(desc.getID() + ':' + desc.getVersion());
		return res;
	}
	
	private CreateStagingZipCommand command;
	private List<ReleaseUnitDesc> rpfList = new ArrayList<ReleaseUnitDesc>();

}
