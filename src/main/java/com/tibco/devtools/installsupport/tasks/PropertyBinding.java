package com.tibco.devtools.installsupport.tasks;

/**
 * A name and value pair (an Ant nested element with <code>name</code> and <code>value</code> attributes).
 */
public class PropertyBinding {

	private String name;

	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
