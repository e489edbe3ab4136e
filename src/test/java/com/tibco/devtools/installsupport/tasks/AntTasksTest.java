/*
 * Runs the Ant tasks inside a real Ant Project. runBuild writes a build file with a taskdef for
 * each name in TASKS, puts the given body in target all, runs it and returns what Ant logged. One
 * test drives every task in a single build over a small installation. It checks the model file,
 * the log, the staging zip and the path reference that substituteClassPath leaves for pathconvert.
 * The other test checks that failing tasks surface as BuildException.
 */
package com.tibco.devtools.installsupport.tasks;

import static com.tibco.devtools.installsupport.TestSupport.featureXml;
import static com.tibco.devtools.installsupport.TestSupport.features;
import static com.tibco.devtools.installsupport.TestSupport.jar;
import static com.tibco.devtools.installsupport.TestSupport.machineModel;
import static com.tibco.devtools.installsupport.TestSupport.plugins;
import static com.tibco.devtools.installsupport.TestSupport.read;
import static com.tibco.devtools.installsupport.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tasks run inside a real Ant project after their taskdefs.
 */
public class AntTasksTest {

	/**
	 * Each name maps to a class by upper-casing its first letter and adding Task, e.g. modifyRU
	 * becomes ModifyRUTask in the tasks package.
	 */
	private static final String[] TASKS = { "createMachineModel", "syncMachineAdd", "outputMachineModel", "modifyRU",
			"createStagingZip", "describeTPCLShells", "substituteClassPath" };

	/**
	 * Same instantiated-shell folder that describeTPCLShells scans.
	 */
	private static final String SHELLS = "META-INF/com.tibco.amx.instantiated.thirdparty.shell/";

	@TempDir
	File tmp;

	@Test
	public void buildFileRunsEveryKindOfTask() throws Exception {
		File install = new File(tmp, "install");
		// a product feature whose BOM is lib; lib has an unpacked bundle (class-path metadata, a shell) and a jar (another shell)
		write(new File(features(install), "pf_1.0.0/feature.xml"), "<feature id=\"pf\" version=\"1.0.0\"><requires>"
				+ "<import feature=\"lib\" version=\"1.0.0\" match=\"perfect\"/></requires></feature>");
		write(new File(features(install), "pf_1.0.0/additionalProps.txt"), "com.tibco.neo.machine.ProductFeatureType=application\n");
		// lib.cp is unpacked and lib.jar is packed, so shells and metadata must be found in both
		// kinds of bundle.
		write(new File(features(install), "lib_1.0.0/feature.xml"), featureXml("lib", "1.0.0", "lib.cp", "1.0.0", "true", "lib.jar", "1.0.0", "false"));
		File cpBundle = new File(plugins(install), "lib.cp_1.0.0");
		String meta = "META-INF/com.tibco.amf.ant.classpath.metadata/mytype/1.0.0/";
		write(new File(cpBundle, meta + "config.properties"), "path.id=cp.path\nproductFeatureID=pf:1.0.0\n");
		write(new File(cpBundle, meta + "template.xml"), "<project><path id=\"cp.path\">\n@cp.path@\n</path></project>\n");
		write(new File(cpBundle, SHELLS + "acme.jdbc/1.0.0/shell.instantiated.properties"), "driver=org.acme.Driver\n");
		// This jar's shell has no driver property, so the driver=* filter below must leave it out.
		jar(new File(plugins(install), "lib.jar_1.0.0.jar"), SHELLS + "other.jdbc/2.0.0/shell.instantiated.properties", "color=red\n");
		File zip = new File(tmp, "staging.zip");

		// Order matters: the model is created and synced before the tasks that read it.
		// substituteClassPath runs before pathconvert, whose refid cp.path is the path id named in
		// the config and template.
		String log = runBuild("<createMachineModel installLocation='${install}'/>\n"
				+ "<syncMachineAdd installLocation='${install}'/>\n"
				+ "<modifyRU installLocation='${install}' RUID='lib:1.0.0' operation='addCustomProperties'>"
				+ "<customProperty name='tier' value='gold'/></modifyRU>\n"
				+ "<outputMachineModel installLocation='${install}'/>\n"
				+ "<createStagingZip installLocation='${install}' outputFile='" + zip + "'><rpf id='pf' version='1.0.0'/></createStagingZip>\n"
				+ "<describeTPCLShells installLocation='${install}'><matchProperties name='driver' value='*'/></describeTPCLShells>\n"
				+ "<substituteClassPath installLocation='${install}' configType='mytype' configTypeVersion='1.0.0'/>\n"
				+ "<pathconvert refid='cp.path' property='cp'/><echo message='CP=${cp}'/>\n", install);

		String model = read(machineModel(install));
		assertTrue(model.contains("tier") && model.contains("gold"), model);
		// outputMachineModel prints into Ant's log, so its text is checked there.
		assertTrue(log.contains("tier=gold") && log.contains("Release unit pf 1.0.0") && log.contains("lib.cp 1.0.0 at"), log);
		Set<String> entries = new TreeSet<String>();
		// try-with-resources closes the zip. Names go into a sorted set so a failure message lists
		// them readably.
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> entries.add(e.getName()));
		}
		// An unpacked bundle appears in the zip as a folder of files, a packed one as a single jar
		// entry.
		assertTrue(entries.containsAll(Set.of("features/pf_1.0.0/feature.xml", "features/lib_1.0.0/feature.xml",
				"plugins/lib.jar_1.0.0.jar", "plugins/lib.cp_1.0.0/" + meta + "config.properties")), entries.toString());
		assertTrue(log.contains("Shell acme.jdbc 1.0.0") && log.contains("driver=org.acme.Driver"), log);
		assertFalse(log.contains("other.jdbc"), log);
		// \R splits on any line break, so only the echoed CP= line is kept.
		String cp = log.substring(log.indexOf("CP=")).split("\\R")[0];
		assertTrue(cp.contains(cpBundle.getName()) && cp.contains("lib.jar_1.0.0.jar"), cp);
	}

	@Test
	public void failingTaskBecomesBuildException() throws Exception {
		File install = new File(tmp, "install");
		install.mkdirs();
		runBuild("<createMachineModel installLocation='${install}'/>", install);
		BuildException e = assertThrows(BuildException.class, () -> runBuild("<createStagingZip installLocation='${install}' outputFile='"
				+ new File(tmp, "x.zip") + "'><rpf id='nope' version='1.0.0'/></createStagingZip>", install));
		assertTrue(e.getMessage().contains("Failed to create the staging zip") && e.getMessage().contains("nope:1.0.0"), e.getMessage());
		// substituteClassPath has its own catch: its verify error too
		e = assertThrows(BuildException.class, () -> runBuild("<substituteClassPath installLocation='${install}' configTypeVersion='1.0.0'/>",
				install));
		// The missing configType attribute is reported by name.
		assertTrue(e.getMessage().contains("configType"), e.getMessage());
	}

	/**
	 * Writes a build file with the taskdefs and the given target body, runs it and returns Ant's log.
	 */
	private String runBuild(String body, File install) throws Exception {
		// default='all' names the one target that executeTarget runs below.
		StringBuilder build = new StringBuilder("<project name='t' default='all'>\n");
		for (String task : TASKS) {
			build.append("<taskdef name='" + task + "' classname='com.tibco.devtools.installsupport.tasks."
					+ Character.toUpperCase(task.charAt(0)) + task.substring(1) + "Task'/>\n");
		}
		File buildFile = write(new File(tmp, "build.xml"), build + "<target name='all'>\n" + body + "</target>\n</project>\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DefaultLogger logger = new DefaultLogger();
		// Output and errors share one buffer, so the returned log keeps all messages in order.
		logger.setOutputPrintStream(new PrintStream(out, true, StandardCharsets.UTF_8));
		logger.setErrorPrintStream(new PrintStream(out, true, StandardCharsets.UTF_8));
		// At INFO level, echo and normal task messages are logged; verbose and debug ones are not.
		logger.setMessageOutputLevel(Project.MSG_INFO);
		Project project = new Project();
		project.addBuildListener(logger);
		// As a user property, ${install} in the body expands to this path and the build file
		// cannot override it.
		project.setUserProperty("install", install.getPath());
		project.init();
		// Parsing the file registers the taskdefs. A failing task then surfaces from executeTarget
		// as a BuildException, which propagates out of runBuild.
		ProjectHelper.configureProject(project, buildFile);
		project.executeTarget("all");
		return out.toString(StandardCharsets.UTF_8);
	}
}
