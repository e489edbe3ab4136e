/*
 * Checks the substituteClassPath command. Each test builds an installation with one metadata
 * bundle holding a config, which names a path id and a product feature, plus a template. The
 * command writes that template to -outputFile with the path id filled from the bundles of the
 * product feature and the features it requires. A .tra template keeps every other line as written,
 * and an Ant XML template gets one pathelement per bundle. A missing or unknown type, or two
 * templates for one type, must fail without writing output.
 */
package com.tibco.devtools.installsupport.cli;

import static com.tibco.devtools.installsupport.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tibco.devtools.installsupport.TestSupport.Result;
import com.tibco.devtools.installsupport.commands.classpath.TRAFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

/**
 * substituteClassPath writes a class-path template with the class path of its product feature.
 */
public class SubstituteClassPathTest {

	/**
	 * The type and version folders here, acme.type and 1.0.0, are what -configType and
	 * -configTypeVersion must name.
	 */
	private static final String META = "META-INF/com.tibco.amf.ant.classpath.metadata/acme.type/1.0.0/";

	private static final String CONFIG = "path.id=acme.cp\nproductFeatureID=pf:1.0.0\n";

	/**
	 * Comments, a blank line and a backslash continuation check that every line other than acme.cp
	 * comes back unchanged.
	 */
	private static final String TRA = "# The Acme launcher\n#   second comment line\n\njava.home=/opt/java\n"
			+ "acme.cp=old\njava.extended.properties=-Xmx1g \\\n   -Dx=y\n";

	@TempDir
	File tmp;

	/**
	 * Product feature pf (member pf.b) with lib (member lib.b) in its BOM, a feature other (member
	 * other.b) outside it, and feature meta whose bundle holds the class-path config and the template.
	 */
	private File install(boolean jar, String templateName, String template) throws Exception {
		File inst = newInstall(tmp);
		File pf = new File(features(inst), "pf_1.0.0");
		// pf requires lib with a perfect match, so lib.b joins the class path; other is not
		// required and stays out.
		write(new File(pf, "feature.xml"), featureXml("pf", "1.0.0", "pf.b", "1.0.0", "false").replace("</feature>",
				"<requires><import feature=\"lib\" version=\"1.0.0\" match=\"perfect\"/></requires></feature>"));
		write(new File(pf, "additionalProps.txt"), "com.tibco.neo.machine.ProductFeatureType=runtime\n");
		jar(new File(plugins(inst), "pf.b_1.0.0.jar"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n");
		ShellAndScriptCommandsTest.bundle(inst, "lib", "lib.b", false, "a.txt", "a");
		ShellAndScriptCommandsTest.bundle(inst, "other", "other.b", false, "a.txt", "a");
		// Passing jar=true packs the metadata bundle, so the config is read from a jar as well as
		// from a folder.
		ShellAndScriptCommandsTest.bundle(inst, "meta", "meta.b", !jar, META + "config.properties", CONFIG, META + templateName, template);
		ok("syncMachineAdd", "-installLocation", inst.getPath());
		return inst;
	}

	/**
	 * The base arguments leave out -configType, so one test can omit it; the others pass it
	 * through more.
	 */
	private static String[] args(File inst, File out, String... more) {
		String[] base = { "substituteClassPath", "-installLocation", inst.getPath(), "-configTypeVersion", "1.0.0", "-outputFile",
				out.getPath() };
		String[] all = java.util.Arrays.copyOf(base, base.length + more.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}

	/**
	 * The expected entries are absolute paths of packed member jars, e.g.
	 * <plugins>/pf.b_1.0.0.jar.
	 */
	private static String path(File inst, String bundle) {
		return new File(plugins(inst), bundle + "_1.0.0.jar").getAbsolutePath();
	}

	@Test
	public void writesTheTraFileWithThePathSetAndEveryOtherLineKept() throws Exception {
		File inst = install(false, "template.tra", TRA);
		File out = new File(tmp, "out.tra");
		ok(args(inst, out, "-configType", "acme.type"));

		TRAFile tra = new TRAFile(out);
		tra.read();
		// Order is pf's bundle, then lib's, joined with the platform path separator.
		assertEquals(path(inst, "pf.b") + File.pathSeparator + path(inst, "lib.b"), tra.getProperty("acme.cp"));
		// CRLF is folded to \n because the written file may use the platform line separator.
		String text = read(out).replace("\r\n", "\n");
		assertTrue(text.startsWith("# The Acme launcher\n#   second comment line\n\njava.home=/opt/java\nacme.cp="), text);
		assertTrue(text.endsWith("\njava.extended.properties=-Xmx1g \\\n   -Dx=y\n"), text);
	}

	@Test
	public void writesAntXmlWithAPathElementForEveryBundleOfTheClosure() throws Exception {
		File inst = install(true, "template.xml", "<project>\n<path id=\"acme.cp\">\n@acme.cp@\n</path>\n</project>\n");
		File out = new File(tmp, "out.xml");
		ok(args(inst, out, "-configType", "acme.type"));
		// Entries are joined with the platform line separator, while the template's own newlines
		// stay \n.
		assertEquals("<project>\n<path id=\"acme.cp\">\n<pathelement location=\"" + path(inst, "pf.b") + "\"/>" + System.lineSeparator()
				+ "<pathelement location=\"" + path(inst, "lib.b") + "\"/>\n</path>\n</project>\n", read(out));
	}

	@Test
	public void missingTypeUnknownTypeAndTwoTemplatesFail() throws Exception {
		File inst = install(false, "template.tra", TRA);
		File out = new File(tmp, "out.tra");
		// Without -configType the command fails before any lookup.
		Result r = run(args(inst, out));
		assertNotEquals(0, r.exitCode);
		assertTrue(r.out.contains("No config type given (configType)"), r.out);
		r = run(args(inst, out, "-configType", "nope"));
		assertNotEquals(0, r.exitCode);
		assertTrue(r.out.contains("The machine model has no class-path config of type nope 1.0.0"), r.out);

		// A second metadata bundle for the same type and version adds a second template. The
		// command must fail on that conflict before writing, so out.tra never appears.
		ShellAndScriptCommandsTest.bundle(inst, "meta2", "meta2.b", false, META + "config.properties", CONFIG, META + "template.xml", "<x/>");
		ok("syncMachineAdd", "-installLocation", inst.getPath());
		r = run(args(inst, out, "-configType", "acme.type"));
		assertNotEquals(0, r.exitCode);
		assertTrue(r.out.contains("The class-path configs of type acme.type 1.0.0 give more than one input template"), r.out);
		assertFalse(out.exists());
	}
}
