package com.tibco.devtools.installsupport.cmdutil;

public interface LogWrapper {
	/**
	 * ALWAYS is below ERROR. SimpleLogger prints it with no level prefix and rejects levels
	 * outside these four values.
	 */
	int ALWAYS = -1;
	int ERROR = 0;
	int WARNING = 1;
	int INFO = 2;

	/**
	 * Adds a message to the log without logging it to output.
	 * 
	 * @param message message to be added
	 */
	public void add(Object message);
	
	/**
	 * Adds a message to the log and logs it at the appropriate logger level.
	 * 
	 * @param level logging level if output writer is level-based
	 * @param message message to be added
	 */
	public void log(int level, Object message);
	
	/**
	 * Adds a message to the log and logs it unconditionally to output.
	 * 
	 * @param message message to be added
	 */
	public void log(Object message);
	
	/**
	 * Logs the existing log at the appropriate logging level.
	 * 
	 * @param level logging level if output writer is level-based
	 */
	public void log(int level);
	
	/**
	 * Logs the existing log unconditionally.
	 */
	public void log();
	
	/**
	 * Pushes indentation by one level.
	 */
	public void pushIndent();

	/**
	 * Pops indentation by one level.
	 */
	public void popIndent();
}
