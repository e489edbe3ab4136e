/*
 * Prints the names of the available commands for help output. The names are kept in a fixed static
 * list, and listCommands writes each one, in list order, one indent level deeper than the
 * surrounding output.
 */
package com.tibco.devtools.installsupport.commands;

import com.tibco.devtools.installsupport.cmdutil.HelpLister;
import com.tibco.devtools.installsupport.cmdutil.LogWrapper;

import java.util.ArrayList;
import java.util.List;

public class CommandHelpLister implements HelpLister {
	
	/**
	 * Filled once when the class loads; insertion order is the printed order.
	 */
	private static List<String> COMMANDS = new ArrayList<String>();
	static {
		COMMANDS.add("AddProductFeatures");
		COMMANDS.add("CreateMachineModel");
		COMMANDS.add("CreateProductFeature");
		COMMANDS.add("DescribeTPCLShells");
		COMMANDS.add("InstantiateTPCLShell");
		COMMANDS.add("LaunchOSGi");
		COMMANDS.add("MergeMachineModelFragment");
		COMMANDS.add("OutputMachineModel");
		COMMANDS.add("RemoveProductFeatures");
		COMMANDS.add("SubstituteClassPath");
		COMMANDS.add("SyncMachineAdd");
		COMMANDS.add("SyncMachineRemove");
	}

	public void listCommands(LogWrapper logger) {
		logger.pushIndent();
		for (String command : COMMANDS) {
			logger.add(command);
		}
		// Popped before the closing log call so that later output is not left indented.
		logger.popIndent();
		logger.log();
	}
}
