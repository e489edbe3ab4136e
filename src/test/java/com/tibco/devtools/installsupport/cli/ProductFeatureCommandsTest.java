package com.tibco.devtools.installsupport.cli;

import static com.tibco.devtools.installsupport.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tibco.devtools.installsupport.TestSupport.Result;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The product-feature commands through the command line: createProductFeature, addProductFeatures and
 * removeProductFeatures, mergeMachineModelFragment, modifyRPF and createStagingZip.
 */
public class ProductFeatureCommandsTest {

	@TempDir
	File tmp;

	/**
	 * Shared by props and createPF, so every property file and output folder in a test gets its
	 * own name: p0.properties, out1, p2.properties, and so on.
	 */
	private int count;

	/** createProductFeature, feature format: the BOM is the closure of the roots (newest version in range), with the type and custom properties. */
	@Test
	public void createProductFeatureWritesFeatureFolder() throws Exception {
		File inst = closureInstall(tmp);
		// The description holds &, < and quotes, so the parsed text only matches if the writer
		// escapes them in feature.xml.
		File out = createPF(inst, "feature", "Q", props("rpf.closure.roots=a\nrpf.custom.property.k=v\nrpf.description=R&D <\"tools\">\n"));
		File folder = new File(out, "my.pf_1.0.0.Q");
		assertEquals("R&D <\"tools\">", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder, "feature.xml"))
				.getElementsByTagName("description").item(0).getTextContent());
		// a requires b 1.0.0 with compatible match, so the range is [1.0.0,2.0.0) and b 1.5.0, the
		// newest in it, is taken over b 1.0.0.
		assertEquals(Set.of("a:1.0.0", "b:1.5.0", "c:1.0.0", "d:1.0.0"), bom(new File(folder, "feature.xml")));
		assertTrue(read(new File(folder, "feature.xml")).contains("<feature id=\"my.pf\" version=\"1.0.0.Q\" label=\"My PF\">"));
		String addProps = read(new File(folder, "additionalProps.txt"));
		// rpf.type=server becomes ProductFeatureType=server, and rpf.custom.property.k=v is
		// written without its prefix as k=v.
		assertTrue(addProps.contains("com.tibco.neo.machine.ProductFeatureType=server") && addProps.contains("k=v"), addProps);
	}

	/** createProductFeature, machinemodel format, then mergeMachineModelFragment: the fragment's product feature merges into another installation once. */
	@Test
	public void createProductFeatureFragmentThenMerge() throws Exception {
		File inst = closureInstall(tmp);
		// base.pf goes into this installation first. Its BOM, c, is what the next fragment leaves
		// out because it names base.pf as a dependent product feature.
		File base = new File(createPF(inst, "machinemodel", null, props("rpf.id=base.pf\nrpf.closure.roots=c\n")), "base.pf-machine.xmi");
		ok("mergeMachineModelFragment", "-installLocation", inst.getPath(), "-machineModelFragment", base.getPath());
		// the BOM of a dependent product feature is left out of the closure
		File frag = new File(createPF(inst, "machinemodel", null, props("rpf.closure.roots=a\nrpf.dependent.rpfs=base.pf:1.0.0\n")), "my.pf-machine.xmi");
		File other = newInstall(new File(tmp, "other"));
		ok("mergeMachineModelFragment", "-installLocation", other.getPath(), "-machineModelFragment", frag.getPath());
		String model = read(machineModel(other));
		String listing = listing(other);
		// BOM members are pinned as [v,v]. A dependent product feature 1.0.0 becomes the range
		// [1.0.0,2.0.0).
		for (String dep : new String[] { "Release unit my.pf 1.0.0", "ProductFeatureType=server", "a [1.0.0,1.0.0]", "b [1.5.0,1.5.0]", "d [1.0.0,1.0.0]",
				"base.pf [1.0.0,2.0.0)" }) {
			assertTrue(listing.contains(dep), dep + " in " + listing);
		}
		assertFalse(listing.contains("c [1.0.0"), listing);
		// A second merge of the same fragment must leave the model text unchanged.
		ok("mergeMachineModelFragment", "-installLocation", other.getPath(), "-machineModelFragment", frag.getPath());
		assertEquals(model, read(machineModel(other)));
	}

	/** The closure rules: roots from every file, exclusions (whose dependencies are skipped too) and subtractions (with their closure). */
	@Test
	public void createProductFeatureClosureRules() throws Exception {
		File inst = closureInstall(tmp);
		// The second file adds its root x. Its rpf.id=other does not move the output, since the
		// BOM is still read from my.pf_1.0.0.
		assertEquals(Set.of("c:1.0.0", "x:1.0.0"), featureBOM(inst, props("rpf.closure.roots=c\n"), props("rpf.id=other\nrpf.closure.roots=x\n")));
		// The spaces around the roots are ignored. Excluding d keeps it out, and excluding z keeps
		// e's missing dependency from being an error, although z is not in the model.
		assertEquals(Set.of("a:1.0.0", "b:1.5.0", "c:1.0.0", "e:1.0.0"),
				featureBOM(inst, props("rpf.closure.roots=a , e\nrpf.closure.exclusions=d,z\n")));
		// Subtracting b also removes its closure d. c stays because a needs it directly.
		assertEquals(Set.of("a:1.0.0", "c:1.0.0"), featureBOM(inst, props("rpf.closure.roots=a\nrpf.closure.subtractions=b\n")));
	}

	/** The errors of createProductFeature: missing property, unknown root or subtraction, missing dependency, no version in range. */
	@Test
	public void createProductFeatureClosureErrors() throws Exception {
		File inst = closureInstall(tmp);
		// The file still has name, id, type and version, only no roots.
		assertFails("Property rpf.closure.roots is missing", inst, "");
		assertFails("Release unit q, named in rpf.closure.roots, is not in the machine model", inst, "rpf.closure.roots=a,q\n");
		assertFails("Release unit q, named in rpf.closure.subtractions, is not", inst, "rpf.closure.roots=a\nrpf.closure.subtractions=q\n");
		assertFails("Release unit e 1.0.0 depends on z, which is not in the machine model", inst, "rpf.closure.roots=e\n");
		// f needs c 2.0.0 with compatible match, giving [2.0.0,3.0.0), which no installed c
		// satisfies.
		assertFails("Release unit f 1.0.0 depends on c [2.0.0,3.0.0), but the machine model has only versions 1.0.0 of it", inst,
				"rpf.closure.roots=f\n");
		// Drops the rpf.type line that props writes.
		assertFails("Property rpf.type is missing", inst, "rpf.closure.roots=a\n", "rpf.type");
	}

	/** addProductFeatures then removeProductFeatures: a product-feature feature.xml is added (type, BOM, dependent product feature, feature folder) and removed again. */
	@Test
	public void addThenRemoveProductFeatures() throws Exception {
		File inst = closureInstall(tmp);
		String model = read(machineModel(inst));
		// Snapshot of the features folder, so the removal can be shown to delete the folder it
		// added.
		Set<String> files = tree(features(inst));
		// Neither base.pf nor late.pf is in this installation, yet the add succeeds. The
		// greaterOrEqual import is kept as written.
		File pf = write(new File(tmp, "pf.xml"), pfXml("my.pf", "a:1.0.0", "c:1.0.0", "base.pf")
				.replace("</requires>", "<import feature=\"late.pf\" version=\"2.0.0\" match=\"greaterOrEqual\"/></requires>"));
		ok("addProductFeatures", "-installLocation", inst.getPath(), "-productFeatureList", pf.getPath());
		String listing = section(listing(inst), "my.pf");
		// File.toURI ends a directory URI with a slash, so the folder name is appended directly.
		for (String m : new String[] { "my.pf 1.0.0 at " + features(inst).toURI() + "my.pf_1.0.0/", "ProductFeatureType=server", "a [1.0.0,1.0.0]",
				"c [1.0.0,1.0.0]", "base.pf [1.0.0,2.0.0)" }) {
			assertTrue(listing.contains(m), m + " in " + listing);
		}
		File written = new File(features(inst), "my.pf_1.0.0/feature.xml");
		assertEquals(Set.of("a:1.0.0", "c:1.0.0"), bom(written));
		// An import without a match attribute is written back with match="compatible".
		assertTrue(read(written).contains("<import feature=\"base.pf\" version=\"1.0.0\" match=\"compatible\"/>"));
		assertTrue(read(written).contains("<import feature=\"late.pf\" version=\"2.0.0\" match=\"greaterOrEqual\"/>"));
		ok("removeProductFeatures", "-installLocation", inst.getPath(), "-productFeatureList", pf.getPath());
		assertEquals(model, read(machineModel(inst)));
		assertEquals(files, tree(features(inst)));

		// a TIBCOInstallerFeatures config file: its dependency takes the version it names
		File config = write(new File(tmp, "config.xml"), "<TIBCOInstallerFeatures>\n<installerFeature>\n"
				+ "<machineModel id=\"cfg.pf\" version=\"1.0.0\" type=\"server\" name=\"Cfg\"><machineModelDependency requires=\"base.pf\" version=\"1.0.0\"/>"
				+ "</machineModel>\n<assemblyList><assembly uid=\"assembly_tibco_c\" version=\"1.0.0\"/></assemblyList>\n</installerFeature>\n</TIBCOInstallerFeatures>\n");
		ok("addProductFeatures", "-installLocation", inst.getPath(), "-productFeatureList", config.getPath());
		listing = section(listing(inst), "cfg.pf");
		assertTrue(listing.contains("base.pf [1.0.0,2.0.0)") && listing.contains("c [1.0.0,1.0.0]"), listing);
	}

	/** A feature.xml that names a release unit the installation lacks, a plugin, or a plugin import is refused; the model is kept. */
	@Test
	public void addProductFeaturesBadFeatureXml() throws Exception {
		File inst = closureInstall(tmp);
		String model = read(machineModel(inst));
		// Three faults in one file: an absent release unit, a plugin import and a plugin. All of
		// them must be reported in one run.
		File pf = write(new File(tmp, "pf.xml"), pfXml("my.pf", "q:9.0.0")
				.replace("</requires>", "<import plugin=\"p\" version=\"1.0.0\"/></requires><plugin id=\"p\" version=\"1.0.0\"/>"));
		Result r = run("addProductFeatures", "-installLocation", inst.getPath(), "-productFeatureList", pf.getPath());
		assertNotEquals(0, r.exitCode);
		for (String m : new String[] { "has errors", "q version 9.0.0 is not in the installation", "import features only", "may not contain plugins" }) {
			assertTrue(r.out.contains(m), m + " in " + r.out);
		}
		assertEquals(model, read(machineModel(inst)));
		// A refused feature must leave no feature folder behind.
		assertFalse(new File(features(inst), "my.pf_1.0.0").exists());
	}

	/** Each operation of modifyRPF survives a reload; a target that is not a product feature, and a missing option, are errors. */
	@Test
	public void modifyRPF() throws Exception {
		File inst = closureInstall(tmp);
		// One -productFeatureList can name several files.
		ok("addProductFeatures", "-installLocation", inst.getPath(), "-productFeatureList",
				write(new File(tmp, "base.xml"), pfXml("base.pf", "d:1.0.0")).getPath(), write(new File(tmp, "pf.xml"), pfXml("my.pf", "a:1.0.0")).getPath());
		// The prefix ends with -operation, so each call appends the operation name and then its
		// options.
		String[] pf = { "modifyRPF", "-installLocation", inst.getPath(), "-RPFID", "my.pf:1.0.0", "-operation" };
		ok(concat(pf, "addMember", "-memberID", "c:1.0.0"));
		ok(concat(pf, "removeMember", "-memberID", "a:1.0.0"));
		ok(concat(pf, "addDependency", "-dependencyID", "base.pf:1.0.0", "-optional"));
		// The operation named modifyRPF changes the type.
		ok(concat(pf, "modifyRPF", "-type", "client"));
		String listing = section(listing(inst), "my.pf");
		assertTrue(listing.contains("ProductFeatureType=client") && listing.contains("c [1.0.0,1.0.0]")
				&& listing.contains("base.pf [1.0.0,2.0.0)") && !listing.contains("a [1.0.0,1.0.0]"), listing);
		// The optional flag is checked in the model text, not in the listing.
		assertTrue(read(machineModel(inst)).matches("(?s).*componentID=\"base.pf\"[^>]*optional=\"true\".*"));
		ok(concat(pf, "removeDependency", "-dependencyID", "base.pf:1.0.0"));
		assertFalse(section(listing(inst), "my.pf").contains("base.pf ["), listing);

		// Snapshot, so the failed operations below can be shown to leave the model untouched.
		String model = read(machineModel(inst));
		assertError("Release unit a:1.0.0 is not a product feature",
				"modifyRPF", "-installLocation", inst.getPath(), "-RPFID", "a:1.0.0", "-operation", "modifyRPF", "-type", "t");
		// x is a release unit in the model but not a product feature.
		assertError("Release unit x:1.0.0 is not a product feature", concat(pf, "addDependency", "-dependencyID", "x:1.0.0"));
		assertError("Operation addMember needs memberID", concat(pf, "addMember"));
		assertEquals(model, read(machineModel(inst)));
	}

	/** createStagingZip: the zip holds the product feature, its child product feature and the release units of both BOMs; a missing file is an error. */
	@Test
	public void createStagingZip() throws Exception {
		File inst = closureInstall(tmp);
		ok("addProductFeatures", "-installLocation", inst.getPath(), "-productFeatureList",
				write(new File(tmp, "child.xml"), pfXml("child.pf", "c:1.0.0")).getPath(),
				write(new File(tmp, "pf.xml"), pfXml("my.pf", "d:1.0.0", "child.pf:1.0.0")).getPath());
		File zip = new File(tmp, "stage.zip");
		String[] args = { "createStagingZip", "-installLocation", inst.getPath(), "-outputFile", zip.getPath(), "-RPFList" };
		ok(concat(args, "my.pf:1.0.0"));
		Set<String> entries = new TreeSet<String>();
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> entries.add(e.getName()));
		}
		// Features come with a folder entry. Plugins are jars because feature() writes them with
		// unpack="false". Release units outside the two BOMs are left out.
		assertEquals(Set.of("features/my.pf_1.0.0/", "features/my.pf_1.0.0/feature.xml", "features/child.pf_1.0.0/",
				"features/child.pf_1.0.0/feature.xml", "features/c_1.0.0/", "features/c_1.0.0/feature.xml", "plugins/c.p_1.0.0.jar",
				"features/d_1.0.0/", "features/d_1.0.0/feature.xml", "plugins/d.p_1.0.0.jar"), entries);

		assertError("Product feature q:1.0.0 is not in the machine model", concat(args, "q:1.0.0"));
		assertError("Release unit c:1.0.0 is not a product feature", concat(args, "c:1.0.0"));
		assertTrue(new File(plugins(inst), "c.p_1.0.0.jar").delete());
		// Removed first, so the check below shows a failed run leaves no zip.
		zip.delete();
		assertError("Failed to create the staging zip", concat(args, "my.pf:1.0.0"));
		assertFalse(zip.exists());
	}

	/** Writes a provisioning property file: the product feature's name, description, id, type and version, then the given text. */
	private File props(String text) throws Exception {
		// Properties keeps the last value of a key, so text can override these defaults, as
		// rpf.id=base.pf does.
		return write(new File(tmp, "p" + (count++) + ".properties"),
				"rpf.name=My PF\nrpf.description=A PF\nrpf.id=my.pf\nrpf.type=server\nrpf.version=1.0.0\n" + text);
	}

	/** Runs createProductFeature on the installation into a new output folder and returns that folder. */
	private File createPF(File inst, String format, String qualifier, File... props) throws Exception {
		File out = new File(tmp, "out" + (count++));
		out.mkdirs();
		List<String> args = new ArrayList<String>(List.of("createProductFeature", "-installLocation", inst.getPath(), "-outputFolder", out.getPath(),
				"-outputFormat", format));
		// Without a qualifier the version stays 1.0.0 and the folder is my.pf_1.0.0. With Q it
		// becomes my.pf_1.0.0.Q.
		if (qualifier != null) {
			args.addAll(List.of("-buildQualifier", qualifier));
		}
		args.add("-provisioningPropertyFiles");
		for (File p : props) {
			args.add(p.getPath());
		}
		ok(args.toArray(new String[0]));
		return out;
	}

	private static String[] concat(String[] a, String... b) {
		String[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** Runs createProductFeature in feature format on the given files and returns the BOM it wrote. */
	private Set<String> featureBOM(File inst, File... props) throws Exception {
		return bom(new File(createPF(inst, "feature", null, props), "my.pf_1.0.0/feature.xml"));
	}

	/** Runs createProductFeature with the properties (less the one named) and checks that it fails with the message. */
	private void assertFails(String message, File inst, String text, String... without) throws Exception {
		File p = props(text);
		for (String w : without) {
			write(p, read(p).replaceAll(w + "=.*\n", ""));
		}
		// Every call shares this folder. It stays empty only while each failing run writes
		// nothing.
		File out = new File(tmp, "failed");
		out.mkdirs();
		Result r = run("createProductFeature", "-installLocation", inst.getPath(), "-outputFolder", out.getPath(), "-outputFormat", "feature",
				"-provisioningPropertyFiles", p.getPath());
		assertNotEquals(0, r.exitCode, r.out);
		assertTrue(r.out.contains(message), message + " in " + r.out);
		assertEquals(0, out.list().length);
	}

	/** A product-feature feature.xml of type server: perfect imports (id:version) are its BOM, others (id) dependent product features 1.x. */
	private static String pfXml(String id, String... imports) {
		StringBuilder sb = new StringBuilder("<feature id=\"" + id + "\" version=\"1.0.0\" arch=\"server\">\n<requires>\n");
		for (String imp : imports) {
			// "id:version" becomes a perfect import, a BOM member. A bare id becomes a dependent
			// product feature 1.0.0 with no match.
			String[] iv = imp.split(":");
			sb.append(iv.length > 1 ? "<import feature=\"" + iv[0] + "\" version=\"" + iv[1] + "\" match=\"perfect\"/>\n"
					: "<import feature=\"" + imp + "\" version=\"1.0.0\"/>\n");
		}
		return sb.append("</requires>\n</feature>\n").toString();
	}

	/** The lines of the listing from the release unit with the id to the next release unit. */
	private static String section(String listing, String id) {
		// The trailing space keeps my.pf from matching a longer id. An absent id makes indexOf
		// return -1, and substring then throws.
		String from = listing.substring(listing.indexOf("Release unit " + id + ' '));
		// The search starts at 1 to skip the section's own header.
		int end = from.indexOf("Release unit ", 1);
		return end < 0 ? from : from.substring(0, end);
	}

	/** Runs the command and checks that it fails with the message. */
	private static void assertError(String message, String... args) {
		Result r = run(args);
		assertNotEquals(0, r.exitCode, r.out);
		assertTrue(r.out.contains(message), message + " in " + r.out);
	}

	private static String listing(File inst) {
		return ok("outputMachineModel", "-installLocation", inst.getPath());
	}

	/** The relative paths of every file and folder under the folder. */
	private static Set<String> tree(File dir) throws Exception {
		Set<String> set = new TreeSet<String>();
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			// The folder itself is included as the empty path.
			s.forEach(f -> set.add(dir.toPath().relativize(f).toString()));
		}
		return set;
	}

	/** The perfect-match imports of a feature.xml as id:version. */
	private static Set<String> bom(File featureXml) throws Exception {
		Set<String> bom = new TreeSet<String>();
		// Matches only perfect imports written with the attributes in this order.
		Matcher m = Pattern.compile("<import feature=\"([^\"]+)\" version=\"([^\"]+)\" match=\"perfect\"/>").matcher(read(featureXml));
		while (m.find()) {
			bom.add(m.group(1) + ':' + m.group(2));
		}
		return bom;
	}

	/** Writes feature id_version (requiring the given "id:version" features, compatible) with one packed plugin id.p. */
	private static void feature(File inst, String id, String version, String... imports) throws Exception {
		StringBuilder sb = new StringBuilder("<feature id=\"" + id + "\" version=\"" + version + "\">\n<requires>\n");
		for (String imp : imports) {
			String[] iv = imp.split(":");
			sb.append("<import feature=\"" + iv[0] + "\" version=\"" + iv[1] + "\"/>\n");
		}
		sb.append("</requires>\n<plugin id=\"" + id + ".p\" version=\"" + version + "\" unpack=\"false\"/>\n</feature>\n");
		write(new File(features(inst), id + '_' + version + "/feature.xml"), sb.toString());
		jar(new File(plugins(inst), id + ".p_" + version + ".jar"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n");
	}

	/** a -> b, c; b -> d; b 1.0.0 and 1.5.0; x alone; e -> missing z; f -> c 2.x. */
	private static File closureInstall(File parent) throws Exception {
		File inst = newInstall(parent);
		feature(inst, "a", "1.0.0", "b:1.0.0", "c:1.0.0");
		feature(inst, "b", "1.0.0", "d:1.0.0");
		feature(inst, "b", "1.5.0", "d:1.0.0");
		feature(inst, "c", "1.0.0");
		feature(inst, "d", "1.0.0");
		feature(inst, "x", "1.0.0");
		feature(inst, "e", "1.0.0", "z:1.0.0");
		feature(inst, "f", "1.0.0", "c:2.0.0");
		ok("syncMachineAdd", "-installLocation", inst.getPath());
		return inst;
	}
}
