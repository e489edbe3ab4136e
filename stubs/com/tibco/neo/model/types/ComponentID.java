/*
 * Stand-in for the TIBCO library class com.tibco.neo.model.types.ComponentID,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.model.types;

/**
 * A component id: dot-separated identifiers of letters, digits, '-' and '_'.
 */
public class ComponentID implements Comparable<ComponentID> {

	private final String id;

	/**
	 * @param id the id text
	 * @throws IllegalArgumentException if the text is null or not a component id
	 */
	public ComponentID(String id) {
		if (id == null || !id.matches("[\\w-]+(\\.[\\w-]+)*")) { //$NON-NLS-1$
			throw new IllegalArgumentException("Invalid component id: " + id); //$NON-NLS-1$
		}
		this.id = id;
	}

	public int compareTo(ComponentID o) {
		return id.compareTo(o.id);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ComponentID && id.equals(((ComponentID) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
