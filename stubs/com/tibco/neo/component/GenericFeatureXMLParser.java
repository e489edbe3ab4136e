/*
 * Stand-in for the TIBCO library class com.tibco.neo.component.GenericFeatureXMLParser,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.component;

import org.xml.sax.Attributes;

/**
 * Parses an Eclipse <code>feature.xml</code> and reports what it finds
 * through the <code>found...</code> hooks.
 */
public abstract class GenericFeatureXMLParser extends GenericXMLParser {

	private StringBuilder description;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		if ("feature".equals(localName)) { //$NON-NLS-1$
			foundFeatureInfo(attrs.getValue("id"), attrs.getValue("version"), attrs.getValue("label"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					attrs.getValue("provider-name"), attrs.getValue("plugin"), attrs.getValue("image"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					attrs.getValue("ws"), attrs.getValue("os"), attrs.getValue("nl"), attrs.getValue("arch"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					attrs.getValue("colocation-affinity"), Boolean.parseBoolean(attrs.getValue("primary")), //$NON-NLS-1$ //$NON-NLS-2$
					attrs.getValue("application"), Boolean.parseBoolean(attrs.getValue("exclusive"))); //$NON-NLS-1$ //$NON-NLS-2$
		} else if ("description".equals(localName)) { //$NON-NLS-1$
			description = new StringBuilder();
		} else if ("includes".equals(localName)) { //$NON-NLS-1$
			foundIncludesMember(attrs.getValue("id"), attrs.getValue("version"), attrs.getValue("name"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					attrs.getValue("search-location"), Boolean.parseBoolean(attrs.getValue("optional")), //$NON-NLS-1$ //$NON-NLS-2$
					attrs.getValue("ws"), attrs.getValue("os"), attrs.getValue("nl"), attrs.getValue("arch")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} else if ("import".equals(localName)) { //$NON-NLS-1$
			String feature = attrs.getValue("feature"); //$NON-NLS-1$
			String match = attrs.getValue("match"); //$NON-NLS-1$
			foundDependency(feature != null ? feature : attrs.getValue("plugin"), feature != null, attrs.getValue("version"), //$NON-NLS-1$ //$NON-NLS-2$
					match != null ? match : "compatible", Boolean.parseBoolean(attrs.getValue("patch"))); //$NON-NLS-1$ //$NON-NLS-2$
		} else if ("plugin".equals(localName)) { //$NON-NLS-1$
			foundMemberPlugin(attrs.getValue("id"), attrs.getValue("version"), size(attrs.getValue("download-size")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					size(attrs.getValue("install-size")), attrs.getValue("ws"), attrs.getValue("os"), attrs.getValue("nl"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					attrs.getValue("arch"), !"false".equals(attrs.getValue("unpack")), Boolean.parseBoolean(attrs.getValue("fragment"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (description != null) {
			description.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (description != null && "description".equals(localName)) { //$NON-NLS-1$
			foundDescriptionText(description.toString().trim());
			description = null;
		}
	}

	private static long size(String value) {
		return value == null ? 0 : Long.parseLong(value);
	}

	/** The attributes of <code>&lt;feature&gt;</code>. */
	protected void foundFeatureInfo(String id, String version, String name, String providerName, String brandingPlugin, String image,
			String ws, String os, String nl, String arch, String colocationAffinity, boolean primary, String application, boolean exclusive) {
	}

	/** The text of <code>&lt;description&gt;</code>. */
	protected void foundDescriptionText(String descriptionText) {
	}

	/** An <code>&lt;includes&gt;</code> element. */
	protected void foundIncludesMember(String id, String version, String name, String searchLocationType, boolean optional,
			String ws, String os, String nl, String arch) {
	}

	/** A <code>&lt;requires&gt;&lt;import&gt;</code> element; match defaults to <code>compatible</code>. */
	protected void foundDependency(String id, boolean isFeature, String version, String match, boolean patch) {
	}

	/** A <code>&lt;plugin&gt;</code> element; unpack defaults to true. */
	protected void foundMemberPlugin(String id, String version, long downloadSize, long installSize, String ws, String os, String nl,
			String arch, boolean unpack, boolean fragment) {
	}
}
