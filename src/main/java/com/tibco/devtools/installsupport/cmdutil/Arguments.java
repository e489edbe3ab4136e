package com.tibco.devtools.installsupport.cmdutil;

import java.util.ArrayList;

/**
 * Argument list for commands. This is a simple extension of <code>java.util.ArrayList</code>.
 * The idea is to separate the details of how the arguments are handled so that the implementation
 * may be changed later as required.
 * <p>
 * A typical implementation has major drawbacks that make the implementation of complex argument
 * processing difficult so this is a capture to change the implementation later if required but
 * exposing an API that covers all needs.
 */
 
public class Arguments extends ArrayList<String> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Create argument list from string arguments. If the argument list is empty, then it
	 * is converted to a "help" command.
	 * 
	 * @param args list of string arguments
	 */
	public Arguments(String[] args) {
		/* Handle empty arguments */
		if (args == null || args.length == 0) {
			// A null or empty argument array becomes the single argument "help", so running with
			// no arguments shows help.
			args = new String[] { "help" };
		}
		
		/* Dump the arguments into the list */
		for (int i = 0; i < args.length; i++) {
			add(args[i]);
		}
	}
	
	/**
	 * @return true if argument list is not empty.
	 */
	public boolean more() {
		return !isEmpty();
	}
	
	/**
	 * Retrieves and removes the next argument.
	 * 
	 * @return next argument
	 * @throws IllegalStateException if the argument list is empty
	 */
	public String pop() {
		// Callers should check more() first; unlike peek(), pop() throws on an empty list.
		if (size() == 0) {
			throw new IllegalStateException("empty argument list");
		}
		
		// Arguments are consumed from the front, in command-line order.
		return remove(0);
	}
	
	/**
	 * Retrieves the next argument without removing it. If the argument list is empty, then
	 * this returns null.
	 * 
	 * @return next argument; or null if empty.
	 */
	public String peek() {
		return (size() > 0) ? get(0) : null;
	}
}
