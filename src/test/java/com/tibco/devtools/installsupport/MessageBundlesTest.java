/*
 * Checks the program's message bundles and command help texts by reflection. The first test loads
 * each listed bundle class and formats every public static BundleMessage field with six dummy
 * arguments. The second test builds each listed command through its LogWrapper constructor and
 * compares the first line of its help with the command name.
 */
package com.tibco.devtools.installsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

import com.tibco.devtools.installsupport.cli.SimpleLogger;
import com.tibco.devtools.installsupport.cmdutil.Command;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;
import com.tibco.neo.localized.BundleMessage;

/**
 * Every message bundle finds a valid text for each of its fields; each command's help starts with its name.
 */
public class MessageBundlesTest {

	/**
	 * The package prefix shared by both lists of class names.
	 */
	private static final String P = "com.tibco.devtools.installsupport.";

	@Test
	public void everyFieldHasAText() throws Exception {
		String[] bundles = { "cmdutil.CmdutilMessageBundle", "corecmd.CorecmdMessageBundle", "commands.CommandsMessageBundle",
				"commands.machine.MachineMessageBundle", "commands.prodfeatures.ProdfeaturesMessageBundle",
				"commands.prodscripts.ProdscriptsMessageBundle", "commands.tpclshell.TpclshellMessageBundle",
				"commands.classpath.ClasspathMessageBundle" };
		for (String name : bundles) {
			// a missing key fails the class initialisation
			for (Field field : Class.forName(P + name).getFields()) {
				// Only static fields of exactly type BundleMessage are checked; any other field is
				// skipped.
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == BundleMessage.class) {
					BundleMessage message = (BundleMessage) field.get(null);
					// The field name is part of the failure message, so a null message points to
					// its bundle and field.
					assertNotNull(message, name + '.' + field.getName());
					// a broken MessageFormat pattern throws here
					message.format("a", "b", "c", "d", "e", "f");
				}
			}
		}
	}

	@Test
	public void helpTextsStartWithTheCommandName() throws Exception {
		String[] commands = { "createMachineModel", "syncMachineAdd", "syncMachineRemove", "outputMachineModel", "createProductFeature",
				"addProductFeatures", "removeProductFeatures", "mergeMachineModelFragment", "modifyRPF", "modifyRU", "modifyRuntime",
				"createStagingZip", "describeTPCLShells", "instantiateTPCLShell", "instantiateProductScripts", "substituteClassPath",
				"launchOSGi" };
		for (String name : commands) {
			// The class name is derived from the command name: substituteClassPath becomes
			// commands.SubstituteClassPathCommand, so a command class named any other way fails
			// here.
			Class<?> c = Class.forName(P + "commands." + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Command");
			Command command = (Command) c.getConstructor(LogWrapper.class).newInstance(new SimpleLogger());
			// \R splits on any line break, and trim lets the first line carry surrounding white
			// space.
			assertEquals(name, command.getCommandHelpText().split("\\R")[0].trim());
		}
		// The help command's text is read straight from its bundle, without trimming.
		assertEquals("help", com.tibco.devtools.installsupport.corecmd.CorecmdMessageBundle.HELP_COMMAND_HELP.format().split("\\R")[0]);
	}
}
