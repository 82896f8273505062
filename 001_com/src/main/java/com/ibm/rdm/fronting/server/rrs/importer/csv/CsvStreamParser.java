/*
 * Parses delimited text from a byte stream into records of fields, and writes records back out.
 * The stream constructor drops an optional byte order marker and wraps the stream in a line
 * reader. nextRecord reads one line at a time and passes it to readString, and keeps feeding it
 * lines while readString reports an open quoted field, so a field with line breaks is rebuilt with
 * CRLF between its lines. Parsed values keep their text delimiters until getValue(CharSet) removes
 * them. Static helpers tidy space characters and add or remove an apostrophe before values
 * starting with @, +, - or =.
 */
package com.ibm.rdm.fronting.server.rrs.importer.csv;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMAggregate;
import com.ibm.rdm.fronting.server.common.text.PlainTextUtils;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.importer.IField;
import com.ibm.rdm.fronting.server.rrs.importer.IRecord;
import com.ibm.rdm.fronting.server.rrs.importer.IStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.utils.ImportExportUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.osgi.util.NLS;

/**
 * Between calls the only state is the reader's position; within one nextRecord call, the field
 * list passed to readString carries an open field from one line to the next.
 */
public class CsvStreamParser implements IStreamParser {
	/**
	 * Null when built with the two-character constructor, so that parser can only be used through
	 * readString and the helpers.
	 */
	private final BufferedReader bufferedReader;
	
	// Unicode replacement character
	public static final char Unicode_Unknown = '\uFFFD'; 
	
	// Line terminator inserted between the lines of a multi-line field
	private static final String CRLF = "\r\n";

	/**
	 * Matched against a field's first URL by Field.isTagField.
	 */
	private static final String TAG_URI = XmlNamespaces.RRMNavigation.getURL()+"tag";
	
	public final char delimiter;
	public final char textDelimiter;
	/**
	 * nextRecord skips lines whose first character equals lineEscape; the character '0' turns
	 * skipping off.
	 */
	public final char lineEscape;
	
	/**
	 * Set only when the constructor received a ByteArrayInputStream, and then holds a second
	 * stream over a copy of its bytes; otherwise it stays null.
	 */
	protected InputStream inputStream = null;

	/**
	 * One encoder shared by every Record for encodeCsv.
	 */
	private static CsvEncoder csvEncoder = new CsvEncoder();

	/**
	 * Builds a parser with no reader, for callers that only split lines with readString or use the
	 * field helpers.
	 */
	public CsvStreamParser(char delimiter, char textDelimiter){
		this.delimiter = delimiter;
		this.textDelimiter = textDelimiter;
		this.bufferedReader = null;
		this.lineEscape = 0;
	}
	
	/**
	 * Creates a parser without a line escape character.
	 */
	public CsvStreamParser(InputStream inputStream, CharSet charset, char delimiter, char textDelimiter){
		this(inputStream,charset,delimiter,textDelimiter,'0');
		// NB '0' ascii value is 48 decimal, hence 'not set'
	}
	
	/**
	 * Creates a parser that skips lines starting with the given line escape character.
	 */
	public CsvStreamParser(InputStream inputStream, CharSet charset, char delimiter, char textDelimiter, char lineEscape){
		// The bytes are copied for getInputStream, and reset then rewinds the original to its mark
		// before it is decoded below.
		try {
			// Keep a copy of the bytes and rewind the original stream
			if (inputStream instanceof ByteArrayInputStream) {
				byte[] bytes = StreamUtil.toBytes(inputStream);

				this.inputStream = new ByteArrayInputStream(bytes);
				inputStream.reset();
			}

			// Reads as many bytes as the charset's marker is long. A match leaves them consumed;
			// otherwise they are pushed back, so the first record keeps its first characters.
			if(charset.getByteOrderMarker() != null) {				
				final PushbackInputStream pis;
				pis = new PushbackInputStream(inputStream, charset.getByteOrderMarker().getBytes().length);
				final byte[] bom = new byte[charset.getByteOrderMarker().getBytes().length];
		        pis.read(bom);
		        
		        if(charset.containsByteOrderMarker(bom)) {
		            // skip BOM bytes
		        	inputStream = pis;
		        } else {
		            // push back the bytes that are not a BOM
		            pis.unread(bom);
		            inputStream = pis;
		        }
			}			
			
			// Decoding uses the charset's NIO name; a name the platform does not support surfaces
			// as InvalidCsvException.
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charset.getJavaNioCanonicalForm());
			bufferedReader = new BufferedReader(inputStreamReader);
			this.delimiter = delimiter;
			this.textDelimiter = textDelimiter;
			this.lineEscape = lineEscape;
		} catch (UnsupportedEncodingException e) {
			throw new InvalidCsvException("Unsupported encoding.", e);
		} catch (IOException e) {
			throw new InvalidCsvException("Error accessing ByteOrderMarker.", e);
		}
	}
	
	/**
	 * Returns null at end of input, or at the first line starting with METADATA, which ends the
	 * data rows. When a line ends inside an open quoted field, readString returns false and the
	 * next line is added to the same field list. If input ends while a field is still open,
	 * readString throws and the call fails as a bad request. A record whose fields are all empty,
	 * such as the line ",,", is dropped and the next line is parsed instead.
	 */
	@Override
	public Record nextRecord() throws RRSException {
		List<IField> fields = new ArrayList<IField>();
		try {
			String content = bufferedReader.readLine();
			// Skip lines starting with the line escape character
			if (content != null) {
				// Escaped lines are skipped only before a record starts; continuation lines of a
				// multi-line field are not checked.
				if ('0'!=lineEscape) {
					while (content != null && !content.isEmpty() && content.charAt(0)==lineEscape) {
						content = bufferedReader.readLine();
					}
				}
			}
			if (content == null || isMetadata(content)) {
				return null;
			}

			while (!readString(content, fields)) {
				content = bufferedReader.readLine();
			}
			Record record = new Record(fields, delimiter);
			return record.isEmpty() ? nextRecord() : record;
		} catch (IOException e) {
			// Read failures map to Unsupported_Content. Any other exception, including an
			// InvalidCsvException from readString, maps to Unexpected_Exception with its class
			// name.
			throw RRSException.newBadRequestException(NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Unsupported_Content, e.getMessage()));
		} catch (Exception e) {
			throw RRSException.newBadRequestException(NLS.bind(RRSNLS.getNLS(ImportServiceMessages.class).Unexpected_Exception,e.getClass().getName() + ": "+e.getMessage()));
		}
	}

	/**
	 * Splits one line into fields appended to the given list, and returns whether the last field
	 * is complete. If the list's last entry is an incomplete Field, that entry is removed and
	 * continued, with CRLF standing for the line break. Quoted values keep their text delimiters.
	 * With comma and double quote, a,"x,y" gives a and "x,y" and returns true, while a,"x gives a
	 * and "x and returns false.
	 */
	@Override
	public boolean readString(String content, List<IField> fields) {
		if(content == null) {
			// A null line arrives when input ends inside an open quoted field.
			throw new InvalidCsvException(RRSNLS.getNLS(ImportServiceMessages.class).Not_RFC4180_Compliant, new IllegalStateException());
		}

		StringCharacterIterator iterator = new StringCharacterIterator(content);
		char previousCharacterBeingProcessed = '\0';
		char lastNonSpaceCharacterBeingProcessed = '\0';
		FieldBuffer contentBuffer = new FieldBuffer();
		boolean isEscaped = false;
		boolean resuming = false;
		
		try {
			// Add the previous incomplete field.
			if(fields.size() > 0) {
				int fieldIdx = fields.size() -1;
				Field field = (Field)fields.get(fieldIdx);
				// Only a Field with an open quote is resumed, and its quoted flag is carried over
				// with it.
				if(!field.isComplete()){
					Field incompleteField = (Field)fields.remove(fieldIdx);
					contentBuffer.append(incompleteField.getValue());		
					contentBuffer.append(CRLF);
					isEscaped = incompleteField.escaped;
					resuming = true;
					
					// The delimiter count is carried so quotes on the new line keep the running
					// parity. Fields not made by this parser hold -1, which this guard treats as
					// zero.
					if(incompleteField.textDelimiterCount > 0) {
						int numTextDelimiter =  incompleteField.textDelimiterCount;
						for (int i =0; i< numTextDelimiter; i++) {
							contentBuffer.incrementTextDelimiterCount();
						}
					}
				}
			}
			
			// On a fresh line, a leading text delimiter marks the first field as quoted; when
			// resuming, the carried flag is kept instead.
			char currentCharacterBeingProcessed = iterator.current();
			if(!resuming)
				isEscaped = textDelimiter == currentCharacterBeingProcessed;

			while (currentCharacterBeingProcessed != StringCharacterIterator.DONE) {
				char nextCharacterBeingProcessed = iterator.next();
				boolean appendCurrentChar = true;

				if(currentCharacterBeingProcessed == delimiter) {
					// A delimiter ends the field if the field is unquoted. It also ends a quoted
					// field if the last non-space character was a text delimiter and the count so
					// far is even; otherwise it is literal text. In "a,b",c the comma after a sees
					// last character a and count 1, so it stays in the value.
					boolean escapedAndComplete = isEscaped
							&& lastNonSpaceCharacterBeingProcessed == textDelimiter
							&& ( contentBuffer.getTextDelimiterCount() %2 == 0);
					
					if(escapedAndComplete || !isEscaped){
						// The value is stored with its text delimiters, and the escaped flag
						// records that they are still to be removed.
						fields.add(new Field(contentBuffer.buffer.toString(), isEscaped, contentBuffer.textdelimiterCount, textDelimiter));
						contentBuffer = new FieldBuffer();
						appendCurrentChar = false;
						isEscaped = false;
					}
				} else if (textDelimiter == currentCharacterBeingProcessed) {

					// The count includes delimiters that are dropped as duplicates below, so an
					// even count means the quote is closed.
					contentBuffer.incrementTextDelimiterCount();

					// A text delimiter right after a field delimiter, with or without spaces
					// between, starts a quoted field.
					if(lastNonSpaceCharacterBeingProcessed == delimiter)
						isEscaped = true;
					
					// Check for repeating text delimiters.
					if(previousCharacterBeingProcessed == textDelimiter
							&& isEscaped
							&& (contentBuffer.getTextDelimiterCount() %2 == 1)
							)
					{
						// The second of two adjacent text delimiters in a quoted field is dropped
						// when it makes the count odd. In "a""b" the third delimiter is skipped,
						// giving the value "a"b" with count 4, while the second delimiter of ""
						// makes the count 2 and is kept.
						appendCurrentChar = false;
					}
				} 

				if (appendCurrentChar) {
					// Whitespace is dropped only while the buffer is empty, so leading spaces
					// vanish but inner and trailing spaces stay.
					boolean leadingSpace = Character.isWhitespace(currentCharacterBeingProcessed)
						&& contentBuffer.isEmpty();
					if (!leadingSpace) {
						contentBuffer.append(currentCharacterBeingProcessed);
					}
				} 
				
				previousCharacterBeingProcessed = currentCharacterBeingProcessed;
				// Spaces do not update the last non-space character, so spaces between a closing
				// text delimiter and the next field delimiter still let the field end.
				if(!Character.isWhitespace(currentCharacterBeingProcessed))
					lastNonSpaceCharacterBeingProcessed = currentCharacterBeingProcessed;
				currentCharacterBeingProcessed = nextCharacterBeingProcessed;
			}
			
			// The final field is added even when it is empty, so a line ending in a delimiter
			// yields a trailing empty field.
			Field fieldToAdd = new Field(contentBuffer.buffer.toString(), isEscaped, contentBuffer.textdelimiterCount, textDelimiter);
			fields.add(fieldToAdd);
			
			if (!fieldToAdd.isComplete()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			// Any failure in the loop is reported as Not_RFC4180_Compliant, including a
			// ClassCastException when the list's last entry is not a Field.
			throw new InvalidCsvException(RRSNLS.getNLS(ImportServiceMessages.class).Not_RFC4180_Compliant, new IllegalStateException());
		}
	}
	
	/**
	 * Collects one field's characters together with the number of text delimiters read for it.
	 */
	private static class FieldBuffer {
		private final StringBuilder buffer;
		private int textdelimiterCount = 0;
		
		public void incrementTextDelimiterCount() { textdelimiterCount ++; }
		
		public FieldBuffer() {
			buffer = new StringBuilder();
		}
		
		public void append(String str) {
			buffer.append(str);
		}

		public void append(Character currentCharacterBeingProcessed) {
			buffer.append(currentCharacterBeingProcessed);
		}
		
		public boolean isEmpty() {
			if (buffer.length() == 0) return true; else return false;
		}

		public boolean isStartQuoted(char textDelimiter) {
			if (buffer.length() > 0) {
				if(buffer.charAt(0) == textDelimiter)
					return true;
				else return false;
			}
			return false;
		}
		
		/**
		 * Used by the Field(FieldBuffer, char) constructor to decide whether the value was quoted.
		 */
		public boolean isEscaped(char textDelimiter) {
			return isStartQuoted(textDelimiter);
		}
		
		public int getTextDelimiterCount() { return textdelimiterCount; }
	}

	/**
	 * Returns the same reader nextRecord uses, so lines read through it are never seen by
	 * nextRecord.
	 */
	@Override
	public BufferedReader getUnderlyingReader() {
		return bufferedReader;
	}

	/**
	 * An ordered list of fields for one row, plus the delimiter used to encode it back to text.
	 */
	public static class Record implements IRecord {
		protected final List<IField> fields;
		private final char delimiter;
		private int rowCount;
		
		/**
		 * Create a new empty record
		 */
		public Record(char delimiter) {
			fields = new ArrayList<IField>();
			this.delimiter = delimiter;
		}
		
		/**
		 * Keeps the given list itself rather than a copy. Each non-null value passes through
		 * setValue again, which for a Field reapplies filterUnicodeChars.
		 */
		public Record(List<IField> fields, char delimiter) {
			this.fields = fields;
			for (IField field : this.fields) {
				String fieldVal = field.getValue();
				if (fieldVal == null) continue;

				field.setValue(fieldVal);
			}
			this.delimiter = delimiter;
		}

		@Override
		public IField getField(int index) {
			return fields.get(index);
		}

		/**
		 * Matches case-insensitively, first on the stored value and then with quotes unwrapped, so
		 * a field holding "Name" matches name. Returns the first hit, or null.
		 */
		public IField getFieldByValue(String value) {
			if (value == null) {
				return null;
			}
			for (IField field : this) {
				String fieldVal = field.getValue();
				if (fieldVal == null) continue;
				if (fieldVal.toLowerCase().equals(value.toLowerCase())) {
					return field;
				} else {
					if(CsvStreamParser.unwrapQuotes(fieldVal).toLowerCase().equals(value.toLowerCase())) {
						return field;
					}
				}
			}
			return null;
		}

		/**
		 * Also true for a record with no fields; nextRecord uses this to skip blank and
		 * delimiter-only lines.
		 */
		@Override
		public boolean isEmpty() {
			for (IField field : fields) {
				String fieldValue = field.getValue();
				if (fieldValue != null && !fieldValue.isEmpty()) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Pads with empty fields up to maxSize, and never removes fields from a longer record.
		 */
		@Override
		public void fillEmptyFields(int maxSize, char textDelimiterChar) {
			if(fields.size() < maxSize){
				while(fields.size() < maxSize) {
					fields.add(new Field("",textDelimiterChar));
				}
			}
		}
		
		/**
		 * Pads with empty fields when index is past the end; otherwise it replaces the field at
		 * index. With 2 fields and index 4, two empty fields are added and the new one lands at 4,
		 * giving 5. With 5 fields and index 2, field 2 is replaced and the size stays 5. A field
		 * whose value is null is not stored; an empty Field takes its place.
		 */
		@Override
		public void addField(IField field, int index, char textDelimiter) {
			// Add empty fields.
			if(fields.size() < index) {
				while(fields.size() < index)
					fields.add(new Field("",textDelimiter));
			}
			
			// Remove existing field and replace with new.
			if(fields.size() != index) {
				fields.remove(index);
			}
			
			String value = field.getValue();
			if (value == null) {
				fields.add(index,new Field("",textDelimiter));
			} else {
				field.setValue(value);
				fields.add(index, field);
			}
		}
		
		/**
		 * Appends the fields, keeping only the first of those that share a URL, including a null
		 * URL; fields already in the record are not checked.
		 */
		public void addFields(Collection<IField> fields) {
			for (IField field : uniqueFields(fields)) {
				addField(field);
			}
		}
		
		private List<IField> uniqueFields(Collection<IField> fields) {
			List<IField> unique = new ArrayList<IField>();
			Set<String> added = new HashSet<String>();
			for (IField field : fields) {
				if (!added.contains(field.getUrl())) {
					unique.add(field);
					added.add(field.getUrl());
				}
			}
			return unique;
		}
		
		/**
		 * Appends without checks and returns the new field's index.
		 */
		public int addField(IField field) {
			fields.add(field);
			return fields.size() -1;
		}

		/**
		 * @param fieldUrl url to look for.
		 * @param fieldSuffix suffix the field must have, or null for none.
		 * @return index of field with the specified url, -1 if index does not exist.
		 */
		@Override
		public int getIndexByUrl(String fieldUrl, String fieldSuffix) {
			// Besides an exact URL match, a field whose URL is the aggregate comment count matches
			// any URL that ImportExportUtils treats as a comment property. Suffixes must both be
			// null or be equal, and fields whose getHasUrl is false never match.
			int index = 0;
			for(IField field : this) {
				if(field.getHasUrl() && field.getUrl() != null && (field.getUrl().equals(fieldUrl) || (field.getUrl().equals(RRMAggregate.commentCount.getURI()) && ImportExportUtils.isCommentProperty(fieldUrl)))) {
					if((field.getSuffix() == null && fieldSuffix == null) || (fieldSuffix != null && fieldSuffix.equals(field.getSuffix()))) {
						return index;
					}
				} 
				index++;
			}	
			return -1;
		}
		
		/**
		 * @param fieldUrl url to look for.
		 * @return index of field with the specified url, -1 if index does not exist.
		 */
		public int getIndexByUrl(String fieldUrl) {
			// Ignores suffixes and the comment-count rule, and returns the first field with
			// exactly this URL.
			int index = 0;
			for(IField field : this) {
				if(field.getHasUrl() && field.getUrl() != null && field.getUrl().equals(fieldUrl)) {
					return index;
				} 
				index++;
			}	
			return -1;
		}
		
		/**
		 * Exact, case-sensitive match on the raw value; a null value returns -1.
		 */
		public int getIndexByValue(String value) {
			int index = 0;
			for(IField field : this) {
				if(value != null && field.getValue().equals(value)) {
					return index;
				}
				index++;
			}
			return -1;
		}
		
		/**
		 * Returns the index of the first field whose value equals the given field's value, not the
		 * given field's own position. A null value on only one side raises IllegalStateException.
		 */
		public int getIndex(IField field) {
			int index = 0;
			for(IField fieldToCompare : this) {
				if((fieldToCompare.getValue() == null && field.getValue() != null) || (fieldToCompare.getValue() != null && field.getValue() == null))
					throw new IllegalStateException("Can only compare field if both contain a non-null value.");
					
				if(fieldToCompare.getValue().equals(field.getValue())) {
					return index;
				}
				index++;
			}
			return -1;
		}

		@Override
		public Iterator<IField> iterator() {
			return fields.iterator();
		}

		@Override
		public int size() {
			return fields.size();
		}

		/**
		 * Encodes with this record's delimiter through the shared encoder; the no-argument form
		 * and toString use UTF-8.
		 */
		public String encodeCsv(CharSet charset){
			return csvEncoder.encodeCsv(iterator(), delimiter, charset);
		}
		
		public String encodeCsv() {
			return encodeCsv(CharSet.Utf8);
		}
		
		@Override
		public String toString()
		{
			return encodeCsv();
		}

		/**
		 * The row number is only stored here for callers; the parser itself never sets it.
		 */
		@Override
		public void setRowCount(int rowNumber) {
			rowCount = rowNumber;
		}

		@Override
		public int getRowCount() {
			return rowCount;
		}
	}
	
	/**
	 * Adds nothing to Record beyond its type.
	 */
	public static class ExportRecord extends Record {
		public ExportRecord(char delimiter) {
			super(delimiter);
		}
	}
	
	/**
	 * Holds one cell's text plus metadata a caller attaches, such as URL, model, suffix and link
	 * flags. Every value set passes through filterUnicodeChars.
	 */
	public static class Field implements IField {
		private String value;
		/**
		 * Holds the first URL set while url was null, so isTagField keeps answering for that URL
		 * after url changes.
		 */
		private String originalUrl = null;
		private String url = null;
		private String wellKnownUri;
		private Model model = null;
		/**
		 * Defaults to true, so getIndexByUrl considers the field until setHasUrl(false) is called.
		 */
		private boolean hasUrl = true;
		private boolean escaped;
		private final char textDelimiter;
		private boolean linkField;
		private boolean oslcLinkField;
		private String suffix;
		private boolean isWorkflowField;
		/**
		 * Minus one means no count was recorded. Since -1 % 2 is -1 in Java, the odd-count test in
		 * isComplete never fires for such fields.
		 */
		private int textDelimiterCount = -1;

		@Override
		public boolean getHasUrl() {
			return hasUrl;
		}
		
		public void setHasUrl(boolean hasUrl) {
			this.hasUrl = hasUrl;
		}
		
		public Field(String value, char textDelimiter) {
			this(value, false, -1,textDelimiter);
		}
		
		public Field(String value, boolean escaped, int textDCount, char textDelimiter) {
			this.textDelimiter = textDelimiter;
			this.textDelimiterCount = textDCount;
			this.escaped = escaped;
			setValue(value);
		}		
		
		public Field(FieldBuffer fieldBuffer, char textDelimiter) {
			this.textDelimiter = textDelimiter;
			this.textDelimiterCount = fieldBuffer.textdelimiterCount;
			this.escaped = fieldBuffer.isEscaped(textDelimiter);
			setValue(fieldBuffer.buffer.toString());
		}
		
		@Override
		public void setValue(String value) {
			this.value = filterUnicodeChars(value);
		}
		
		@Override
		public String getValue() {
			return value;
		}
		
		/**
		 * Passes the parser's quoted flag, so text delimiters are stripped only from fields that
		 * were read as quoted.
		 */
		@Override
		public String getValue(CharSet charset){
			return getValue(charset, escaped);
		}
		
		/**
		 * When trimTextDelimiters is true and isComplete holds, the first and last characters are
		 * removed whatever they are. The field is changed in place and escaped is cleared, so a
		 * second call does not strip again; the stored value "a,b" yields a,b. The text is then
		 * transcoded and decoded with the charset's Java name, and an unsupported name becomes a
		 * RuntimeException.
		 */
		public String getValue(CharSet charset, boolean trimTextDelimiters) {
			// escaped && isComplete signify that the text delimiters are not required. ( |null|"some data" )
			if(trimTextDelimiters && isComplete()) {
				if(value.length() > 1) {
					value = value.substring(1, value.length() - 1);
				}
				escaped = false;
			}
			byte [] transcodedBytes = PlainTextUtils.transcode(charset, value);
			try {
				return new String(transcodedBytes, charset.getJavaCanonicalForm());
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		
		@Override
		public String getRmXhtmlValue(CharSet charset) {
			String value = getValue(charset);
			return ImportExportUtils.convertTextToRmXhtml(value);
		}
		
		/**
		 * Removes the parser's quoting and then quotes again for output, with escape doubling any
		 * text delimiters.
		 */
		public String getCsvEscapedValue(CharSet charset, char delimiter){
			String value = getValue(charset);
			return escape(value, delimiter).toString();
		}
		
		public void setUrl(String url) {
			if(this.url == null){
				this.originalUrl = url;
			}
			this.url = url;
		}
		
		@Override
		public String getUrl() {
			return url;
		}
		
		public String getWellKnownUri() {
			return wellKnownUri;
		}
		
		public void setWellKnownUri(String wellKnownUrl) {
			this.wellKnownUri = wellKnownUrl;
		}
		
		public void setModel(Model model){
			this.model = model;
		}
		
		@Override
		public Model getModel(){
			return model;
		}

		/**
		 * A field is incomplete when its value is null or a single text delimiter. A quoted field
		 * is also incomplete when it does not end with a text delimiter or has an odd delimiter
		 * count. So "abc is incomplete because it ends in c, while "abc" with count 2 is complete.
		 */
		private boolean isComplete() {
			boolean isComplete = true;
			
			if(value == null) {
				isComplete = false;
			} else {
				if(value.length() == 1 && value.charAt(0) == textDelimiter) {
					isComplete = false;
				} else if (value.length() > 0 && escaped && value.charAt(value.length()-1) != textDelimiter) {
					isComplete = false;
				} else if ( value.length() > 0 && escaped && textDelimiterCount %2 == 1) {
					isComplete = false;
				}
			}
			
			return isComplete;
		}
		
		/**
		 * Empty or null input gives a pair of text delimiters. Other text is quoted only when it
		 * holds CR, LF, the field delimiter or the text delimiter.
		 */
		public String escape(String value, char delimiter) {
			String escaped;
			if (value == null || value.length() == 0) {
				escaped = performEscape(""); // return empty string "" rather than null
			} else {
				boolean requiresEscaping = requiresEscaping(value, delimiter);
				escaped = requiresEscaping ? performEscape(value) : value;
			}
			return escaped;
		}

		private boolean requiresEscaping(String content, char delimiter) {
			boolean requiresEscaping = false;

			final StringCharacterIterator iterator = new StringCharacterIterator(content);
	    char currentCharacterBeingProcessed = iterator.first();
	    while (currentCharacterBeingProcessed != StringCharacterIterator.DONE ){
	      if(currentCharacterBeingProcessed == '\n' || currentCharacterBeingProcessed == '\r'
	      		|| currentCharacterBeingProcessed == delimiter || currentCharacterBeingProcessed == textDelimiter) {
	    	  return true;
	      }

	      currentCharacterBeingProcessed = iterator.next();
	    }
			return requiresEscaping;
		}
		
		private String performEscape(String value) {
			StringBuffer escapedContent = new StringBuffer();
			escapedContent.append(textDelimiter);
			escapedContent.append(performDoubleEscaping(value));
			escapedContent.append(textDelimiter);
			return escapedContent.toString();
		}

		/**
		 * Doubles each text delimiter, so say "hi" becomes say ""hi"" before performEscape wraps
		 * it.
		 */
		private String performDoubleEscaping(String value) {
			String quote = String.valueOf(this.textDelimiter);
			return value.replace(quote, quote+quote);
		}
		
		public String getOriginalUrl() {
			return originalUrl;
		}
		
		public void setLinkField(boolean linkField) {
			this.linkField = linkField;
		}
		
		public boolean isLinkField() {
			return linkField;
		}

		public boolean isTagField() {
			return TAG_URI.equals(originalUrl);
		}

		public void setSuffix(String suffix) {
			this.suffix = suffix;
		}
		
		@Override
		public String getSuffix() {
			return suffix;
		}
		
		@Override
		public String toString() {
			return value + ":" + url;
		}

		public void setOSLCLinkField(boolean linkField) {
			oslcLinkField = linkField;
		}
		
		public boolean isOSLCLinkField() {
			return oslcLinkField;
		}

		public void setIsWorkflowField(boolean isWorkflowField)
		{
			this.isWorkflowField = isWorkflowField;
		}
		
		public boolean getIsWorkflowField()
		{
			return isWorkflowField;
		}
	}

	/**
	 * Treats a line that is blank, or holds only delimiters after trimming, such as " ,,, ", as
	 * empty.
	 */
	protected boolean isEmpty(String content) {
		if (content.trim().length() == 0 || StringUtils.containsOnly(content.trim(), delimiter)) {
			return true;
		}
		return false;
	}
	
	/**
	 * The prefix test is case-sensitive, and nextRecord stops at the first such line.
	 */
	private boolean isMetadata(String content) {
		return content.startsWith("METADATA");
	}

	/**
	 * Trims whitespace and then trailing delimiters, so "a,b,, " becomes "a,b".
	 */
	protected String stripEnd(String content) {
		return StringUtils.stripEnd(content.trim(), String.valueOf(this.delimiter));
	}
	
	/**
	 * Removes leading and trailing quotes (" or ') from the specified string.
	 * 
	 * @param str
	 *            The string to strip quotes from.
	 * @return a string with leading and trailing quotes removed or, if no
	 *         quotes are present the same string. An empty string is returned
	 *         if the string contained only two quotes, and null is returned if
	 *         null has been passed.
	 */
	public static String unwrapQuotes(String str) {
		// Strips one pair per call and recurses, trimming at every level, and the two outer
		// characters need not match. Double quote, single quote, a, single quote, double quote
		// becomes a, and a string opening with a double quote and closing with a single quote is
		// unwrapped too.
		if (str == null) return null;
		String result = str.trim();
		if (
			result.length() > 1 &&
			(result.startsWith("\"") || result.startsWith("'"))&& 
			(result.endsWith("\"") || result.endsWith("'"))
			)
		{ 
			return unwrapQuotes(result.substring(1, result.length() - 1));
		} else {
			return result;
		}
	}
	
	/**
	 * Removes U+FFFD and Unicode space characters other than the plain space from both ends, then
	 * turns any left inside into plain spaces. Plain spaces at the ends are kept.
	 * Character.isSpaceChar excludes tab, CR and LF, so the CRLF joined into multi-line fields
	 * survives. Example: no-break space, ab, no-break space, c, U+FFFD gives "ab c".
	 */
	public static String filterUnicodeChars(String strToFilter) {
		String filteredStr = strToFilter;
		if(filteredStr  == null || filteredStr.length() == 0) return filteredStr;
		
		String alternativeWhitespaceChar = " ";
		
		int trimFromLeftIdx = 0;
		for(int i =0 ; i < filteredStr.length() ;i++) {
			char ch = filteredStr.charAt(i);
			
			if(ch != ' ' && (ch == Unicode_Unknown ||  Character.isSpaceChar(ch)))
				++trimFromLeftIdx;
			else break;
		}
		
		if (trimFromLeftIdx > 0) 
			filteredStr = filteredStr.substring(trimFromLeftIdx, filteredStr.length());
		
		int trimFromRightIdx = filteredStr.length();
		
		// Index 0 is never examined here; after the left trim it already holds a plain space or a
		// character that is kept.
		for(int i = filteredStr.length() -1 ; i > 0 ; i--) {
			char ch = filteredStr.charAt(i);
			if(ch == ' ' || (!Character.isSpaceChar(ch) && ch != Unicode_Unknown))
				break;
			
			--trimFromRightIdx;
		}
		
		if (trimFromRightIdx < filteredStr.length()) 
			filteredStr = filteredStr.substring(0, trimFromRightIdx);
		
		for (int i =0; i < filteredStr.length() ; i++) {
			char c = filteredStr.charAt(i);
			if(c!=' ' && (c == Unicode_Unknown ||  Character.isSpaceChar(c)))
				filteredStr = filteredStr.replace(c, alternativeWhitespaceChar.charAt(0));
		}

		return filteredStr;
	}
	
	/**
	 * Removes the apostrophe that sanitizeOfCsvInjection adds, but only before @, +, - or =; the
	 * input must not be null.
	 */
	public static String restoreSanitizedContent(String strToSanitize) {
		String strToReturn = strToSanitize;
		
		if (strToReturn.startsWith("'@") || strToReturn.startsWith("'+")
				|| strToReturn.startsWith("'-")	|| strToReturn.startsWith("'=")) {
			strToReturn = strToReturn.substring(1, strToReturn.length());
		}
		
		return strToReturn;
	}
	
	/**
	 * Prefixes an apostrophe to text starting with @, +, - or =, so =SUM(A1) becomes '=SUM(A1) and
	 * spreadsheet programs read it as text.
	 */
	public static String sanitizeOfCsvInjection(String strToSanitize) {
		
		String strToReturn = strToSanitize;
		
		if (strToReturn.startsWith("@") || strToReturn.startsWith("+")
				|| strToReturn.startsWith("-") || strToReturn.startsWith("=") ) {
			strToReturn = "'" + strToReturn;
		}
		
		return strToReturn;
	}
	
	/**
	 * Returns the byte copy made in the constructor, or null when the source was not a
	 * ByteArrayInputStream.
	 */
	@Override
	public InputStream getInputStream() {
		return this.inputStream;
	}
}
