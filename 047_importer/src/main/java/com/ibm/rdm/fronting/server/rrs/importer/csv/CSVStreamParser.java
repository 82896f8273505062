/*
 * Splits character streams into CSV records and turns field lists back into CSV text. The stream
 * constructor wraps the input in a reader after dropping a leading byte order mark. nextRecord
 * then reads physical lines, skips lines that start with the optional line-escape character, and
 * feeds each line to readString, which appends Field objects to a shared list. When the last field
 * of a line is an unclosed quoted field, readString returns false and nextRecord passes it the
 * following line, which is joined onto that field with CRLF. Record holds the fields, can patch or
 * pad them by position, and encodeCsv writes them back using Field.escape.
 */
package com.ibm.rdm.fronting.server.rrs.importer.csv;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.text.PlainTextUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.utils.ImportExportUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.osgi.util.NLS;

public class CSVStreamParser {
	private final BufferedReader bufferedReader;
	private static final String CRLF = "\r\n"; //$NON-NLS-1$

	public final char delimiter;
	public final char textDelimiter;
	/**
	 * Lines whose first character equals this are skipped by nextRecord; the character '0'
	 * switches skipping off.
	 */
	private char lineEscape;

	/**
	 * Builds a parser with no reader, so nextRecord has nothing to read from; readString and the
	 * delimiter fields still work on strings passed in directly.
	 */
	public CSVStreamParser(char delimiter, char textDelimiter) {
		this.delimiter = delimiter;
		this.textDelimiter = textDelimiter;
		this.bufferedReader = null;
	}
	
    public CSVStreamParser(InputStream fileInput, CharSet charset, char delimiter, char textDelimiter) {
        this(fileInput, charset, delimiter, textDelimiter, '0');
    }

    public CSVStreamParser(InputStream fileInput, CharSet charset, char delimiter, char textDelimiter, char lineEscape) {
		try {
			// skip a leading byte order mark if the charset defines one

		    if (charset.getByteOrderMarker() != null) {
                // The pushback buffer is sized to the byte order mark so that every byte read
                // while probing can be pushed back.
                PushbackInputStream pushbackInputStream = new PushbackInputStream(fileInput, charset.getByteOrderMarker().getBytes().length);
                byte[] bomBuffer = new byte[charset.getByteOrderMarker().getBytes().length];
                int read = pushbackInputStream.read(bomBuffer);
                // When the bytes are not the mark they are returned to the stream so the reader
                // still sees them; when they are the mark, they stay consumed.
                if (!charset.containsByteOrderMarker(bomBuffer)) {
                    // first characters didn't contain BOM, unread them
                    if (read > 0) {
                        pushbackInputStream.unread(bomBuffer, 0, read);
                    }
                }
                fileInput = pushbackInputStream;
		    }

            // Decoding uses the charset's java.nio name; an unknown name raises
            // UnsupportedEncodingException, which becomes an InvalidCsvException below.
            InputStreamReader inputStreamReader = new InputStreamReader(fileInput, charset.getJavaNioCanonicalForm());
			bufferedReader = new BufferedReader(inputStreamReader);
			
			this.delimiter = delimiter;
			this.textDelimiter = textDelimiter;
			this.lineEscape = lineEscape;

		} catch (UnsupportedEncodingException e) {
            throw new InvalidCsvException("Unsupported encoding.", e); //$NON-NLS-1$
		} catch (IOException e) {
		    throw new InvalidCsvException("Error accessing ByteOrderMarker.", e); //$NON-NLS-1$
        }
	}


	/**
	 * Returns one logical record, which may span several physical lines when a quoted field
	 * contains line breaks, or null once the stream has no more lines. Every failure, including
	 * InvalidCsvException from readString, is rethrown as a bad-request RRSException.
	 */
	public Record nextRecord() throws RRSException {
		List<Field> fields = new ArrayList<Field>();
		try {
            String content = bufferedReader.readLine();

            // skip escaped lines (ie, lines which start with a specific char as per a user selection) 
            if (content != null && '0' != lineEscape) {
                // Consecutive escaped lines are all skipped; an empty line is never treated as
                // escaped and stops the loop.
                while (content != null && content.length() > 0 && content.charAt(0) == lineEscape) {
                    content = bufferedReader.readLine();
                }
            }
            if (content == null) {
                return null;
            }
			
			
			// readString returns false while the last field is still an open quoted field, and the
			// next line is then passed in with the same list so it joins onto that field. If the
			// stream ends first, readLine returns null, readString throws, and the record is
			// reported as a bad request.
			while (!readString(content, fields)) {
				content = bufferedReader.readLine();
			}

			return new Record(fields, delimiter);
		} catch (IOException e) {
			throw RRSException.newBadRequestException(
					NLS.bind(ImportServiceMessages.Unsupported_Content, e.getMessage()));
		} catch (Exception e) {
			throw RRSException.newBadRequestException(NLS.bind(
					ImportServiceMessages.Unexpected_Exception, e.getClass().getName() + ": " + e.getMessage())); //$NON-NLS-1$
		}

	}

	
	/**
	 * Parses one physical line into fields, appends them to the given list, and returns whether
	 * the last field is complete. Field values keep their surrounding text delimiters, while
	 * doubled text delimiters inside a quoted field collapse to one. Example with comma and double
	 * quote: the line a,"b""c" yields a and "b"c", both complete.
	 */
	public boolean readString(String content, List<Field> fields){
		if (content == null){
			throw new InvalidCsvException(ImportServiceMessages.Not_RFC4180_Compliant, new IllegalStateException());
		}
		
		StringCharacterIterator type = new StringCharacterIterator(content);
		char current = '\0';
		char prev = '\0';
		
		FieldBuffer contentBuffer = new FieldBuffer();
		boolean isEscaped = false;
		
		// Note, this is different from the type.getIndex(), which 
		// indexes the current iteration position
		int stringContentIterationCount = 0;
		
		boolean resuming = false;
		try {
            // is it a continuation of the previous line?
            if (fields.size() > 0 && !fields.get(fields.size()-1).isComplete()) {
                // A trailing incomplete field from the previous line is taken off the list. Its
                // text, a CRLF in place of the consumed line break, its escaped flag and its
                // text-delimiter count are restored, so parsing continues as if the break were
                // inside the field.
                Field incompleteField = fields.remove(fields.size()-1);
                contentBuffer.append(incompleteField.value);
                contentBuffer.append(CRLF);
                isEscaped = incompleteField.escaped;
                resuming = true;

                if (incompleteField.textDelimiterCount > 0){
                    for (int i = 0; i < (incompleteField.textDelimiterCount); i++){
                        contentBuffer.incrementTextDelimiterCount();
                    }
                }
            }

            current = type.current();
            if (!resuming){
                // On a fresh line the first field counts as quoted only when the line's very first
                // character is the text delimiter; when resuming, the flag from the earlier line
                // is kept.
                isEscaped = textDelimiter == current;
            }
            
            // '\uffff' is end of text
            while (current != '\uffff') {

                stringContentIterationCount++;
                char next = type.next();
                boolean skipCharacter = false;
                
                if (current == delimiter){

                    // Inside a quoted field a delimiter ends the field only right after a text
                    // delimiter and when the count of text delimiters seen so far is even, meaning
                    // the quote is closed. Otherwise the delimiter is kept as text: in "x,y" the
                    // comma follows x, so it stays in the value.
                    boolean escapedAndComplete = isEscaped && prev == textDelimiter && (contentBuffer.getTextDelimiterCount() % 2 == 0);
                    if (escapedAndComplete || !isEscaped){
                        // The field is stored with its quotes and count still attached; the
                        // delimiter itself is dropped and the flag is reset for the next field.
                        fields.add(new Field(contentBuffer.buffer.toString(), isEscaped, contentBuffer.textdelimiterCount, textDelimiter));
                        contentBuffer = new FieldBuffer();
                        skipCharacter = true;
                        isEscaped = false;
                    }
                    
                } else if (textDelimiter == current){
                    contentBuffer.incrementTextDelimiterCount();
                    // A text delimiter directly after a field delimiter opens a quoted field.
                    if (prev == delimiter){
                        isEscaped = true;
                    }
                    // The second quote of a doubled pair in a quoted field is dropped, but the
                    // count still includes it, so a pair adds two and leaves the open or closed
                    // parity unchanged.
                    if (prev == textDelimiter && isEscaped && (contentBuffer.getTextDelimiterCount() % 2 == 1)){
                        skipCharacter = true;
                    }
                    // Records the buffer position of an opening quote only when it is the first
                    // character of the line.
                    if (isEscaped && (stringContentIterationCount ==1)){
                        contentBuffer.markAsEscaped();
                    }
                }
                
                if (!skipCharacter){
                    
                    // Spaces are dropped while the buffer is empty, so spaces before a field's
                    // first other character are trimmed; inner and trailing spaces are kept.
                    boolean skipArbitraryLeadingSpace = (' ' == current && contentBuffer.isEmpty());
                    if (skipArbitraryLeadingSpace){
                        // Skip leading whitespace of a field. 
                    } else {
                        contentBuffer.append(current);
                    }
                }
                prev = current;
                current = next;
            }

            // The last field of a line has no delimiter after it, so it is added here; an empty
            // line yields one empty, complete field.
            Field fieldToAdd = new Field(contentBuffer.buffer.toString(), isEscaped, contentBuffer.textdelimiterCount, textDelimiter);
            fields.add(fieldToAdd);
			
            // Returning false makes nextRecord pass in the next line, where this field is removed
            // and continued.
            if (!fieldToAdd.isComplete()){
				return false;
			} 
			
		} catch (Exception e) {
		    // Any failure is reported as an RFC 4180 violation whose cause is a new
		    // IllegalStateException rather than the original exception.
		    throw new InvalidCsvException(ImportServiceMessages.Not_RFC4180_Compliant, new IllegalStateException());
		}
		
		return true;
	}
	
	/**
	 * Accumulates one field's text together with how many text delimiters were seen in it,
	 * including those dropped as escapes.
	 */
	private static class FieldBuffer {
		private final StringBuilder buffer;
		private int escapeIndex = 0;
		private int textdelimiterCount = 0;
		
		private void markAsEscaped(){
			this.escapeIndex = buffer.length();
		}
		
		public void incrementTextDelimiterCount(){
			this.textdelimiterCount++;
		}
		
		public boolean isCurrentCharEscaped(){
			if (buffer.length() > 0 && escapeIndex == buffer.length()){
				return true;
			}
			return false;
		}
		
		public FieldBuffer(){
			this.buffer = new StringBuilder();
		}
		
		public void append(String content){
			buffer.append(content);
		}
		
		public void append(Character content){
			buffer.append(content);
		}
		public boolean isEmpty(){
			if (buffer.length() == 0){
				return true;
			}
			return false;
		}
		
		public boolean isEndQuoted(char escapeChar){
            return (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == escapeChar) ? true : false;
		}
		
		public boolean isStartQuoted(char escapeChar){
			return (buffer.length() > 0 && buffer.charAt(0) == escapeChar) ? true : false;
		}
		
		public int countTrailing(char escapeChar){
			int escapeCharCount = 0;
			// Counts text delimiters at the end of the buffer; the loop stops before index 0, so
			// the first character is never counted.
			for (int j = buffer.length() - 1; j > 0 && escapeChar == buffer.charAt(j); j--) {
				escapeCharCount++;
				continue;
			}
			return escapeCharCount;
		}
		
		public boolean isEscaped(char escapeChar){
			return isStartQuoted(escapeChar);
		}
		
		public int getTextDelimiterCount() {
			return textdelimiterCount;
		}
		
	}
		
	/**
	 * @return the underlying bufferedReader
	 */
	public BufferedReader getUnderlyingReader() {
		return this.bufferedReader;
	}
	
	/**
	 * Ordered field list for one CSV line. The list passed to the constructor is stored as given,
	 * and callers change fields by position.
	 */
	public static class Record implements Iterable<Field> {
		protected final List<Field> fields;
		
		private final char delimiter;

		public Record(char delimiter) {
			this.fields = new ArrayList<Field>();
			this.delimiter = delimiter;
		}
		
		public Record(List<Field> fields, char delimiter) {
			this.fields = fields;
			this.delimiter = delimiter;
		}


		public void addIdentifierField(Field field) {
			// Replaces position 0, so the record must already hold at least one field or
			// List.remove throws; the two methods below do the same at positions 1 and 2.
			this.fields.remove(0);
			this.fields.add(0, field);
		}


		public void addTypeField(Field type) {
			this.fields.remove(1);
			this.fields.add(1, type);
		}
		
		public void addObjectTypesField(Field objectTypes) {
			this.fields.remove(2);
			this.fields.add(2, objectTypes);
		}

		public Field getField(int i) {
			return this.fields.get(i);
		}
		
		public Field getFieldByValue(String fieldValue) {
			for (Field field : this) {
				// Matching ignores case by lowercasing both sides; fieldValue must not be null.
				if (field.getValue().toLowerCase().equals(fieldValue.toLowerCase())) {
					return field;
				}
			}
			return null;
		}

		/**
		 * Pads with empty fields until there are size fields; a record that is already that long
		 * is left unchanged.
		 */
		public void fillEmptyFields(int size, char textDelimiter) {
			if (this.fields.size() < size) {
				while (this.fields.size() < size) {
					this.fields.add(new Field("", textDelimiter)); //$NON-NLS-1$
				}
			}
			
		}

		/**
		 * Puts field at index, first padding with empty fields when the record is shorter. An
		 * existing field at index is replaced, and an index equal to the size appends. Example:
		 * with 2 fields and index 4, two empty fields are added and field becomes the fifth; with
		 * 5 fields and index 2, the third field is swapped out.
		 */
		public void addField(Field field, int index, char textDelimiter) {
			if (this.fields.size() < index) {
				while (this.fields.size() < index) {
					this.fields.add(new Field("", textDelimiter)); //$NON-NLS-1$
				}
			}
			if (this.fields.size() != index) {
				this.fields.remove(index);
			}
			this.fields.add(index, field);	
		}


		public int addField(Field field) {
			this.fields.add(field);
			return this.fields.size() - 1;
		}


		public int getIndexByUrl(String origUrl) {
			int i = 0;
			for (Field field : this) {
				// Fields marked as having no URL are skipped, which excludes the placeholder
				// columns of ExportRecord.
				if (field.isHasUrl() && field.getUrl() != null && field.getUrl().equals(origUrl)) {
					return i;
				}
				i++;
			}
			return -1;
		}

		public int getIndexByOriginalUrl(String origUrl) {
			int i = 0;
			for (Field field : this) {
				if (field.isHasUrl() && field.getOriginalUrl().equals(origUrl)) {
					return i;
				}
				i++;
			}
			return -1;
		}
		
		public int getIndexByValue(String value) {
			int i = 0;
			for (Field field : this) {
				if (value != null && field.getValue().equals(value)) {
					return i;
				}
				i++;
			}
			return -1;
		}
		
		public int getIndex(Field f){
			int i = 0;
			for (Field field : this) {
			    // Throws when exactly one of the two values is null.
			    if ((field.getValue() == null && f.getValue() != null) || (field.getValue() != null && f.getValue() == null)){    
			        // should not happen. Implicit assumpion that fields are not null, and if any from the
			        // fields are null, then this is an error condition.
			        throw new IllegalStateException("Can only compare field if both contain a non-null value."); //$NON-NLS-1$
			    }
				if (field.getValue().equals(f.getValue())){
					return i;
				}
				i++;
			}
			return -1;
		}

		public Iterator<Field> iterator() {
			return this.fields.iterator();
		}

		public int size() {
			return this.fields.size();
		}

		/**
		 * Joins the fields with this record's delimiter and ends with CRLF. With a charset, each
		 * value goes through getValue(charset), which strips the outer quotes of complete parsed
		 * quoted fields and clears their escaped flag, so the Field objects change; escape then
		 * re-quotes any value that needs it. With a null charset the stored value, quotes
		 * included, is escaped as it is.
		 */
		public StringBuilder encodeCsv(CharSet charset) {
			StringBuilder stringBuffer = new StringBuilder();
			Iterator<Field> i = this.iterator();

			while (i.hasNext()) {
				Field field = i.next();
				String value = null;
				
				if (charset == null) 
				    value = field.getValue();
				else  {
				    value = field.getValue(charset);
				}
			    String escaped = field.escape(value, this.delimiter);
			    stringBuffer.append(escaped);

				if (i.hasNext()) {
					stringBuffer.append(this.delimiter);
				}
			}
			stringBuffer.append(CRLF);
			return stringBuffer;
		}
		
		public StringBuilder encodeCsv() {
			return encodeCsv(CharSet.Utf8);
		}
		
		
	}
	
	/**
	 * Starts with three placeholder fields for identifier, format and object type. The add*Field
	 * overrides replace them and mark the new field as having no URL.
	 */
	public static class ExportRecord extends Record {


		private static final Field NO_IDENTIFER_FIELD = new Field(ImportServiceMessages.No_Identifier, '0');
		private static final Field NO_TYPE_FIELD = new Field(ImportServiceMessages.No_Artifact_Format, '0');
		private static final Field NO_OBJECTTYPES_FIELD = new Field(ImportServiceMessages.No_Object_Type, '0');

		
		public ExportRecord(char c) {
			super(c);
			
			// The placeholders are static, so every ExportRecord holds the same three Field
			// objects; they are built with '0' as their text delimiter.
			NO_IDENTIFER_FIELD.setHasUrl(false);
			this.fields.add(NO_IDENTIFER_FIELD);
			NO_TYPE_FIELD.setHasUrl(false);
			this.fields.add(NO_TYPE_FIELD);
			NO_OBJECTTYPES_FIELD.setHasUrl(false);
			this.fields.add(NO_OBJECTTYPES_FIELD);
		}


		public void addIdentifierField(Field field) {
			this.fields.remove(0);
			field.setHasUrl(false);
			this.fields.add(0, field);
		}


		public void addTypeField(Field type) {
			this.fields.remove(1);
			type.setHasUrl(false);
			this.fields.add(1, type);
		}
		
		public void addObjectTypesField(Field objectTypes) {
			this.fields.remove(2);
			objectTypes.setHasUrl(false);
			this.fields.add(2, objectTypes);
		}

	}
	
	/**
	 * One cell's value plus parse state. escaped means the stored value still carries its
	 * surrounding text delimiters, and textDelimiterCount is the number seen while parsing. The
	 * field can also carry an optional URL and RDF model.
	 */
	public static class Field {
		public static final String TYPE = "Type"; //$NON-NLS-1$
		public static final String ARTIFACT_FORMAT = "Artifact format"; //$NON-NLS-1$
		public static final String IDENTIFIER = "Identifier"; //$NON-NLS-1$
		public static final String PRIMARY_TEXT = "Primary Text"; //$NON-NLS-1$
		
		private String value;
		private String originalUrl = null;
		private String url = null;
		private Model model = null;
		private boolean hasUrl = true;
		private boolean escaped;
		private final char textDelimiter;
		/**
		 * Fields built in code keep -1. In Java -1 % 2 is -1, not 1, so isComplete never treats
		 * such a field as having an open quote.
		 */
		private int textDelimiterCount = -1;
		
		public boolean isHasUrl() {
			return hasUrl;
		}
		public void setHasUrl(boolean hasUrl) {
			this.hasUrl = hasUrl;
		}

		public Field(String value, char textDelimiter) {
			this(value, false, -1, textDelimiter);
		}
		
		public Field(String value, boolean escaped, int textDelimiterCount, char textDelimiter){
			this.textDelimiter = textDelimiter;
		    this.textDelimiterCount = textDelimiterCount;
		    this.escaped = escaped;
		    this.setValue(value);
	    }
		
		/**
		 * Derives escaped from whether the buffer starts with the text delimiter.
		 */
		public Field(FieldBuffer fieldBuffer, char textDelimiter){
			this.textDelimiter = textDelimiter;
            this.textDelimiterCount = fieldBuffer.textdelimiterCount;
            this.escaped = fieldBuffer.isEscaped(textDelimiter);
            this.setValue(fieldBuffer.buffer.toString());
        }

		public void setValue(String value){
			this.value = value;
		}
		
		private String getValue() {
			return this.value;
		}
		
		public String getValue(CharSet currentCharset){
			return getValue(currentCharset,this.escaped);
		}
		/**
		 * Strips the first and last character only for a quoted field that isComplete, replacing
		 * the stored value, then clears escaped so later calls do not strip again; for example,
		 * "a"b" becomes a"b. The bytes from PlainTextUtils.transcode are decoded with the
		 * charset's Java name, and an unknown name becomes a RuntimeException.
		 */
		public String getValue(CharSet currentCharset, boolean escaped) {
			if (escaped && isComplete()) {
					this.value = this.value.substring(1,this.value.length() - 1);
					this.escaped = false;
			}
			byte[] bytes = PlainTextUtils.transcode(currentCharset, this.getValue());
			try {
				return new String(bytes, currentCharset.getJavaCanonicalForm());
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		
		public String getRmXhtmlValue(CharSet charset) {
			String value = getValue(charset);
			value = ImportExportUtils.convertTextToRmXhtml(value);
			return value;
		}
		
		public String getCsvEscapedValue(CharSet charset, char delimiter) {
			String value = getValue(charset);
			value = escape(value, delimiter).toString(); 
			return value;
		}

		public void setUrl(String url) {
			// originalUrl keeps the URL given while url is still null, so later calls change url
			// but not originalUrl.
			if (this.url == null) {
				this.originalUrl = url;
			}
			this.url = url;	
		}

		public String getUrl() {
			return this.url;
		}

		public void setModel(Model model) {
			this.model = model;
		}

		public Model getModel() {
			return this.model;
		}
		
		/**
		 * A field is still open when its value is null, is a lone text delimiter, or is quoted and
		 * either does not end with a text delimiter or has an odd delimiter count. Example: the
		 * line "a"" stores "a" with count 3, so it stays open, while "" has count 2 and is
		 * complete with empty content.
		 */
		private boolean isComplete() {
		    boolean completed = true; // for an empty quoted string, eg ""

		    if (this.value == null) {
		        completed = false;
		    } else if (this.value.length() == 1  && value.charAt(0) == this.textDelimiter ){
		        completed = false;
		    } else if (this.value.length() > 0 && escaped && value.charAt(value.length() - 1) != this.textDelimiter){
                completed = false;
            } else if ((this.value.length() > 0 && this.escaped && (this.textDelimiterCount % 2 == 1))){
                completed = false;
            }
			return completed;
		} 
		
		/**
		 * Empty or null values become two text delimiters. Other values are quoted only when they
		 * contain CR, LF, the delimiter or the text delimiter. With comma and double quote, a"b
		 * becomes "a""b" and ab is returned unchanged.
		 */
		public String escape(String value, char delimiter){
			if ( value == null || value.length() ==0) {
			    value = performEscape("");
			} else {
			    boolean requiresEscaping = requiresEscaping(value, delimiter);
			    if (requiresEscaping) {
			        value = performEscape(value);
			    }
			}
			return value;
		}
		
		private boolean requiresEscaping(String value, char delimiter){
	    	StringCharacterIterator type = new StringCharacterIterator(value);
			char c = type.current();
			while (c != '\uffff') {
				if (c == '\n' || c == '\r' || c == delimiter || c == this.textDelimiter ) {
					return true;
				}
				c = type.next();
			}
			return false;
	    }
		
		private String performEscape(String content){
			StringBuffer escapedContent = new StringBuffer();
			escapedContent.append(this.textDelimiter);
			escapedContent.append(performDoubleEscaping(content));
			escapedContent.append(this.textDelimiter);
			return escapedContent.toString();
		}
		
		// RFC 4180-compliant escaping
		private String performDoubleEscaping(String originalContent){
			String textdelimiterString = String.valueOf(this.textDelimiter);
			return originalContent.replace(textdelimiterString, textdelimiterString + textdelimiterString);
		}

		public String getOriginalUrl() {
			return this.originalUrl;
		}
	}
}
