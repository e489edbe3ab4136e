/*
 * Holds the ID and version of one release unit, as filled in by Ant for nested RPF elements.
 * Equality and hashing are both based on these two fields.
 */
package com.tibco.devtools.installsupport.tasks;

import com.tibco.neo.model.types.VersionNumber;

public class ReleaseUnitDesc
{
	public void setID(String id)
	{
		this.id = id;
	}
	
	public String getID()
	{
		return id;
	}
	
	public void setVersion(VersionNumber version)
	{
		this.version = version;
	}
	
	public VersionNumber getVersion()
	{
		return version;
	}
	
	// overrides Object methods
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof ReleaseUnitDesc))
			return false;
		
		ReleaseUnitDesc rud = (ReleaseUnitDesc) o;
		// Each field matches when both sides are null or both are equal, so two empty descriptors
		// are equal.
		if (((rud.id == null && id == null) || (rud.id != null && rud.id.equals(id)))
			&& ((rud.version == null && version == null) || (rud.version != null && rud.version.equals(version))))
		{
			return true;
		}
		return false;
	}
	
	public int hashCode()
	{
		// XOR of the field hashes, with null counted as 0. This is consistent with equals, since
		// equal fields give equal hashes, and both fields null gives 0.
		return (id == null ? 0 : id.hashCode()) ^ (version == null ? 0 : version.hashCode());
	}
	
	private String id;
	private VersionNumber version;
}
