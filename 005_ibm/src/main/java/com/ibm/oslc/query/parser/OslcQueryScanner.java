package com.ibm.oslc.query.parser;

import com.ibm.oslc.query.parser.select.ParseException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;

/**
 * Character scanner shared by the hand-written OSLC clause parsers. It walks one clause text and
 * reads blanks, single characters, prefixed names (prefix:local) and double-quoted strings.
 * Errors name the 1-based column where the unexpected input starts.
 */
public class OslcQueryScanner {

	private final String text;
	/**
	 * Index of the next unread character; errors report it plus one as the column.
	 */
	private int position = 0;

	public OslcQueryScanner(String text) {
		this.text = text;
	}

	/**
	 * A scanner over the whole text of the reader, which is closed; clause names the query
	 * parameter in the error raised when reading fails.
	 */
	public static OslcQueryScanner read(Reader stream, String clause) throws ParseException {
		StringWriter text = new StringWriter();
		try {
			// The whole clause is read up front so parsers can rewind with setPosition and errors
			// can quote the full text.
			CustomOslcParser.copyStreams(stream, new PrintWriter(text));
		}
		catch(IOException ioException){
			throw new ParseException("IO error when parsing oslc:" + clause + ":" + ioException);
		}
		return new OslcQueryScanner(text.toString());
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Lets a parser back up and read a token again another way, as OslcWhereParser does for
	 * literals and names.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * The text read from begin up to the current position.
	 */
	public String textFrom(int begin) {
		// begin must not exceed the current position, or substring throws.
		return text.substring(begin, position);
	}

	/**
	 * The current character, or 0 at the end of the text. Nothing is consumed.
	 */
	public char peek() {
		// A NUL character in the text looks like the end here; only atEnd() tells the two apart.
		return position < text.length() ? text.charAt(position) : 0;
	}

	/**
	 * The character after the current one, or 0 past the end of the text.
	 */
	public char peekNext() {
		return position + 1 < text.length() ? text.charAt(position + 1) : 0;
	}

	public boolean atEnd() {
		return position >= text.length();
	}

	/**
	 * Consumes and returns the current character.
	 */
	public char next() {
		// No end check: at the end this throws StringIndexOutOfBoundsException, so check atEnd()
		// or peek() first.
		return text.charAt(position++);
	}

	/**
	 * Skips spaces, tabs and line breaks.
	 * @return whether anything was skipped
	 */
	public boolean skipBlanks() {
		int start = position;
		while (position < text.length() && isBlank(text.charAt(position))) {
			position++;
		}
		return position > start;
	}

	/**
	 * Skips blanks, then consumes c if it comes next.
	 */
	public boolean accept(char c) {
		// Because blanks are skipped first, blanks may stand before any punctuation a parser
		// accepts.
		skipBlanks();
		if (peek() == c) {
			position++;
			return true;
		}
		return false;
	}

	public void expect(char c) throws ParseException {
		if (!accept(c)) {
			throw error("\"" + c + "\"");
		}
	}

	/**
	 * Skips blanks, then checks that the whole text has been read.
	 */
	public void expectEnd(String expected) throws ParseException {
		skipBlanks();
		if (!atEnd()) {
			throw error(expected);
		}
	}

	/**
	 * Reads a run of name characters (letters, digits, '_', '-', '.', ':') at the current position.
	 * A name cannot end with '.', so trailing dots are left unread. May return "".
	 */
	public String word() {
		int start = position;
		while (position < text.length() && isNameChar(text.charAt(position))) {
			position++;
		}
		// For example, "dcterms:title." yields "dcterms:title" and leaves the dot for the caller.
		while (position > start && text.charAt(position - 1) == '.') {
			position--;
		}
		return text.substring(start, position);
	}

	/**
	 * Skips blanks, then reads a prefixed name such as dcterms:title or :local. The name must
	 * start with a letter, '_' or ':' and hold a ':'.
	 */
	public String prefixedName() throws ParseException {
		skipBlanks();
		int start = position;
		char first = peek();
		// A leading digit, '-' or '.' is refused here even though word() would read it.
		if (Character.isLetter(first) || first == '_' || first == ':') {
			String name = word();
			// A bare word such as "title" is refused, because a ':' is required.
			if (name.indexOf(':') >= 0) {
				return name;
			}
		}
		// Rewinds to the first non-blank character, so the error points at the start of the name.
		position = start;
		throw error("<PREFIXEDNAME>");
	}

	/**
	 * Reads a double-quoted string at the current position and returns it as written, quotes and
	 * backslash escapes included.
	 */
	public String quotedString() throws ParseException {
		int start = position;
		if (peek() != '"') {
			throw error("<STRING_ESC>");
		}
		position++;
		while (position < text.length()) {
			char c = text.charAt(position++);
			if (c == '\\') {
				// A backslash as the last character escapes nothing, so the string is
				// unterminated.
				if (position >= text.length()) {
					break;
				}
				// Skips the escaped character, so \" does not close the string.
				position++;
			}
			else if (c == '"') {
				return text.substring(start, position);
			}
		}
		// Goes back to the opening quote, so the caller's position stays where it was.
		position = start;
		// The message quotes the text from the opening quote to the end.
		throw new ParseException("Unterminated string at column " + (start + 1) + ": " + text.substring(start));
	}

	/**
	 * An error for the input at the current position, naming what was expected there.
	 */
	public ParseException error(String expected) {
		return errorAt(position, expected);
	}

	public ParseException errorAt(int at, String expected) {
		String encountered;
		if (at >= text.length()) {
			// <EOF> is used when the error falls at or past the end of the text.
			encountered = "<EOF>";
		}
		else {
			int end = at + 1;
			// The excerpt extends only when the first character is a name character: "foo bar" at
			// 0 shows "foo", "+foo" at 0 shows "+".
			while (end < text.length() && isNameChar(text.charAt(end)) && isNameChar(text.charAt(at))) {
				end++;
			}
			encountered = "\"" + text.substring(at, end) + "\"";
		}
		return new ParseException("Encountered " + encountered + " at column " + (at + 1)
				+ " of \"" + text + "\". Was expecting: " + expected);
	}

	public static boolean isBlank(char c) {
		// Only these four characters count as blanks; other Unicode spaces do not.
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	public static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':' || c == '\u00B7';
	}
}
