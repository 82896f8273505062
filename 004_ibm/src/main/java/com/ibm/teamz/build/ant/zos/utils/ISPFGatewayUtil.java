/*
 * Builds a REXX script that frees and allocates DD names, fills instream data, runs one TSO
 * command and prints its return code, then wraps an EXEC of that script in an XML request for the
 * ISPF gateway. generateXmlFile drives the flow: saveRexxScript gets the lines from
 * getRexxContent, which passes each through addLine and splitLine to keep records short, and on
 * z/OS only writes them to the named data set through saveLines. getXmlString then builds the
 * request, which is written to a temporary file. Afterwards getTranslatorReturnCode reads the
 * gateway output and extracts the number the script printed after its JAZZ_TRANSLATOR_RETURN_CODE
 * marker. Allocation entries may be AllocInfo objects or String arrays, both read through
 * getAllocInfo.
 */
package com.ibm.teamz.build.ant.zos.utils;

import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.jzos.ZUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

public class ISPFGatewayUtil {
	private static final String OS_NAME = "os.name";

	private static final String Z_OS = "z/OS";

	private static final String TWO_AMPERSANDS = "&&";
	private static final String TWO_SLASHES = "//";
	private static final String APOSTROPHE = "'";

	public static final String SERVICE_ISPF = "ISPF";
	public static final String SERVICE_TSO = "TSO";

	public static final String SESSION_NONE = "NONE";
	public static final String SESSION_REUSE = "REUSE";

	private static final String EXTENSION_XML = ".xml";
	private static final String PREFIX_ISPFINPUT = "ispfinput";

	private static final String JAZZ_TRANSLATOR_RETURN_CODE = "JAZZ_TRANSLATOR_RETURN_CODE";

	/** REXX statement to free the specified DD name. */
	private static final String REXX_DYFREE = "call BPXWDYN(\"free dd(%s)\")";

	/** REXX statement to write the data in the specified stem to the specified DD under MVS. */
	private static final String REXX_EXECIO = "\"EXECIO * DISKW %1$s (STEM %1$s. FINIS)\"";

	/** REXX statement to assign one line of instream data to an element of the specified stem. */
	private static final String REXX_INLINE = "%1$s.%2$d = '%3$s'";

	/** Message to report a dynamic allocation failure. */
	private static final String MSG_FAILED = "say 'allocation failed: dd=%s, rc='||rc";

	/** Message to report that an instream data line exceeded the 80-character limit. */
	private static final String MSG_TOOLONG = "Instream data line longer than 80 characters";

	/**
	 * Only the initial capacity of the line lists; they grow as needed.
	 */
	private static int DEFAULT_SIZE = 16;

	/**
	 * Lines longer than this are split by addLine, and splitLine breaks each piece once it passes
	 * MAX_CHARS - 4 characters, matching the lrecl=255 records written by saveLines.
	 */
	private static int MAX_CHARS = 255;

	/**
	 * An instream line over this length makes getRexxContent throw IllegalArgumentException.
	 */
	private static int INSTREAM_CHAR_LIMIT = 80;

	/**
	 * Delegates with isMultiProcess, isFirstOne and debug all false.
	 */
	public static File generateXmlFile(ILoggingInterface logIntf, File dir, String rexxScript, String tsoCommand,
			String service, String session, List<? extends Object> allocationCmdList) throws TransformerFactoryConfigurationError, Exception {
		return generateXmlFile(logIntf, dir, rexxScript, tsoCommand, service, session, allocationCmdList, false,
				false, false);
	}

	/**
	 * Delegates with debug false.
	 */
	public static File generateXmlFile(ILoggingInterface logIntf, File dir, String rexxScript, String tsoCommand,
			String service, String session, List<? extends Object> allocationCmdList, boolean isMultiProcess,
			boolean isFirstOne) throws TransformerFactoryConfigurationError, Exception {
		return generateXmlFile(logIntf, dir, rexxScript, tsoCommand, service, session, allocationCmdList,
				isMultiProcess, isFirstOne, false);
	}

	public static File generateXmlFile(ILoggingInterface logIntf, File dir, String rexxScript, String tsoCommand,
			String service, String session, List<? extends Object> allocationCmdList, boolean isMultiProcess,
			boolean isFirstOne, boolean debug) throws TransformerFactoryConfigurationError, Exception {
		// Service "ISPF" runs the script as "TSO EXEC", any other service as plain "EXEC";
		// saveRexxScript returns rexxScript unchanged, so a name USER.REXX(JOB) gives "TSO EXEC
		// 'USER.REXX(JOB)'".
		String command = ""
				+ ("ISPF".equals(service) ? "TSO EXEC '" : "EXEC '")
				+ saveRexxScript(logIntf, rexxScript, tsoCommand, allocationCmdList, isMultiProcess, isFirstOne, debug)
				+ "'";

		// Temporary file named ispfinput...xml in dir; a null dir uses the default temporary
		// directory.
		File xml = File.createTempFile(PREFIX_ISPFINPUT, EXTENSION_XML, dir);

		String lines = getXmlString(service, session, command);

		logIntf.debug("ISPF Gateway Input XML file=");
		logIntf.debug(lines);
		logIntf.debug("----");
		FileOutputStream fos = new FileOutputStream(xml);
		// Bytes use the platform default charset.
		fos.write(lines.getBytes());
		fos.flush();
		fos.close();

		return xml;
	}

	private static String saveRexxScript(ILoggingInterface logIntf, String rexxScript, String command,
			List<? extends Object> allocationCmdList, boolean isMultiProcess, boolean isFirstOne, boolean debug)
			throws Exception {
		List<String> content = getRexxContent(command, allocationCmdList, isMultiProcess, isFirstOne, debug);
		String lines = "";
		for (String line : content) {
			lines += line + "\n";
		}

		logIntf.debug("isMultiProcess=" + isMultiProcess + " isFirstOne=" + isFirstOne);
		logIntf.debug("REXX script=");
		logIntf.debug(lines);
		logIntf.debug("----");

		// Off z/OS nothing is written, yet the returned name is still placed in the EXEC command.
		if (Z_OS.equals(System.getProperty(OS_NAME))) {
			saveLines(logIntf, rexxScript, content);
		}

		return rexxScript;
	}

	/**
	 * Null and temporary (&&) names are returned as they are; any other name is wrapped in
	 * apostrophes, so "A.B" becomes "'A.B'".
	 */
	private static String buildSingleQuotedDsName(String dsname) {
		if (null == dsname || dsname.startsWith(TWO_AMPERSANDS)) {
			return dsname;
		} else {
			return APOSTROPHE + dsname + APOSTROPHE;
		}
	}

	/**
	 * Writes one variable-length record per line, encoded in the platform default encoding. A
	 * ZFileException raised before any line is written is retried after 100 ms; once a line has
	 * been written, failures are rethrown. For && names the file is flushed but not closed, and
	 * the open ZFile is returned.
	 */
	private static ZFile saveLines(ILoggingInterface logIntf, String dsname, List<String> lines) throws Exception {
		String output = TWO_SLASHES + buildSingleQuotedDsName(dsname);
		boolean haveWritten = false;
		int tryCount = 0;
		ZFile zFileOut = null;
		while (true) {
			try {
				zFileOut = new ZFile(output, "wb,type=record,recfm=vb,lrecl=255,noseek");
				for (String line : lines) {
					byte[] b = line.getBytes(ZUtil.getDefaultPlatformEncoding());
					zFileOut.write(b, 0, b.length);
					haveWritten = true;
				}
				zFileOut.flush();
				if (!dsname.startsWith(TWO_AMPERSANDS)) {
					zFileOut.close();
				}
				break;
			} catch (ZFileException e) {
				// The check runs before the increment, so attempts with tryCount 0 through 9 retry
				// and the eleventh failure is rethrown.
				if (!haveWritten && tryCount++ < 10) {
					logIntf.debug("Caught exception " + e.getMessage()
							+ " while trying to write REXX script, waiting 100ms and trying again");
					Thread.sleep(100);
				} else {
					throw e;
				}
			}
		}
		return zFileOut;
	}

	private static String getXmlString(String service, String session, String command)
			throws TransformerConfigurationException, TransformerFactoryConfigurationError,
			TransformerException, UnsupportedEncodingException, ParserConfigurationException {
		return "<?xml version=\"1.0\"?>\n" + "<ISPF-INPUT>\n" + "<SERVICE-REQUEST>\n" + "<service>" + service
				+ "</service>\n" + "<session>" + session + "</session>\n" + "<command>" + command + "</command>\n"
				+ "</SERVICE-REQUEST>\n" + "</ISPF-INPUT>\n";
	}

	private static List<String> splitLine(String line) {
		List<String> l = new ArrayList<String>(DEFAULT_SIZE);
		return splitLine(l, line);
	}

	/**
	 * Splits a long REXX line into continued pieces, each ending in "||," and recursing on the
	 * remainder. A double quote toggles inString, so a split inside a string literal closes the
	 * literal before "||," and reopens it on the remainder. Example: 300 characters without quotes
	 * gives 251 characters plus "||," (254), then the 49-character rest unchanged.
	 */
	private static List<String> splitLine(List<String> l, String line) {
		if (line == null) {
			return l;
		}
		if (line.length() < MAX_CHARS) {
			l.add(line);
			return l;
		}
		StringBuffer sb = new StringBuffer(line);
		boolean inString = false;
		int length = line.length();
		int counter = 0;
		for (int i = 0; i < length; i++) {
			char c = sb.charAt(i);
			counter++;
			// counter reaches 252 at i = 251, so each piece keeps 251 characters before its 3- or
			// 4-character suffix.
			if (counter > MAX_CHARS - 4) {
				String s = sb.substring(0, i);
				String s2 = sb.substring(i);
				if (inString) {
					// The split character is the quote that ends the literal, so it is moved onto
					// this piece and dropped from the remainder, which then starts outside the
					// string.
					if (c == '\"') {
						s += "\"||,";
						s2 = s2.substring(1);
					} else {
						s += "\"||,";
						s2 = "\"" + s2;
					}
				} else {
					s += "||,";
				}
				l.add(s);
				return splitLine(l, s2);
			}
			if (c == '\"') {
				inString = !inString;
			}
		}
		return l;
	}

	/**
	 * Null lines are skipped; lines up to MAX_CHARS are kept whole.
	 */
	private static void addLine(List<String> list, String line) {
		if (line != null) {
			if (line.length() > MAX_CHARS) {
				List<String> lines = splitLine(line);
				for (String aline : lines) {
					list.add(aline);
				}
			} else {
				list.add(line);
			}
		}
	}

	/**
	 * Produces the script in order: header and failure trap, a free for every DD, one allocation
	 * block per entry, the command, and an exit section that prints the return code and frees
	 * every DD again. Freeing first clears leftover allocations of the same names. Of the four
	 * allocation forms, the first that applies is used.
	 */
	private static List<String> getRexxContent(String command, List<? extends Object> allocationCmdList,
			boolean isMultiProcess, boolean isFirstOne, boolean debug) {
		List<String> l = new ArrayList<String>(DEFAULT_SIZE);

		addLine(l, "/* REXX */");
		// A failure condition jumps to the failure: label, so the return code is still printed and
		// the DDs freed.
		addLine(l, "signal on failure");
		if (debug) {
			addLine(l, "trace i");
		}

		/*
		 * First, free all DD names that are about to be allocated.
		 */

		for (Object o : allocationCmdList) {
			AllocInfo s = getAllocInfo(o);
			if (s.getDdName() != null) {
				addLine(l, String.format(REXX_DYFREE, s.getDdName()));
			}
		}

		/*
		 * Allocate each DD name and write the contents of any instream
		 * datasets to their DD names.
		 */
		for (Object o : allocationCmdList) {
			AllocInfo s = getAllocInfo(o);
			// Allocates with the new command, sets stem dd.0 to the line count and dd.1 to dd.n to
			// the lines, then EXECIO writes the stem to the DD. Apostrophes are doubled for the
			// quoted literal, so line A'B for SYSIN gives SYSIN.1 = 'A''B'.
			if (s.getInstreamData() != null) {
				String dd = s.getDdName();
				addLine(l, " ");
				addLine(l, "rc = BPXWDYN(\"" + s.getNewCommand() + "\")");
				addLine(l, "if rc \\= 0 then do");
				addLine(l, "  " + String.format(MSG_FAILED, dd));
				addLine(l, "  call exit 24");
				addLine(l, "end");
				// Index value zero holds the number of lines
				addLine(l, dd + ".0 = " + s.getInstreamData().length);
				for (int i = 0; i < s.getInstreamData().length; i++) {
					// Make sure each line fits within 80 characters
					if (s.getInstreamData()[i].length() > INSTREAM_CHAR_LIMIT) {
						throw new IllegalArgumentException(MSG_TOOLONG);
					}
					addLine(l, String.format(REXX_INLINE, dd, i + 1, (s.getInstreamData()[i].replace("'", "''"))));
				}
				addLine(l, String.format(REXX_EXECIO, dd));
				continue;
			}
			// With no data set name or a temporary && name, the new command alone allocates.
			if (s.getDataSetName() == null || s.getDataSetName().startsWith("&&")) {
				addLine(l, " ");
				addLine(l, "rc = BPXWDYN(\"" + s.getNewCommand() + "\")");
				addLine(l, "if rc \\= 0 then do");
				addLine(l, "  " + String.format(MSG_FAILED, s.getDdName()));
				addLine(l, "  call exit 24");
				addLine(l, "end");
				continue;
			}
			// When the shared and new commands are identical, a single call is enough.
			if (s.getShrCommand() != null && s.getShrCommand().equals(s.getNewCommand())) {
				addLine(l, " ");
				addLine(l, "rc = BPXWDYN(\"" + s.getShrCommand() + "\")");
				addLine(l, "if rc \\= 0 then do");
				addLine(l, "  " + String.format(MSG_FAILED, s.getDdName()));
				addLine(l, "  call exit 24");
				addLine(l, "end");
				continue;
			}
			// Otherwise the choice between shared and new allocation is made when the script runs,
			// in allocateDataset.
			addLine(l, " ");
			addLine(l, "dd  = \"" + s.getDdName() + "\"");
			addLine(l, "dsn = \"" + s.getDataSetName() + "\"");
			addLine(l, "shr = \"" + s.getShrCommand() + "\"");
			addLine(l, "new = \"" + s.getNewCommand() + "\"");
			addLine(l, "if \\allocateDataset(dd,dsn,shr,new) then do");
			addLine(l, "  say 'allocation failed: dd='||dd");
			addLine(l, "  call exit 24");
			addLine(l, "end");
		}
		addLine(l, " ");
		// The command is quoted so REXX passes it to the host environment.
		addLine(l, "\"" + command + "\"");

		// exit: takes the first word of its argument as rc and falls through into failure:, so
		// both a normal end and a trapped failure print the marker and free the DDs.
		addLine(l, "call exit rc");

		addLine(l, " ");
		addLine(l, "exit:");
		addLine(l, "arg rc .");

		addLine(l, "failure:");

		addLine(l, "say \"" + JAZZ_TRANSLATOR_RETURN_CODE + " =\" rc");

		for (Object o : allocationCmdList) {
			AllocInfo s = getAllocInfo(o);
			if (s.getDdName() != null) {
				addLine(l, String.format(REXX_DYFREE, s.getDdName()));
			}
		}

		addLine(l, "exit rc");
		addLine(l, " ");
		// Tries up to 5 times. If LISTDSI finds the data set, it is allocated shared. If not, the
		// new command creates it and the DD is freed at once, leaving alloc nonzero, so the next
		// pass finds it and allocates it shared. Each failed pass sleeps 1 second; the result is 1
		// only if alloc ended at 0.
		addLine(l, "allocateDataset: procedure");
		addLine(l, "parse arg dd,dsn,shr,new");
		addLine(l, "alloc = -1");
		addLine(l, " ");
		addLine(l, "do 5 while alloc \\= 0");
		addLine(l, "  status = listdsi(\"'\"||dsn||\"'\")");
		addLine(l, "  ");
		addLine(l, "  if status = 0 then do");
		addLine(l, "    alloc = BPXWDYN(shr)");
		addLine(l, "  end");
		addLine(l, "  else do");
		addLine(l, "    call BPXWDYN new");
		addLine(l, "    if result = 0 then do");
		addLine(l, "      call BPXWDYN \"free dd(\"||dd||\")\"");
		addLine(l, "    end");
		addLine(l, "  end");
		addLine(l, "  ");
		addLine(l, "  if alloc \\= 0 then do");
		addLine(l, "    say 'allocation failed: dd='||dd||', rc='||alloc");
		addLine(l, "    address syscall sleep 1");
		addLine(l, "  end");
		addLine(l, "end");
		addLine(l, " ");
		addLine(l, "return (alloc = 0)");

		return l;
	}

	/**
	 * A String[] holds the DD name at index 0, the allocation command at 1 and any further
	 * elements as instream lines; an empty array yields all nulls. Null or any other type throws
	 * IllegalArgumentException.
	 */
	private static AllocInfo getAllocInfo(Object obj) {
		if (obj == null) {
			throw new IllegalArgumentException();
		}
		if (obj instanceof AllocInfo) {
			return (AllocInfo) obj;
		} else if (obj instanceof String[]) {
			String s[] = (String[])obj;
			String dd = null;
			String cmd = null;
			String[] instream = null;
			if (s.length > 0) {
				dd = s[0];
			}
			if (s.length > 1) {
				cmd = s[1];
			}
			if (s.length > 2) {
				instream = Arrays.copyOfRange(s, 2, s.length);
			}
			return new AllocInfo(dd, null, cmd, null, instream);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Starts at 8 and looks for the marker only after a line containing <ISPF> or <TSO>. A line
	 * such as "  JAZZ_TRANSLATOR_RETURN_CODE = 4" yields 4. Scanning stops at the first marker
	 * line. A non-integer value is rethrown unless debug is set, in which case 8 is kept.
	 */
	public static int getTranslatorReturnCode(File f, boolean debug) throws IOException {
		int rc = 8;
		BufferedReader reader = new BufferedReader(new FileReader(f), 1024);
		try {
			boolean ispf = false;
			String s;
			while ((s = reader.readLine()) != null) {
				if (!ispf && (s.indexOf("<ISPF>") >= 0 || s.indexOf("<TSO>") >= 0)) {
					ispf = true;
					continue;
				} else if (ispf) {
					if (s.indexOf(" " + JAZZ_TRANSLATOR_RETURN_CODE) >= 0) {
						Pattern p = Pattern.compile("^\\s+" + JAZZ_TRANSLATOR_RETURN_CODE + " = (.*)");
						Matcher m = p.matcher(s);
						if (m.matches()) {
							if (m.groupCount() > 0) {
								try {
									rc = Integer.parseInt(m.group(1));
								} catch (NumberFormatException e) {
									// If debug, eat number format exceptions, otherwise rethrow the exception
									if (!debug) {
										throw e;
									}
								}
							}
						}
						break;
					} else if (!ispf && (s.indexOf("</ISPF>") >= 0 || s.indexOf("</TSO>") >= 0)) {
						ispf = false;
						break;
					}
				}
			}
		} finally {
			// A failure to close is printed, not thrown, so the parsed code is still returned.
			try {
				reader.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return rc;
	}

}
