/* Stand-in for the TIBCO library com.tibco.neo.machine.utilities (not served by any registry): written from its callers in this project. */
package com.tibco.neo.machine.utilities;

import com.tibco.corona.models.installation.machinemodel.BasicComponentInfo;
import com.tibco.corona.models.installation.machinemodel.Component5x;
import com.tibco.corona.models.installation.machinemodel.Feature5x;
import com.tibco.corona.models.installation.machinemodel.JavaProcess;
import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.MachinemodelFactory;
import com.tibco.corona.models.installation.machinemodel.OSGiRuntime;
import com.tibco.corona.models.installation.machinemodel.OSProcess;
import com.tibco.corona.models.installation.machinemodel.Product5x;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitDependency;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.corona.models.installation.machinemodel.Runtime;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.emf.common.util.EMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes the machine model file: plain XML, one element per model
 * object, attributes for values (a missing one is null or false), nesting for
 * what an object holds. Runtimes refer to installations by install home
 * ({@code <installation ref="file:/..."/>}) and to members by
 * {@code ref="id:version"}; processes refer to runtimes by
 * {@code ref="name:version"} (or {@code "name"} when it has no version).
 * References resolve to the very objects held by the installations (the
 * first with that id and version); an unresolved one is an error.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
final class MachineXML {

	private static final MachinemodelFactory FACTORY = MachinemodelFactory.eINSTANCE;

	private MachineXML() {
	}

	static Machine load(File file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		Machine m = FACTORY.createMachine();
		m.setName(attr(root, "name")); //$NON-NLS-1$
		m.setDescription(attr(root, "description")); //$NON-NLS-1$
		m.setOsName(attr(root, "osName")); //$NON-NLS-1$
		m.setOsVersion(attr(root, "osVersion")); //$NON-NLS-1$
		m.setArch(attr(root, "arch")); //$NON-NLS-1$
		Map<String, ReleaseUnitMember> members = new HashMap<String, ReleaseUnitMember>();
		for (Element ie : children(root, "installation")) { //$NON-NLS-1$
			TIBCOInstallation inst = FACTORY.createTIBCOInstallation();
			inst.setInstallHome(uri(ie, "installHome")); //$NON-NLS-1$
			inst.setPluginsDirectory(uri(ie, "pluginsDirectory")); //$NON-NLS-1$
			inst.setFeaturesDirectory(uri(ie, "featuresDirectory")); //$NON-NLS-1$
			inst.setTemporaryDirectory(uri(ie, "temporaryDirectory")); //$NON-NLS-1$
			inst.setDescription(attr(ie, "description")); //$NON-NLS-1$
			for (Element re : children(ie, "releaseUnit")) { //$NON-NLS-1$
				inst.getReleaseUnits().add(readReleaseUnit(re, members));
			}
			m.getInstallations().add(inst);
		}
		Map<String, Runtime> runtimes = new HashMap<String, Runtime>();
		for (Element re : children(root, "runtime", "osgiRuntime")) { //$NON-NLS-1$ //$NON-NLS-2$
			Runtime r = re.getTagName().equals("osgiRuntime") ? FACTORY.createOSGiRuntime() : FACTORY.createRuntime(); //$NON-NLS-1$
			r.setName(attr(re, "name")); //$NON-NLS-1$
			r.setVersion(version(re, "version")); //$NON-NLS-1$
			for (Element c : children(re, "installation")) { //$NON-NLS-1$
				r.getInstallations().add(resolve(MachineQueries.getInstallationFromURI(m, uri(c, "ref")), c)); //$NON-NLS-1$
			}
			if (r instanceof OSGiRuntime) {
				OSGiRuntime o = (OSGiRuntime) r;
				for (Element c : children(re, "member")) { //$NON-NLS-1$
					o.getReleaseUnitMembers().add(resolve(members.get(normaliseRef(c)), c));
				}
				for (Element c : children(re, "frameworkMember")) { //$NON-NLS-1$
					o.getFrameworkMembers().add(resolve(members.get(normaliseRef(c)), c));
				}
				readMap(re, "frameworkProperty", o.getFrameworkProperties()); //$NON-NLS-1$
			}
			m.getRuntimes().add(r);
			runtimes.put(ref(r.getName(), r.getVersion()), r);
		}
		for (Element pe : children(root, "osProcess", "javaProcess")) { //$NON-NLS-1$ //$NON-NLS-2$
			OSProcess p = pe.getTagName().equals("javaProcess") ? FACTORY.createJavaProcess() : FACTORY.createOSProcess(); //$NON-NLS-1$
			p.setName(attr(pe, "name")); //$NON-NLS-1$
			for (Element c : children(pe, "runtime")) { //$NON-NLS-1$
				p.getRuntimes().add(resolve(runtimes.get(normaliseRef(c)), c));
			}
			readMap(pe, "environmentProperty", p.getEnvironmentProperties()); //$NON-NLS-1$
			for (Element c : children(pe, "commandLineArg")) { //$NON-NLS-1$
				p.getCommandLineArgs().add(attr(c, "value")); //$NON-NLS-1$
			}
			if (p instanceof JavaProcess) {
				readMap(pe, "systemProperty", ((JavaProcess) p).getSystemProperties()); //$NON-NLS-1$
			}
			m.getOsProcesses().add(p);
		}
		return m;
	}

	private static ReleaseUnit readReleaseUnit(Element e, Map<String, ReleaseUnitMember> members) {
		ReleaseUnit ru = "product5x".equals(attr(e, "type")) ? FACTORY.createProduct5x() : FACTORY.createReleaseUnit(); //$NON-NLS-1$ //$NON-NLS-2$
		readInfo(e, ru);
		ru.setName(attr(e, "name")); //$NON-NLS-1$
		ru.setDescription(attr(e, "description")); //$NON-NLS-1$
		readMap(e, "customProperty", ru.getCustomProperties()); //$NON-NLS-1$
		for (Element c : children(e, "dependency")) { //$NON-NLS-1$
			ReleaseUnitDependency d = FACTORY.createReleaseUnitDependency();
			d.setComponentID(componentID(c, "componentID")); //$NON-NLS-1$
			d.setRangeLow(version(c, "rangeLow")); //$NON-NLS-1$
			d.setLowInclusive(bool(c, "lowInclusive")); //$NON-NLS-1$
			d.setRangeHigh(version(c, "rangeHigh")); //$NON-NLS-1$
			d.setHighInclusive(bool(c, "highInclusive")); //$NON-NLS-1$
			d.setOptional(bool(c, "optional")); //$NON-NLS-1$
			d.setReleaseUnit(bool(c, "releaseUnit")); //$NON-NLS-1$
			ru.getDependencies().add(d);
		}
		for (Element c : children(e, "member")) { //$NON-NLS-1$
			ReleaseUnitMember rum = FACTORY.createReleaseUnitMember();
			readInfo(c, rum);
			rum.setUnpack(bool(c, "unpack")); //$NON-NLS-1$
			ru.getMemberBundles().add(rum);
			members.putIfAbsent(ref(String.valueOf(rum.getComponentID()), rum.getVersion()), rum);
		}
		if (ru instanceof Product5x) {
			for (Element fe : children(e, "feature")) { //$NON-NLS-1$
				Feature5x f = FACTORY.createFeature5x();
				f.setLocation(uri(fe, "location")); //$NON-NLS-1$
				for (Element ce : children(fe, "component")) { //$NON-NLS-1$
					Component5x c = FACTORY.createComponent5x();
					c.setLocation(uri(ce, "location")); //$NON-NLS-1$
					f.getComponents().add(c);
				}
				((Product5x) ru).getFeatures().add(f);
			}
		}
		return ru;
	}

	private static void readInfo(Element e, BasicComponentInfo info) {
		info.setComponentID(componentID(e, "componentID")); //$NON-NLS-1$
		info.setVersion(version(e, "version")); //$NON-NLS-1$
		info.setLocation(uri(e, "location")); //$NON-NLS-1$
	}

	private static void readMap(Element e, String tag, EMap map) {
		for (Element c : children(e, tag)) {
			map.put(attr(c, "key"), attr(c, "value")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static List<Element> children(Element e, String... tags) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && Arrays.asList(tags).contains(((Element) n).getTagName())) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static URI uri(Element e, String name) {
		String s = attr(e, name);
		return s == null ? null : URI.create(s);
	}

	private static VersionNumber version(Element e, String name) {
		String s = attr(e, name);
		return s == null ? null : new VersionNumber(s);
	}

	private static ComponentID componentID(Element e, String name) {
		String s = attr(e, name);
		return s == null ? null : new ComponentID(s);
	}

	private static boolean bool(Element e, String name) {
		return Boolean.parseBoolean(attr(e, name));
	}

	private static <T> T resolve(T target, Element ref) {
		if (target == null) {
			throw new IllegalArgumentException("Unresolved reference <" + ref.getTagName() + " ref=\"" + attr(ref, "ref") + "\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return target;
	}

	private static String ref(String name, VersionNumber version) {
		return version == null ? name : name + ':' + version;
	}

	/** The ref attribute with its version part, if any, written as VersionNumber writes it. */
	private static String normaliseRef(Element e) {
		String ref = String.valueOf(attr(e, "ref")); //$NON-NLS-1$
		int i = ref.lastIndexOf(':');
		try {
			return i > 0 ? ref(ref.substring(0, i), new VersionNumber(ref.substring(i + 1))) : ref;
		} catch (IllegalArgumentException ex) {
			return ref;
		}
	}

	static void save(Machine m, File file) throws IOException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
		Element root = child(doc, "machine", "name", m.getName(), "description", m.getDescription(), "osName", m.getOsName(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"osVersion", m.getOsVersion(), "arch", m.getArch()); //$NON-NLS-1$ //$NON-NLS-2$
		Set<Object> held = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		for (TIBCOInstallation inst : m.getInstallations()) {
			Element ie = child(root, "installation", "installHome", inst.getInstallHome(), "pluginsDirectory", inst.getPluginsDirectory(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"featuresDirectory", inst.getFeaturesDirectory(), "temporaryDirectory", inst.getTemporaryDirectory(), //$NON-NLS-1$ //$NON-NLS-2$
					"description", inst.getDescription()); //$NON-NLS-1$
			for (ReleaseUnit ru : inst.getReleaseUnits()) {
				Element re = child(ie, "releaseUnit", "componentID", ru.getComponentID(), "version", ru.getVersion(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"location", ru.getLocation(), "name", ru.getName(), "description", ru.getDescription(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"type", ru instanceof Product5x ? "product5x" : null); //$NON-NLS-1$ //$NON-NLS-2$
				writeMap(re, "customProperty", ru.getCustomProperties()); //$NON-NLS-1$
				for (ReleaseUnitDependency d : ru.getDependencies()) {
					child(re, "dependency", "componentID", d.getComponentID(), "rangeLow", d.getRangeLow(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"lowInclusive", d.isLowInclusive(), "rangeHigh", d.getRangeHigh(), "highInclusive", d.isHighInclusive(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"optional", d.isOptional(), "releaseUnit", d.isReleaseUnit()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				for (Object o : ru.getMemberBundles()) {
					ReleaseUnitMember rum = (ReleaseUnitMember) o;
					held.add(rum);
					child(re, "member", "componentID", rum.getComponentID(), "version", rum.getVersion(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"location", rum.getLocation(), "unpack", rum.isUnpack()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (ru instanceof Product5x) {
					for (Feature5x f : ((Product5x) ru).getFeatures()) {
						Element fe = child(re, "feature", "location", f.getLocation()); //$NON-NLS-1$ //$NON-NLS-2$
						for (Component5x c : f.getComponents()) {
							child(fe, "component", "location", c.getLocation()); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
			}
		}
		for (Runtime r : m.getRuntimes()) {
			Element re = child(root, r instanceof OSGiRuntime ? "osgiRuntime" : "runtime", "name", r.getName(), "version", r.getVersion()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			for (TIBCOInstallation inst : r.getInstallations()) {
				child(re, "installation", "ref", inst.getInstallHome()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (r instanceof OSGiRuntime) {
				OSGiRuntime o = (OSGiRuntime) r;
				writeRefs(re, "member", o.getReleaseUnitMembers(), held); //$NON-NLS-1$
				writeRefs(re, "frameworkMember", o.getFrameworkMembers(), held); //$NON-NLS-1$
				writeMap(re, "frameworkProperty", o.getFrameworkProperties()); //$NON-NLS-1$
			}
		}
		for (OSProcess p : m.getOsProcesses()) {
			Element pe = child(root, p instanceof JavaProcess ? "javaProcess" : "osProcess", "name", p.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for (Runtime r : p.getRuntimes()) {
				child(pe, "runtime", "ref", ref(r.getName(), r.getVersion())); //$NON-NLS-1$ //$NON-NLS-2$
			}
			writeMap(pe, "environmentProperty", p.getEnvironmentProperties()); //$NON-NLS-1$
			for (String arg : p.getCommandLineArgs()) {
				child(pe, "commandLineArg", "value", arg); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (p instanceof JavaProcess) {
				writeMap(pe, "systemProperty", ((JavaProcess) p).getSystemProperties()); //$NON-NLS-1$
			}
		}
		File tmp = new File(file.getPath() + ".tmp"); //$NON-NLS-1$
		try (OutputStream out = new FileOutputStream(tmp)) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
			t.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2"); //$NON-NLS-1$ //$NON-NLS-2$
			t.transform(new DOMSource(doc), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IOException(e);
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** Writes a reference to each member; one that no installation holds is an IOException. */
	private static void writeRefs(Element e, String tag, List<ReleaseUnitMember> refs, Set<Object> held) throws IOException {
		for (ReleaseUnitMember rum : refs) {
			String ref = ref(String.valueOf(rum.getComponentID()), rum.getVersion());
			if (!held.contains(rum)) {
				throw new IOException("The runtime refers to the member " + ref + " that no installation holds"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			child(e, tag, "ref", ref); //$NON-NLS-1$
		}
	}

	private static void writeMap(Element e, String tag, EMap map) {
		for (Object o : map) {
			Map.Entry entry = (Map.Entry) o;
			child(e, tag, "key", entry.getKey(), "value", entry.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Adds an element with the attributes given as name, value pairs; null values are left out. */
	private static Element child(Node parent, String tag, Object... attrs) {
		Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element e = doc.createElement(tag);
		for (int i = 0; i < attrs.length; i += 2) {
			if (attrs[i + 1] != null) {
				e.setAttribute((String) attrs[i], attrs[i + 1].toString());
			}
		}
		parent.appendChild(e);
		return e;
	}
}
