/*
 * Collects indented lines in an in-memory buffer and prints them to standard output only when a
 * log call flushes them. Every log variant funnels into log(int, Object), which tags the buffered
 * text with its level and then empties the buffer; pushIndent and popIndent shift later lines by
 * four spaces.
 */
package com.tibco.devtools.installsupport.cli;

import com.tibco.devtools.installsupport.cmdutil.LogWrapper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log wrapper that collects indented entries and writes them to standard output.
 */

public class SimpleLogger implements LogWrapper {
	
	/**
	 * @see com.tibco.devtools.installsupport.cmdutil.LogWrapper#add(java.lang.Object)
	 */
	public void add(Object o) {
		pw.println(indentation + o.toString());		
	}

	/**
	 * @see com.tibco.devtools.installsupport.cmdutil.LogWrapper#log(int, java.lang.Object)
	 */
	public void log(int level, Object o) {
		String levelStr;
		
		/* Log object */
		if (o != null) {
			add(o);
		}
		
		/* Start message */
		if (level == LogWrapper.INFO) {
			levelStr = "INFO: ";
		} else if (level == LogWrapper.WARNING) {
			levelStr = "WARNING: ";
		} else if (level == LogWrapper.ERROR) {
			levelStr = "ERROR: ";
		} else if (level == LogWrapper.ALWAYS) {
			levelStr = "";
		} else {
			// The object was already buffered above, so after this throw it stays pending and is
			// printed by the next flush.
			throw new IllegalArgumentException("invalid log wrapper logging level " + level);			
		}
		
		/* Dump the message */
		String entryWithIndentation = sw.toString();
		// Clearing the buffer means each entry is printed once; later add calls start a new batch.
		sw.getBuffer().setLength(0);
		
		int idx;		
		// The tag goes after the first line's leading spaces only: with one indent, log(WARNING,
		// "x") buffers "    x" and prints "    WARNING: x".
		for (idx = 0; idx < entryWithIndentation.length() && entryWithIndentation.charAt(idx) == ' '; idx++) {
			;
		}
				
		System.out.print(entryWithIndentation.substring(0, idx));
		System.out.print(levelStr);
		System.out.print(entryWithIndentation.substring(idx));
	}

	/**
	 * @see com.tibco.devtools.installsupport.cmdutil.LogWrapper#log(java.lang.Object)
	 */
	public void log(Object o) {
		log(LogWrapper.ALWAYS, o);
	}
	
	/**
	 * @see com.tibco.devtools.installsupport.cmdutil.LogWrapper#log(int)
	 */
	public void log(int level) {
		log(level, null);
	}
	
	/**
	 * @see com.tibco.devtools.installsupport.cmdutil.LogWrapper#log()
	 */
	public void log() {
		log(LogWrapper.ALWAYS);
	}

	/**
	 * @see com.tibco.devtools.installsupport.cmdutil.LogWrapper#pushIndent()
	 */
	public void pushIndent() {
		indentation += "    ";
	}

	/**
	 * @see com.tibco.devtools.installsupport.cmdutil.LogWrapper#popIndent()
	 */
	public void popIndent() {
		// The guard makes extra pops at zero indentation harmless.
		if (indentation.length() >= 4) {
			indentation = indentation.substring(4);
		}
	}

	private String indentation = "";
	private StringWriter sw = new StringWriter();
	private PrintWriter pw = new PrintWriter(sw);
}
