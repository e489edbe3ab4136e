package com.tibco.devtools.installsupport.commands.classpath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A logical line of a TRA file: a run of blank lines, a run of comment lines
 * or one binding, kept with its physical lines as read or written. Each line
 * is a node of the list of all lines and, for bindings, of the list of
 * bindings of its {@link TRAFile}.
 */
final class TRALine implements Map.Entry<Object, Object> {

	private static final int COMMENT = 1;

	private static final int BINDING = 2;

	private static final String INCLUDE = "tibco.include.tra"; //$NON-NLS-1$

	private final int type;

	private final String key;

	private String value;

	private String[] lines;

	private TRAFile tra;

	private TRALine prevLine;

	private TRALine nextLine;

	private TRALine prevBinding;

	private TRALine nextBinding;

	/**
	 * @param type 0 blank, 1 comment, 2 binding
	 * @param key the key of a binding
	 * @param value the unescaped value of a binding
	 * @param lines the physical lines
	 */
	TRALine(int type, String key, String value, String[] lines) {
		this.type = type;
		this.key = key;
		this.value = value;
		this.lines = lines;
	}

	/**
	 * Creates comment lines, one {@code # text} line for each line of the comments.
	 */
	static TRALine createCommentLine(String... comments) {
		return new TRALine(COMMENT, null, null, toCommentLines(comments));
	}

	/**
	 * Creates a binding; the value pieces are concatenated (see {@link #setProperty(String...)}).
	 */
	static TRALine createBindingLine(String key, String... value) {
		TRALine line = new TRALine(BINDING, key, null, null);
		line.setProperty(value);
		return line;
	}

	/**
	 * Links this line into the file after the given line, or at the head when {@code after} is null.
	 */
	void insert(TRAFile tra, TRALine after) {
		this.tra = tra;
		this.prevLine = after;
		this.nextLine = after == null ? tra.getHeadLine() : after.nextLine;
		if (this.prevLine == null)
			tra.setHeadLine(this);
		else
			this.prevLine.nextLine = this;
		if (this.nextLine == null)
			tra.setTailLine(this);
		else
			this.nextLine.prevLine = this;
		tra.incrementSizeLines();
		if (this.type == BINDING) {
			TRALine binding = after;
			while (binding != null && binding.type != BINDING)
				binding = binding.prevLine;
			this.prevBinding = binding;
			this.nextBinding = binding == null ? tra.getHeadBinding() : binding.nextBinding;
			if (this.prevBinding == null)
				tra.setHeadBinding(this);
			else
				this.prevBinding.nextBinding = this;
			if (this.nextBinding == null)
				tra.setTailBinding(this);
			else
				this.nextBinding.prevBinding = this;
			tra.incrementSizeBindings();
			if (INCLUDE.equals(this.key))
				updateInclude(tra);
		}
		tra.modified();
	}

	/**
	 * Unlinks this line from its file.
	 */
	void remove() {
		TRAFile tra = this.tra;
		if (this.prevLine == null)
			tra.setHeadLine(this.nextLine);
		else
			this.prevLine.nextLine = this.nextLine;
		if (this.nextLine == null)
			tra.setTailLine(this.prevLine);
		else
			this.nextLine.prevLine = this.prevLine;
		tra.decrementSizeLines();
		if (this.type == BINDING) {
			if (this.prevBinding == null)
				tra.setHeadBinding(this.nextBinding);
			else
				this.prevBinding.nextBinding = this.nextBinding;
			if (this.nextBinding == null)
				tra.setTailBinding(this.prevBinding);
			else
				this.nextBinding.prevBinding = this.prevBinding;
			tra.decrementSizeBindings();
		}
		this.tra = null;
		this.prevLine = this.nextLine = this.prevBinding = this.nextBinding = null;
		if (INCLUDE.equals(this.key))
			updateInclude(tra);
		tra.modified();
	}

	/* the include is the last binding of tibco.include.tra */
	private static void updateInclude(TRAFile tra) {
		TRALine binding = tra.getTailBinding();
		while (binding != null && !INCLUDE.equals(binding.key))
			binding = binding.prevBinding;
		tra.setInclude(binding);
	}

	boolean isComment() {
		return this.type == COMMENT;
	}

	TRALine getNextLine() {
		return this.nextLine;
	}

	TRALine getPrevLine() {
		return this.prevLine;
	}

	TRALine getNextBinding() {
		return this.nextBinding;
	}

	TRALine getPrevBinding() {
		return this.prevBinding;
	}

	/**
	 * Returns the value of a binding (null for other lines) with each {@code %NAME%}
	 * replaced by the value of the last other binding NAME of the file, else of NAME
	 * in the file named by {@code tibco.include.tra} (relative to this file), else of
	 * the system property or environment variable NAME; unknown names are left as written.
	 * @throws IOException if the include file cannot be read
	 */
	String getProperty() throws IOException {
		if (this.type != BINDING)
			return null;
		return expand(Collections.newSetFromMap(new IdentityHashMap<TRALine, Boolean>()));
	}

	private String expand(Set<TRALine> busy) throws IOException {
		busy.add(this);
		StringBuilder b = new StringBuilder();
		int i = 0;
		for (int start, end; (start = this.value.indexOf('%', i)) >= 0
				&& (end = this.value.indexOf('%', start + 1)) >= 0;) {
			String name = this.value.substring(start + 1, end);
			String found = lookup(name, busy);
			b.append(this.value, i, start);
			if (found != null) {
				b.append(found);
				i = end + 1;
			} else {
				// left as written; the closing % may open the next name
				b.append('%').append(name);
				i = end;
			}
		}
		busy.remove(this);
		return b.append(this.value.substring(i)).toString();
	}

	private String lookup(String name, Set<TRALine> busy) throws IOException {
		for (TRALine binding = this.tra.getTailBinding(); binding != null; binding = binding.prevBinding) {
			if (binding.key.equals(name) && !busy.contains(binding))
				return binding.expand(busy);
		}
		TRALine include = this.tra.getInclude();
		if (include != null && !busy.contains(include)) {
			File file = new File(include.expand(busy));
			if (!file.isAbsolute()) {
				File traFile = this.tra.getFile();
				file = new File(traFile == null ? null : traFile.getParentFile(), file.getPath());
			}
			TRAFile included = new TRAFile(file, this.tra.copyEnvironment(), this.tra.copySystemProperties(), false);
			included.read();
			String result = included.getProperty(name);
			if (result != null)
				return result;
		}
		Object result = this.tra.getSystemProperties().get(name);
		if (result != null)
			return (String)result;
		return this.tra.getEnvironment().get(name);
	}

	/**
	 * Sets the value of a binding to the pieces concatenated; the first piece goes
	 * on the key's line, each further piece on a continuation line.
	 */
	void setProperty(String... value) {
		String[] lines = new String[Math.max(value.length, 1)];
		lines[0] = escape(this.key, true) + '=';
		for (int i = 0; i < value.length; ++i) {
			String line = (i == 0 ? lines[0] : "\t") + escape(value[i], false); //$NON-NLS-1$
			lines[i] = i < value.length - 1 ? line + '\\' : line;
		}
		this.value = String.join("", value); //$NON-NLS-1$
		this.lines = lines;
	}

	/**
	 * Replaces the comment lines directly before this binding by the given comments.
	 */
	void setComment(String... comments) {
		if (this.prevLine != null && this.prevLine.isComment())
			this.prevLine.remove();
		if (comments.length > 0)
			createCommentLine(comments).insert(this.tra, this.prevLine);
	}

	/**
	 * Returns the physical lines, escaped as {@link TRAFile#read()} reads them.
	 */
	String[] getLines() {
		return this.lines;
	}

	/*
	 * TRAFile.read unescapes \\uXXXX, \r, \n and \X as X; strips the white space
	 * before a key, after the separator and at the start of continuation lines;
	 * ends a key at white space, = or :, and takes a trailing lone \ as continuation.
	 */
	private static String escape(String s, boolean key) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if (c == '\\' || (c == ' ' && (key || i == 0))
					|| (key && (c == '=' || c == ':' || (i == 0 && (c == '#' || c == '!')))))
				b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				b.append(String.format("\\u%04x", (int)c)); //$NON-NLS-1$
			else
				b.append(c);
		}
		return b.toString();
	}

	private static String[] toCommentLines(String... comments) {
		List<String> lines = new ArrayList<String>();
		for (String comment : comments) {
			for (String line : comment.split("\r\n|\r|\n", -1)) //$NON-NLS-1$
				lines.add("# " + line); //$NON-NLS-1$
		}
		return lines.toArray(new String[lines.size()]);
	}

	public Object getKey() {
		return this.key;
	}

	/**
	 * Returns {@link #getProperty()}; an include that cannot be read is an IllegalStateException.
	 */
	public Object getValue() {
		try {
			return getProperty();
		} catch (IOException exception) {
			throw TRAFile.createIncludeException(exception);
		}
	}

	public Object setValue(Object value) {
		Object result = getValue();
		setProperty((String)value);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TRALine && Arrays.equals(this.lines, ((TRALine)obj).lines);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.lines);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (String line : this.lines)
			b.append(line).append(System.lineSeparator());
		return b.toString();
	}

}
