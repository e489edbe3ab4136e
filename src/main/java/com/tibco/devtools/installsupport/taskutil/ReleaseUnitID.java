package com.tibco.devtools.installsupport.taskutil;

/**
 * Represents a release unit ID (an Ant nested element with an <code>id</code> attribute).
 */
public class ReleaseUnitID {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
