/*
 * Drives the shell and script commands end to end through the command-line helpers. Each test
 * builds a throwaway installation in the JUnit temp folder, writes features and bundles into it
 * with bundle, and registers them with syncMachineAdd. It then runs instantiateTPCLShell,
 * describeTPCLShells or instantiateProductScripts and checks the files written, the printed text
 * and the exit code. Every instantiation test re-runs its command: without -overwrite the run must
 * fail, and with it the target folder is replaced as a whole.
 */
package com.tibco.devtools.installsupport.cli;

import static com.tibco.devtools.installsupport.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tibco.devtools.installsupport.TestSupport.Result;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

/**
 * The shell and script commands: describeTPCLShells, instantiateTPCLShell, instantiateProductScripts.
 */
public class ShellAndScriptCommandsTest {

	/**
	 * Prefix inside a bundle under which shell templates sit as name/version/ folders; shell
	 * builds its entries beneath it.
	 */
	private static final String SHELL = "META-INF/com.tibco.amx.thirdparty.shell/";

	/**
	 * Prefix of instantiated shells. Instantiation writes shell.instantiated.properties beneath
	 * it, and describeFindsShellsInFoldersAndJarsAndFilters plants entries under it directly to be
	 * found.
	 */
	private static final String INSTANTIATED = "META-INF/com.tibco.amx.instantiated.thirdparty.shell/";

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so every installation built
	 * here starts empty.
	 */
	@TempDir
	File tmp;

	/**
	 * Writes a feature "feature_1.0.0" whose one member bundle "id_1.0.0" is a folder or a jar
	 * holding the given entries (pairs of name and text).
	 */
	static void bundle(File inst, String feature, String id, boolean unpack, String... namesAndTexts) throws Exception {
		// Feature and bundle versions are both fixed at 1.0.0. The unpack flag goes into
		// feature.xml as text, so it agrees with whether a folder or a jar is written below.
		write(new File(features(inst), feature + "_1.0.0/feature.xml"), featureXml(feature, "1.0.0", id, "1.0.0", "" + unpack));
		if (unpack) {
			// namesAndTexts is read in pairs, so its length must be even; with an odd count the
			// last name has no text and indexing it throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				write(new File(plugins(inst), id + "_1.0.0/" + namesAndTexts[i]), namesAndTexts[i + 1]);
			}
		} else {
			// A packed bundle is one jar, id_1.0.0.jar, holding all the pairs as entries.
			jar(new File(plugins(inst), id + "_1.0.0.jar"), namesAndTexts);
		}
	}

	/** The entries of a shell template name/1.0.0 that makes release unit ru 1.0.0 of bundle sym 2.0.0. */
	private static String[] shell(String name, String ru, String sym, String extraManifest) {
		// For example, shell("com.acme.jdbc", ...) puts its three entries under
		// META-INF/com.tibco.amx.thirdparty.shell/com.acme.jdbc/1.0.0/.
		String dir = SHELL + name + "/1.0.0/";
		// shell.properties names the release unit to create (ru at 1.0.0). The manifest's symbolic
		// name and version 2.0.0 give the plugin folder, e.g. com.acme.driver_2.0.0, and its class
		// path lists a.jar and b.jar. extraManifest is appended last.
		return new String[] { dir + "shell.properties",
				"shell.ru.id=" + ru + "\nshell.ru.version=1.0.0\nshell.ru.name=Acme\nshell.ru.desc=Acme driver\nshell.vendor.name=Acme\n",
				dir + "shell.instantiated.properties", "driver=acme\n",
				dir + "MANIFEST.MF", "Manifest-Version: 1.0\nBundle-SymbolicName: " + sym
						+ "\nBundle-Version: 2.0.0\nBundle-ClassPath: a.jar, b.jar\n" + extraManifest };
	}

	private static String[] concat(String[] a, String[] b) {
		// copyOf pads to the combined length and the second array fills the tail. Neither input
		// changes, so one args array can be run both with and without -overwrite.
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** An installation holding the shell templates com.acme.jdbc and com.acme.url.jdbc (a JDBC URL). */
	private File shellInstall() throws Exception {
		File inst = newInstall(tmp);
		// Both templates sit in one unpacked bundle. The second adds the JDBC protocol-URL
		// manifest header, and the jar-file test shows that such a template needs the activator
		// bundle.
		bundle(inst, "tpl.feature", "tpl.bundle", true, concat(shell("com.acme.jdbc", "acme.shell", "com.acme.driver", ""),
				shell("com.acme.url.jdbc", "acme.url.shell", "com.acme.url", "TIBCO-JDBCProtocolURL: jdbc:acme:\n")));
		// Registers the templates in the machine model; the instantiate commands only run after
		// this.
		ok("syncMachineAdd", "-installLocation", inst.getPath());
		return inst;
	}

	/**
	 * Sources come from a folder holding a.jar and b.jar, the jars the template's class path
	 * names. The plain jdbc template yields a driver-type header, no Bundle-Activator and
	 * certified=true.
	 */
	@Test
	public void instantiateShellFromFoldersThenDescribeItAndRefuseOverwrite() throws Exception {
		File inst = shellInstall();
		File src = new File(tmp, "src");
		write(new File(src, "a.jar"), "A");
		write(new File(src, "b.jar"), "B");
		String[] args = { "instantiateTPCLShell", "-installLocation", inst.getPath(), "-shellName", "com.acme.jdbc", "-shellVersion", "1.0.0",
				"-sourceJarFolderList", src.getPath() };
		ok(args);

		File bundle = new File(plugins(inst), "com.acme.driver_2.0.0");
		assertEquals("B", read(new File(bundle, "b.jar")));
		String manifest = read(new File(bundle, "META-INF/MANIFEST.MF"));
		assertTrue(manifest.contains("TIBCO-DriverType: jdbc"), manifest);
		assertFalse(manifest.contains("Bundle-Activator"), manifest);
		assertTrue(read(new File(bundle, INSTANTIATED + "com.acme.jdbc/1.0.0/shell.instantiated.properties"))
				.contains("instantiated.tpcl.shell.certified=true"));
		// The new release unit gets its own feature folder, ru_1.0.0, listing the bundle, and it
		// shows up in the machine model output.
		String featureXml = read(new File(features(inst), "acme.shell_1.0.0/feature.xml"));
		assertTrue(featureXml.contains("id=\"com.acme.driver\""), featureXml);
		String model = ok("outputMachineModel", "-installLocation", inst.getPath());
		assertTrue(model.contains("acme.shell") && model.contains("com.acme.driver"), model);

		String described = ok("describeTPCLShells", "-installLocation", inst.getPath());
		assertTrue(described.contains("Shell com.acme.jdbc 1.0.0"), described);
		assertTrue(described.contains("instantiated.tpcl.shell.rpfID=acme.shell:1.0.0"), described);

		// A second run without -overwrite must exit non-zero and name the release unit that
		// already exists.
		Result again = run(args);
		assertNotEquals(0, again.exitCode);
		assertTrue(again.out.contains("Release unit acme.shell 1.0.0 exists already"), again.out);
		// stale.txt marks the old bundle folder. Its absence after the overwrite shows the folder
		// was replaced rather than merged into.
		write(new File(bundle, "stale.txt"), "x");
		ok(concat(args, new String[] { "-overwrite" }));
		assertFalse(new File(bundle, "stale.txt").exists());
		assertTrue(new File(bundle, "a.jar").exists());

		// an overwrite that fails keeps the shell that the model still holds
		assertTrue(new File(src, "a.jar").delete());
		// With a.jar gone from the sources this overwrite fails. The old a.jar (text A) must
		// remain and no sibling folder ending in .old may be left behind.
		assertNotEquals(0, run(concat(args, new String[] { "-overwrite" })).exitCode);
		assertEquals("A", read(new File(bundle, "a.jar")));
		assertFalse(new File(bundle.getPath() + ".old").exists());
	}

	/**
	 * Sources are given as single jar files rather than a folder. This template carries the
	 * protocol-URL header, so instantiating it depends on the activator bundle.
	 */
	@Test
	public void instantiateJdbcShellFromJarFilesAddsTheActivator() throws Exception {
		File inst = shellInstall();
		File jarA = write(new File(tmp, "src/x.jar"), "X");
		String[] args = { "instantiateTPCLShell", "-installLocation", inst.getPath(), "-shellName", "com.acme.url.jdbc", "-shellVersion",
				"1.0.0", "-sourceJarFileList", jarA.getPath() };

		// a JDBC shell needs the activator bundle
		Result r = run(args);
		// Before the activator bundle is installed and synced, the command fails and names the
		// missing bundle.
		assertNotEquals(0, r.exitCode);
		assertTrue(r.out.contains("no activator bundle com.tibco.devtools.install.support.jdbc.shell.activator"), r.out);

		// The activator bundle is a packed jar holding only a manifest. It must be synced before
		// the retry can succeed.
		bundle(inst, "act.feature", "com.tibco.devtools.install.support.jdbc.shell.activator", false, "META-INF/MANIFEST.MF",
				"Manifest-Version: 1.0\n");
		ok("syncMachineAdd", "-installLocation", inst.getPath());
		ok(args);
		File bundle = new File(plugins(inst), "com.acme.url_2.0.0");
		assertEquals("X", read(new File(bundle, "x.jar")));
		assertTrue(new File(bundle, "activator.jar").isFile());
		// Manifest lines are wrapped, and each continuation line starts with a space. Joining them
		// lets contains match headers that span several lines.
		String manifest = read(new File(bundle, "META-INF/MANIFEST.MF")).replace("\r\n ", "").replace("\n ", "");
		// The class path is rebuilt from the given jar plus activator.jar; the template's a.jar
		// and b.jar are not kept.
		assertTrue(manifest.contains("Bundle-ClassPath: x.jar, activator.jar"), manifest);
		assertTrue(manifest.contains("Bundle-Activator: com.tibco.devtools.installsupport.jdbc.shell.activator.internal.Activator"), manifest);
		assertTrue(manifest.contains("Import-Package: org.osgi.framework;version=\"[1.3.0,2.0.0)\""), manifest);
		assertTrue(manifest.contains("TIBCO-StartLevel: 11"), manifest);
		// Unlike the folder case, this activator-built shell is marked certified=false.
		assertTrue(read(new File(bundle, INSTANTIATED + "com.acme.url.jdbc/1.0.0/shell.instantiated.properties"))
				.contains("instantiated.tpcl.shell.certified=false"));
	}

	/**
	 * No templates here: instantiated-shell entries are planted directly, one in a folder bundle
	 * and two in a jar bundle. Both kinds must be scanned, and the filters are checked alone and
	 * together.
	 */
	@Test
	public void describeFindsShellsInFoldersAndJarsAndFilters() throws Exception {
		File inst = newInstall(tmp);
		bundle(inst, "f1", "b1", true, INSTANTIATED + "com.acme.jdbc/1.0.0/shell.instantiated.properties", "driver=acme\n");
		bundle(inst, "f2", "b2", false, INSTANTIATED + "com.other.jdbc/2.0.0/shell.instantiated.properties", "driver=other\n",
				INSTANTIATED + "com.acme.jms/1.5.0/shell.instantiated.properties", "driver=acme\n");
		ok("syncMachineAdd", "-installLocation", inst.getPath());

		String all = ok("describeTPCLShells", "-installLocation", inst.getPath());
		assertTrue(all.contains("Shell com.acme.jdbc 1.0.0") && all.contains("Shell com.other.jdbc 2.0.0")
				&& all.contains("Shell com.acme.jms 1.5.0") && all.contains("driver=other"), all);
		// The jdbc type drops com.acme.jms. The half-open range [1.0.0,2.0.0) keeps 1.0.0 but
		// drops com.other.jdbc at 2.0.0, since the upper end is excluded.
		String jdbc = ok("describeTPCLShells", "-installLocation", inst.getPath(), "-shellType", "jdbc", "-shellVersionRange", "[1.0.0,2.0.0)");
		assertTrue(jdbc.contains("Shell com.acme.jdbc 1.0.0"), jdbc);
		assertFalse(jdbc.contains("com.other.jdbc") || jdbc.contains("com.acme.jms"), jdbc);
		// -matchProperties tests the instantiated properties: driver=acme holds for the jdbc and
		// jms shells but not for com.other.jdbc.
		String acme = ok("describeTPCLShells", "-installLocation", inst.getPath(), "-matchProperties", "driver=acme");
		assertTrue(acme.contains("com.acme.jdbc") && acme.contains("com.acme.jms") && !acme.contains("com.other.jdbc"), acme);
		// The filters must all hold. Type jms fits only com.acme.jms, whose driver is acme, not
		// other, so nothing matches. The run still succeeds and prints a message instead.
		String none = ok("describeTPCLShells", "-installLocation", inst.getPath(), "-shellType", "jms", "-matchProperties", "driver=other");
		assertTrue(none.contains("No instantiated third-party shell matches"), none);
	}

	/**
	 * Scripts live under META-INF/com.tibco.amx.product.scripts/name/version/ in a bundle and are
	 * copied to outputFolder/name/version.
	 */
	@Test
	public void instantiateProductScriptsAndRefuseOverwrite() throws Exception {
		File inst = newInstall(tmp);
		String dir = "META-INF/com.tibco.amx.product.scripts/acme/1.0.0/";
		// The .hidden entry checks that a file whose name starts with a dot is not copied.
		bundle(inst, "pf", "scripts.bundle", true, dir + "product.properties",
				"product.displayName=Acme\nproduct.description=The Acme product\n",
				dir + "scripts/start.sh", "echo start\n", dir + "scripts/.hidden", "x");
		ok("syncMachineAdd", "-installLocation", inst.getPath());
		File out = new File(tmp, "out");
		out.mkdirs();
		String[] args = { "instantiateProductScripts", "-installLocation", inst.getPath(), "-productName", "acme", "-productVersion", "1.0.0",
				"-outputFolder", out.getPath() };
		ok(args);

		File target = new File(out, "acme/1.0.0");
		assertTrue(read(new File(target, "product.properties")).contains("product.displayName=Acme"));
		assertEquals("echo start\n", read(new File(target, "scripts/start.sh")));
		assertFalse(new File(target, "scripts/.hidden").exists());

		// As with shells, a re-run needs -overwrite, which replaces the target folder, so
		// stale.txt disappears while start.sh is written again.
		Result again = run(args);
		assertNotEquals(0, again.exitCode);
		assertTrue(again.out.contains("exists already"), again.out);
		write(new File(target, "stale.txt"), "x");
		ok(concat(args, new String[] { "-overwrite" }));
		assertFalse(new File(target, "stale.txt").exists());
		assertTrue(new File(target, "scripts/start.sh").exists());
	}
}
