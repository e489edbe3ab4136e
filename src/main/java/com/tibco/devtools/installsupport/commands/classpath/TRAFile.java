package com.tibco.devtools.installsupport.commands.classpath;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Class TRAFile is used to read and write {@code *.tra} property files.
 * <p>
 * TRA files are read and written using character encoding
 * {@code ISO-8859-1}.
 * </p>
 * <p>
 * To read the contents of a TRA file use a construct like the following:
 * </p><p><code>
 * File path = new File("path/to/tra.tra");<br />
 * TRAFile tra = new TRAFile(path);<br />
 * tra.read();
 * </code></p>
 * <p>
 * At anytime it is possible to drill down to the TRAFile lines using 
 * iterators, or the bindings using get/put/etc methods.
 * </p><p>
 * After changes to the file can be persisted using a construct like the
 * following:
 * </p><p><code>
 * tra.setProperty("key", "value");<br />
 * // store the changes into the filesystem<br />
 * tra.write();
 * </code></p>
 */
public class TRAFile implements Map<Object, Object>, Iterable<TRALine> {

	/**
	 * Sentinels returned by readPeekLogicalCharacter. They are negative so they never clash with a
	 * real char (0 to 65535). CONTINUATION means a lone backslash ends the physical line.
	 */
	private static final int EOL = -1;

	private static final int CONTINUATION = -2;
	
	private static final String ENCODING = "ISO-8859-1"; //$NON-NLS-1$
	
	private File file;
	
	private int sizeLines;
	
	private int sizeBindings;
	
	private TRALine headLine;
	
	private TRALine tailLine;
	
	/**
	 * All lines form one chain from headLine to tailLine, and binding lines also form a second
	 * chain from headBinding to tailBinding. sizeBindings counts that second chain, duplicate keys
	 * included.
	 */
	TRALine headBinding;
	
	private TRALine tailBinding;
	
	/**
	 * Change counter the key and entry iterators compare against to detect changes made outside
	 * them.
	 */
	private int modified;

	private TRAKeySet keySet;
	
	private TRAValueCollection valueCollection;
	
	private TRAEntrySet entrySet;
	
	private Map<String, String> environment;
	
	private Map<Object, Object> systemProperties;
	
	private TRALine include;
	
	/**
	 * Construct a TRA file having the specified parameters.
	 * <p>
	 * By default, the environment variables and system properties are copied
	 * from the current JVM configuration.
	 * </p>
	 * @param file the file that is to be manipulated
	 */
	public TRAFile(File file) {
		this(file, null, null, true);
	}
	
	/**
	 * Construct a TRA file having the specified parameters.
	 * <p>
	 * By default, the environment variables and system properties are copied
	 * from the provided maps.
	 * </p>
	 * @param file the file that is to be manipulated
	 * @param environment the source environment variables
	 * @param systemProperties the source system properties
	 */
	public TRAFile(File file, Map<String, String> environment,
			Map<Object, Object> systemProperties) {
		this(file, environment, systemProperties, true);
	}
	
	/**
	 * Construct a TRA file having the specified parameters.
	 * <p>
	 * Optionally, the environment variables and system properties are copied
	 * using the {@code copy} parameter.
	 * </p>
	 * @param file the file that is to be manipulated
	 * @param environment the source environment variables
	 * @param systemProperties the source system properties
	 * @param copy copy using environment and system properties
	 */
	TRAFile(File file, Map<String, String> environment,
			Map<Object, Object> systemProperties, boolean copy) {
		super();
		// If the path cannot be made canonical it is kept as given. write() derives the backup
		// names from this path.
		try { if (file != null) file = file.getCanonicalFile(); }
		catch (IOException exception) { /* no action */ }
		this.file = file;
		if (environment == null) environment = System.getenv();
		// With copy set, only entries whose key and value are non-null Strings are kept, and later
		// changes to the source map are not seen. Without it the given map is shared as is. Both
		// public constructors copy.
		if (copy) {
			this.environment = new HashMap<String, String>();
			for (Map.Entry<String, String> entry:environment.entrySet()) {
				String key = entry.getKey();
				// entries with null keys or values are skipped
				if (key != null) {
					String value = entry.getValue();
					if (value != null)
						this.environment.put(key, value);
				}
			}
		} else
			this.environment = environment;
		if (systemProperties == null) systemProperties = System.getProperties();
		if (copy) {
			this.systemProperties = new HashMap<Object, Object>();
			for (Map.Entry<Object, Object> entry:systemProperties.entrySet()) {
				Object key = entry.getKey();
				if (key instanceof String) {
					Object value = entry.getValue();
					if (value instanceof String)
						this.systemProperties.put(key, value);
				}
			}
		} else
			this.systemProperties = systemProperties;
	}

	/**
	 * Returns the file the manipulated by the rest of the API.
	 * @return the file the manipulated by the rest of the API
	 */
	public File getFile() {
		return this.file;
	}
	
	/**
	 * Sets the header (head/comment lines) in the resulting TRA file.
	 * <p>
	 * Any leading comment lines are removed before the new header is
	 * inserted at the start of the TRA file.
	 * </p>
	 * @param header the header to be added to the TRA file
	 */
	public void setHeader(String... header) {
		// Stops at the first non-comment line, so only the leading comment block is replaced.
		while (this.headLine != null && this.headLine.isComment())
			this.headLine.remove();
		TRALine line = TRALine.createCommentLine(header);
		line.insert(this, null);
	}
	
	/**
	 * Sets the footer (tail/comment lines) in the resulting TRA file.
	 * <p>
	 * Any tail comment lines are removed. If the footer is not empty, it is
	 * appended to the end of the TRA file.
	 * </p>
	 * @param footer the footer to be added to the TRA file
	 */
	public void setFooter(String... footer) {
		while (this.tailLine != null && this.tailLine.isComment())
			this.tailLine.remove();
		// An empty footer only strips the trailing comments.
		if (footer.length > 0) {
			TRALine line = TRALine.createCommentLine(footer);
			line.insert(this, this.tailLine);
		}
	}
	
	/**
	 * Returns the value of the last binding having this key.
	 * <p>
	 * If the element of interest does not exist, this method returns
	 * {@code null}.
	 * </p>
	 * @param key getter for the element having this key
	 * @return the value of the last binding having this key, or {@code null}
	 * @throws NullPointerException if the key is null
	 * @throws IOException if an include cannot be resolved
	 */
	public String getProperty(String key)
	throws IOException {
		key = validate(key);
		// Searching from the tail makes the last binding of a duplicated key win.
		for (TRALine binding = this.tailBinding; binding != null; binding = binding.getPrevBinding()) {
			if (binding.getKey().equals(key))
				return binding.getProperty();
		}
		return null;
	}
	
	/**
	 * Sets the property having the specified key to the value specified by the
	 * value parameter.
	 * <p>
	 * If no property exists with the specific key, then the property is
	 * appended after the last binding of the TRA file. If a property exists
	 * with the specific key, the value of the last such binding is replaced.
	 * </p>
	 * @param key the key associated to the property in the TRA file
	 * @param value the value to be set for the property in the TRA file
	 * @return the previously associated value, or {@code null}
	 * @throws NullPointerException if the key is null
	 * @throws IOException if an include cannot be resolved
	 */
	public String setProperty(String key, String... value)
	throws IOException {
		key = validate(key);
		// Only the last binding of a duplicated key is changed, and earlier ones keep their
		// values. A new key goes after the last binding.
		for (TRALine binding = this.tailBinding; binding != null; binding = binding.getPrevBinding()) {
			if (binding.getKey().equals(key)) {
				String result = binding.getProperty();
				binding.setProperty(value);
				return result;
			}
		}
		TRALine line = TRALine.createBindingLine(key, value);
		line.insert(this, this.tailBinding);
	    return null;
	}
	
	/**
	 * Sets the comment to the last binding having the specified key to the
	 * value specified by the comments parameter.
	 * <p>
	 * If no property exists with the specific key, then nothing is done to
	 * the TRA file; {@code false} is returned. If a property exists with
	 * the specific key, the existing comments are replaced; {@code true} is 
	 * returned.
	 * </p>
	 * @param key the key associated to the property in the TRA file
	 * @param comments the comment to be set for the property in the TRA file
	 * @return {@code true} if a comment was applied, {@code false} otherwise
	 * @throws NullPointerException if the key is null
	 */
	public boolean setComment(String key, String... comments) {
		key = validate(key);
		for (TRALine binding = this.tailBinding; binding != null; binding = binding.getPrevBinding()) {
			if (binding.getKey().equals(key)) {
				binding.setComment(comments);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Remove all bindings associated to the key from this TRA file.
	 * <p>
	 * If no properties exist with this key, then this method returns null
	 * without any changes being made.
	 * </p>
	 * @param key getter for the element having this key
	 * @return the value of the last removed binding, or {@code null}
	 * @throws NullPointerException if the key is null
	 * @throws IOException if an include cannot be resolved
	 */
	public String removeProperty(String key)
	throws IOException {
		key = validate(key);
		String result = null;
		// next is read before remove() is called on the binding. Every binding with the key goes,
		// and the value returned is that of the last one in file order.
		for (TRALine binding = this.headBinding, next; binding != null; binding = next) {
			next = binding.getNextBinding();
			if (binding.getKey().equals(key)) {
				result = binding.getProperty();
				binding.remove();
			}
		}
		return result;
	}
		
	/**
	 * Returns an iterator over the TRA file lines.
	 * @return an iterator over the TRA file lines
	 */
	public Iterator<TRALine> iterator() {
		return listIterator(0);
	}
	
	/**
	 * Returns an iterator over the TRA file lines.
	 * @return an iterator over the TRA file lines
	 */
	public ListIterator<TRALine> listIterator() {
		return new TRALineIterator(this,0);
	}
	
	/**
	 * Returns an iterator over the TRA file lines.
	 * @return an iterator over the TRA file lines
	 */
	public ListIterator<TRALine> listIterator(int index) {
		return new TRALineIterator(this,index);
	}
	
	/* ======================================================================
	 * Map<Object, Object> implementation
	 */
	
	/**
	 * Removes all of the mappings from this map (optional operation) The map
	 * will be empty after this call returns.
	 */
	public void clear() {
		// Removes every line, comments and blank lines included, not only bindings.
		while (this.headLine != null)
			this.headLine.remove();
	}

	/**
	 * Returns true if this map contains a mapping for the specified key value.
	 * @param key whose presence in this map is to be tested
	 */
	public boolean containsKey(Object key) {
		key = validate(key);
		for (TRALine binding = this.headBinding; binding != null; binding = binding.getNextBinding()) {
			if (binding.getKey().equals(key))
				return true;
		}
		return false;
	}

	/**
	 * Returns true if this map contains a mapping with the specified value.
	 * @param value whose presence in this map is to be tested
	 */
	public boolean containsValue(Object value) {
		value = validate(value);
		for (TRALine binding = this.headBinding; binding != null; binding = binding.getNextBinding()) {
			if (binding.getValue().equals(value))
				return true;
		}
		return false;
	}

	/**
	 * Returns a set view of the mappings contained in this map (optional 
	 * operation.)
	 */
	public Set<Entry<Object, Object>> entrySet() {
		if (this.entrySet == null)
			this.entrySet = new TRAEntrySet(this);
		return this.entrySet;
	}

	/**
	 * Returns the value to which this map maps the specified key value.
	 * @param key whose key value is to be retrieved
	 */
	public Object get(Object key) {
		try {
			// Map methods cannot throw IOException, so include failures surface as
			// IllegalStateException.
			return getProperty(validate(key));
		} catch (IOException exception) {
			throw new IllegalStateException(
					ClasspathMessageBundle.TRA_FILE_INCLUDE_ERROR.format(),
					exception);
		}
	}
	
	/**
	 * Returns true if this map contains no key-value mappings.
	 */
	public boolean isEmpty() {
		// Counts bindings only, so a file holding nothing but comments is empty.
		if (size() == 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns a set view of the keys contained in this map (optional 
	 * operation.)
	 */
	public Set<Object> keySet() {
		if (this.keySet == null)
			this.keySet = new TRAKeySet(this);
		return this.keySet;
	}

	/**
	 * Associates the specified value with the specified key in this map 
	 * (optional operation.)
	 * @param key with which the value is to be associated in this map
	 * @param value with which the key value is to be associated in this map
	 */
	public Object put(Object key, Object value) {
		try {
			return setProperty(validate(key), validate(value));
		} catch (IOException exception) {
			throw new IllegalStateException(
					ClasspathMessageBundle.TRA_FILE_INCLUDE_ERROR.format(),
					exception);
		}
	}

	/**
	 * Copy all of the mappings from the specified map to this map (optional 
	 * operation.)
	 * @param t whose mappings are to be stored in this map
	 */
	public void putAll(Map<? extends Object, ? extends Object> t) {
		for (Map.Entry<? extends Object, ? extends Object> entry: t.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	/**
	 * Removes the entry for the specified key value from this map if present
	 * (optional operation).
	 * @param key to be removed in this map (optional).
	 */
	public Object remove(Object key) {
		try {
			return removeProperty(validate(key));
		} catch (IOException exception) {
			throw new IllegalStateException(
					ClasspathMessageBundle.TRA_FILE_INCLUDE_ERROR.format(),
					exception);
		}
	}
	
	/**
	 * Returns the number of key-value mappings in this map.
	 */
	public int size() {
		return getSizeBindings();
	}

	/**
	 * Returns a collection view of the values contained in this map 
	 * (optional operation.)
	 */
	public Collection<Object> values() {
		if (this.valueCollection == null)
			this.valueCollection = new TRAValueCollection(this);
		return this.valueCollection;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equal only to another TRAFile with equal lines in the same order. A plain Map with the
		// same bindings is never equal.
		if (obj == this)
			return true;
		if (!(obj instanceof TRAFile))
			return false;
		TRAFile tra = (TRAFile)obj;
		TRALine l = tra.headLine;
		for (TRALine line = this.headLine; line != null; line = line.getNextLine()) {
			if (l == null)
				return false;
			if (!line.equals(l))
				return false;
			l = l.getNextLine();
		}
		if (l != null)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// XOR ignores order but still agrees with equals. Two identical lines cancel out, since h
		// ^ h = 0.
		int result = 0;
		for (TRALine line = this.headLine; line != null; line = line.getNextLine())
			result ^= line.hashCode();
		return result;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (TRALine line = this.headLine; line != null; line = line.getNextLine())
			b.append(line);
		return b.toString();
	}
	
	public Map<String, String> getEnvironment() {
		return Collections.unmodifiableMap(this.environment);
	}

	public Map<Object, Object> getSystemProperties() {
		return Collections.unmodifiableMap(this.systemProperties);
	}

	Map<Object, Object> copySystemProperties() {
		return new HashMap<Object, Object>(this.systemProperties);
	}
	
	Map<String, String> copyEnvironment() {
		return new HashMap<String, String>(this.environment);
	}
	
	/**
	 * Back up the existing {@code *.tra} files and write the contents to the
	 * filesystem.
	 * <p>
	 * The number of kept backups is read from the property
	 * {@code tibco.tra.backups} (default 3, at least 1). Existing backups
	 * named {@code <file>.<n>} are moved up by one generation and those
	 * exceeding the limit are deleted.
	 * </p>
	 */
	public void write()
	throws IOException {

		int traBackups;
		// The backup count is read from the file's own bindings. A missing or non-numeric value
		// makes Integer.valueOf throw, and 3 is used instead.
		try { traBackups = Integer.valueOf(getProperty("tibco.tra.backups")); } catch (Throwable exception) { traBackups = 3; } //$NON-NLS-1$
		if (traBackups < 1)
			traBackups = 1;
		List<File> files = new ArrayList<File>();
		files.add(this.file);
		String base = this.file.toString() + '.';
		// Collects the file and its numbered backups up to and including the first missing number,
		// so the list always ends with a free name. A backup past a gap in the numbering is not
		// seen.
		for (int generations = 1;; ++generations) {
			File file = new File(base + generations);
			files.add(file);
			if (!file.exists())
				break;
		}
		int fileCount = files.size();
		// Works from the oldest down so every rename target is already free, because renameTo
		// refuses an existing target. Example with 3 backups and file, file.1 to file.3 present:
		// file.4 (absent) and file.3 are deleted, then file.2 goes to file.3, file.1 to file.2 and
		// file to file.1.
		for (int generation = fileCount-1; generation >= 0; --generation) {
			if (generation >= traBackups) {
				File generationFile = files.get(generation);
				delete(generationFile);
			} else {
				File generationFile = files.get(generation);
				if (generationFile.exists()) {
					// generation+1 is always in range, because the last list entry does not exist
					// and so is never renamed.
					File dst = files.get(generation+1);
					renameTo(generationFile, dst);
				}
			}
		}
		OutputStream out = null;
		try {
			write(out = new FileOutputStream(this.file));
		} finally {
			if (out != null) {
				out.flush();
				out.close();
			}
		}
	}
	
	/**
	 * Write the contents to the specified output stream.
	 * @param out the stream that will be written to
	 * @throws IOException if the contents cannot be written
	 * @throws NullPointerException if {@code out} is null
	 */
	public void write(OutputStream out)
	throws IOException {
		if (out == null)
			throw new NullPointerException("out"); //$NON-NLS-1$
		BufferedWriter writer = null;
		try {
			// Each TRALine is written back from its stored physical lines, so unchanged lines keep
			// their original text. Line ends follow the platform separator, and closing the writer
			// also closes out.
			writer = new BufferedWriter(new OutputStreamWriter(out, ENCODING));
			for (TRALine line = this.headLine; line != null; line = line.getNextLine()) {
				String[] lines = line.getLines();
				for (int i = 0; i < lines.length; ++i) {
					writer.write(lines[i]);
					writer.newLine();
				}
			}
		} finally {
			writer.flush();
			writer.close();
		}
	}
	
	private static void delete(File file)
	throws IOException {
		if (file == null)
			throw new NullPointerException("file"); //$NON-NLS-1$
		// Directories are emptied recursively first, since File.delete() only removes an empty
		// directory.
		if (file.isDirectory()) {
			for (File f:file.listFiles())
				delete(f);
		}
		// Up to 25 attempts with a 50 ms pause and System.gc() between them, letting handles held
		// by unreachable objects be released. A file already gone counts as deleted. Interrupts
		// during the pause are ignored.
		for (int i = 0; i < 25; ++i) {
			if (!file.exists())
				return;
			if (file.delete())
				return;
			System.gc();
			try { Thread.sleep(50); } catch (InterruptedException exception) { }
		}
		throw new IOException(
				ClasspathMessageBundle.TRA_FILE_DELETE_FAILED_ERROR.format(file));
	}
	
	private static void renameTo(File src, File dst)
	throws IOException {
		if (src == null)
			throw new NullPointerException("src"); //$NON-NLS-1$
		if (dst == null)
			throw new NullPointerException("dst"); //$NON-NLS-1$
		// Same 25-round retry as delete. Checking the target every round also catches a file that
		// appears between attempts.
		for (int i = 0; i < 25; ++i) {
			// never replace an existing destination file
			if (dst.exists())
				throw new IOException(
						ClasspathMessageBundle.TRA_FILE_DST_EXISTS_ERROR.format(src, dst));
			if (src.renameTo(dst))
				return;
			System.gc();
			try { Thread.sleep(50); } catch (InterruptedException exception) { }
		}
		throw new IOException(
				ClasspathMessageBundle.TRA_FILE_RENAME_FAILED_ERROR.format(src, dst));
	}
	
	public void read()
	throws IOException {
		if (this.file == null)
			throw new NullPointerException("file"); //$NON-NLS-1$
		InputStream in = null;
		try {
			read(in = new FileInputStream(this.file));
		} finally {
			if (in != null)
				in.close();
		}
	}
	
	/**
	 * Replaces the current contents. The stream is not closed here; closing it is up to the
	 * caller.
	 */
	public void read(InputStream in)
	throws IOException {
		if (in == null)
			throw new NullPointerException("in"); //$NON-NLS-1$
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, ENCODING));
		clear();
		// lines is a look-ahead buffer. readNextLine may read one physical line that belongs to
		// the next logical line, and it stays here for the following call.
		List<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		StringBuilder token = new StringBuilder();
		for (;;) {
			TRALine next = readNextLine(reader, lines, line, token);
			if (next == null)
				break;
			next.insert(this, this.tailLine);
		}
	}
	
	private TRALine readNextLine(BufferedReader reader, List<String> lines,
			StringBuilder line, StringBuilder token) 
	throws IOException {
		if (!readFirstLine(reader, lines, line))
			return null;
		int count = 1;
		int c = readPeekLogicalCharacter(line);
		// line types: 0 = blank, 1 = comment, 2 = binding
		if (readIsEmptyLine(c)) {
			while (readContinuationLine(reader, lines, line)
					&& readIsEmptyLine(readPeekLogicalCharacter(line)))
				++count;
			return new TRALine(0, null, null, 
					readConsumePhysicalLines(lines, count));
		} else if (readIsCommentLine(c)) {
			while (readContinuationLine(reader, lines, line)
					&& readIsCommentLine(readPeekLogicalCharacter(line)))
				++count;
			return new TRALine(1, null, null, 
					readConsumePhysicalLines(lines, count));
		}
		// The key ends at unescaped whitespace, '=' or ':', so a\=b=c gives key a=b. One '=' or
		// ':' after optional whitespace separates key from value, and whitespace alone also does,
		// so "k v" binds k to v.
		String key = readKey(lines, line, token);
		readConsumeWhiteSpace(line);
		esac:
		switch (readPeekLogicalCharacter(line)) {
		case '=': case ':':
			readNextPhysicalCharacter(line);
			readConsumeWhiteSpace(line);
			break esac;
		}
		String value = readValue(lines, line, token);
		// A single trailing backslash continues the value, and the next line's leading whitespace
		// is dropped. Example: "a=x \" then "   y" gives value "x y" from two physical lines. Two
		// trailing backslashes decode to one and do not continue.
		boolean continued = (readPeekLogicalCharacter(line) == CONTINUATION)
			? true : false;
		while (continued && readContinuationLine(reader, lines, line)) {
			++count;
			value += readValue(lines, line, token);
			continued = (readPeekLogicalCharacter(line) == CONTINUATION) 
				? true : false;
		}
		return new TRALine(2, key, value, 
				readConsumePhysicalLines(lines, count));
	}
	
	/**
	 * Read the first physical line of the logical line.
	 */
	private boolean readFirstLine(BufferedReader reader, List<String> lines, StringBuilder line) 
	throws IOException {
		// Reuses the look-ahead line left by the previous call instead of reading a new one; at
		// most one is ever left over.
		if (lines.size() == 0) {
			String string = reader.readLine();
			if (string == null)
				return false;
			lines.add(string);
		}
		line.setLength(0);
		line.append(lines.get(lines.size()-1));
		readConsumeWhiteSpace(line);
		return true;
	}
	
	private boolean readContinuationLine(BufferedReader reader, List<String> lines, StringBuilder line) 
	throws IOException {
		String string = reader.readLine();
		if (string == null)
			return false;
		lines.add(string);
		line.setLength(0);
		line.append(lines.get(lines.size()-1));
		readConsumeWhiteSpace(line);
		return true;
	}
	
	/**
	 * Takes the oldest count lines from the buffer. A look-ahead line beyond them stays.
	 */
	private String[] readConsumePhysicalLines(List<String> lines, int count) {
		String[] result = new String[count];
		for (int i = 0; i < count; ++i)
			result[i] = lines.remove(0);
		return result;
	}
	
	private boolean readIsEmptyLine(int c) {
		switch (c) {
		case EOL: case CONTINUATION:
			return true;
		default:
			return false;
		}
	}
	
	private boolean readIsCommentLine(int c) {
		switch (c) {
		case '!': case '#':
			return true;
		default:
			return false;
		}
	}
	
	private String readKey(List<String> lines, StringBuilder line, StringBuilder token)
	throws IOException {
		token.setLength(0);
		for (;line.length() > 0;) {
			int c = readPeekLogicalCharacter(line);
			if (readIsKeyCharacter(c))
				token.append(readDecodePhysicalCharacter(lines, line));
			else
				break;
		}
		return token.toString();
	}
	
	private boolean readIsKeyCharacter(int c) {
		if (readIsWhiteSpace(c))
			return false;
		switch (c) {
		case '=': case ':':
			return false;
		default:
			return true;
		}
	}
	
	private String readValue(List<String> lines, StringBuilder line, StringBuilder token)
	throws IOException {
		token.setLength(0);
		for (;;) {
			int c = readPeekLogicalCharacter(line);
			switch (c) {
			case CONTINUATION: case EOL:
				return token.toString();
			default:
				token.append(readDecodePhysicalCharacter(lines, line));
			}
		}
	}

	private char readDecodePhysicalCharacter(List<String> lines, StringBuilder line)
	throws IOException {
		char c = readNextPhysicalCharacter(line);
		if (c != '\\')
			return c;
		c = readNextPhysicalCharacter(line);
		switch (c) {
		case 'u': 
			if (line.length() < 4) {
				String last = lines.get(lines.size()-1);
				throw new IOException(
						ClasspathMessageBundle.TRA_FILE_ILLEGAL_UNICODE_ESCAPE_ERROR.format(last));
			} else {
				int u = 0;
				for (int i = 0; i < 4; ++i) {
					esac:
					switch (c = readNextPhysicalCharacter(line)) {
					case '0': case '1': case '2': case '3': case '4':
					case '5': case '6': case '7': case '8': case '9':
						u = (u << 4) + c - '0';
						break esac;
					case 'a': case 'b': case 'c': case 'd': case 'e': case 'f':
						u = (u << 4) + 10 + c - 'a';
						break esac;
					case 'A': case 'B': case 'C': case 'D': case 'E': case 'F':
						u = (u << 4) + 10 + c - 'A';
						break esac;
					}
				}
				return (char)u;
			}
		// Only u, r and n are translated. Any other escaped character stands for itself, so \:
		// gives : and \\ gives one backslash.
		case 'r':
			return '\r';
		case 'n':
			return '\n';
		}
		return c;
	}
	
	private char readNextPhysicalCharacter(StringBuilder line) {
		char c = line.charAt(0);
		line.deleteCharAt(0);
		return c;
	}
	
	/**
	 * A backslash counts as CONTINUATION only as the last character. Elsewhere it is returned as
	 * itself and decoded later.
	 */
	private int readPeekLogicalCharacter(StringBuilder line) {
		int length = line.length();
		if (length == 0)
			return EOL;
		char c = line.charAt(0);
		if (c == '\\' && length == 1)
			return CONTINUATION;
		return c;
	}

	private void readConsumeWhiteSpace(StringBuilder line) {
		for (;line.length() > 0 && readIsWhiteSpace(line.charAt(0));)
			line.deleteCharAt(0);
	}
	
	private boolean readIsWhiteSpace(int c) {
		switch (c) {
		case ' ': case '\t': case '\f': case '\r': case '\n':
			return true;
		default:
			return false;
		}
	}
	
	static IllegalStateException createIncludeException(IOException cause) {
		return new IllegalStateException(
				ClasspathMessageBundle.TRA_FILE_INCLUDE_ERROR.format(), cause);
	}
	
	/* ======================================================================
	 * Various getters/setters
	 */
	
	TRALine getHeadLine() {
		return this.headLine;
	}
	
	void setHeadLine(TRALine line) {
		this.headLine = line;
	}
	
	TRALine getTailLine() {
		return this.tailLine;
	}
	
	void setTailLine(TRALine line) {
		this.tailLine = line;
	}
	
	TRALine getHeadBinding() {
		return this.headBinding;
	}
	
	void setHeadBinding(TRALine binding) {
		this.headBinding = binding;
	}
	
	TRALine getTailBinding() {
		return this.tailBinding;
	}
	
	void setTailBinding(TRALine binding) {
		this.tailBinding = binding;
	}
	
	/**
	 * Validation for TRA element, ie character sequences characteristically 
	 * interpreted as keys and values within the TRA format.
	 * @param object the element that is cast to a string and checked
	 * @throws NullPointerException if the object is null
	 */
	private static String validate(Object object) {
		// Casts to String, so a non-String key or value fails with ClassCastException before the
		// null check.
		return validate((String)object);
	}
	
	/**
	 * Validation for TRA element, ie character sequences characteristically 
	 * interpreted as keys and values within the TRA format.
	 * @param string the element that is checked
	 * @throws NullPointerException if the string is null
	 */
	private static String validate(String string) {
		if (string == null)
			throw new NullPointerException("string"); //$NON-NLS-1$
		return string;
	}
	
	int getModified() {
		return this.modified;
	}
	
	/**
	 * Every structural change must bump this, or open iterators will not detect it.
	 */
	void modified() {
		++this.modified;
	}
	
	int getSizeLines() {
		return this.sizeLines;
	}

	void incrementSizeLines() {
		++this.sizeLines;
	}

	void decrementSizeLines() {
		--this.sizeLines;
	}

	int getSizeBindings() {
		return this.sizeBindings;
	}

	void incrementSizeBindings() {
		++this.sizeBindings;
	}

	void decrementSizeBindings() {
		--this.sizeBindings;
	}

	TRALine getInclude() {
		return this.include;
	}

	void setInclude(TRALine include) {
		this.include = include;
	}

}
