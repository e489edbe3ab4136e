package com.tibco.devtools.installsupport.cmdutil;

/**
 * Implementations write their listing of available commands to the given logger.
 */
public interface HelpLister {
	/**
	 * Lists the help for the available commands.
	 * 
	 * @param logger logger for command processing
	 */
	void listCommands(LogWrapper logger);
}
