/*
 * Tests the launchOSGi command in process through Main. install() builds an installation whose one
 * bundle, stop.b, carries StopActivator, and adds OSGi runtime node1 to the model by hand. The
 * tests launch node1 by name, by parameters streamed on standard input, with an unknown name and
 * with a lock file held by a child process. Success is read from the StopActivator.RAN system
 * property, which the tests expect to be "stop.b" after a launch.
 */
package com.tibco.devtools.installsupport.cli;

import static com.tibco.devtools.installsupport.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tibco.devtools.installsupport.TestSupport.Result;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * launchOSGi starts an OSGi runtime in Felix and returns when the framework stops.
 */
@Timeout(120)
public class LaunchOSGiTest {

	/**
	 * Set before the streamed launch; like RAN it is JVM-wide, so it is cleared after each test.
	 */
	private static final String PASSWORD = "javax.net.ssl.trustStorePassword";

	@TempDir
	File tmp;

	@AfterEach
	public void restore() {
		// Without this a launch in an earlier test would let the assertNull check at the end of
		// the lock test pass or fail depending on test order.
		System.clearProperty(StopActivator.RAN);
		System.clearProperty(PASSWORD);
	}

	/** Holds an OS lock on the file args[0] until its standard input closes. */
	public static class LockHolder {
		/**
		 * Runs as a separate process so that the lock belongs to another process; it prints
		 * "locked" only after lock() returns and keeps the lock until read() returns on input or
		 * end of stream.
		 */
		public static void main(String[] args) throws Exception {
			try (RandomAccessFile file = new RandomAccessFile(args[0], "rw")) {
				file.getChannel().lock();
				System.out.println("locked");
				System.out.flush();
				System.in.read();
			}
		}
	}

	/**
	 * An installation whose bundle stop.b (the {@link StopActivator} packed with its manifest) is
	 * the one member of OSGi runtime node1, written by hand into the model.
	 */
	private File install() throws Exception {
		File inst = newInstall(tmp);
		// Feature f lists stop.b with unpack false, matching the jar written below.
		write(new File(features(inst), "f_1.0.0/feature.xml"), featureXml("f", "1.0.0", "stop.b", "1.0.0", "false"));
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.putValue("Manifest-Version", "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", "stop.b");
		a.putValue("Bundle-Version", "1.0.0");
		a.putValue("Bundle-Activator", StopActivator.class.getName());
		// The import lets the framework give the activator the org.osgi.framework package when the
		// bundle resolves.
		a.putValue("Import-Package", "org.osgi.framework");
		// The compiled activator class is copied from the test class path into the jar under its
		// package path.
		String name = StopActivator.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins(inst), "stop.b_1.0.0.jar")), mf);
				InputStream in = StopActivator.class.getResourceAsStream("/" + name)) {
			jar.putNextEntry(new ZipEntry(name));
			in.transferTo(jar);
		}
		// syncMachineAdd records the feature and bundle in the model before node1 is added, so
		// that the member reference stop.b:1.0.0 names a known release unit.
		ok("syncMachineAdd", "-installLocation", inst.getPath());
		String model = read(machineModel(inst));
		// The runtime is added as text before the closing machine tag, which the model written by
		// the command is expected to contain.
		write(machineModel(inst), model.replace("</machine>",
				"<osgiRuntime name=\"node1\" version=\"1.0.0\"><member ref=\"stop.b:1.0.0\"/></osgiRuntime></machine>"));
		return inst;
	}

	@Test
	public void launchesTheNamedRuntimeUntilTheFrameworkStops() throws Exception {
		File inst = install();
		// The locks folder does not exist yet, so the passing isFile check shows that the launch
		// creates the file together with its folder.
		File lock = new File(tmp, "locks/node1.lock");
		String out = ok("launchOSGi", "-installLocation", inst.getPath(), "-name", "node1", "-lockFile", lock.getPath());
		assertEquals("stop.b", System.getProperty(StopActivator.RAN));
		assertTrue(out.contains("Started OSGi runtime node1"), out);
		assertTrue(lock.isFile());
	}

	@Test
	public void launchesTheStreamedParametersAndDecodesTheObfuscatedPassword() throws Exception {
		File inst = install();
		List<String> bundles = new ArrayList<String>();
		bundles.add(new File(plugins(inst), "stop.b_1.0.0.jar").toURI().toString());
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("name", "node1");
		parameters.put("bundles", bundles);
		parameters.put("frameworkProperties", new HashMap<String, String>());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// With -stream the launch reads this serialized map from standard input; it holds the
		// runtime name, the bundle URIs and empty framework properties.
		try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
			oos.writeObject(parameters);
		}
		// The value is "#!" followed by Base64 text; the assertion after the launch expects the
		// property to hold the decoded text.
		System.setProperty(PASSWORD, "#!" + Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8)));
		InputStream oldIn = System.in;
		// Standard input is swapped for the serialized bytes and restored in the finally block.
		System.setIn(new ByteArrayInputStream(bytes.toByteArray()));
		try {
			ok("launchOSGi", "-stream");
		} finally {
			System.setIn(oldIn);
		}
		assertEquals("stop.b", System.getProperty(StopActivator.RAN));
		assertEquals("secret", System.getProperty(PASSWORD));
	}

	@Test
	public void unknownNameAndLockHeldByAnotherProcessFail() throws Exception {
		File inst = install();
		// No lock file is given, so this failure comes only from the unknown runtime name.
		Result r = run("launchOSGi", "-installLocation", inst.getPath(), "-name", "nope");
		assertNotEquals(0, r.exitCode);
		assertTrue(r.out.contains("has no OSGi runtime nope"), r.out);

		File lock = new File(tmp, "node1.lock");
		// The root of the test classes, so that the child JVM can load LockHolder.
		String classes = new File(LockHolder.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process holder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classes,
				LockHolder.class.getName(), lock.getPath()).redirectErrorStream(true).start();
		try {
			// readLine waits until the child holds the lock, so the launch below always meets a
			// held lock.
			assertEquals("locked", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
			r = run("launchOSGi", "-installLocation", inst.getPath(), "-name", "node1", "-lockFile", lock.getPath());
		} finally {
			// Ending the child releases its lock, even when the assertion fails.
			holder.destroy();
		}
		assertNotEquals(0, r.exitCode);
		assertTrue(r.out.contains("Cannot lock lock file " + lock), r.out);
		// RAN is still unset, so the failed launch never started stop.b.
		assertNull(System.getProperty(StopActivator.RAN));
	}
}
