/*
 * Checks TRAFile, which parses a .tra file into lines and keys and offers a Map view over them.
 * Changes are written back with comments, blank lines and untouched lines kept as written, and
 * each write rotates numbered backups. %name% references expand from the file, an included file,
 * given system properties and a given environment. Values in the file win over the included file,
 * and system properties win over the environment.
 */
package com.tibco.devtools.installsupport.commands.classpath;

import static com.tibco.devtools.installsupport.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * TRAFile reads, changes and writes back a .tra file.
 */
public class TRAFileTest {

	/**
	 * Covers both comment markers, a blank line, a three-line continuation, unicode escapes, a key
	 * with escaped spaces and a colon separator, giving five keys in all.
	 */
	private static final String TEXT = "# comment one\n! comment two\n\na=1\nlong.value=first \\\n    second \\\n    third\n"
			+ "uni=caf\\u00e9 \\u0041\nkey\\ with\\ space = spaced\nc:colon\n";

	@TempDir
	File tmp;

	@Test
	public void readsChangesAndWritesBackKeepingBackupsAndOtherLines() throws Exception {
		File file = write(new File(tmp, "app.tra"), TEXT);
		TRAFile tra = new TRAFile(file);
		tra.read();
		assertEquals("first second third", tra.getProperty("long.value"));
		assertEquals("caf\u00e9 A", tra.getProperty("uni"));
		assertEquals("spaced", tra.getProperty("key with space"));
		assertEquals("colon", tra.getProperty("c"));
		assertNull(tra.getProperty("comment"));

		// the Map view and its key, value and entry views
		assertEquals(5, tra.size());
		// Five keys count: a, long.value, uni, key with space and c; comment lines do not.
		assertEquals("1", tra.get("a"));
		assertTrue(tra.keySet().contains("key with space") && tra.values().contains("caf\u00e9 A"));
		assertEquals("long.value", tra.entrySet().stream().filter(e -> "first second third".equals(e.getValue())).findFirst().get().getKey());
		// put returns the replaced value. Removing c and adding new leaves the count at five.
		assertEquals("1", tra.put("a", "2"));
		assertEquals("colon", tra.removeProperty("c"));
		assertNull(tra.setProperty("new", "v 1"));
		assertEquals(5, tra.size());

		// a structural change makes the iterators fail fast
		Iterator<TRALine> lines = tra.iterator();
		// Removing a key while this iterator is open makes its next hasNext throw.
		lines.next();
		tra.remove("new");
		assertThrows(ConcurrentModificationException.class, lines::hasNext);
		// new is added back so the written file ends with it.
		tra.setProperty("new", "v 1");

		tra.write();
		// Expected text: a changed in place, the c line dropped and new appended at the end.
		String changed = TEXT.replace("a=1", "a=2").replace("c:colon\n", "") + "new=v 1\n";
		assertEquals(changed, read(file).replace(System.lineSeparator(), "\n"));
		// The first write keeps the original text as app.tra.1.
		assertEquals(TEXT, read(new File(tmp, "app.tra.1")));

		TRAFile again = new TRAFile(file);
		again.read();
		assertEquals("v 1", again.getProperty("new"));
		again.write();
		// The second write shifts the backups: the old .1 (original text) becomes .2, and the text
		// just replaced becomes .1.
		assertEquals(TEXT, read(new File(tmp, "app.tra.2")));
		assertEquals(changed, read(new File(tmp, "app.tra.1")).replace(System.lineSeparator(), "\n"));
	}

	@Test
	public void expandsNamesFromTheFileTheIncludeTheSystemPropertiesAndTheEnvironment() throws Exception {
		write(new File(tmp, "inc/base.tra"), "FROM_INC=included\nAPP=not-this-one\n");
		File file = write(new File(tmp, "main.tra"), "tibco.include.tra=inc/base.tra\nhome=/opt/%APP%\n"
				+ "path=%home%/lib:%FROM_INC%:%sys.prop%:%ENV_VAR%:%UNKNOWN%\nAPP=acme\n");
		Map<String, String> env = new HashMap<String, String>();
		env.put("ENV_VAR", "fromenv");
		env.put("sys.prop", "not-this-one");
		Map<Object, Object> sys = new HashMap<Object, Object>();
		sys.put("sys.prop", "fromsys");
		TRAFile tra = new TRAFile(file, env, sys);
		tra.read();
		// Trace: home is /opt/acme because the file's APP beats the include's. path then becomes
		// /opt/acme/lib, included, fromsys (system map beats env), fromenv, and an unknown name
		// stays as literal %UNKNOWN%.
		assertEquals("/opt/acme/lib:included:fromsys:fromenv:%UNKNOWN%", tra.getProperty("path"));
	}
}
