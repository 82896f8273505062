/*
 * Reads and writes the UUID alias file as UTF-8 text: a preamble comment, lastAllocated and
 * lastRun header lines, then one whitespace-separated line per alias. save writes the headers as
 * raw bytes and then each alias as six fields through a writer on the same stream. load skips
 * blank lines and lines starting with '#', including the preamble, and takes the first line that
 * matches each header pattern. Every other line goes to parseLine, which accepts the legacy
 * three-field form and the longer forms and registers each alias on the given registry.
 */
package com.ibm.team.filesystem.cli.core.internal.aliases;

import com.ibm.team.filesystem.cli.core.util.RepoUtil;
import com.ibm.team.repository.common.UUID;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;

public class AliasLoader {
    /**
     * File encoding
     */
    private static String ENCODING = "UTF-8";

    /**
     * save writes the platform separator, while readLine in load accepts \n, \r or \r\n, so a file
     * written on one platform reads on another.
     */
    final static String LINE_SEPARATOR = System.getProperty("line.separator");

    private static String LAST_ALLOCATED_LINE = "lastAllocated={0}" + LINE_SEPARATOR;

    // lastAllocated=278219066193320396
    private static Pattern LAST_ALLOCATED_REGEX = Pattern.compile("lastAllocated\\s*=\\s*(\\d+)");

    private static String LAST_RUN_LINE = "lastRun={0}" + LINE_SEPARATOR;
    private static Pattern LAST_RUN_REGEX = Pattern.compile("lastRun\\s*=\\s*(\\d+)");

    static {
        // Built in a static initializer because getBytes with a charset name throws a checked
        // exception; every JVM must support UTF-8.
        try {
            VERSION_PREAMBLE = "### Jazz UUID Aliases ".getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @param lookup
     * @param file
     * @throws IOException
     */
    public static void load(UuidAliasRegistry lookup, File file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), ENCODING));
        try {
            String line;
            // Only the first line of each header kind is taken; any later one falls through to
            // parseLine.
            boolean hasLastAllocated = false;
            boolean hasLastRun = false;
            while (null != (line = reader.readLine())) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                // This also skips the preamble line written by save, which begins with '#'.
                if (line.startsWith("#")) {
                    continue;
                }

                long lastAllocatedValue;
                // -1 means the line is not this header, so it is tried against the next pattern.
                if (!hasLastAllocated && -1 != (lastAllocatedValue = readNumber(line, LAST_ALLOCATED_REGEX))) {
                    lookup.setLastAllocated(lastAllocatedValue);
                    hasLastAllocated = true;
                    continue;
                }

                long lastRunValue;
                if (!hasLastRun && -1 != (lastRunValue = readNumber(line, LAST_RUN_REGEX))) {
                    lookup.setLastRun(lastRunValue);
                    hasLastRun = true;
                    continue;
                }

                parseLine(line, lookup);
            }
        } finally {
            reader.close();
        }
    }

    /**
     * For example "lastRun = 42" gives 42, "lastRun=abc" fails to match, and a digit run too long
     * for a long raises NumberFormatException; both failures return -1.
     */
    private static long readNumber(String line, Pattern regex) {
        Matcher matcher = regex.matcher(line.trim());
        if (matcher.matches()) {
            String number = matcher.group(1);
            if (number != null) {
                try {
                    return Long.valueOf(number);
                } catch (NumberFormatException e) {
                    if (AliasLoader.class.getClass().desiredAssertionStatus()) { // disabled by
                        // default
                        e.printStackTrace();
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Create an alias from a line of the form {uuidvalue} {monicker} {time} or {uuidvalue}
     * {monicker} {repositoryUUIDValue} {repositoryURL} {time} or {uuidvalue} {monicker} {repositoryUUIDValue}
     * {repositoryURL} {time} {itemtype}
     * 
     * @param line
     */
    private static void parseLine(String line, UuidAliasRegistry lookup) {
        line = line.trim();
        String[] matches = line.split("\\s+");
        // Lines with fewer than 3 or more than 6 tokens are dropped silently; an overflowing
        // header such as "lastRun=99999999999999999999" is a single token and ends here.
        if (matches.length < 3 || matches.length > 6)
            return;

        RepoUtil.ItemType itemType = RepoUtil.ItemType.UNKNOWN;

        UUID repositoryId;
        String repositoryUrl;
        long lastRun;
        // Legacy form: uuid, moniker, time, with no repository information, so placeholder id and
        // URL values are used.
        if (matches.length == 3) {
            // legacy alias representation
            repositoryId = UuidAliasRegistry.UNKNOWN_REPOSITORY_ID;
            repositoryUrl = "<unknown>";
            lastRun = Long.valueOf(matches[2]);
            itemType = RepoUtil.ItemType.UNKNOWN;
        } else {
            // Longer form: uuid, moniker, repository uuid, repository URL, time, and an optional
            // item type as a sixth token.
            repositoryId = UUID.valueOf(matches[2]);
            repositoryUrl = matches[3];
            lastRun = Long.valueOf(matches[4]);
            if (matches.length == 6) {
                String type = matches[5];
                try {
                    // Upper-casing in the English locale makes the lookup independent of the
                    // default locale; a name with no matching constant becomes UNKNOWN.
                    itemType = RepoUtil.ItemType.valueOf(type.toUpperCase(Locale.ENGLISH));
                } catch (IllegalArgumentException e) {
                    itemType = RepoUtil.ItemType.UNKNOWN;
                }
            }
        }

        lookup.createAliasFor(UUID.valueOf(matches[0]),
                matches[1],
                repositoryUrl,
                repositoryId,
                lastRun,
                itemType,
                false);
    }

    /**
     * Assigned in the static initializer above.
     */
    final static byte[] VERSION_PREAMBLE;

    public static void save(Enumeration<UuidAlias> iterable, long lastAllocated, long lastRun, File file) throws IOException {
        OutputStreamWriter writer = null;
        try {
            OutputStream stream = new FileOutputStream(file);

            // Create the version preamble line
            stream.write(VERSION_PREAMBLE);

            // Version number and end of the line
            stream.write('1');
            stream.write(LINE_SEPARATOR.getBytes(ENCODING));

            // lastAllocated and lastRun lines.
            String allocated = NLS.bind(LAST_ALLOCATED_LINE, lastAllocated);
            stream.write(allocated.getBytes(ENCODING));

            String run = NLS.bind(LAST_RUN_LINE, lastRun);
            stream.write(run.getBytes(ENCODING));

            // The header lines go straight to the stream before the writer wraps it, so they come
            // first in the file, ahead of anything the writer buffers.
            writer = new OutputStreamWriter(stream, ENCODING);
            StringBuffer buf;
            while (iterable.hasMoreElements()) {
                UuidAlias alias = iterable.nextElement();
                buf = new StringBuffer(325 + LINE_SEPARATOR.length() + 8);

                // Fields are written in the order parseLine reads them, separated by single
                // spaces, so a field containing whitespace would not read back as the same alias.
                buf.append(alias.uuid.getUuidValue());
                buf.append(" ");
                buf.append(alias.getMonicker());
                buf.append(" ");
                buf.append(alias.getRepositoryId().getUuidValue());
                buf.append(" ");
                buf.append(alias.getRepositoryUrl());
                buf.append(" ");
                buf.append(alias.getLastRun());
                buf.append(" ");
                // Written with toString and read back through upper-casing and valueOf.
                buf.append(alias.getItemType().toString());
                buf.append(LINE_SEPARATOR);

                writer.write(buf.toString());
            }

        } finally {
            // Closing the writer flushes the buffered alias lines and closes the file stream; an
            // IOException from close is ignored.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                // nothing to do...as we have no idea what the system state is.
            }
        }
    }
}
