package com.tibco.devtools.installsupport;

import com.tibco.devtools.installsupport.cli.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Shared helpers of the tests: runs the program as its users do and writes test data.
 */
public class TestSupport {

	/** The exit code and the standard output of one run. */
	public static class Result {
		public final int exitCode;
		public final String out;

		Result(int exitCode, String out) {
			this.exitCode = exitCode;
			this.out = out;
		}
	}

	/**
	 * Runs <code>Main.main(args, false)</code>, capturing standard output and error.
	 */
	public static Result run(String... args) {
		// System.out and System.err are process-wide, so runs must not overlap. Both are restored
		// in finally, even when main throws.
		PrintStream oldOut = System.out;
		PrintStream oldErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true, StandardCharsets.UTF_8);
		System.setOut(ps);
		// Standard error is discarded and Result holds standard output only, so tests find error
		// messages on standard output.
		System.setErr(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
		try {
			int rc = Main.main(args, false);
			return new Result(rc, out.toString(StandardCharsets.UTF_8));
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
	}

	/**
	 * Runs the command and fails with its output unless it succeeds.
	 */
	public static String ok(String... args) {
		Result r = run(args);
		if (r.exitCode != 0) {
			// The output goes into the assertion message, so a failing command shows why it
			// failed.
			throw new AssertionError("exit " + r.exitCode + ":\n" + r.out);
		}
		return r.out;
	}

	/**
	 * Creates an installation folder under the given folder with a new machine model.
	 */
	public static File newInstall(File parent) throws IOException {
		File install = new File(parent, "install");
		install.mkdirs();
		// The folder exists before createMachineModel runs, as that command rejects a missing
		// install location.
		ok("createMachineModel", "-installLocation", install.getPath());
		features(install).mkdirs();
		plugins(install).mkdirs();
		return install;
	}

	public static File features(File install) {
		return new File(install, "components/eclipse/features");
	}

	public static File plugins(File install) {
		return new File(install, "components/eclipse/plugins");
	}

	public static File machineModel(File install) {
		return new File(install, "machine.xmi");
	}

	public static File write(File file, String text) throws IOException {
		// getAbsoluteFile keeps getParentFile from returning null for a bare file name.
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Writes a jar (or zip) from pairs of entry name and text.
	 */
	public static File jar(File file, String... namesAndTexts) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// Arguments come in pairs of name and text; an odd count throws
			// ArrayIndexOutOfBoundsException at the last name.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return file;
	}

	/**
	 * The text of a feature.xml with the given plugins (id, version, unpack) and nothing else.
	 */
	public static String featureXml(String id, String version, String... pluginIdVersionUnpack) {
		// Values are inserted without XML escaping, so ids and versions must not contain quotes or
		// angle brackets.
		StringBuilder sb = new StringBuilder("<feature id=\"" + id + "\" version=\"" + version + "\" label=\"" + id + "\">\n");
		// Plugins come in triples of id, version and unpack ("true" or "false"); a count not
		// divisible by three throws.
		for (int i = 0; i < pluginIdVersionUnpack.length; i += 3) {
			sb.append("  <plugin id=\"" + pluginIdVersionUnpack[i] + "\" version=\"" + pluginIdVersionUnpack[i + 1]
					+ "\" unpack=\"" + pluginIdVersionUnpack[i + 2] + "\"/>\n");
		}
		return sb.append("</feature>\n").toString();
	}
}
