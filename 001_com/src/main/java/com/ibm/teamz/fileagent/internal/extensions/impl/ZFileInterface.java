/*
 * Reads and writes one z/OS data set or partitioned data set member, named by a DataSetLocation,
 * through the JZOS ZFile API and allocation commands run by JzosUtility.executeCommand. Text
 * check-out goes through getEncodedContents. It opens the member in text mode, optionally applies
 * pseudo SO/SI conversion, decodes with the local encoding, wraps the reader in new line checks
 * chosen by record format, drops the final line separator and re-encodes to the server encoding.
 * Writes go through updateMemberContents, which allocates a temporary DD when none is supplied,
 * writes text or record-sized binary chunks, frees the DD and then refreshes the member's ISPF
 * statistics. Members with undefined record format travel as XMIT data sets handled by
 * ZosBinaryConverter. The static DD name counters, SO/SI code page set and new line byte cache are
 * shared by all instances and only changed inside synchronized static methods.
 */
package com.ibm.teamz.fileagent.internal.extensions.impl;

import com.ibm.jzos.PdsDirectory;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;
import com.ibm.team.enterprise.scmee.common.EEZFileException;
import com.ibm.team.enterprise.scmee.common.SCMEELoadTracing;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.repository.common.utils.ContentLineDelimiterError;
import com.ibm.team.repository.common.utils.ReaderToInputStream;
import com.ibm.teamz.build.ant.jni.ISPFStatistics;
import com.ibm.teamz.build.ant.zos.exceptions.UndefinedRecordFormatException;
import com.ibm.teamz.dsdef.common.model.IDataSetDefinition;
import com.ibm.teamz.fileagent.PDSUtility;
import com.ibm.teamz.fileagent.importz.PDSInfo;
import com.ibm.teamz.fileagent.importz.PDSManager;
import com.ibm.teamz.fileagent.importz.PDSManagerException;
import com.ibm.teamz.fileagent.internal.binary.BinaryConverterException;
import com.ibm.teamz.fileagent.internal.binary.zos.ZosBinaryConverter;
import com.ibm.teamz.fileagent.internal.jzos.FileAgentJZOSException;
import com.ibm.teamz.fileagent.internal.jzos.JzosUtility;
import com.ibm.teamz.fileagent.internal.logging.LogUtility;
import com.ibm.teamz.fileagent.internal.messages.Messages;
import com.ibm.teamz.fileagent.internal.utility.ReaderToInputStreamEE;
import com.ibm.teamz.mapping.agent.AgentMapping;
import com.ibm.teamz.mapping.agent.MappingException;
import com.ibm.teamz.mapping.api.MappingValidation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * Each instance is bound to the single location passed at construction; createZFileInterface
 * returns a SimulatedZFileInterface instead when the scmee.simulate property is set, and the
 * protected methods are the points such a subclass can override.
 */
public class ZFileInterface {

	private static Log LOG = LogFactory.getLog(ZFileInterface.class);

	/**
	 * Only the presence of the property matters, and it is read once when the class loads; when
	 * set, SOSIConversionNeeded answers false for every encoding, so getEncodedContents never
	 * wraps the stream for SO/SI.
	 */
	private static final boolean SOSI_CONVERSION_DISABLED = System.getProperty("scmee.sosi.conversion.disabled") != null; //$NON-NLS-1$
	/*
	 * If this system property is set, malformed input and unmappable characters are replaced
	 * during decoding instead of being reported as errors.
	 */
	private static final boolean CODING_ERROR_REPORT_DISABLED = System.getProperty("scmee.coding.error.report.disabled") != null; //$NON-NLS-1$
	
	/* If this system property is set, the last line separator is kept on check-in */
	private static final boolean REMOVE_LAST_NL_DURING_CHECKIN_DISABLED = System.getProperty("scmee.remove.last.nl.disabled") != null; //$NON-NLS-1$

	/**
	 * Shared by every instance and advanced only inside the synchronized getUniqueDDName4Remove
	 * and getUniqueDDName4Update, so two threads never draw the same number before the counter
	 * wraps.
	 */
	private static int ddName4RemoveCount = 0;
	private static int ddName4UpdateCount = 0;

	/**
	 * Code page names that always get SO/SI handling; SOSIConversionNeeded turns them into
	 * canonical charset names on first use and skips any that this VM does not support.
	 */
	private static final List<String> predefinedDBCScodepages = new ArrayList(
			Arrays.asList(
					"x-IBM930", "x-IBM933", "x-IBM935", "x-IBM937", "x-IBM939", "x-IBM1364", "x-IBM1371", "x-IBM1388", "x-IBM1390", "x-IBM1399"
	)); //$NON-NLS-1$
	/**
	 * Stays null until the first SOSIConversionNeeded call, which fills it with canonical names
	 * from the list above plus those in the SOSICP environment variable; it is never rebuilt
	 * afterwards.
	 */
	private static Set<String> codePage4ExtraSOSIProcessing = null;

	/**
	 * Sentinel record length: wherever a buffer size of 0 is seen, an 8192-byte buffer is used
	 * instead.
	 */
	private static final int BUFFER_SIZE_UNDEFINED = 0;
	/**
	 * ZFile open modes: with "type=record" each read or write moves one record, so the binary
	 * writers size their chunks to the logical record length; the XMIT mode forces fixed blocked
	 * 80-byte records in 3120-byte blocks.
	 */
	private static final String WRITE_BINARY_FILE_OPTIONS = "wb,type=record,noseek";
	private static final String WRITE_TEXT_FILE_OPTIONS = "wt";
	private static final String WRITE_XMIT_FILE_OPTIONS = "wb,type=record,recfm=fb,lrecl=80,blksize=3120,noseek";
	private static final String READ_BINARY_FILE_OPTIONS = "rb,type=record,noseek";
	private static final String READ_TEXT_FILE_OPTIONS = "rt";
	private static final String READ_ONLY_FILE_OPTIONS = "r";

	/**
	 * A char rather than a byte because it is compared against decoded text; both the fixed-format
	 * checker and the trailing-separator remover use it.
	 */
	private static final char LINE_SEPARATOR = '\n'; //$NON-NLS-1$

	/**
	 * The reference is final but the object is not: adaptMemberNameIfNecessary may change its
	 * member name in place, and the caller that passed it in sees that change too.
	 */
	private final DataSetLocation fullPath;
	private SCMEELoadTracing loadTracing = null;

	public ZFileInterface(DataSetLocation fullPath, SCMEELoadTracing lt) throws FileSystemException {
		// Validation happens before any field is set, so an invalid member or data set name means
		// no instance is created.
		validate(fullPath);
		this.fullPath = fullPath;
		loadTracing = lt;
		// When ZLANG contains 1142 or 277, the member name is rewritten by convertMemberName; this
		// runs after validate, so validation sees the name as it was given.
		String zLang = System.getenv("ZLANG");
		if (zLang != null && zLang.length()>0 && (zLang.contains("1142") || zLang.contains("277")) ) {
			adaptMemberNameIfNecessary();
		}
	}

	/**
	 * @param location
	 * @throws FileSystemException
	 */
	private static int validate(DataSetLocation location) throws FileSystemException {
		// TODO: handle accented characters

		MappingValidation valider = new MappingValidation();
		// FIXME: add user setting for code variants
		String codeVariants = null;
		// A positive code from a MappingValidation check is treated as a failure; result keeps the
		// last code checked, which is also the return value, and the constructor ignores it.
		int result;

		if (location.getMember() != null) {
			// collect up to two validation messages (member name and data set name)
			String messages[] = new String[2];
			// i counts failed checks; both names are checked before anything is thrown, so one
			// exception can report both problems.
			int i = 0;
			result = valider.isValidMemberName(location.getMember(), codeVariants);
			if (result > 0) {
				messages[i++] = valider.getMemberErrorMessage(result);
			}

			result = valider.isValidDSName(location.getDatasetName(), codeVariants);

			if (result > 0) {
				messages[i++] = valider.getDSNameErrorMessage(result);
			}
			
			
			// Example: a bad member name with a good data set name gives i == 1 and only the
			// member message; if both are bad, the two messages are joined with " & ".
			if (i==1) {
				throw new FileSystemException(NLS.bind(Messages.ZFileInterface_2, location.toOSString(), messages[0]));
			} else if (i==2) {
				throw new FileSystemException(NLS.bind(Messages.ZFileInterface_2, location.toOSString(), messages[0] + " & "+messages[1]));
			}
			// else: 0 ==> no problem

		} else {
			// Without a member only the data set name is checked, and a failure throws at once.
			result = valider.isValidDSName(location.getDatasetName(), codeVariants);

			if (result > 0) {
				throw new FileSystemException(NLS.bind(Messages.ZFileInterface_2, location.toOSString(), valider.getDSNameErrorMessage(result)));
			}
		}


		return result;

	}

	/**
	 * Fix the member name if not match the zLang requirement
	 */
	private void adaptMemberNameIfNecessary(){
		// Only a non-empty member name is looked at, and setMember is called only when
		// convertMemberName actually changed a character.
		String memberName = fullPath.getMember();
		if (memberName != null && memberName.length()>0) {
			String newName = convertMemberName(memberName);
			if (!newName.equals(memberName)) {
				fullPath.setMember(newName);
			}
		}
	}

	/**
	 * U+00D8 to U+0040   Latin Capital Letter O with Stroke to Commercial At
	 * U+00C6 to U+0023   Latin Capital Letter AE to Number Sign
	 * U+00C5 to U+0024   Latin Capital Letter a With Ring Above to Dollar Sign
	 * @param memberName
	 * @return
	 */
	private static String convertMemberName(String memberName) {
		// Each replace works on the result of the previous one; no replacement character is itself
		// a source character, so the order does not change the result, and a name without those
		// letters comes back equal.
		String correctedMemberName = memberName.replace( (char) 0x00D8, (char) 0x0040);
		correctedMemberName = correctedMemberName.replace( (char) 0x00C6, (char) 0x0023);
		correctedMemberName = correctedMemberName.replace( (char) 0x00C5, (char) 0x0024);
		return correctedMemberName;
	}

	/**
	 * @throws ZFileException
	 */
	public boolean exists() throws ZFileException {

		// Existence is tested by opening the quoted name read-only; any ZFileException on open,
		// whatever its cause, is reported as false.
		String quotePDSName = ZFileInterface.getQuotedName(getFullName());
		boolean isExist = false;
		
		ZFile f = null;
		try {
			f = new ZFile(quotePDSName, READ_ONLY_FILE_OPTIONS);
			isExist = true;
		} catch (ZFileException e) {
			return isExist;
		} finally {
			// The probe handle is closed in every case, so the check leaves nothing open.
			if (f!=null) {
				f.close();
			}
		}
		return isExist;
	}

	public boolean isPDS() {
		// Decided from the name text alone, with no I/O: "A.B" gives true and "A.B(C)" gives
		// false, whatever the data set's organisation.
		String path = getFullName();
		int index = path.lastIndexOf("(");
		if (index >= 0) {
			return false;
		}
		return true;
	}

	public boolean isMember() {
		// The exact opposite of isPDS, also taken from the presence of "(" in the full name;
		// getMemberStatistics relies on it.
		String path = getFullName();
		int index = path.lastIndexOf("(");
		if (index >= 0) {
			return true;
		}
		return false;

	}

	/**
	 * <p>
	 * Returns the timestamp (in milliseconds) of the last modification of this file, taken from the ISPF statistics.
	 * </p>
	 *
	 * @return the timestamp of the last modification of this file or 0 if it is not available
	 **/
	public long getModificationStamp() throws IOException {
		// Returns 0 when there are no statistics, which covers every non-member location and any
		// failure while reading them.
		IISPFStatistics sta = getMemberStatistics();
		if (sta != null) {
			Date date = sta.getModificationDate();
			if (date != null) {
				return date.getTime();
			}
		}
		return 0L;
	}

	public void setModificationStamp(long timestamp) throws UnsupportedEncodingException, IOException {

		// When statistics cannot be obtained the call does nothing; otherwise the new dates are
		// written back by save.
		IISPFStatistics stats = getMemberStatistics();

		if (stats != null) {
			stats.setModificationDate(new Date(timestamp));
			// the creation date must not be after the modification date
			if (stats.getCreationDate().after(stats.getModificationDate())) {
				stats.setCreationDate(stats.getModificationDate());
			}

			stats.save();
		}
	}

	/**
	 * Return the current number of lines in the member.
	 *
	 * @return in case of error, return '-1'.
	 * @throws IOException
	 */
	public int getCurrentNumberOfLines() throws IOException {

		// -1 covers both a non-member location and a failure to read the statistics, since
		// getMemberStatistics returns null for both.
		IISPFStatistics sta = getMemberStatistics();
		return sta == null ? -1 : sta.getCurrentLines();
	}

	/**
	 * Return the initial number of lines in the member.
	 *
	 * @return in case of error, return '-1'.
	 * @throws IOException
	 */
	public int getInitialNumberOfLines() throws IOException {

		// Same -1 rule as getCurrentNumberOfLines; the initial count is the one updateStatistics
		// keeps across rewrites of an existing member.
		IISPFStatistics sta = getMemberStatistics();
		return sta == null ? -1 : sta.getInitialLines();
	}

	/**
	 * Get the member name only
	 *
	 * @return
	 */
	public String getName() {
		return fullPath.getName();
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Return an inputStream of a client encoded text content.
	 */
	public InputStream getEncodedContents(String localEncoding, String serverEncoding) throws ZFileException, UnsupportedEncodingException {

		// Stays null unless a new line checker wraps the reader; it then falls back to the plain
		// decoding reader.
		Reader readerToConvert = null;

		Reader reader = null;

		// The same quoted name is used for the text open and the fixed-format record count, and
		// getBinaryContents builds it the same way for the variable-format scan.
		String member = JzosUtility.getSlashSlashQuotedDSN(fullPath.toOSString());

		// With REPORT, bytes that are malformed or unmappable in the local encoding make a later
		// read throw a CharacterCodingException instead of producing replacement characters; the
		// disabling property switches both actions to REPLACE.
		CharsetDecoder decoder  = Charset.forName(localEncoding).newDecoder()
				.onMalformedInput(CODING_ERROR_REPORT_DISABLED ? CodingErrorAction.REPLACE : CodingErrorAction.REPORT)
				.onUnmappableCharacter(CODING_ERROR_REPORT_DISABLED ? CodingErrorAction.REPLACE : CodingErrorAction.REPORT);
		
		StringBuffer debugMsg = new StringBuffer(" getEncodedContents for member: ");
		// The finally block logs the assembled message even when opening the member fails, so the
		// debug log shows which step was reached.
		try {
			debugMsg .append(member);debugMsg .append(" locally encoded in: ");debugMsg .append(localEncoding);debugMsg .append(" to server encoding: ");debugMsg .append(serverEncoding);

			// Pseudo SO/SI conversion works on the raw bytes, so it sits between the ZFile stream
			// and the decoder.
			if (! ZFileInterface.SOSIConversionNeeded(localEncoding)){
				reader = new InputStreamReader(getInputStream(member,READ_TEXT_FILE_OPTIONS), decoder);
			} else {
				debugMsg .append(" with SO/SI conversion");
				reader = new InputStreamReader(new ConvertToPseudoSOSIInputStream(getInputStream(member,READ_TEXT_FILE_OPTIONS)), decoder);
			}
			
			if (isNewLineCheckingWanted()) {
				String recfm = null;
				// A failure to read the parent data set's characteristics is only logged; recfm
				// then stays null and the content is returned without new line checking.
				try {
					PDSInfo info = getPDSInfo();

					recfm = info.getRecfm();
				} catch (PDSManagerException e) {
					LogUtility.logWarn(LOG,e,"ZFileInterface.getEncodedContents: Unable to check New Line character due to PDS characteristics failed: ",e.getMessage());
				}

				if (recfm != null) {
					// fixed record format:
					if (recfm.toLowerCase().startsWith("f")) {
						// Fixed format: the check allows at most one separator per record,
						// comparing at end of stream against the count from getNumberOfLine.
						// Example: 10 records with 11 separators fail; a count of -1 skips the
						// check.
						debugMsg .append(" with checking New Line (for fixed record format)");
						readerToConvert = getWrapperInputStream(reader, getNumberOfLine(member), LINE_SEPARATOR, getFullName());
					} else if (recfm.toLowerCase().startsWith("v")) {
						debugMsg .append(" with checking New Line (for variable record format)");
						// Variable format: a second, binary open of the member is scanned for any
						// byte that decodes to a new line in the local encoding, before the first
						// character is delivered.
						Set<Byte> NLbytes = checkNLbytesFor(localEncoding);
						readerToConvert = getWrapperInputStream(reader, getBinaryContents(), NLbytes, getFullName());
					}
				}
			}

			// Reached for other record formats such as undefined, when checking is off, or when
			// recfm could not be read.
			if (readerToConvert==null) {
				readerToConvert = reader;
			}
		} finally {
			LogUtility.logDebug(LOG, null, debugMsg .toString());
		}

		
		// unless disabled, drop the last line separator
		if (!REMOVE_LAST_NL_DURING_CHECKIN_DISABLED) {
			// Applied last so the checkers still count the final separator; for example "A\nB\n"
			// is delivered as "A\nB".
			readerToConvert = getRemoveLastNLInputStreamReader(readerToConvert, LINE_SEPARATOR);
		}
		
		
		// Characters are encoded into serverEncoding as the caller reads, so decoding and check
		// errors surface from the caller's read calls, not from this method.
		return new ReaderToInputStream(readerToConvert , serverEncoding);
	}

	/**
	 * @param wrapped
	 * @return
	 */
	protected Reader getRemoveLastNLInputStreamReader(Reader wrapped, char lineSeparator) {
		// Protected so a subclass can supply a different trailing-separator reader.
		return new RemoveLastNLInputStreamReader(wrapped, lineSeparator);
	}



	/**
	 * Remove the last Line Separator character of the content.
	 */
	private class RemoveLastNLInputStreamReader extends Reader{
		private Reader wrapped;
		private char lineSeparator;
		/**
		 * Holds the character fetched ahead, or -1 once the end was seen; it is only meaningful
		 * while isPendingInt is true, and the single-char and bulk reads share it.
		 */
		private int pendingInt;
		private boolean isPendingInt = false;
		
		private RemoveLastNLInputStreamReader(Reader wrapped, char lineSeparator) {
			super(wrapped);
		
			this.wrapped = wrapped;	
			this.lineSeparator = lineSeparator;
		}
		

		@Override
		public void close() throws IOException {
			if(wrapped!=null) {
				// Clearing the field before closing makes a second close a no-op.
				Reader in = wrapped;wrapped=null;in.close();
			}
		}

		@Override
		public void mark(int readAheadLimit) throws IOException {
			wrapped.mark(readAheadLimit);
		}

		@Override
		public boolean markSupported() {
			return wrapped.markSupported();
		}

		@Override
		public int read() throws IOException {
			int ret;
			if (isPendingInt) {
				isPendingInt=false;
				ret = pendingInt;
			} else {
				ret = wrapped.read();
			}
			
			if (ret==-1) {
				return -1;
			}
			
			// A separator is returned only after confirming more input follows; the fetched
			// character is kept for the next call.
			if (ret==lineSeparator) {
				// let's read again to see if it is the last lines
				pendingInt = wrapped.read();
				if (pendingInt==-1) {
					// last line 
					return -1;
				} else {
					isPendingInt=true;
				}
			}
			
			return ret;
		}

		@Override
		public int read(char[] cbuf) throws IOException {
			return read(cbuf, 0, cbuf.length);
		}

		/**
		 * Fills the buffer from a pending character first, then from the wrapped reader; if the
		 * chunk ends in a separator one more character is fetched, and if there is none the
		 * separator is cut off. Example: remaining input "AB\n" with length 8 returns 2 ("AB"),
		 * and the next call sees the stored -1 and returns -1.
		 */
		@Override
		public int read(char[] cbuf, int offset, int length) throws IOException {
			int offset2 = offset, length2 = length;
			int ret = 0, ret2 = 0;
			
			// the last char we had pushed back
			if (isPendingInt) {
				isPendingInt=false;
				// A stored -1 means the end was already reached during a look-ahead.
				if (pendingInt == -1) {
					// nothing more
					return -1;
				}
				cbuf[offset] = (char) pendingInt;
				offset2 = offset+1; length2 = length -1;
				ret = 1;
			}
			
			if (length2 > 0) {
				ret2 = wrapped.read(cbuf, offset2, length2);
				
				// Example: a pending 'X' was placed in the buffer and the wrapped reader is now
				// empty, so 1 is returned and -1 is stored so the following call ends the stream.
				if (ret2 == -1) {
					if (ret == 1) {
						// last push back buffer
						isPendingInt = true;
						pendingInt = -1;
						return ret;
					} else {
						return -1;
					}
				}
				
				// else check the last before returning
				if (cbuf[offset2+ret2-1] == lineSeparator) {
					// read one more character - push back
					isPendingInt = true;
					// The look-ahead stays pending even when it is -1, so the next call reports
					// the end without touching the wrapped reader.
					pendingInt = wrapped.read();
					if (pendingInt == -1) {
						//removing last character as it is a line separator character and we try to read beyond it
						ret2 = ret2-1;
					}
				}
				ret = ret + ret2;
			}
			return ret;
		}

		/**
		 * Goes through the array read so the trailing-separator rule also applies to CharBuffer
		 * callers; a temporary array of target.remaining() chars is allocated per call.
		 */
		@Override
		public int read(CharBuffer target) throws IOException {
			int len = target.remaining();
			char cbuf[] = new char[len];
			int n = read(cbuf, 0, len);
			if (n > 0)
				target.put(cbuf, 0, n);
			return n;
		}

		@Override
		public boolean ready() throws IOException {
			return wrapped.ready();
		}

		@Override
		public void reset() throws IOException {
				wrapped.reset();
		}

		@Override
		public long skip(long n) throws IOException {
			return wrapped.skip(n);
		}
		
	}

	






	// /////////////////////////////////////////////////////////////////////////////

	// fixed record format: fail when more line separators than records are read
	private Reader getWrapperInputStream(Reader wrapped, long numberOfLines, char lineSeparator,String name) {
		// A count of -1 from getNumberOfLine means the records could not be counted, so the reader
		// is returned unwrapped.
		if (numberOfLines == -1){
			return wrapped;
		}
		return new NLVerifyFixedRecfmInputStreamReader(wrapped, numberOfLines, lineSeparator,name);
	}

	/**
	 * Counts separators in everything read through any read variant and, each time the wrapped
	 * reader reports the end, compares the total with the member's record count in verify.
	 */
	private class NLVerifyFixedRecfmInputStreamReader extends Reader{
		private long numberOfLines;
		private char lineSeparator;
		private long sepCount;
		private String name;
		private Reader wrapped;

		private NLVerifyFixedRecfmInputStreamReader(Reader wrapped, long numberOfLines, char lineSeparator, String name) {
			super(wrapped);
			this.wrapped = wrapped;
			this.numberOfLines = numberOfLines;
			this.lineSeparator = lineSeparator;
			sepCount = 0;
			this.name = name;
		}


		@Override
		public void close() throws IOException {
			if(wrapped!=null) {
				Reader in = wrapped;wrapped=null;in.close();
			}
		}

		@Override
		public void mark(int readAheadLimit) throws IOException {
			wrapped.mark(readAheadLimit);
		}

		@Override
		public boolean markSupported() {
			return wrapped.markSupported();
		}

		@Override
		public int read() throws IOException {
			// Every separator returned by the single-char read adds to the running total.
			int ret = wrapped.read();
			if (ret == -1) {
				verify();
				return -1;
			}

			if ((char)ret == lineSeparator) {
				sepCount++;
			}
			return ret;
		}

		@Override
		public int read(char[] cbuf) throws IOException {
			int ret = wrapped.read(cbuf);
			if (ret == -1) {
				verify();
				return -1;
			}
			for (int m=0;m<ret;m++) {
				if (cbuf[m] == lineSeparator) {
					sepCount++;
				}
			}
			return ret;
		}

		@Override
		public int read(char[] cbuf, int offset, int length) throws IOException {
			int ret = wrapped.read(cbuf, offset, length);
			if (ret == -1) {
				verify();
				return -1;
			}

			// Only the ret characters just written, starting at offset, are scanned, so earlier
			// buffer content is not counted.
			for (int m=offset;m<offset+ret;m++) {
				if (cbuf[m] == lineSeparator) {
					sepCount++;
				}
			}

			return ret;
		}


		@Override
		public int read(CharBuffer target) throws IOException {
			// wrapped.read(target) advances the buffer position, so counting is done separately by
			// checkCharBuffer.
			int ret = wrapped.read(target);
			if (ret == -1) {
				verify();
				return -1;
			}

			checkCharBuffer(target, ret);
			return ret;
		}

		void checkCharBuffer(CharBuffer buf, int count) {
			// Saves the position, rewinds to index 0, counts separators among the first count
			// characters, then puts the position back so the buffer is left as the wrapped read
			// left it.
			int currentPos = buf.position();
			buf.rewind();

			for (int i=0;i < count;i++) {
				char read = buf.get();
				if (read == lineSeparator) {
					sepCount++;
				}
			}
			buf.position(currentPos);
		}


		@Override
		public boolean ready() throws IOException {
			return wrapped.ready();
		}

		@Override
		public void reset() throws IOException {
				wrapped.reset();
		}

		@Override
		public long skip(long n) throws IOException {
			return wrapped.skip(n);
		}

		private void verify() throws IOException {
			// Allowing equality lets each record end with one separator. Example: 5 records with 5
			// separators only log at debug level, while 6 separators log at info and throw
			// ContentLineDelimiterError.
			String msg = new StringBuilder("NLVerifyFixedRecfmInputStreamReader#verify() for file: ").append(name).append(" with: ").append(sepCount).append(" new lines character for: ").append(numberOfLines).append(" lines").toString();
			if (sepCount > numberOfLines) {
				LogUtility.logInfo(LOG, null, msg ,			NLS.bind(Messages.ZFileInterface_3, name));
				throw new ContentLineDelimiterError(NLS.bind(Messages.ZFileInterface_3, name));
			}
			LogUtility.logDebug(LOG, null, msg);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// variable record format: fail when a new line byte is found in the raw content
	private Reader getWrapperInputStream(Reader wrapped, InputStream inputStream, Set<Byte> aNLbytes, String name) {
		// The byte stream comes from getBinaryContents in getEncodedContents and is closed by the
		// reader's own scan.
		return new NLVerifyVariableRecfmInputStreamReader(wrapped, inputStream, aNLbytes, name);
	}

	/**
	 * Scans the member's raw bytes once, on the first read of any kind, before any character is
	 * delivered; a byte from the new line set aborts with ContentLineDelimiterError. Afterwards
	 * every call just delegates to the decoding reader.
	 */
	private class NLVerifyVariableRecfmInputStreamReader extends Reader{
		private Reader wrapped;
		private InputStream binaryStream;
		private Set<Byte> checkForNLbytes;
		/**
		 * Set at the start of checks, so the scan runs at most once even when it throws.
		 */
		private boolean alreadyChecked;
		private String name;

		private NLVerifyVariableRecfmInputStreamReader (Reader wrapped, InputStream inputStream, Set<Byte> aNLbytes, String name) {
			this.wrapped = wrapped;
			this.binaryStream = inputStream;
			this.checkForNLbytes = aNLbytes;
			alreadyChecked = false;
			this.name = name;
		}

		@Override
		public void close() throws IOException {
			// Only the decoding reader is closed here; the byte stream is closed by checks.
			wrapped.close();
		}

		@Override
		public void mark(int readAheadLimit) throws IOException {
			wrapped.mark(readAheadLimit);
		}

		@Override
		public boolean markSupported() {
			return wrapped.markSupported();
		}

		@Override
		public int read() throws IOException {
			if(!alreadyChecked) checks();
			return wrapped.read();
		}

		@Override
		public int read(char[] cbuf) throws IOException {
			if(!alreadyChecked) checks();
			return wrapped.read(cbuf);
		}

		@Override
		public int read(char[] cbuf, int offset, int length) throws IOException {
			if(!alreadyChecked) checks();
			return wrapped.read(cbuf, offset, length);
		}

		@Override
		public int read(CharBuffer target) throws IOException {
			if(!alreadyChecked) checks();
			return wrapped.read(target);
		}

		@Override
		public boolean ready() throws IOException {
			return wrapped.ready();
		}

		@Override
		public void reset() throws IOException {
			wrapped.reset();
		}

		@Override
		public long skip(long n) throws IOException {
			return wrapped.skip(n);
		}


		private void checks() throws IOException {
			// First statement of the scan, so no later read starts it again.
			alreadyChecked = true;
			int n = 0, m = 0;
			boolean ended = false;
			// Each chunk of up to 8192 bytes is compared byte by byte against every entry of the
			// new line set; an empty set means no byte ever matches.
			byte[] buffer = new byte[8192];
			try {
				while (-1 != (n = binaryStream.read(buffer))) {
					for (m = 0; m < n; m++) {
						for (byte b : checkForNLbytes) {
							if (buffer[m]==b) {
								throwAppropriateException();
							}
						}
					}
				}
				ended = true;
			} finally {
				// The byte stream is closed whatever happens; a close failure is rethrown only
				// when the scan completed, so it never replaces a ContentLineDelimiterError.
				try {
					InputStream in = binaryStream;
					binaryStream = null;
					in.close();
				} catch (IOException e) {
					if (ended)
						throw e;
				}
			}
		}


		private void throwAppropriateException() throws ContentLineDelimiterError {
			throw new ContentLineDelimiterError(NLS.bind(Messages.ZFileInterface_4, name));
		}
	}

	// to memoize all bytes value
	static byte[] AllBytes;
	static {
		// Every byte value once, position i holding (byte) i; checkNLbytesFor decodes the whole
		// table and maps each decoded character back to the byte at the same index.
		byte[] bytes = new byte[256];
		bytes[0] = 0;
		bytes[1] = 1;
		bytes[2] = 2;
		bytes[3] = 3;
		bytes[4] = 4;
		bytes[5] = 5;
		bytes[6] = 6;
		bytes[7] = 7;
		bytes[8] = 8;
		bytes[9] = 9;
		bytes[10] = 10;
		bytes[11] = 11;
		bytes[12] = 12;
		bytes[13] = 13;
		bytes[14] = 14;
		bytes[15] = 15;
		bytes[16] = 16;
		bytes[17] = 17;
		bytes[18] = 18;
		bytes[19] = 19;
		bytes[20] = 20;
		bytes[21] = 21;
		bytes[22] = 22;
		bytes[23] = 23;
		bytes[24] = 24;
		bytes[25] = 25;
		bytes[26] = 26;
		bytes[27] = 27;
		bytes[28] = 28;
		bytes[29] = 29;
		bytes[30] = 30;
		bytes[31] = 31;
		bytes[32] = 32;
		bytes[33] = 33;
		bytes[34] = 34;
		bytes[35] = 35;
		bytes[36] = 36;
		bytes[37] = 37;
		bytes[38] = 38;
		bytes[39] = 39;
		bytes[40] = 40;
		bytes[41] = 41;
		bytes[42] = 42;
		bytes[43] = 43;
		bytes[44] = 44;
		bytes[45] = 45;
		bytes[46] = 46;
		bytes[47] = 47;
		bytes[48] = 48;
		bytes[49] = 49;
		bytes[50] = 50;
		bytes[51] = 51;
		bytes[52] = 52;
		bytes[53] = 53;
		bytes[54] = 54;
		bytes[55] = 55;
		bytes[56] = 56;
		bytes[57] = 57;
		bytes[58] = 58;
		bytes[59] = 59;
		bytes[60] = 60;
		bytes[61] = 61;
		bytes[62] = 62;
		bytes[63] = 63;
		bytes[64] = 64;
		bytes[65] = 65;
		bytes[66] = 66;
		bytes[67] = 67;
		bytes[68] = 68;
		bytes[69] = 69;
		bytes[70] = 70;
		bytes[71] = 71;
		bytes[72] = 72;
		bytes[73] = 73;
		bytes[74] = 74;
		bytes[75] = 75;
		bytes[76] = 76;
		bytes[77] = 77;
		bytes[78] = 78;
		bytes[79] = 79;
		bytes[80] = 80;
		bytes[81] = 81;
		bytes[82] = 82;
		bytes[83] = 83;
		bytes[84] = 84;
		bytes[85] = 85;
		bytes[86] = 86;
		bytes[87] = 87;
		bytes[88] = 88;
		bytes[89] = 89;
		bytes[90] = 90;
		bytes[91] = 91;
		bytes[92] = 92;
		bytes[93] = 93;
		bytes[94] = 94;
		bytes[95] = 95;
		bytes[96] = 96;
		bytes[97] = 97;
		bytes[98] = 98;
		bytes[99] = 99;
		bytes[100] = 100;
		bytes[101] = 101;
		bytes[102] = 102;
		bytes[103] = 103;
		bytes[104] = 104;
		bytes[105] = 105;
		bytes[106] = 106;
		bytes[107] = 107;
		bytes[108] = 108;
		bytes[109] = 109;
		bytes[110] = 110;
		bytes[111] = 111;
		bytes[112] = 112;
		bytes[113] = 113;
		bytes[114] = 114;
		bytes[115] = 115;
		bytes[116] = 116;
		bytes[117] = 117;
		bytes[118] = 118;
		bytes[119] = 119;
		bytes[120] = 120;
		bytes[121] = 121;
		bytes[122] = 122;
		bytes[123] = 123;
		bytes[124] = 124;
		bytes[125] = 125;
		bytes[126] = 126;
		bytes[127] = 127;
		bytes[128] = -128;
		bytes[129] = -127;
		bytes[130] = -126;
		bytes[131] = -125;
		bytes[132] = -124;
		bytes[133] = -123;
		bytes[134] = -122;
		bytes[135] = -121;
		bytes[136] = -120;
		bytes[137] = -119;
		bytes[138] = -118;
		bytes[139] = -117;
		bytes[140] = -116;
		bytes[141] = -115;
		bytes[142] = -114;
		bytes[143] = -113;
		bytes[144] = -112;
		bytes[145] = -111;
		bytes[146] = -110;
		bytes[147] = -109;
		bytes[148] = -108;
		bytes[149] = -107;
		bytes[150] = -106;
		bytes[151] = -105;
		bytes[152] = -104;
		bytes[153] = -103;
		bytes[154] = -102;
		bytes[155] = -101;
		bytes[156] = -100;
		bytes[157] = -99;
		bytes[158] = -98;
		bytes[159] = -97;
		bytes[160] = -96;
		bytes[161] = -95;
		bytes[162] = -94;
		bytes[163] = -93;
		bytes[164] = -92;
		bytes[165] = -91;
		bytes[166] = -90;
		bytes[167] = -89;
		bytes[168] = -88;
		bytes[169] = -87;
		bytes[170] = -86;
		bytes[171] = -85;
		bytes[172] = -84;
		bytes[173] = -83;
		bytes[174] = -82;
		bytes[175] = -81;
		bytes[176] = -80;
		bytes[177] = -79;
		bytes[178] = -78;
		bytes[179] = -77;
		bytes[180] = -76;
		bytes[181] = -75;
		bytes[182] = -74;
		bytes[183] = -73;
		bytes[184] = -72;
		bytes[185] = -71;
		bytes[186] = -70;
		bytes[187] = -69;
		bytes[188] = -68;
		bytes[189] = -67;
		bytes[190] = -66;
		bytes[191] = -65;
		bytes[192] = -64;
		bytes[193] = -63;
		bytes[194] = -62;
		bytes[195] = -61;
		bytes[196] = -60;
		bytes[197] = -59;
		bytes[198] = -58;
		bytes[199] = -57;
		bytes[200] = -56;
		bytes[201] = -55;
		bytes[202] = -54;
		bytes[203] = -53;
		bytes[204] = -52;
		bytes[205] = -51;
		bytes[206] = -50;
		bytes[207] = -49;
		bytes[208] = -48;
		bytes[209] = -47;
		bytes[210] = -46;
		bytes[211] = -45;
		bytes[212] = -44;
		bytes[213] = -43;
		bytes[214] = -42;
		bytes[215] = -41;
		bytes[216] = -40;
		bytes[217] = -39;
		bytes[218] = -38;
		bytes[219] = -37;
		bytes[220] = -36;
		bytes[221] = -35;
		bytes[222] = -34;
		bytes[223] = -33;
		bytes[224] = -32;
		bytes[225] = -31;
		bytes[226] = -30;
		bytes[227] = -29;
		bytes[228] = -28;
		bytes[229] = -27;
		bytes[230] = -26;
		bytes[231] = -25;
		bytes[232] = -24;
		bytes[233] = -23;
		bytes[234] = -22;
		bytes[235] = -21;
		bytes[236] = -20;
		bytes[237] = -19;
		bytes[238] = -18;
		bytes[239] = -17;
		bytes[240] = -16;
		bytes[241] = -15;
		bytes[242] = -14;
		bytes[243] = -13;
		bytes[244] = -12;
		bytes[245] = -11;
		bytes[246] = -10;
		bytes[247] = -9;
		bytes[248] = -8;
		bytes[249] = -7;
		bytes[250] = -6;
		bytes[251] = -5;
		bytes[252] = -4;
		bytes[253] = -3;
		bytes[254] = -2;
		bytes[255] = -1;

		AllBytes = bytes;
	}

	// to memoize all new line value bytes for a Charset
	private static Map<Charset, Set<Byte>> charsetMap = new HashMap(10);
	/**
	 * Decodes all 256 byte values in the given encoding and keeps every byte whose decoded
	 * character is '\n', caching the set per Charset under the class lock. Example: in an
	 * ASCII-based single-byte charset the set holds just byte 10. An unknown encoding name makes
	 * Charset.forName throw.
	 */
	private static synchronized Set<Byte> checkNLbytesFor(String encoding) {

		Charset cs = Charset.forName(encoding);

		if (charsetMap.get(cs) == null) {
			// Charset.decode replaces malformed or unmappable bytes, so such bytes never match
			// '\n' and never enter the set.
			CharBuffer cb = cs.decode(ByteBuffer.wrap(AllBytes));
			Set<Byte> bytes = new HashSet();

			// Storing the set before filling it is not visible to other threads half-done, because
			// the whole method holds the class lock.
			charsetMap.put(cs, bytes);
			// i counts decoded characters and is used as the byte index, so the pairing of bytes
			// to characters assumes one character per byte.
			int i = 0;
			while (cb.hasRemaining()) {
				if (cb.get() == '\n') {
					bytes.add(AllBytes[i]);
				}
				i++;
			}
		}
		return charsetMap.get(cs);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * New line checking is done only when it is both allowed and wanted.
	 */
	protected boolean isNewLineCheckingWanted() {
		// Both PDSManager switches must be on; protected so a subclass can change the decision.
		if (PDSManager.isNLCheckingAllowed() && PDSManager.isNLCheckingWanted()) {
			return true;
		}
		return false;
	}

	/**
	 * @return
	 * @throws ZFileException
	 */
	public InputStream getBinaryContents() throws ZFileException {

		// The caller owns the returned stream and must close it to release the ZFile.
		String member = JzosUtility.getSlashSlashQuotedDSN(fullPath.toOSString());
		return new ZBinaryInputStream(new ZFile(member, READ_BINARY_FILE_OPTIONS));
	}

	// reads a data set record by record
	private class ZBinaryInputStream extends InputStream {

		/**
		 * Presents a record-oriented ZFile as a plain byte stream, records concatenated with
		 * nothing between them; offset is -1 when the next record must be fetched, and size
		 * becomes -1 once the ZFile reports end of file.
		 */
		private ZFile zFile;

		private byte[] buffer;
		private int offset;
		private int size;
		private boolean isTemporary;

		/**
		 * @param fileToRead
		 * @throws ZFileException
		 */
		public ZBinaryInputStream(ZFile fileToRead) throws ZFileException {
			this(fileToRead, false);
		}

		/**
		 * @param fileToRead
		 * @param isTemporaryFile the file is removed when the stream is closed
		 * @throws ZFileException
		 */
		public ZBinaryInputStream(ZFile fileToRead, boolean isTemporaryFile) throws ZFileException {
			zFile = fileToRead;
			buffer = new byte[zFile.getLrecl()];
			offset = -1;
			size = 0;
			isTemporary = isTemporaryFile;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {

			// A record is fetched only when the previous one is used up and the end has not been
			// seen.
			if (offset == -1 && size != -1) {
				size = zFile.read(buffer, 0, buffer.length);

				if (size != -1) {
					offset = 0;
				}

			}

			if (size == -1) {
				return size;
			}

			// A call never crosses a record boundary, so it can return fewer bytes than asked.
			// Example: lrecl 80 and len 100 returns 80, and the next call fetches the following
			// record; an empty record makes the call return 0.
			int toCopy = Math.min(len, size - offset);
			for (int i = 0; i < toCopy; i++) {
				b[off + i] = buffer[offset];
				offset++;
			}

			if (offset == size) {
				offset = -1;
			}

			return toCopy;

		}

		@Override
		public int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}

		@Override
		public int read() throws IOException {

			if (offset == -1 && size != -1) {
				size = zFile.read(buffer, 0, buffer.length);

				if (size != -1) {
					offset = 0;
				}

			}
			if (offset == -1) { // Means eof has been read previously or the record length buffer just read the EOF for the last time
				return -1;
			}

			byte toReturn = buffer[offset];
			offset++;
			if (offset == size) { // end of the current record
				offset = -1;
			}
			// Masking to 0..255 keeps a byte of -1 from being mistaken for end of stream.
			return 0xFF & toReturn;
		}

		@Override
		public void close() throws IOException {
			// The handle is cleared, so closing twice does nothing; a temporary data set is
			// deleted by name only after it has been closed.
			if (zFile != null) {

				zFile.close();

				offset = -1;
				size = 0;

				String name = zFile.getFilename();
				zFile = null;
				if (isTemporary) {
					ZFile.remove(name);
				}
			}
		}

	}

	public boolean updateMemberContents(InputStream inputStream, boolean isBinaryType, String ddName, long timestampToProcess, boolean bConvertSOSI) throws IOException, FileSystemException {
		// Records the existing member's initial line count and creation date, writes the content
		// through a "//DD:name(member)" target, and on success rewrites the statistics with those
		// values restored. A caller-supplied DD name is used as is, leaving its allocation to the
		// caller; otherwise a temporary DD is allocated here and freed in every case.
		IISPFStatistics stats = null;
		// -1 and null stand for no previous statistics; updateStatistics restores them only when
		// the member existed and a creation date was found.
		int intialSize = -1;
		Date creationDate = null;

		// Checked before writing, because afterwards the member always exists and the
		// new-versus-existing decision would be lost.
		boolean alreadyExist = exists();

		if (alreadyExist) {
			stats = getMemberStatistics();
			if (stats != null) {
				intialSize = stats.getInitialLines();
				creationDate = stats.getCreationDate();
			}
		}

		boolean success = false;
		StringBuffer formattedMemberBuffer = null;
		if (ddName != null && ddName.length() > 0) {
			formattedMemberBuffer = new StringBuffer();
			formattedMemberBuffer.append("//DD:");
			formattedMemberBuffer.append(ddName);
			formattedMemberBuffer.append("(");
			formattedMemberBuffer.append(fullPath.getMember());
			formattedMemberBuffer.append(")");
			if (isBinaryType) {
				success = updateMemberBinaryContents(inputStream, formattedMemberBuffer.toString());
			} else {
				success = updateMemberTextContents(inputStream, formattedMemberBuffer.toString(), bConvertSOSI);
			}
			if (success) {
				updateStatistics(formattedMemberBuffer.toString(), alreadyExist, intialSize, creationDate, timestampToProcess);
			}
		} else {
			// The temporary DD is freed in the finally block whether or not the write succeeded; a
			// free failure is rethrown as FileSystemException.
			String tempDDName = instantAllocateByDDName();

			try {

				formattedMemberBuffer = new StringBuffer();
				formattedMemberBuffer.append("//DD:");
				formattedMemberBuffer.append(tempDDName);
				formattedMemberBuffer.append("(");
				formattedMemberBuffer.append(fullPath.getMember());
				formattedMemberBuffer.append(")");

				if (isBinaryType) {
					success = updateMemberBinaryContents(inputStream, formattedMemberBuffer.toString());
				} else {
					success = updateMemberTextContents(inputStream, formattedMemberBuffer.toString(), bConvertSOSI);
				}
				if (success) {
					updateStatistics(formattedMemberBuffer.toString(), alreadyExist, intialSize, creationDate, timestampToProcess);
				}
			} finally {
				try {
					freeByDDname(tempDDName);
				} catch (FileAgentJZOSException e) {
					throw new FileSystemException(e);
				}
			}
		}
		return success;
	}



	/**
	 * Draws "U" names from the shared counter until ddExists reports one not in use, then
	 * allocates the data set to it with SHR and REUSE. Example: if U0 is still allocated, U1 is
	 * tried next.
	 */
	protected String instantAllocateByDDName() throws FileSystemException, ZFileException{

		String tempDDName = null;

		StringBuffer bf;
		// find a DD name not yet in use
		do {
			tempDDName = getUniqueDDName4Update();
			bf = new StringBuffer();
			bf.append("//DD:");
			bf.append(tempDDName);
		} while(ddExists(bf.toString()));

		bf = new StringBuffer();
		bf.append("alloc fi(");
		bf.append(tempDDName);
		bf.append(") da(");

		bf.append(fullPath.getDatasetName());
		bf.append(") SHR REUSE");

		// In simulation mode no command is run, but a name is still returned so callers follow the
		// same path.
		if( System.getProperty("scmee.simulate") == null ){
			// need to instantly allocated the DS
			try {
				JzosUtility.executeCommand(bf.toString(), loadTracing);
			} catch (FileAgentJZOSException e) {
				throw new FileSystemException(e);
			}
		}

		return tempDDName;
	}


	/**
	 * Protected so a subclass can replace the DD lookup.
	 */
	protected boolean ddExists(String ddName) throws ZFileException {
    	return ZFile.ddExists(ddName);
	}


	/**
	 * Never throws: failures are logged and the statistics are left partly or wholly unchanged.
	 * Existing members get their previous initial line count and creation date back; new members
	 * take their initial count from the current count.
	 */
	private void updateStatistics(String formattedMember, boolean alreadyExist, int intialSize, Date creationDate,long timestampToProcess) {

		IISPFStatistics stats = null;

		stats = getMemberStatistics();
		if (stats != null) {
			if (alreadyExist && creationDate != null) {
				stats.setInitialLines(intialSize);
				stats.setCreationDate(creationDate);
			}
			long timestamp;
			timestamp = timestampToProcess;
			if (timestamp == -1) {
				timestamp = System.currentTimeMillis();
			}

			// ISPF statistics do not keep milliseconds
			timestamp = (timestamp / 1000) * 1000;

			// Example: 12345 ms becomes 12000 ms after the truncation above.
			stats.setModificationDate(new Date(timestamp));
			// the creation date must not be after the modification date
			if (stats.getCreationDate().after(stats.getModificationDate())) {
				stats.setCreationDate(stats.getModificationDate());
			}
			int lines = -1;
			try {
				// The record count is read from the written member through the same DD-form name,
				// so it reflects the new content.
				lines = (int)getNumberOfLine(formattedMember);
			} catch (ZFileException e) {
				LogUtility.logError(LOG, e, "Unable to update(size) ISPF statistics for: ", getFullName());
			}

			// When counting failed, the current and initial line counts are left as they were.
			if (lines != -1) {
				stats.setCurrentLines(lines);
				if (!alreadyExist) {
					stats.setInitialLines(lines);
				}
			}

			try {
				if (loadTracing != null)
					loadTracing.printToLog(NLS.bind(Messages.ZFileInterface_logging_3, getFullName()));
				stats.save();
			} catch (UnsupportedEncodingException e) {
				LogUtility.logError(LOG, e, "Unable to update(save) ISPF statistics for: ", getFullName());

			}
		}
	}

	/**
	 * @param formattedMember
	 * @return the number of records, or -1 if it cannot be computed
	 * @throws ZFileException
	 */
	protected long getNumberOfLine(String formattedMember) throws ZFileException{

		// Takes the position tell reports after seeking to the end as the content length and
		// divides it by the record length, rounding up. Example: 800 bytes with lrecl 80 gives 10
		// records, 810 gives 11. -1 comes back when tell returns -1 or the record length is not
		// positive.
		ZFile zFileOut = null;

		long lines = -1;
		boolean ended = false;
		try {
			zFileOut = new ZFile(formattedMember, "rb");
			zFileOut.seek(0L, 2);  // Seek to end of file.
		    long length = zFileOut.tell();
		    if (length != -1) {
		      int lineLength = zFileOut.getLrecl();
		      if (lineLength > 0) {
		        lines = length / lineLength;
		        if (length % lineLength > 0L) {
		          lines += 1L;
		        }
		      }
		    }
		    ended = true;
		} finally {
			try {
		        if (zFileOut!=null) {
		          zFileOut.close();
		        }
		      }catch (ZFileException e) {
		        if (ended)
		          throw e;
		      }
		}
		return lines;
	}

	/**
	 * @param inputStream
	 * @param formattedMember
	 * @return
	 */
	private boolean updateMemberTextContents(InputStream inputStream, String formattedMember, boolean bConvertSOSI) throws IOException {

		// Copies the stream into the member opened in text mode, through the reverse pseudo SO/SI
		// conversion when bConvertSOSI is set; success becomes true only after the final flush.
		boolean success = false;
		OutputStream out = null;

		// 0 makes copyByte use its default 8192-byte buffer.
		int buf_size = BUFFER_SIZE_UNDEFINED;

		try {
			out = getOutputStream(formattedMember, WRITE_TEXT_FILE_OPTIONS);

			if(loadTracing!=null)
				loadTracing.printToLog(NLS.bind(Messages.ZFileInterface_logging_1,getFullName()));
			if (!bConvertSOSI) {
				copyByte(inputStream, out, buf_size);
			} else {
				copyByte(new ConvertFromPseudoSOSIInputStream(inputStream), out, buf_size);
			}
			out.flush();

			success = true;
		} finally {
			try {
				if (out != null) {
					out.close();
				}

			} catch (IOException e) {
				// A close failure is rethrown only after a successful copy; otherwise the copy's
				// own exception propagates.
				if (success)
					throw e;
			}
		}
		return success;

	}


	/**
	 * @param inputStream
	 * @param formattedMember
	 * @throws FileSystemException
	 * @throws IOException
	 */
	private boolean updateMemberBinaryContents(InputStream inputStream, String formattedMember) throws FileSystemException, IOException {
		// Writes the stream as one record per write, sized to the data set's record length; only
		// fixed or variable formats are accepted, any other raises FileSystemException.
		boolean success = false;

		IZFile zFileOut = null ;

		try {
			zFileOut = createZFile(formattedMember,WRITE_BINARY_FILE_OPTIONS);

			String recfm = zFileOut.getRecfm();

			if (!(recfm.toLowerCase().startsWith("f") || recfm.toLowerCase().startsWith("v"))) {
				String msg = NLS.bind(Messages.ZFileInterface_1, recfm);
				LogUtility.logDebug(LOG, null, msg);
				throw new FileSystemException(msg);
			}

			// variable records carry a 4 bytes record descriptor word
			int bufferSize = (recfm.toLowerCase().startsWith("v"))? zFileOut.getLrecl()-4:zFileOut.getLrecl();
			// Example: FB with lrecl 80 and VB with lrecl 84 both take 80-byte chunks; 200 bytes
			// on FB 80 are written as records of 80, 80 and 40 bytes.
			byte[] buffer = new byte[(bufferSize == BUFFER_SIZE_UNDEFINED) ? 8192 : bufferSize];

			int n = 0;

			if(loadTracing!=null)
				loadTracing.printToLog(NLS.bind(Messages.ZFileInterface_logging_2,getFullName()));
			// readFully returns fewer bytes than asked only at the end of input, so only the last
			// record can be short.
			while (-1 != (n = readFully(inputStream, buffer, 0, bufferSize))) {
				zFileOut.write(buffer, 0, n);
			}

			zFileOut.flush();

			success = true;
		} finally {
			try {
				if (zFileOut != null) {
					zFileOut.close();
				}

			} catch (IOException e) {
				// A close failure after a good write replaces the normal return with the
				// exception.
				if (success) {
					success = false;
					throw e;
				}
			}
		}
		return success;
	}

	/**
	 * Keeps reading until len bytes arrive or the input ends; -1 means nothing at all was read.
	 * Example: with 30 bytes left and len 80 it returns 30, and the next call returns -1.
	 */
	protected int readFully(InputStream inputStream, byte[] buffer, int offset, int len) throws IOException {
		int len_copied = 0;
		while (len > 0) {
			int n = inputStream.read(buffer, offset, len);
			if (n < 0) {
				if (len_copied == 0)
					return -1;
				return len_copied;
			}
			offset += n;
			len -= n;
			len_copied += n;
		}

		return len_copied;
	}

	/**
	 * @throws FileAgentJZOSException
	 */
	public void remove() throws ZFileException,
			FileAgentJZOSException {

		// Nothing happens when the data set itself does not exist. Otherwise a unique "R" DD is
		// allocated to it, the member, or the whole data set when no member is named, is removed
		// through that DD, and the DD is freed in every case.
		LogUtility.logDebug(LOG, null, "remove ", getName());
		if (ZFile.exists(ZFileInterface.getQuotedName(fullPath.getDatasetName()))) {
			String ddName = getUniqueDDName4Remove();
			String cmd = new StringBuilder("alloc fi(").append(ddName).append(") da(").append(fullPath.getDatasetName()).append(") SHR REUSE").toString();
			JzosUtility.executeCommand(cmd, loadTracing);

			try {
				if (isMember()) {

						if(loadTracing!=null)
							loadTracing.printToLog(NLS.bind(Messages.ZFileInterface_logging_4,getFullName()));
					ZFile.remove(new StringBuilder("//DD:").append(ddName).append("(").append(fullPath.getMember()).append(")").toString());

				} else {

						if(loadTracing!=null)
							loadTracing.printToLog(NLS.bind(Messages.ZFileInterface_logging_4,getFullName()));
					ZFile.remove(new StringBuilder("//DD:").append(ddName).toString());
				}
			} finally
			{
				freeByDDname(ddName);
			}
		}
	}

	/**
	 * Names run R0, R1 up to R9999999 and then wrap to R0, so they never exceed 8 characters.
	 */
	private static synchronized String getUniqueDDName4Remove() {

		StringBuffer s = new StringBuffer(8);

		if(ddName4RemoveCount > 9999999 ) ddName4RemoveCount = 0;
		return s.append("R").append((ddName4RemoveCount++)).toString();
	}

	/**
	 * Same scheme with prefix "U" for update allocations; instantAllocateByDDName skips names
	 * still in use.
	 */
	protected static synchronized String getUniqueDDName4Update() {

		StringBuffer s = new StringBuffer(8);

		if(ddName4UpdateCount > 9999999 ) ddName4UpdateCount = 0;
		return s.append("U").append(ddName4UpdateCount++).toString();
	}

	/**
	 * Both names are passed as full quoted names with any member part included.
	 */
	public void rename(ZFileInterface target) throws ZFileException {

		ZFile.rename(JzosUtility.getSlashSlashQuotedDSN(getFullName()), JzosUtility.getSlashSlashQuotedDSN(target.getFullName()));
	}

	/**
	 * @param dsdef
	 * @throws ZFileException
	 * @throws MappingException
	 * @throws FileAgentJZOSException
	 */
	public void allocateDataset(IDataSetDefinition dsdef) throws ZFileException,
	MappingException, FileAgentJZOSException {
		// Only a missing data set is allocated: AgentMapping builds the allocation command from
		// the definition and prefix, and its free command is run right after to release that
		// allocation.
		String quotName = JzosUtility.getSlashSlashQuotedDSN(getFullName());
		if (!ZFile.exists(quotName)) {
			AgentMapping mapping = new AgentMapping();
			String cmd = null;
			cmd = mapping.pdsMapping(dsdef,fullPath.getDataSetPrefix());
			JzosUtility.executeCommand(cmd, loadTracing);

			cmd = mapping.pdsFree();
			JzosUtility.executeCommand(cmd, loadTracing);
		}
	}

	/**
	 * @param dsdef
	 * @throws ZFileException
	 * @throws MappingException
	 * @throws FileAgentJZOSException
	 */
	public void allocateDatasetByDDname(IDataSetDefinition dsdef, String ddName) throws ZFileException,
																			MappingException, FileAgentJZOSException {

		// A missing data set is first created through ddName (mapping flag true) and the DD freed;
		// then, in every case, the data set is allocated again to ddName (flag false) with REUSE
		// appended, and that allocation is left for the caller to free.
		String quotName = JzosUtility.getSlashSlashQuotedDSN(getFullName());

		AgentMapping mapping = new AgentMapping();
		String cmd = null;
		if (!ZFile.exists(quotName)) {
			// create the data set, then release the DD
			cmd = mapping.pdsMappingDDName(ddName,dsdef,fullPath.getDataSetPrefix(), true);
			JzosUtility.executeCommand(cmd, loadTracing);
			freeByDDname(ddName);
		}

		cmd = mapping.pdsMappingDDName(ddName, dsdef, fullPath.getDataSetPrefix(), false);

		// append REUSE
		cmd = new StringBuilder(String.valueOf(cmd)).append(" REUSE").toString();

		JzosUtility.executeCommand(cmd, loadTracing);
	}
	/**
	 * @param dsdef
	 * @throws ZFileException
	 * @throws MappingException
	 * @throws FileAgentJZOSException
	 */
	public void free(IDataSetDefinition dsdef) throws ZFileException, FileAgentJZOSException, MappingException {
		// Does nothing when the data set does not exist; otherwise runs the free command built by
		// AgentMapping.
		String quotName = JzosUtility.getSlashSlashQuotedDSN(getFullName());
		if (ZFile.exists(quotName)) {
			AgentMapping mapping = new AgentMapping();
			String cmd = null;
			cmd = mapping.pdsMapping(dsdef,fullPath.getDataSetPrefix());
			cmd = mapping.pdsFree();
			JzosUtility.executeCommand(cmd, loadTracing);
		}
	}

	/**
	 * Does nothing when the DD is not allocated, so calling it for a name already freed runs no
	 * command.
	 */
	public void freeByDDname(String ddName) throws FileAgentJZOSException, ZFileException  {
		if (ZFile.ddExists(ddName)) {
			StringBuffer bf = new StringBuffer();
			bf.append("FREE fi(");bf.append(ddName);bf.append(")");

			JzosUtility.executeCommand(bf.toString(), loadTracing);
		}
	}

	/**
	 * @param in
	 * @throws IOException
	 * @throws BinaryConverterException
	 */
	public boolean receiveBinaryContents_PC(InputStream in) throws IOException, BinaryConverterException {

		// Writes the incoming bytes in record-length chunks into the XMIT data set whose name
		// ZosBinaryConverter derives from the member, then passes that data set to scmToHost; it
		// returns true or throws, and the XMIT data set is not removed here.
		boolean success = false;

		ZosBinaryConverter zosBinaryConverter = new ZosBinaryConverter();
		OutputStream out = null;

		String member = getFullName();
		String xmitFile = ZosBinaryConverter.getGeneratedFile(member);
		try {
			ZFile zFileOut = new ZFile(JzosUtility.getSlashSlashQuotedDSN(xmitFile), WRITE_XMIT_FILE_OPTIONS);
			int buf_size = zFileOut.getLrecl();
			out = zFileOut.getOutputStream();
			copyByte(in, out, buf_size);
			out.flush();
			out.close();
			success = true;
		} finally {
			try {
				if (out != null) {
					out.close();
				}

			} catch (IOException e) {
				if (success) {
					success = false;
					throw e;
				}
			}
		}
		// now convert the XMIT file on the host
		zosBinaryConverter.scmToHost(xmitFile);

		return true;
	}

	/**
	 * Writes the content into a temporary XMIT file, then converts it with the RECEIVE command.
	 *
	 * @param in The content to be pushed in a member
	 * @return
	 * @throws IOException
	 * @throws BinaryConverterException
	 * @throws FileSystemException
	 */
	public boolean updateSpecialMemberContents(InputStream in) throws IOException, BinaryConverterException,
	FileSystemException {

		// The temporary XMIT data set is removed whenever it was written, even when the RECEIVE
		// conversion then fails; if writing it failed, nothing is removed. Exceptions are traced
		// and rethrown unchanged.
		boolean success = false;
		String xmitFile = ZosBinaryConverter.getGeneratedFile(getFullName());
		String formatted = JzosUtility.getSlashSlashQuotedDSN(xmitFile);
		try {
			try {
				success = createTemporaryXMITtedFile(in, formatted);
			}catch(FileSystemException e) {
				LogUtility.logTrace(LOG, e, "updateSpecialMemberContents, creating XMIT file: ",formatted, "failed:");
				throw e;
			} catch(IOException e) {
				LogUtility.logTrace(LOG, e, "updateSpecialMemberContents, creating XMIT file: ",formatted, "failed:");
				throw e;
			}

			if (success) {
				try {
					convertXMITFile(xmitFile);
				} catch(BinaryConverterException e) {
					LogUtility.logTrace(LOG, e,
							"updateSpecialMemberContents, executing RECEIVE command for: ", xmitFile, "failed:");
					throw e;
				}

			}

		} finally
		{
			if (success) {
				removeZFile(formatted);
			}

		}
		return success;
	}

	/**
	 * Writes the content into a temporary XMIT data set (RECFM=FB, LRECL=80).
	 *
	 * @param inputStream
	 * @param formattedMember
	 * @throws FileSystemException
	 * @throws IOException
	 */
	private boolean createTemporaryXMITtedFile(InputStream inputStream, String formattedMember) throws FileSystemException, IOException {
		// Same record-by-record copy as the binary writer, but the open mode fixes 80-byte
		// records, so input is cut into 80-byte records with a shorter last one.
		boolean success = false;

		IZFile zFileOut = null ;

		try {
			zFileOut = createZFile(formattedMember,WRITE_XMIT_FILE_OPTIONS);

			int bufferSize = zFileOut.getLrecl();

			byte[] buffer = new byte[(bufferSize == BUFFER_SIZE_UNDEFINED) ? 8192 : bufferSize];

			int n = 0;
			while (-1 != (n = readFully(inputStream, buffer, 0, bufferSize))) {
				zFileOut.write(buffer, 0, n);
			}

			zFileOut.flush();

			success = true;
		} finally {
			try {
				if (zFileOut != null) {
					zFileOut.close();
				}

			} catch (IOException e) {
				if (success) {
					success = false;
					throw e;
				}
			}
		}
		return success;
	}

	/**
	 * @return the content of the member as transmitted (XMIT) data
	 * @throws BinaryConverterException
	 * @throws ZFileException
	 */
	public InputStream transmitBinaryContents() throws BinaryConverterException, ZFileException {

		// hostToScm produces a transfer data set from the member; the stream over it is marked
		// temporary, so closing the stream deletes that data set.
		String path = getFullName();

		ZosBinaryConverter zosBinaryConverter = new ZosBinaryConverter();
		String generatedFile = zosBinaryConverter.hostToScm(path);
		String name =  "//'" + generatedFile + "'" ;
		LogUtility.logTrace(LOG, null, "ZFileInterface.transmitBinaryContents() member to put on SCM= ", name);

		return new ZBinaryInputStream(new ZFile(name, READ_BINARY_FILE_OPTIONS), true);


	}

	/**
	 * @param input
	 *            Input stream data source
	 * @param output
	 *            Output stream data sink
	 * @param buffer_size
	 *            Record size
	 * @return Number of bytes copied
	 * @throws IOException
	 */
	private int copyByte(InputStream input, OutputStream output, int buffer_size) throws IOException {
		// Returns the bytes written. For a ReaderToInputStreamEE input, a decode failure becomes
		// an EEZFileException placed at bytes already written plus the reader's error position,
		// and an error position of 0 or less rethrows the original. A write failing with EDC5003I
		// goes to catch_EDC5003I, which always throws.
		byte[] buffer = new byte[(buffer_size == BUFFER_SIZE_UNDEFINED) ? 8192 : buffer_size];
		int count = 0;
		int n = 0;

		ReaderToInputStreamEE eeReader = null;



		if (input instanceof ReaderToInputStreamEE) {
			eeReader = (ReaderToInputStreamEE) input;
		}

		if (null != eeReader) {
			while (-1 != n) {
				try {
					n = eeReader.read(buffer);
				} catch (IOException e) {
					int  errorPos = eeReader.getErrorPosition();
					if (errorPos > 0) {
						String message = null;
						if (e instanceof UnmappableCharacterException) {
							message = Messages.ZFileInterface_IO_1;
						} else if (e instanceof MalformedInputException) {
							message = Messages.ZFileInterface_IO_2;
						} else {
							message = e.getMessage();
						}
						// Example: after 8192 bytes written, an error at position 15 of the
						// current read is reported at 8207.
						throw new EEZFileException(message, e, count+errorPos);
					} else {
						throw e;
					}
				}

				if (n == -1) {
					return count;
				}
				try {
					output.write(buffer, 0, n);
					output.flush();
					count += n;
				} catch (ZFileException e) {
					if (e.getMessage().contains("EDC5003I")) { //$NON-NLS-1$
						catch_EDC5003I(e, count, buffer, n);
					}
					throw e;
				}
			}
			return count;
		}

		// Path for any other input: the same write and EDC5003I handling, without decode
		// positions.
		while (-1 != (n = input.read(buffer))) {

			try {
				output.write(buffer, 0, n);
				output.flush();
				count += n;
			} catch (ZFileException e) {
				if (e.getMessage().contains("EDC5003I")) { //$NON-NLS-1$
					catch_EDC5003I(e, count, buffer, n);
				}
				throw e;
			}

		}
		return count;
	}

	/**
	 * To catch EDC5003I (Record or record fragment is too long) to convert it to an EEZFileException giving the error position
	 *
	 * @param original original exception
	 * @param buffer the buffer read
	 * @param read size of buffer read
	 * @throws ZFileException original exception
	 * @throws EEZFileException exception with the position of the too long line
	 */
	private void catch_EDC5003I(ZFileException original, int alreadyRead, byte[] buffer, int read) throws ZFileException, EEZFileException {
		// Get LRECL
		int lrecl = 0;

		// Uses the parent data set's record length to find the first line in this chunk longer
		// than lrecl, measured between byte 21 separators from chunk position 0. Example: lrecl 80
		// with the first separator at index 81 reports alreadyRead + 81. If no line is too long,
		// lrecl is 0, or the characteristics cannot be read, the original exception is rethrown.
		try {
			PDSInfo info = getPDSInfo();
			lrecl = info.getLrecl();
			if (lrecl != 0) {
				// search
				int start = 0; //Position from which to search
				int errorPos = 0;
				for (int i = 0; i < read; i++) {
					if (buffer[i] == 21) {// Line end (EBCDIC new line)
						if (i - start > lrecl) {
							errorPos = i+1;
							throw new EEZFileException(Messages.ZFileInterface_IO_3 + " (" + original.getMessage() +  ")", original, alreadyRead + errorPos-1);	//$NON-NLS-1$ //$NON-NLS-2$
						}
						start = i;
					}
				}
			}
		} catch (PDSManagerException e1) {
			LogUtility.logDebug(LOG, e1, "ZFileInterface.copyByte: Unable to check New Line character due to PDS characteristics failed: ",original.getMessage());
		}
		throw original;
	}


	/**
	 * isPDS and isMember rely on this string containing "(" exactly when the location names a
	 * member.
	 */
	private String getFullName() {
		return fullPath.toString();
	}

	/**
	 * Example: "A.B(C)" becomes "//'A.B(C)'".
	 */
	private static String getQuotedName(String pathName) {
		String fName = pathName;
		StringBuffer sb = new StringBuffer();
		sb.append("//'"); //$NON-NLS-1$
		sb.append(fName);
		sb.append("'");//$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * A fresh statistics object is read on every call; null is returned for non-member locations
	 * and, after logging, for any exception while reading.
	 */
	protected IISPFStatistics getMemberStatistics() {
		ISPFStatistics sta = null;

		if (isMember()) {
			try {
				sta = new ISPFStatistics(fullPath.getDatasetName(), fullPath.getMember());
			}
			catch (UndefinedRecordFormatException ure) {
					LogUtility.logError(LOG, ure, "Unable to update(get) ISPF statistics for: ", getFullName());
			}catch (Exception e) {
				LogUtility.logError(LOG, e, "Unable to update(get) ISPF statistics for: ", getFullName());
			}
		}
		return sta == null ? null : new ISPFStatisticsWrapper(sta);
	}

	/**
	 * Lists member names in the order the directory iterator yields them; the directory is closed
	 * even when iteration fails.
	 */
	public ArrayList<String> getMemberNames() throws IOException {
		ArrayList<String> names = new ArrayList();

		PdsDirectory dir = null;
		try {
			dir = new PdsDirectory(getQuotedName(getFullName()));
			Iterator iter = dir.iterator();
			while (iter.hasNext()) {
				PdsDirectory.MemberInfo info = (PdsDirectory.MemberInfo)iter.next();
				names.add(info.getName());
			}
		} finally {
			if (null != dir) {
				dir.close();
			}
		}

		return names;
	}

	/**
	 * @return true if this is a member of an existing data set with undefined record format
	 * @throws PDSManagerException
	 * @throws ZFileException
	 */
	public boolean isSpecialBinary() throws PDSManagerException, FileSystemException, ZFileException {

		// True only for a member whose parent data set exists and has record format exactly "U".
		// The parent interface comes from the factory, so simulation mode and name validation
		// apply to it as well.
		ZFileInterface zParent = null;

		zParent = ZFileInterface.createZFileInterface((DataSetLocation)fullPath.getParent(),loadTracing);


		if (isMember() && zParent.exists())
		{
			try {
				PDSInfo info = getPDSInfo();

				if(!"U".equals(info.getRecfm()))//$NON-NLS-1$
					return false;

				return true;
			} catch (PDSManagerException e) {
				LogUtility.logTrace(LOG, e, "ZFileInterface.isSpecialBinary: unable to obtain PDS characteristics due to: ", e.getMessage());
				throw e;
			}
		}
		return false;
	}

	/**
	 * Only the presence of scmee.simulate is tested, not its value.
	 */
	public static ZFileInterface createZFileInterface(DataSetLocation fullPath, SCMEELoadTracing lt) throws FileSystemException {
		if (System.getProperty("scmee.simulate") != null) {//$NON-NLS-1$
			return new SimulatedZFileInterface(fullPath, lt);
		}
		return new ZFileInterface(fullPath, lt);
	}




	// to enable testing:

	/**
	 * @param xmitFile
	 * @throws BinaryConverterException
	 */
	protected void convertXMITFile(String xmitFile) throws BinaryConverterException {
		new ZosBinaryConverter().scmToHost(xmitFile);
	}


	/**
	 * @param formatted
	 */
	protected void removeZFile(String formatted) throws ZFileException{
		// cleanup

		ZFile.remove(formatted);
	}

	/**
	 * @param formattedMember
	 * @param options
	 * @return
	 * @throws ZFileException
	 */
	protected IZFile createZFile(String formattedMember, String options) throws ZFileException {
		// Returns the ZFileWrapper that the binary and XMIT writers work through, so overriding it
		// replaces every record write on those paths.
		return new ZFileWrapper(formattedMember, options);
	}

	/**
	 * Method is redefined by Simulated...
	 * @param member
	 * @param options  openning options
	 * @return
	 * @throws ZFileException
	 */
	protected InputStream getInputStream(String member, String options) throws ZFileException {
		return (new ZFile(member, options)).getInputStream();
	}

	/**
	 * Method is redefined by Simulated...
	 * @param formattedMember
	 * @param options  openning options
	 * @return
	 */
	protected OutputStream getOutputStream(String formattedMember, String options) throws ZFileException {
		return (new ZFile(formattedMember, options)).getOutputStream();
	}


	/**
	 * @return
	 * @throws PDSManagerException
	 */
	protected PDSInfo getPDSInfo() throws PDSManagerException {
		// Characteristics come from the parent location, so for a member the record format and
		// length are those of its data set.
		return PDSUtility.getPDSCharacteristics(fullPath.getParent().toOSString());
	}

	/**
	 * Check if the current local encoding has a predefined "Shift Out n Shift In" (SOSI) per default (Double Byte Character Sets)<br>
	 * 
	 *  One can force some other code pages for a "Shift Out n Shift In" (SOSI) treatment, the code pages must be set in the<br>
	 *  the 'SOSICP' environment variable, separated by ':', i.e.: "SOSICP=CP939:CP1388"<br>
	 *
	 * 
	 * @param localEncoding
	 * @return true if the local encoding to verify has a predefine sosi-procssing or if it has been (additionally) declared
	 */
	public static synchronized boolean SOSIConversionNeeded(String localEncoding) {
		// Synchronized because the first call builds the shared code page set.
		if (SOSI_CONVERSION_DISABLED)
			return false;
		
		// Built once: the supported defaults go in first, then each colon-separated SOSICP entry,
		// trimmed and upper-cased; illegal or unsupported entries are logged and skipped. Example:
		// "SOSICP= cp939 :CP1388" adds the canonical names for CP939 and CP1388 when this VM
		// supports them.
		if (codePage4ExtraSOSIProcessing == null) { // memoize
			ArrayList<String> checkedCharsets = new ArrayList(predefinedDBCScodepages.size());
			for(String charsetName : predefinedDBCScodepages ) {
				try {
					checkedCharsets.add(Charset.forName(charsetName).name());
				} catch (IllegalCharsetNameException e) {
					// cannot happen
				} catch (UnsupportedCharsetException e2) {
					LogUtility.logDebug(LOG, e2, "The charset: ",charsetName," is not supported by this VM: ");//$NON-NLS-1$
				}				
			}
			codePage4ExtraSOSIProcessing = new HashSet(checkedCharsets); // first thing, will initialize the defaults SOSIcodepages
			String value = System.getenv("SOSICP"); //$NON-NLS-1$
			if (value != null) {
				StringTokenizer st = new StringTokenizer(value, ":"); //$NON-NLS-1$
				String charsetName = null;
				while (st.hasMoreElements()) {
					try	{
						charsetName = ((String) st.nextElement()).trim().toUpperCase();
						codePage4ExtraSOSIProcessing.add(Charset.forName(charsetName).name());
					} catch (IllegalCharsetNameException e) {
						// skip if it cannot be added
						LogUtility.logDebug(LOG, e, "The code page: ",charsetName," is illegal: ");//$NON-NLS-1$//$NON-NLS-2$
					} catch (UnsupportedCharsetException e2) {
						// skip if it cannot be added
						LogUtility.logDebug(LOG, e2, "The code page: ",charsetName," is not supported by this VM: ");//$NON-NLS-1$//$NON-NLS-2$
					} 
				}
			}
		}

		// The comparison uses canonical names, so any alias of a listed code page matches; an
		// unknown localEncoding makes Charset.forName throw an unchecked exception to the caller.
		boolean needed = codePage4ExtraSOSIProcessing.contains(Charset.forName(localEncoding.trim().toUpperCase()).name());
		LogUtility.logDebug(LOG, null, " SOSIConversionNeeded for localEncoding: ", localEncoding ," needed?: ", Boolean.toString(needed));
		return needed;
	}



}
