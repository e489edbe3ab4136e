/*
 * Static helpers for the install-support machine commands, with no state beyond constants. They
 * cover null checks and default values for IDs and versions, and readable text for components,
 * installations, machines, files and strings, built from MachineMessageBundle templates. They also
 * build and parse "componentID_version" tags in file names, turn path strings and file URIs into
 * canonical Files, and delete, rename and create files with retries. Tag parsing is two-step:
 * splitTag finds the separator index, which getTagComponentID and getTagVersion then need. The
 * close overloads swallow IOException and return null so a caller can clear its reference in the
 * same statement.
 */
package com.tibco.devtools.installsupport.commands.machine;

import com.tibco.corona.models.installation.machinemodel.BasicComponentInfo;
import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.LocalizedMessage;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;
import com.tibco.neo.model.types.VersionNumberRange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

public class Util
{
    /**
     * Default values that validComponentID, validVersion and toRange put in place of a null
     * argument.
     */
    public static final ComponentID COMPONENT_ID = new ComponentID("null.component.identifier");
    public static final VersionNumber VERSION = new VersionNumber("0.0.0");
    public static final VersionNumberRange RANGE = VersionNumberRange.empty;
    
    /**
     * Shared zero-length arrays, so code needing an empty result or a toArray template does not
     * allocate a new one each time.
     */
    public static final TIBCOInstallation[] INSTALLATIONS = new TIBCOInstallation[0];
    public static final ReleaseUnit[] RELEASE_UNITS = new ReleaseUnit[0];
    public static final ReleaseUnitMember[] RELEASE_UNIT_MEMBERS = new ReleaseUnitMember[0];
    public static final File[] FILES = new File[0];
    public static final Object[] OBJECTS = new Object[0];
    public static final String[] STRINGS = new String[0];
    public static final StackTraceElement[] TRACE = new StackTraceElement[0];

    /**
     * Returns the argument unchanged so a check can be written inline, as in "x = assertNotNull(x,
     * "x")"; the name becomes the NullPointerException message.
     */
    public static <T> T assertNotNull(
        T parameter,
        String name)
    {
        if (parameter == null) throw new NullPointerException(name);
        return parameter;
    }

    public static ComponentID validComponentID(ComponentID componentID)
    {
        return componentID != null ? componentID : COMPONENT_ID;
    }

    public static VersionNumber validVersion(VersionNumber version)
    {
        return version != null ? version : VERSION;
    }

    /**
     * Builds the one-version range [v, v], closed at both ends, so only that version matches; a
     * null version gives the range [0.0.0, 0.0.0].
     */
    public static VersionNumberRange toRange(VersionNumber version)
    {
        if (version == null) version = VERSION;
        return new VersionNumberRange(version, true, version, true);
    }

    /**
     * Appends one formatted item to a comma-separated list and returns false after every call, so
     * callers loop with "first = toString(first, b, ...)". For example, items 1 and 2 give "1" and
     * then ",2".
     */
    public static boolean toString(
        boolean first,
        StringBuilder b,
        String format,
        Object... args)
    {
        if (first) first = false;
        else b.append(",");
        b.append(String.format(format, args));
        return first;
    }

    public static LocalizedMessage toMessage(
        BundleMessage bmsg,
        Object... args)
    {
        return new LocalizedMessage(bmsg, args);
    }

    /**
     * Checks the subtypes first, so release units and their members get their own templates and
     * only other infos use the generic form, with or without a location.
     */
    public static String formatBasicComponentInfo(BasicComponentInfo component)
    {
        component = assertNotNull(component, "info");
        if (component instanceof ReleaseUnit) return formatReleaseUnit((ReleaseUnit)component);
        if (component instanceof ReleaseUnitMember) return formatReleaseUnitMember((ReleaseUnitMember)component);

        ComponentID componentID = component.getComponentID();
        VersionNumber version   = component.getVersion();

        {
            URI location = component.getLocation();
            if (location != null)
            {
                return MachineMessageBundle.Util_BasicComponentInfoLocationFormat.format
                    (formatComponentID(componentID), formatVersion(version), formatLocation(location));
            }
            else
            {
                return MachineMessageBundle.Util_BasicComponentInfoFormat.format
                    (formatComponentID(componentID), formatVersion(version));
            }
        }
    }

    public static String formatComponentID(ComponentID componentID)
    {
        return componentID.toString();
    }

    /**
     * Wraps the path in double quotes without escaping; a null file appends the text "null"
     * between the quotes.
     */
    public static String formatFile(File file)
    {
        StringBuilder b = new StringBuilder();
        b.append('\"');
        b.append(file);
        b.append('\"');
        return b.toString();
    }

    public static String formatLocation(URI location)
    {
        return location.toString();
    }

    /**
     * A machine with no name is formatted with the template that takes no arguments.
     */
    public static String formatMachine(Machine machine)
        throws NullPointerException
    {
        machine = assertNotNull(machine, "machine");

        String name = machine.getName();
        if (name != null)
        {
            return MachineMessageBundle.Util_MachineNameFormat.format(name);
        }
        else
        {
            return MachineMessageBundle.Util_MachineFormat.format();
        }
    }

    public static String formatReleaseUnit(ReleaseUnit releaseUnit)
        throws NullPointerException
    {
        releaseUnit = assertNotNull(releaseUnit, "releaseUnit");

        ComponentID componentID = releaseUnit.getComponentID();
        VersionNumber version   = releaseUnit.getVersion();

        URI location = releaseUnit.getLocation();
        if (location != null)
        {
            return MachineMessageBundle.Util_ReleaseUnitLocationFormat.format
                (formatComponentID(componentID), formatVersion(version), formatLocation(location));
        }
        else
        {
            return MachineMessageBundle.Util_ReleaseUnitFormat.format
                (formatComponentID(componentID), formatVersion(version));
        }
    }

    public static String formatReleaseUnitMember(ReleaseUnitMember releaseUnitMember)
        throws NullPointerException
    {
        releaseUnitMember = assertNotNull(releaseUnitMember, "releaseUnitMember");

        ComponentID componentID = releaseUnitMember.getComponentID();
        VersionNumber version   = releaseUnitMember.getVersion();

        URI location = releaseUnitMember.getLocation();
        if (location != null)
        {
            return MachineMessageBundle.Util_ReleaseUnitMemberLocationFormat.format
                (formatComponentID(componentID), formatVersion(version), formatLocation(location));
        }
        else
        {
            return MachineMessageBundle.Util_ReleaseUnitMemberFormat.format
                (formatComponentID(componentID), formatVersion(version));
        }
    }

    /**
     * Picks one of four outputs: description and home, description only, home only, or the
     * object's own toString when both are null.
     */
    public static String formatTIBCOInstallation(TIBCOInstallation installation)
    {
        assertNotNull(installation, "installation");

        String description = installation.getDescription();
        URI home           = installation.getInstallHome();

        if (description != null && home != null)
        {
            return MachineMessageBundle.Util_TIBCOInstallationDescriptionHomeFormat.format
                (formatString(description),formatLocation(home));
        }
        else if (description != null)
        {
            return MachineMessageBundle.Util_TIBCOInstallationDescriptionFormat.format
                (formatString(description));
        }
        else if (home != null)
        {
            return MachineMessageBundle.Util_TIBCOInstallationHomeFormat.format
                (formatLocation(home));
        }
        else
        {
            return installation.toString();
        }
    }

    public static String formatRange(VersionNumberRange range)
    {
        return range.toString();
    }

    /**
     * A null array is treated as empty and gives "[]"; otherwise each element is quoted and
     * comma-separated, e.g. {"a","b"} gives ["a","b"].
     */
    public static String formatStrings(String[] strings)
    {
        StringBuilder b = new StringBuilder();
        b.append('[');
        int imax = (strings != null ? strings.length : 0);
        for (int i = 0; i < imax; i++)
        {
            if (i > 0) b.append(',');
            b.append('\"');
            b.append(strings[i]);
            b.append('\"');
        }
        b.append(']');
        return b.toString();
    }

    public static String formatString(String string)
    {
        StringBuilder b = new StringBuilder();
        b.append('\"');
        b.append(string);
        b.append('\"');
        return b.toString();
    }

    /**
     * Escapes only tab, newline and carriage return as backslash sequences; quotes and backslashes
     * inside are copied as they are. For example, a tab between a and b gives "a\tb" wrapped in
     * quotes. Unlike formatString, a null argument throws here.
     */
    public static String formatEncodedString(String string)
    {
        StringBuilder b = new StringBuilder();
        b.append('\"');
        for (int i = 0, imax = string.length(); i < imax; i++)
        {
            char c = string.charAt(i);
            switch (c)
            {
                case '\t': b.append("\\t"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                default: b.append(c);
            }
        }
        b.append('\"');
        return b.toString();
    }

    public static String formatThrowable(Throwable throwable)
    {
        return throwable.toString();
    }

    public static String formatVersion(VersionNumber version)
    {
        return version.toString();
    }

    private static final String EMPTY = "";
    private static final String FILE_SCHEME = "file";
    private static final String FILE_URI_PREFIX = "file:";
    private static final String DOUBLE_QUOTE_DELIMITER = "\"";
    
    /**
     * TAG_FILE_SEP is the same underscore that splitTag looks for, so tags built with it can be
     * split again; TAG_UNIQUE_SEP gives a colon-joined form that splitTag does not split.
     */
    public static final String TAG_FILE_SEP = "_";
    public static final String TAG_UNIQUE_SEP = ":";

    /**
     * Concatenates the component ID, the separator and the version through their string forms. If
     * they print as "com.example.foo" and "1.2.3", a "_" separator gives "com.example.foo_1.2.3".
     */
    public static String toTag(
        ComponentID componentID,
        VersionNumber version,
        String separator)
    {
        if (componentID == null) throw new NullPointerException("componentID");
        if (version == null) throw new NullPointerException("version");
        if (separator == null) throw new NullPointerException("separator");

        StringBuilder b = new StringBuilder();
        b.append(componentID);
        b.append(separator);
        b.append(version);

        return b.toString();
    }

    /**
     * Returns the end index with a trailing ".jar" or ".zip" removed, in any letter case, so only
     * the tag part is parsed. For "foo_1.0.JAR" with end 11 the result is 7.
     */
    public static int tagEnd(
        String name,
        int start,
        int end)
    {
        if (isJAR(name, start, end) || isZIP(name, start, end)) end -= 4;
        return end;
    }

    /**
     * Needs at least four characters between start and end before it reads the last four, so a
     * short name never makes charAt go below start.
     */
    private static boolean isJAR(
        String name,
        int start,
        int end)
    {
        int len = end - start;
        if (len < 4) return false;
        if (name.charAt(end-4) != '.') return false;
        if (!match(name.charAt(end-3), 'j', 'J')) return false;
        if (!match(name.charAt(end-2), 'a', 'A')) return false;
        if (!match(name.charAt(end-1), 'r', 'R')) return false;
        return true;
    }

    private static boolean isZIP(
        String name,
        int start,
        int end)
    {
        int len = end - start;
        if (len < 4) return false;
        if (name.charAt(end-4) != '.') return false;
        if (!match(name.charAt(end-3), 'z', 'Z')) return false;
        if (!match(name.charAt(end-2), 'i', 'I')) return false;
        if (!match(name.charAt(end-1), 'p', 'P')) return false;
        return true;
    }

    /**
     * Scans right to left for an underscore that has a valid version after it and a valid
     * component ID before it, and returns its index or -1. Since IDs and qualifiers may contain
     * underscores, later candidates are tried first. For "a_1.0.0.x_y", the underscore at 9 is
     * rejected because "y" is no version, and the one at 1 is returned.
     */
    public static int splitTag(
        String name,
        int start,
        int end)
    {
        int split;
        for (split = end - 1; split >= start; split--)
        {
            if (name.charAt(split) != '_')
            {
                continue;
            }
            if (!isVersion(name, split + 1, end))
            {
                continue;
            }
            if (!isComponentID(name, start, split))
            {
                continue;
            }
            return split;
        }
        return -1;
    }

    /**
     * The split must come from a successful splitTag; passing -1 makes substring throw. The end
     * argument is not read here.
     */
    public static ComponentID getTagComponentID(
        String name,
        int start,
        int end,
        int split)
    {
        return new ComponentID(name.substring(start, split));
    }

    /**
     * Takes the text after the split up to end, so end should already have passed through tagEnd
     * when the name has a .jar or .zip suffix.
     */
    public static VersionNumber getTagVersion(
        String name,
        int start,
        int end,
        int split)
    {
        return new VersionNumber(name.substring(split + 1, end));
    }

    /**
     * Walks the grammar above with start as the cursor. Each pass reads one identifier and then
     * needs either the end of the range or a dot, so "a.b-c" passes and "a..b" fails on the second
     * dot.
     */
    private static boolean isComponentID(
        String s,
        int start,
        int end)
    {
        // componentID:
        // identifier ( '.' identifier )*
        //
        // identifier:
        // token token*
        //
        // token:
        // alphanum        # single letter or digit
        // '-' | '_'       # dash or underscore
        //
        // alphanum:
        // alpha | digit
        //
        // alpha:
        // [a-zA-Z]
        //
        // digit:
        // [0-9]

        if (start == end) return false;
        while (true)
        {
            if (start >= end) return true;
               
            // identifier
            if (!isToken(s.charAt(start++))) return false;
            while (start < end && isToken(s.charAt(start))) ++start;
            if (start >= end) return true;
           
            // '.'
            if (!isDot(s.charAt(start++))) return false;
        }
    }
    
    /**
     * Reads up to three dot-separated digit groups and then an optional token qualifier, which
     * must reach the end. "1", "1.2" and "1.2.3.rc_1" pass. "1.2.3.4.5" fails because the
     * qualifier stops at the second-to-last dot with characters still left.
     */
    private static boolean isVersion(
        String s,
        int start,
        int end)
    {
        // digit+ [ '.' digit+ [ '.' digit+ [ '.' token token* ]]]

        if (start == end) return false;

        if (!isDigit(s.charAt(start++))) return false;
        while (start < end && isDigit(s.charAt(start))) ++start;

        // A non-dot after a digit group fails here. The dot is consumed before the next group is
        // checked, which is why each level tests start < end again.
        if (start < end && !isDot(s.charAt(start++))) return false;
        if (start < end)
        {
            if (!isDigit(s.charAt(start++))) return false;
            while (start < end && isDigit(s.charAt(start))) ++start;

            if (start < end && !isDot(s.charAt(start++))) return false;
            if (start < end)
            {
                if (!isDigit(s.charAt(start++))) return false;
                while (start < end && isDigit(s.charAt(start))) ++start;

                if (start < end && !isDot(s.charAt(start++))) return false;
                if (start < end)
                {
                    if (!isToken(s.charAt(start++))) return false;
                    while (start < end && isToken(s.charAt(start))) ++start;

                    // Anything left after the qualifier, such as a further dot, rejects the whole
                    // version.
                    if (start < end) return false;
                }
            }
        }

        return true;
    }

    private static boolean match(char c, char a, char b)
    {
        if (c == a || c == b) return true;
        else return false;
    }

    private static boolean isDot(char c)
    {
        if (c == '.') return true;
        else return false;
    }

    private static boolean isDigit(char c)
    {
        if (c >= '0' && c <= '9') return true;
        else return false;
    }

    private static boolean isAlpha(char c)
    {
        if ((c >= 'a' && c <= 'z') ||
            (c >= 'A' && c <= 'Z'))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    private static boolean isAlphaNum(char c)
    {
        if (isAlpha(c) || isDigit(c)) return true;
        else return false;
    }

    /**
     * Tokens are ASCII letters, digits, dash and underscore; the dot is kept out because it is the
     * separator in both grammars.
     */
    private static boolean isToken(char c)
    {
        if (isAlphaNum(c) || c == '-' || c == '_') return true;
        else return false;
    }

    /**
     * Always returns null, whatever the outcome, so callers write "in = Util.close(in)"; a null
     * stream is ignored and close errors are dropped.
     */
    public static <T extends InputStream> T close(
        T in)
    {
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }
        return null;
    }

    public static <T extends OutputStream> T close(
        T out)
    {
        if (out != null)
        {
            try
            {
                out.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }
        return null;
    }

    public static <T extends Writer> T close(
        T writer)
    {
        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }
        return null;
    }

    /**
     * Any failure from getCanonicalFile, not only IOException, comes back as an IOException that
     * names the file and keeps the cause.
     */
    public static File canonicalFile(File file) throws IOException
    {
        if (file == null) throw new NullPointerException("file");

        File canonicalFile;
        try
        {
            canonicalFile = file.getCanonicalFile();
        }
        catch (Exception cause)
        {
            IOException io = new IOException
                (MachineMessageBundle.UTIL__CANONICAL_FILE_ERROR.format(file));
            io.initCause(cause);
            throw io;
        }

        return canonicalFile;
    }

    /**
     * Splits a list on File.pathSeparatorChar, skipping whitespace around entries; entries in
     * double quotes may contain separators. With ':' as the separator, "a::b" gives a, an empty
     * entry and b, and "\"x:y\":z" gives x:y and z. Each entry goes through toFile, so each result
     * is canonical.
     */
    public static File[] toFiles(String string) throws IOException
    {
        if (string == null) throw new NullPointerException("string");

        List<File> files = new ArrayList<File>();

        int len = string.length();
        int pos = 0;
        while (pos < len)
        {
            while (pos < len && Character.isWhitespace(string.charAt(pos))) ++pos;
            if (pos == len) break;

            char c = string.charAt(pos);

            // A quote with no closing quote takes the rest of the string as the path.
            if (c == '\"')
            {
                ++pos;
                int mark = pos;
                while (pos < len && string.charAt(pos) != '\"') ++pos;
                String path = string.substring(mark, pos);
                files.add(toFile(path));
                if (pos < len) ++pos;
            }
            else if (c == File.pathSeparatorChar)
            {
                // A separator with no entry before it adds a File built from the empty string, so
                // the number of results matches the separators.
                files.add(toFile(EMPTY));
                ++pos;
            }
            else
            {
                // An unquoted entry runs up to the next separator or the end, so whitespace before
                // the separator stays part of the path.
                int mark = pos;
                while (pos < len && string.charAt(pos) != File.pathSeparatorChar) ++pos;
                String path = string.substring(mark, pos);
                files.add(toFile(path));
            }
            while (pos < len && Character.isWhitespace(string.charAt(pos))) ++pos;
            // Consumes the separator after an entry, so the next pass starts at the following
            // entry instead of treating it as an empty one.
            if (pos < len && string.charAt(pos) == File.pathSeparatorChar) ++pos;
        }

        return files.toArray(new File[files.size()]);
    }

    /**
     * Strings starting with "file:" are parsed as URIs and checked by toFile(URI); any other
     * string is a plain path, and a surrounding pair of quotes is removed first. Both routes end
     * with a canonical file.
     */
    public static File toFile(String string) throws IOException
    {
        if (string == null) throw new NullPointerException("string");

        File file;

        if (string.startsWith(FILE_URI_PREFIX))
        {
            URI uri;
            try
            {
                uri = new URI(string);
            }
            catch (URISyntaxException cause)
            {
                IOException exception = new IOException
                    (MachineMessageBundle.UTIL__URI_SYNTAX_ERROR.format(string));
                exception.initCause(cause);
                throw exception;
            }
            file = toFile(uri);
        }
        else
        {
            int length = string.length();
            // The length test stops a lone quote from counting as both the opening and the closing
            // quote.
            if (length >= 2 && string.startsWith(DOUBLE_QUOTE_DELIMITER) && string.endsWith(DOUBLE_QUOTE_DELIMITER))
            {
                string = string.substring(1, length - 1);
            }
            file = new File(string);
        }

        file = canonicalFile(file);

        return file;
    }

    /**
     * The prefix check is case-sensitive, so "FILE:/x" is rejected here even though toFile(URI)
     * accepts the scheme in any case.
     */
    public static URI toLocation(String string) throws IOException
    {
        if (string == null) throw new NullPointerException("string");

        if (string.startsWith(FILE_URI_PREFIX))
        {
            try
            {
                return new URI(string);
            }
            catch (URISyntaxException cause)
            {
                IOException exception = new IOException
                    (MachineMessageBundle.UTIL__URI_SYNTAX_ERROR.format(string));
                exception.initCause(cause);
                throw exception;
            }
        }
        else
        {
            throw new IOException
                (MachineMessageBundle.Util_URISchemeException.format(string));
        }
    }

    /**
     * Runs the URI checks in order and reports the first problem with its own message: absolute,
     * hierarchical, file scheme, no authority, fragment or query, and a non-empty path. These are
     * the conditions the File(URI) constructor needs.
     */
    public static File toFile(URI location) throws IOException
    {
        if (location == null) throw new NullPointerException("location");

        if (!location.isAbsolute()) throw new IOException
            (MachineMessageBundle.UTIL__URI_NOT_ABSOLUTE_ERROR.format(location));

        if (location.isOpaque()) throw new IOException
            (MachineMessageBundle.UTIL__URI_NOT_HIERARCHICAL_ERROR.format(location));

        if (!FILE_SCHEME.equalsIgnoreCase(location.getScheme())) throw new IOException
            (MachineMessageBundle.UTIL__URI_NOT_FILE_SCHEME_ERROR.format(location));

        if (location.getAuthority() != null) throw new IOException
            (MachineMessageBundle.UTIL__URI_HAS_AUTHORITY_ERROR.format(location));

        if (location.getFragment() != null) throw new IOException
            (MachineMessageBundle.UTIL__URI_HAS_FRAGMENT_ERROR.format(location));

        if (location.getQuery() != null) throw new IOException
            (MachineMessageBundle.UTIL__URI_HAS_QUERY_ERROR.format(location));

        if (EMPTY.equals(location.getPath())) throw new IOException
            (MachineMessageBundle.UTIL__URI_EMPTY_PATH_ERROR.format(location));

        File file;
        try
        {
            // Any failure left over from the constructor is still wrapped as an IOException
            // carrying the URI.
            file = new File(location);
        }
        catch (Exception cause)
        {
            IOException io = new IOException
                (MachineMessageBundle.UTIL__URI_TO_FILE_ERROR.format(location));
            io.initCause(cause);
            throw io;
        }

        file = canonicalFile(file);

        return file;
    }

    /**
     * Deletes directory contents depth-first before the directory itself, since a non-empty
     * directory cannot be deleted. A directory whose listing fails throws at once.
     */
    public static void delete(File file) throws IOException
    {
        if (file == null) throw new NullPointerException("file");

        if (file.isDirectory())
        {
            File[] files = file.listFiles();
            if (files == null) throw new IOException
                (MachineMessageBundle.UTIL__DELETE_FAILED_ERROR.format(file));
            for (File f: files)
            {
                delete(f);
            }
        }

        // Tries up to 25 times with a 50 ms pause, about 1.25 seconds in all. A file that has
        // disappeared counts as deleted, and an interrupt during the pause is swallowed.
        for (int i = 0; i < 25; i++)
        {
            if (!file.exists())
            {
                return;
            }
            if (file.delete())
            {
                return;
            }
            // A garbage collection is requested between attempts, which can let unreachable
            // streams be finalized and release their file handles.
            System.gc();
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                // ignore
            }
        }

        throw new IOException
            (MachineMessageBundle.UTIL__DELETE_FAILED_ERROR.format(file));
    }

    /**
     * Uses the same 25 tries with 50 ms pauses as delete, but fails at once, on any attempt, if
     * the destination exists.
     */
    public static void renameTo(File src, File dst) throws IOException
    {
        if (src == null) throw new NullPointerException("src");
        if (dst == null) throw new NullPointerException("dst");

        for (int i = 0; i < 25; i++)
        {
            // Checked on every attempt, not just once, so an existing destination is never
            // replaced.
            if (dst.exists())
            {
                throw new IOException
                    (MachineMessageBundle.UTIL__RENAME_DST_EXISTS_ERROR.format(src, dst));
            }
            if (src.renameTo(dst))
            {
                return;
            }
            System.gc();
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                // ignore
            }
        }

        throw new IOException
            (MachineMessageBundle.UTIL__RENAME_FAILED_ERROR.format(src, dst));
    }

    /**
     * The result of mkdirs is ignored and success is judged only by existence afterwards, so a
     * directory that already exists passes.
     */
    public static void createDirectory(File directory) throws IOException
    {
        if (directory == null) throw new NullPointerException("directory");

        directory.mkdirs();

        if (!directory.exists()) throw new IOException
            (MachineMessageBundle.UTIL__CREATE_DIRECTORY_ERROR.format(directory));
    }

    /**
     * Same null-returning, error-swallowing close as the stream overloads, for a JarFile.
     */
    public static JarFile close(JarFile jar)
    {
        if (jar != null)
        {
            try
            {
                jar.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }

        return null;
    }
}
