package com.tibco.devtools.installsupport.cli;

import static com.tibco.devtools.installsupport.TestSupport.features;
import static com.tibco.devtools.installsupport.TestSupport.featureXml;
import static com.tibco.devtools.installsupport.TestSupport.jar;
import static com.tibco.devtools.installsupport.TestSupport.machineModel;
import static com.tibco.devtools.installsupport.TestSupport.newInstall;
import static com.tibco.devtools.installsupport.TestSupport.ok;
import static com.tibco.devtools.installsupport.TestSupport.plugins;
import static com.tibco.devtools.installsupport.TestSupport.read;
import static com.tibco.devtools.installsupport.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The machine-model commands (help, createMachineModel, syncMachineAdd/Remove, outputMachineModel,
 * modifyRU, modifyRuntime) run through <code>Main.main(args, false)</code>.
 */
public class MachineModelCommandsTest {

	@TempDir
	File tmp;

	/** help lists the commands and prints one command's help. */
	@Test
	public void helpListsCommandsAndPrintsOneCommandsHelp() {
		// help without arguments prints usage and the command list.
		String list = ok("help"); //$NON-NLS-1$
		assertTrue(list.contains("Usage: java -jar"), list); //$NON-NLS-1$
		// Command names are listed upper-cased, indented, one per line.
		assertTrue(Pattern.compile("(?m)^ +SyncMachineAdd$").matcher(list).find(), list); //$NON-NLS-1$
		assertTrue(Pattern.compile("(?m)^ +InstantiateTPCLShell$").matcher(list).find(), list); //$NON-NLS-1$
		// A key name in the output would mean the help text was not found.
		assertFalse(list.contains("HELP_COMMAND_HELP"), list); //$NON-NLS-1$

		// Help works as "help Name" and as "name help"; an unknown name still exits 0, with a
		// message.
		String shell = ok("help", "InstantiateTPCLShell"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(shell.contains("Usage: instantiateTPCLShell") && shell.contains("-shellName"), shell); //$NON-NLS-1$ //$NON-NLS-2$
		String sync = ok("syncMachineAdd", "help"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(sync.contains("Usage: syncMachineAdd") && sync.contains("-installLocation"), sync); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ok("help", "noSuchCommand").contains("No help is available for noSuchCommand")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** createMachineModel writes the model and its folders; an existing (changed) model is kept unless -overwrite. */
	@Test
	public void createMachineModelKeepsExistingModelUnlessOverwrite() throws IOException {
		// newInstall ran createMachineModel once; the output below is of that first model.
		File install = newInstall(tmp);
		String base = install.toURI().toString();
		String out = output(install);
		assertTrue(out.contains("Installation " + base + " (TIBCO installation)"), out); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.contains("Plugins folder: " + base + "components/eclipse/plugins/"), out); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.contains("Features folder: " + base + "components/eclipse/features/"), out); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.contains("Temporary folder: " + base + "components/eclipse/temp/"), out); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.contains("Release units: none"), out); //$NON-NLS-1$

		File model = machineModel(install);
		// Editing the description by hand shows whether the next create rewrites the file.
		write(model, read(model).replaceFirst("description=\"[^\"]*\"", "description=\"edited by hand\"")); //$NON-NLS-1$ //$NON-NLS-2$
		out = ok("createMachineModel", "-installLocation", install.getPath(), "-description", "again"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Without -overwrite the existing model is kept, description and all.
		assertTrue(out.contains("exists already and is kept"), out); //$NON-NLS-1$
		assertTrue(output(install).contains("(edited by hand):"), out); //$NON-NLS-1$

		// -overwrite replaces the model, so the hand edit is gone.
		ok("createMachineModel", "-installLocation", install.getPath(), "-description", "fresh", "-overwrite"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		out = output(install);
		assertTrue(out.contains("(fresh):") && !out.contains("edited by hand"), out); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** syncMachineAdd adds a feature folder and a feature jar with their members and properties, once. */
	@Test
	public void syncMachineAddAddsFeatureFolderAndJarOnce() throws IOException {
		File install = installWithFeatures();
		ok("syncMachineAdd", "-installLocation", install.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		String plugins = plugins(install).toURI().toString();
		String out = output(install);
		assertTrue(out.contains("Release unit com.ex.feat 1.0.0 at " + new File(features(install), "com.ex.feat_1.0.0").toURI()), out); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.contains("team=blue"), out); //$NON-NLS-1$
		assertTrue(out.contains("com.ex.packed 1.0.0 at " + plugins + "com.ex.packed_1.0.0.jar"), out); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.contains("com.ex.unpacked 1.0.0 at " + plugins + "com.ex.unpacked_1.0.0/"), out); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.contains("Release unit com.ex.jarfeat 2.0.0 at " + new File(features(install), "com.ex.jarfeat_2.0.0.jar").toURI()), out); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.contains("com.ex.other 2.0.0 at " + plugins + "com.ex.other_2.0.0.jar"), out); //$NON-NLS-1$ //$NON-NLS-2$
		// The unpacked plugin is saved with unpack="true"; in the output it shows as a folder
		// location with a trailing slash.
		assertTrue(read(machineModel(install)).contains("unpack=\"true\""), out); //$NON-NLS-1$

		// A second sync must leave the model byte for byte unchanged, so nothing is added twice.
		String before = read(machineModel(install));
		ok("syncMachineAdd", "-installLocation", install.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(before, read(machineModel(install)));
	}

	/** syncMachineRemove: a deleted feature folder loses its release unit and members, also in an OSGi runtime. */
	@Test
	public void syncMachineRemoveDropsDeletedFeatureAlsoFromRuntime() throws IOException {
		File install = installWithFeatures();
		ok("syncMachineAdd", "-installLocation", install.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		File model = machineModel(install);
		String text = read(model);
		// The runtime refers to the installation by its installHome as saved, so the value is read
		// from the model rather than built.
		Matcher home = Pattern.compile("installHome=\"([^\"]*)\"").matcher(text); //$NON-NLS-1$
		assertTrue(home.find(), text);
		// The runtime takes one member from each feature, so the test can check that only the
		// deleted feature's members leave it.
		write(model, text.replace("</machine>", "<osgiRuntime name=\"node1\" version=\"1.0.0\"><installation ref=\"" + home.group(1) //$NON-NLS-1$ //$NON-NLS-2$
				+ "\"/><member ref=\"com.ex.packed:1.0.0\"/><member ref=\"com.ex.other:2.0.0\"/></osgiRuntime></machine>")); //$NON-NLS-1$
		assertTrue(output(install).contains("Runtime node1 1.0.0"), text); //$NON-NLS-1$

		// Only the folder feature is deleted; the jar feature stays.
		deleteTree(new File(features(install), "com.ex.feat_1.0.0").toPath()); //$NON-NLS-1$
		ok("syncMachineRemove", "-installLocation", install.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		String out = output(install);
		assertFalse(out.contains("com.ex.feat ") || out.contains("com.ex.packed") || out.contains("com.ex.unpacked"), out); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(out.contains("Release unit com.ex.jarfeat 2.0.0"), out); //$NON-NLS-1$
		// The search starts at the runtime, so the member found is the runtime's, not the
		// installation's.
		String runtime = out.substring(out.indexOf("Runtime node1")); //$NON-NLS-1$
		assertTrue(runtime.contains("com.ex.other 2.0.0 at"), out); //$NON-NLS-1$
	}

	/** outputMachineModel prints a model written by hand with a runtime, a Java process and a 5.x product. */
	@Test
	public void outputMachineModelPrintsHandWrittenModel() throws IOException {
		String out = ok("outputMachineModel", "-machineModelLocation", handModel().getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		// The 5.x product must be printed before the feature, although the hand model lists it
		// second.
		int prod = out.indexOf("Release unit com.ex.a.prod 5.1.0 at file:/opt/tibco/prod/"); //$NON-NLS-1$
		int feat = out.indexOf("Release unit com.ex.feat 1.0.0 at file:/opt/tibco/features/com.ex.feat_1.0.0/"); //$NON-NLS-1$
		assertTrue(prod >= 0 && feat > prod, out);
		// A dependency with lowInclusive and no high flag prints as the half-open range
		// [1.0.0,2.0.0). The comma-separated bootdelegation value shows com.sun.* on its own
		// indented line.
		for (String s : new String[] { "team=blue", "com.ex.other [1.0.0,2.0.0)", //$NON-NLS-1$ //$NON-NLS-2$
				"com.ex.bundle 1.0.0 at file:/opt/tibco/plugins/com.ex.bundle_1.0.0.jar", "Runtime node1 1.0.0", "    file:/opt/tibco/", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"Framework members:", "org.osgi.framework.bootdelegation=", "        com.sun.*", "fw.color=red", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"OS process proc1", "node1 1.0.0:", "PATH_X=/bin", "-Xmx256m", "sys.key=sys.value" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			assertTrue(out.contains(s), s + " in:\n" + out); //$NON-NLS-1$
		}
	}

	/** Member and custom-property changes of modifyRU survive a reload. */
	@Test
	public void modifyRUChangesSurviveReload() throws IOException {
		String model = handModel().getPath();
		// Each step is a separate run, so every change is saved and reloaded before the next.
		ru(model, "addMember", "-memberID", "com.ex.added:2.0.0", "-location", "file:/opt/tibco/plugins/com.ex.added_2.0.0.jar"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		ru(model, "removeMember", "-memberID", "com.ex.spare:1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ru(model, "addCustomProperties", "-customProperties", "a=b", "c=d"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Removing "team" drops a property of the hand model, and removing "a" drops one added
		// just before, leaving c=d.
		ru(model, "removeCustomProperties", "-customPropertyNames", "team", "a"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String out = ok("outputMachineModel", "-machineModelLocation", model); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(out.contains("com.ex.added 2.0.0 at file:/opt/tibco/plugins/com.ex.added_2.0.0.jar"), out); //$NON-NLS-1$
		assertTrue(out.contains("c=d"), out); //$NON-NLS-1$
		assertFalse(out.contains("com.ex.spare") || out.contains("a=b") || out.contains("team=blue"), out); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A command waits while another process holds the model's lock, then makes its change. */
	@Test
	public void commandWaitsForTheModelLockOfAnotherProcess() throws Exception {
		String model = handModel().getPath();
		String classes = new File(LaunchOSGiTest.LockHolder.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The holder locks model + ".lock", the file the command waits on.
		Process holder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classes,
				LaunchOSGiTest.LockHolder.class.getName(), model + ".lock").start();
		assertEquals("locked", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
		// The command runs on its own thread so the test can see it blocked. For 1.5 s it must
		// still be waiting, with the model unchanged.
		Thread command = new Thread(() -> ru(model, "addCustomProperties", "-customProperties", "waited=yes"));
		command.start();
		command.join(1500);
		assertTrue(command.isAlive());
		assertFalse(read(new File(model)).contains("waited"));
		// Closing the holder's standard input ends its read and releases the lock; the command
		// then has 30 s to finish.
		holder.getOutputStream().close();
		command.join(30000);
		holder.destroy();
		assertTrue(read(new File(model)).contains("waited"));
	}

	/** Member and framework-property changes of modifyRuntime survive a reload. */
	@Test
	public void modifyRuntimeChangesSurviveReload() throws IOException {
		File model = handModel();
		runtime(model, "addMember", "-memberID", "com.ex.fw:1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// setFrameworkProp changes the value of an existing property.
		runtime(model, "setFrameworkProp", "-frameworkProp", "fw.color", "-newValue", "blue"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		runtime(model, "removeFrameworkProp", "-frameworkProp", "org.osgi.framework.bootdelegation"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Removing the runtime member must keep the release unit member in the installation, as
		// the last assertion checks.
		runtime(model, "removeMember", "-memberID", "com.ex.bundle:1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String text = read(model);
		// Assertions look only inside the runtime element, since com.ex.bundle and com.ex.fw also
		// appear as installation members.
		String node = text.substring(text.indexOf("<osgiRuntime"), text.indexOf("</osgiRuntime>")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(node.contains("<member ref=\"com.ex.fw:1.0.0\"/>"), text); //$NON-NLS-1$
		// Attribute order in the saved XML is not fixed, so both orders are accepted.
		assertTrue(node.contains("key=\"fw.color\" value=\"blue\"") || node.contains("value=\"blue\" key=\"fw.color\""), text); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(node.contains("com.ex.bundle") || node.contains("bootdelegation"), text); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(text.contains("componentID=\"com.ex.bundle\""), text); //$NON-NLS-1$
	}

	private static String output(File install) {
		return ok("outputMachineModel", "-installLocation", install.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void ru(String model, String operation, String... args) {
		// Every call targets release unit com.ex.feat:1.0.0 of the hand model.
		String[] all = Stream.concat(Stream.of("modifyRU", "-machineModelLocation", model, "-RUID", "com.ex.feat:1.0.0", "-operation", operation), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				Stream.of(args)).toArray(String[]::new);
		ok(all);
	}

	private static void runtime(File model, String operation, String... args) {
		// Every call targets runtime node1 of the hand model.
		String[] all = Stream.concat(Stream.of("modifyRuntime", "-machineModelLocation", model.getPath(), "-nodeName", "node1", "-operation", operation), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				Stream.of(args)).toArray(String[]::new);
		ok(all);
	}

	/** An installation with a feature folder (a packed and an unpacked plugin, additionalProps.txt) and a feature jar. */
	private File installWithFeatures() throws IOException {
		File install = newInstall(tmp);
		// Folder and jar names follow the pattern id_version.
		File folder = new File(features(install), "com.ex.feat_1.0.0"); //$NON-NLS-1$
		write(new File(folder, "feature.xml"), featureXml("com.ex.feat", "1.0.0", "com.ex.packed", "1.0.0", "false", "com.ex.unpacked", "1.0.0", "true")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		// Lines of additionalProps.txt become custom properties of the feature's release unit;
		// team=blue shows in the output.
		write(new File(folder, "additionalProps.txt"), "team=blue\n"); //$NON-NLS-1$ //$NON-NLS-2$
		jar(new File(features(install), "com.ex.jarfeat_2.0.0.jar"), "feature.xml", featureXml("com.ex.jarfeat", "2.0.0", "com.ex.other", "2.0.0", "false")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		// A bare manifest is enough for syncMachineAdd to list the plugins as members.
		String manifest = "Manifest-Version: 1.0\n"; //$NON-NLS-1$
		jar(new File(plugins(install), "com.ex.packed_1.0.0.jar"), "META-INF/MANIFEST.MF", manifest); //$NON-NLS-1$ //$NON-NLS-2$
		write(new File(plugins(install), "com.ex.unpacked_1.0.0/META-INF/MANIFEST.MF"), manifest); //$NON-NLS-1$
		jar(new File(plugins(install), "com.ex.other_2.0.0.jar"), "META-INF/MANIFEST.MF", manifest); //$NON-NLS-1$ //$NON-NLS-2$
		return install;
	}

	/** A model written by hand: two release units (one a 5.x product), an OSGi runtime and a Java process. */
	private File handModel() throws IOException {
		// Locations are only text here; nothing is created under /opt/tibco.
		return write(new File(tmp, "hand/machine.xmi"), "<machine name=\"host1\" description=\"by hand\">\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ " <installation installHome=\"file:/opt/tibco/\" pluginsDirectory=\"file:/opt/tibco/plugins/\"" //$NON-NLS-1$
				+ "  featuresDirectory=\"file:/opt/tibco/features/\" temporaryDirectory=\"file:/opt/tibco/temp/\">\n" //$NON-NLS-1$
				+ "  <releaseUnit componentID=\"com.ex.feat\" version=\"1.0.0\" location=\"file:/opt/tibco/features/com.ex.feat_1.0.0/\">\n" //$NON-NLS-1$
				+ "   <customProperty key=\"team\" value=\"blue\"/>\n" //$NON-NLS-1$
				+ "   <dependency componentID=\"com.ex.other\" rangeLow=\"1.0.0\" lowInclusive=\"true\" rangeHigh=\"2.0.0\" releaseUnit=\"true\"/>\n" //$NON-NLS-1$
				+ "   <member componentID=\"com.ex.bundle\" version=\"1.0.0\" location=\"file:/opt/tibco/plugins/com.ex.bundle_1.0.0.jar\"/>\n" //$NON-NLS-1$
				+ "   <member componentID=\"com.ex.fw\" version=\"1.0.0\" location=\"file:/opt/tibco/plugins/com.ex.fw_1.0.0.jar\"/>\n" //$NON-NLS-1$
				+ "   <member componentID=\"com.ex.spare\" version=\"1.0.0\" location=\"file:/opt/tibco/plugins/com.ex.spare_1.0.0.jar\"/>\n" //$NON-NLS-1$
				+ "  </releaseUnit>\n" //$NON-NLS-1$
				+ "  <releaseUnit type=\"product5x\" componentID=\"com.ex.a.prod\" version=\"5.1.0\" location=\"file:/opt/tibco/prod/\">\n" //$NON-NLS-1$
				+ "   <feature location=\"file:/opt/tibco/prod/f1/\"><component location=\"file:/opt/tibco/prod/f1/c1/\"/></feature>\n" //$NON-NLS-1$
				+ "  </releaseUnit>\n" //$NON-NLS-1$
				+ " </installation>\n" //$NON-NLS-1$
				+ " <osgiRuntime name=\"node1\" version=\"1.0.0\">\n" //$NON-NLS-1$
				+ "  <installation ref=\"file:/opt/tibco/\"/>\n" //$NON-NLS-1$
				+ "  <member ref=\"com.ex.bundle:1.0.0\"/>\n" //$NON-NLS-1$
				+ "  <frameworkMember ref=\"com.ex.fw:1.0.0\"/>\n" //$NON-NLS-1$
				+ "  <frameworkProperty key=\"org.osgi.framework.bootdelegation\" value=\"sun.*,com.sun.*\"/>\n" //$NON-NLS-1$
				+ "  <frameworkProperty key=\"fw.color\" value=\"red\"/>\n" //$NON-NLS-1$
				+ " </osgiRuntime>\n" //$NON-NLS-1$
				+ " <javaProcess name=\"proc1\">\n" //$NON-NLS-1$
				+ "  <runtime ref=\"node1:1.0.0\"/>\n" //$NON-NLS-1$
				+ "  <environmentProperty key=\"PATH_X\" value=\"/bin\"/>\n" //$NON-NLS-1$
				+ "  <commandLineArg value=\"-Xmx256m\"/>\n" //$NON-NLS-1$
				+ "  <systemProperty key=\"sys.key\" value=\"sys.value\"/>\n" //$NON-NLS-1$
				+ " </javaProcess>\n" //$NON-NLS-1$
				+ "</machine>\n"); //$NON-NLS-1$
	}

	/**
	 * Reverse order visits the deepest paths first, since Files.delete fails on a folder that
	 * still has entries.
	 */
	private static void deleteTree(Path root) throws IOException {
		try (Stream<Path> paths = Files.walk(root)) {
			// The cast turns the stream's iterator into an Iterable for the loop; the try closes
			// the walk.
			for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(p);
			}
		}
	}
}
