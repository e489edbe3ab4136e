package com.tibco.devtools.installsupport.cli;

import com.tibco.devtools.installsupport.cmdutil.Arguments;
import com.tibco.devtools.installsupport.cmdutil.Command;
import com.tibco.neo.exception.BaseException;

/**
 * Wrapper object for the application main method. This is intended to separate reusable code
 * from the main method.
 */

public class Main {
	
	/**
	 * Application main method.
	 * 
	 * @param argsStr application arguments
	 */
	 
	public static void main(String[] argsStr) {
		// Passing true makes the JVM exit with the command's result code; the two-argument form
		// lets embedding callers get the code back instead.
		main(argsStr, true);
	}
	
	/**
	 * Application main method.
	 * 
	 * @param argsStr application arguments
	 * @param exit true if a system.exit() call should be performed upon exit
	 * @return program exit code
	 */
	public static int main(String[] argsStr, boolean exit) {
		int result = 0;
		Command c = null;
		
		try {
			Thread.currentThread().setName("TIBCOMain");
			
			/* Parse arguments */
			Arguments args = new Arguments(argsStr);
			
			/* Enable logging */
			Command.initLog4J();
			
			/* Process arguments */
			c = Command.createCommand(new String[] { "com.tibco.devtools.installsupport.commands" }, args, new SimpleLogger());
			// Options are applied through setters before execute runs, so execute sees the
			// configured state.
			c.configure(args);
			c.execute();
			
			result = c.getExitCode();				
		} catch (BaseException e) {
			/* Get exit code */
			if (c == null || (result = c.getExitCode()) == 0) {
				// A failure always yields a nonzero code: -1 when no command was created or the
				// command left its exit code at 0.
				result = -1;
			}
			
			/* Handle any exceptions */
			Command.handleException(e);
		}
		// Only BaseException is caught above; any other exception propagates and skips this exit
		// call.
		if (exit) {
			System.exit(result);
		}
		return result;
	}
}
