/*
 * Base Ant task that implements LogWrapper with a line buffer. The add method appends indented
 * lines to an in-memory writer, and each leveled log call flushes everything buffered so far as
 * one Ant message. That message gets the level's Ant priority, and the level label goes after its
 * leading spaces. Indentation changes in four-space steps, and helpers turn file sets and release
 * unit IDs into lists.
 */
package com.tibco.devtools.installsupport.taskutil;

import com.tibco.devtools.installsupport.cmdutil.LogWrapper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.AbstractFileSet;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileSet;

/**
 * GenericTask is a special ANT task framework.
 *
 * Implements the {@link LogWrapper} logging on top of the ant {@link Task} log.
 *
 */
public abstract class GenericTask extends Task implements LogWrapper {

	private String			indentation	= "";

	private StringWriter	sw			= new StringWriter();
	private PrintWriter		pw			= new PrintWriter(sw);

	/**
	 * @see LogWrapper#add(Object o)
	 */
	public void add(Object o) {
		// Each line keeps the indentation in effect when it was added, not when it is flushed.
		pw.println(indentation + o.toString());
	}

	/**
	 * @see LogWrapper#log(int level, Object o)
	 */
	public void log(int level, Object o) {
		if (o != null) {
			add(o);
		}
		// Map log wrapper levels to Ant message priorities
		int antLevel;
		String levelStr;
		if (level == INFO) {
			antLevel = Project.MSG_INFO;
			levelStr = "INFO: ";
		}
		else if (level == WARNING) {
			antLevel = Project.MSG_WARN;
			levelStr = "WARNING: ";
		}
		else if (level == ERROR) {
			antLevel = Project.MSG_ERR;
			levelStr = "ERROR: ";
		}
		else if (level == ALWAYS) {
			// ALWAYS gets no label and priority -1, below Project.MSG_ERR, the most urgent
			// standard Ant priority.
			antLevel = -1;
			levelStr = "";
		}
		else {
			throw new IllegalArgumentException("invalid log wrapper logging level " + level);
		}
		// This takes every line added since the last flush and empties the buffer. For example,
		// after pushIndent, add("a") then log(INFO, "b") sends "    INFO: a" and "    b" as one
		// message, and only the first line gets the label.
		String entryWithIndentation = sw.toString();
		sw.getBuffer().setLength(0);

		int idx = 0;
		while (idx < entryWithIndentation.length() && entryWithIndentation.charAt(idx) == ' ') {
			++idx;
		}

		log(entryWithIndentation.substring(0, idx) + levelStr + entryWithIndentation.substring(idx), antLevel);
	}

	/**
	 * @see LogWrapper#log(Object o)
	 */
	public void log(Object o) {
		log(ALWAYS, o);
	}

	/**
	 * @see LogWrapper#log(int level)
	 */
	public void log(int level) {
		log(level, "");
	}

	/**
	 * @see LogWrapper#log()
	 */
	public void log() {
		log(ALWAYS);
	}

	/**
	 * @see LogWrapper#pushIndent()
	 */
	public void pushIndent() {
		indentation += "    ";
	}

	/**
	 * @see LogWrapper#popIndent()
	 */
	public void popIndent() {
		// Popping with no indentation left does nothing.
		if (indentation.length() >= 4) {
			indentation = indentation.substring(4);
		}
	}

	protected List<File> processFileSet(Collection<? extends AbstractFileSet> fileSetList) throws BuildException {
		List<File> fileList = new ArrayList<File>();
		for (AbstractFileSet fs : fileSetList) {
			DirectoryScanner ds = null;
			try {
				ds = fs.getDirectoryScanner(getProject());
			}
			catch (BuildException e) {
				// Only a missing directory, reported by a message ending in " not found.", becomes
				// a warning, and its set is skipped. Other errors propagate.
				if (!e.getMessage().endsWith(" not found.")) {
					throw e;
				}
				log(WARNING, e.getMessage());
				continue;
			}
			File baseDir = fs.getDir(getProject());
			// A set that is neither a FileSet nor a DirSet adds nothing.
			if (fs instanceof FileSet) {
				for (String s : ds.getIncludedFiles()) {
					fileList.add(new File(baseDir, s));
				}
			}
			else if (fs instanceof DirSet) {
				for (String s : ds.getIncludedDirectories()) {
					fileList.add(new File(baseDir, s));
				}
			}
		}
		return fileList;
	}

	protected List<String> processReleaseUnitIDs(Collection<? extends ReleaseUnitID> releaseUnitIDList) {
		List<String> idList = new ArrayList<String>();
		for (ReleaseUnitID id : releaseUnitIDList) {
			idList.add(id.getId());
		}
		return idList;
	}

}
