/*
 * Stand-in for the TIBCO library class com.tibco.neo.model.types.VersionNumber,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.model.types;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version <code>major.minor.servicePack[.qualifier]</code>.
 */
public class VersionNumber implements Comparable<VersionNumber> {

	private static final Pattern SYNTAX = Pattern.compile("(\\d+)(?:\\.(\\d+)(?:\\.(\\d+)(?:\\.([\\w-]+))?)?)?"); //$NON-NLS-1$

	private final int major;

	private final int minor;

	private final int servicePack;

	private final String qualifier;

	/**
	 * @param version <code>1</code>, <code>1.2</code>, <code>1.2.3</code> or <code>1.2.3.qualifier</code>
	 * @throws IllegalArgumentException if the text is null or not a version
	 */
	public VersionNumber(String version) {
		Matcher m = version == null ? null : SYNTAX.matcher(version.trim());
		if (m == null || !m.matches()) {
			throw new IllegalArgumentException("Invalid version number: " + version); //$NON-NLS-1$
		}
		major = Integer.parseInt(m.group(1));
		minor = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
		servicePack = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
		qualifier = m.group(4) == null ? "" : m.group(4); //$NON-NLS-1$
	}

	public VersionNumber(int major, int minor, int servicePack, String qualifier) {
		this.major = major;
		this.minor = minor;
		this.servicePack = servicePack;
		this.qualifier = qualifier == null ? "" : qualifier; //$NON-NLS-1$
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getServicePack() {
		return servicePack;
	}

	/**
	 * @return the qualifier, "" when there is none
	 */
	public String getQualifier() {
		return qualifier;
	}

	public int compareTo(VersionNumber o) {
		int c = Integer.compare(major, o.major);
		if (c == 0) {
			c = Integer.compare(minor, o.minor);
		}
		if (c == 0) {
			c = Integer.compare(servicePack, o.servicePack);
		}
		return c != 0 ? c : qualifier.compareTo(o.qualifier);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VersionNumber && compareTo((VersionNumber) o) == 0;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		String s = major + "." + minor + "." + servicePack; //$NON-NLS-1$ //$NON-NLS-2$
		return qualifier.length() == 0 ? s : s + "." + qualifier; //$NON-NLS-1$
	}
}
