package com.tibco.devtools.installsupport.cli;

import static com.tibco.devtools.installsupport.TestSupport.newInstall;
import static com.tibco.devtools.installsupport.TestSupport.ok;
import static com.tibco.devtools.installsupport.TestSupport.read;
import static com.tibco.devtools.installsupport.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.devtools.installsupport.TestSupport.Result;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of <code>Command.configure</code> and the <code>verify()</code> checks of the commands,
 * through <code>Main.main(args, false)</code>. (Map and List options: see MachineModelCommandsTest, modifyRU.)
 */
public class CommandLineRulesTest {

	@TempDir
	File tmp;

	/** Option values convert through the setter's parameter type; a wrong value or count is an option error. */
	@Test
	public void optionValuesConvertThroughParameterTypes() throws IOException {
		// tmp itself is the install location. The version must convert to a version number for the
		// model to be written under components/store/1.2.3.
		ok("createMachineModel", "-installLocation", tmp.getPath(), "-componentStoreName", "store", "-componentStoreVersion", "1.2.3"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		String model = read(new File(tmp, "components/store/1.2.3/machine.xmi")); //$NON-NLS-1$
		// The model's plugins folder follows the component store name and version.
		assertTrue(model.contains("components/store/1.2.3/plugins/"), model); //$NON-NLS-1$

		// A value that does not convert fails before the command runs.
		fails("The value 1.x is not valid for the option -componentStoreVersion of the command createMachineModel", //$NON-NLS-1$
				"createMachineModel", "-installLocation", tmp.getPath(), "-componentStoreVersion", "1.x"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// -overwrite is a flag, so giving it a value is a count error.
		fails("The option -overwrite of the command createMachineModel takes 0 value(s), but 1 were given", //$NON-NLS-1$
				"createMachineModel", "-installLocation", tmp.getPath(), "-overwrite", "yes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** An unknown command and an unknown option each give their message and a non-zero exit. */
	@Test
	public void unknownCommandAndOptionFail() {
		// Messages are matched as substrings of standard output, since run discards standard
		// error.
		fails("There is no command named noSuchThing", "noSuchThing", "-x", "1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		fails("The command createMachineModel does not accept the argument bogus", //$NON-NLS-1$
				"createMachineModel", "-installLocation", tmp.getPath(), "-bogus", "1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** One verify() error per command family, and a runtime that the model lacks. */
	@Test
	public void verifyErrorsGiveTheirMessages() throws IOException {
		// The folder is never created; the messages name its absolute path.
		File missing = new File(tmp, "missing"); //$NON-NLS-1$
		fails("The command createMachineModel is not configured correctly: Install location " + missing.getAbsolutePath() + " does not exist", //$NON-NLS-1$ //$NON-NLS-2$
				"createMachineModel", "-installLocation", missing.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		fails("Machine model " + new File(missing, "machine.xmi").getAbsolutePath() + " does not exist", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"outputMachineModel", "-machineModelLocation", new File(missing, "machine.xmi").getPath()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// With no options at all, the command fails in verify.
		fails("No install location given (installLocation)", "syncMachineAdd"); //$NON-NLS-1$ //$NON-NLS-2$

		// The modifyRU and modifyRuntime checks need an existing model. It holds no release units
		// and no runtimes, so a.b:1.0.0 and node9 are absent.
		String install = newInstall(tmp).getPath();
		fails("The command modifyRU is not configured correctly: No release unit given (RUID)", //$NON-NLS-1$
				"modifyRU", "-installLocation", install, "-operation", "addMember"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		fails("Operation rename is not valid", //$NON-NLS-1$
				"modifyRU", "-installLocation", install, "-RUID", "a.b:1.0.0", "-operation", "rename"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// addMember without a location fails before the model lookup, while removeMember below
		// reaches the lookup and fails there.
		fails("Operation addMember needs location", //$NON-NLS-1$
				"modifyRU", "-installLocation", install, "-RUID", "a.b:1.0.0", "-operation", "addMember", "-memberID", "c.d:1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		fails("Release unit a.b:1.0.0 is not in the machine model", //$NON-NLS-1$
				"modifyRU", "-installLocation", install, "-RUID", "a.b:1.0.0", "-operation", "removeMember", "-memberID", "c.d:1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		fails("Operation setFrameworkProp needs newValue", //$NON-NLS-1$
				"modifyRuntime", "-installLocation", install, "-nodeName", "node9", "-operation", "setFrameworkProp", "-frameworkProp", "p"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		fails("The machine model has no OSGi runtime node9", //$NON-NLS-1$
				"modifyRuntime", "-installLocation", install, "-nodeName", "node9", "-operation", "removeFrameworkProp", "-frameworkProp", "p"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	/**
	 * Any non-zero exit code passes; the output is shown when the exit code is zero.
	 */
	private static void fails(String message, String... args) {
		Result r = run(args);
		assertNotEquals(0, r.exitCode, r.out);
		assertTrue(r.out.contains(message), message + " in:\n" + r.out); //$NON-NLS-1$
	}
}
