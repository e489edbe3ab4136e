/*
 * Turns the feature.xml of a feature folder or feature jar into a new ReleaseUnit. parse reads the
 * document, requires a feature root and sets id, version, label and location. Each direct plugin
 * child becomes a member, and each import under requires becomes a dependency. Custom properties
 * of templates with a matching id are copied last.
 */
package com.tibco.devtools.installsupport.commands.machine;

import com.tibco.corona.models.installation.machinemodel.MachinemodelFactory;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitDependency;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the <code>feature.xml</code> of a feature folder or feature jar into a new release unit.
 */
public class FeatureParser {

    private static final String FEATURE_XML = "feature.xml"; //$NON-NLS-1$

    /**
     * Parse a feature.
     * 
     * @param feature The feature folder or jar.
     * @param pluginsDir The folder where the feature's plugins are.
     * @param templates Release units whose custom properties are added to the release unit with the same id.
     * @return A new release unit with its members and dependencies.
     * @throws BaseException If the feature cannot be read or is not valid.
     */
    public static ReleaseUnit parse(File feature, File pluginsDir, ReleaseUnit[] templates) throws BaseException {
        try {
            Element root = read(feature).getDocumentElement();
            // A well-formed document with any other root is rejected, and the root's tag name is
            // given in the message.
            if (!"feature".equals(root.getTagName())) { //$NON-NLS-1$
                throw new BaseException(MachineMessageBundle.FEATURE_PARSER__DOCUMENT_ELEMENT_ERROR, new Object[] { feature, root.getTagName() });
            }
            ReleaseUnit ru = MachinemodelFactory.eINSTANCE.createReleaseUnit();
            ru.setComponentID(new ComponentID(root.getAttribute("id"))); //$NON-NLS-1$
            ru.setVersion(new VersionNumber(root.getAttribute("version"))); //$NON-NLS-1$
            ru.setName(attr(root, "label")); //$NON-NLS-1$
            ru.setLocation(feature.toURI());
            // Only direct children of the root are visited, other names are skipped, and a later
            // description replaces an earlier one.
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if ("description".equals(n.getNodeName())) { //$NON-NLS-1$
                    ru.setDescription(n.getTextContent().trim());
                } else if ("plugin".equals(n.getNodeName())) { //$NON-NLS-1$
                    ru.getMemberBundles().add(member(feature, pluginsDir, (Element) n));
                } else if ("requires".equals(n.getNodeName())) { //$NON-NLS-1$
                    for (Node i = n.getFirstChild(); i != null; i = i.getNextSibling()) {
                        if ("import".equals(i.getNodeName())) { //$NON-NLS-1$
                            ru.getDependencies().add(dependency(feature, (Element) i));
                        }
                    }
                }
            }
            // templates must not be null; every template with a matching id contributes, and a
            // later one overwrites keys copied from an earlier one.
            for (ReleaseUnit template : templates) {
                if (template.getComponentID().equals(ru.getComponentID())) {
                    ru.getCustomProperties().putAll(template.getCustomProperties());
                }
            }
            return ru;
        } catch (IOException | ParserConfigurationException | SAXException | IllegalArgumentException e) {
            // Failures from reading, parser setup, parsing or an IllegalArgumentException are
            // rethrown as a parse error naming the feature.
            throw new BaseException(MachineMessageBundle.FEATURE_PARSER__PARSE_ERROR, new Object[] { feature }, e);
        }
    }

    private static Document read(File feature) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // DefaultHandler ignores recoverable errors and warnings and throws on fatal ones, so
        // malformed XML ends the parse with a SAXException.
        builder.setErrorHandler(new DefaultHandler());
        if (feature.isDirectory()) {
            return builder.parse(new File(feature, FEATURE_XML));
        }
        // Any path that is not a directory is opened as a zip archive, which is closed only after
        // parsing finishes.
        try (ZipFile zip = new ZipFile(feature)) {
            ZipEntry entry = zip.getEntry(FEATURE_XML);
            if (entry == null) {
                // A jar without feature.xml gives an IOException, which parse reports as a parse
                // error.
                throw new FileNotFoundException(FEATURE_XML);
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return builder.parse(in);
            }
        }
    }

    private static ReleaseUnitMember member(File feature, File pluginsDir, Element plugin) throws BaseException {
        String id = attr(plugin, "id"); //$NON-NLS-1$
        String version = attr(plugin, "version"); //$NON-NLS-1$
        if (id == null) {
            throw new BaseException(MachineMessageBundle.FEATURE_PARSER__MISSING_PLUGIN_ID_ERROR, new Object[] { feature });
        }
        if (version == null) {
            throw new BaseException(MachineMessageBundle.FEATURE_PARSER__MISSING_PLUGIN_VERSION_ERROR, new Object[] { id, feature });
        }
        ReleaseUnitMember rum = MachinemodelFactory.eINSTANCE.createReleaseUnitMember();
        rum.setComponentID(new ComponentID(id));
        rum.setVersion(new VersionNumber(version));
        // Unpack is true unless the attribute is exactly false, so an absent attribute means
        // unpacked.
        rum.setUnpack(!"false".equals(plugin.getAttribute("unpack"))); //$NON-NLS-1$ //$NON-NLS-2$
        // Only a packed plugin gets .jar appended; the location under pluginsDir is computed, not
        // checked for existence.
        String name = Util.toTag(rum.getComponentID(), rum.getVersion(), Util.TAG_FILE_SEP) + (rum.isUnpack() ? "" : ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
        rum.setLocation(new File(pluginsDir, name).toURI());
        return rum;
    }

    private static ReleaseUnitDependency dependency(File feature, Element imp) throws BaseException {
        String id = attr(imp, "feature"); //$NON-NLS-1$
        // The feature attribute wins over plugin when both are set, and the choice is recorded
        // with setReleaseUnit.
        boolean isFeature = id != null;
        if (!isFeature) {
            id = attr(imp, "plugin"); //$NON-NLS-1$
        }
        if (id == null) {
            throw new BaseException(MachineMessageBundle.FEATURE_PARSER__MISSING_PLUGIN_ERROR, new Object[] { feature });
        }
        String version = attr(imp, "version"); //$NON-NLS-1$
        String match = attr(imp, "match"); //$NON-NLS-1$
        // With no version, the low bound is major, minor and micro zero. For version 2.3.1, the
        // high bound is 3.0.0 for compatible or no match, 2.4.0 for equivalent, 2.3.1 for perfect,
        // and none for greaterOrEqual.
        VersionNumber low = version == null ? new VersionNumber(0, 0, 0, null) : new VersionNumber(version);
        VersionNumber high;
        if (match == null || match.equals("compatible")) { //$NON-NLS-1$
            high = new VersionNumber(low.getMajor() + 1, 0, 0, null);
        } else if (match.equals("perfect")) { //$NON-NLS-1$
            high = low;
        } else if (match.equals("equivalent")) { //$NON-NLS-1$
            high = new VersionNumber(low.getMajor(), low.getMinor() + 1, 0, null);
        } else if (match.equals("greaterOrEqual")) { //$NON-NLS-1$
            high = null;
        } else {
            // An unknown match value is an error even when no version is given.
            throw new BaseException(MachineMessageBundle.FEATURE_PARSER__MATCH_ERROR, new Object[] { match, feature });
        }
        // Runs after the match check, so without a version every dependency is open-ended whatever
        // the match says.
        if (version == null) {
            // no version: any version
            high = null;
        }
        ReleaseUnitDependency dep = MachinemodelFactory.eINSTANCE.createReleaseUnitDependency();
        dep.setComponentID(new ComponentID(id));
        dep.setRangeLow(low);
        dep.setLowInclusive(true);
        dep.setRangeHigh(high);
        // Identity test: only perfect reuses low, giving the inclusive range 2.3.1 to 2.3.1.
        dep.setHighInclusive(high == low);
        dep.setOptional("true".equals(imp.getAttribute("optional"))); //$NON-NLS-1$ //$NON-NLS-2$
        dep.setReleaseUnit(isFeature);
        return dep;
    }

    /**
     * getAttribute alone cannot tell a missing attribute from an empty one, so callers test the
     * null from this helper to detect absence.
     */
    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }
}
