package com.ibm.oslc.query.parser.searchTerms;

import com.ibm.oslc.query.parser.CustomOslcParser;
import com.ibm.oslc.query.parser.OslcQueryScanner;
import com.ibm.oslc.query.parser.managers.OslcQueryException;
import com.ibm.oslc.query.parser.select.ParseException;

import java.io.Reader;

/**
 * Parser of oslc.searchTerms:
 * <pre>
 * search_terms ::= string_esc ("," string_esc)*
 * </pre>
 * Each term is reported to the query manager's searchTerm as written, with its quotes and
 * backslash escapes. Blanks around the commas are ignored.
 */
public class OslcSearchTermsParser extends CustomOslcParser {

	private OslcQueryScanner scanner;

	/**
	 * Constructor
	 * @param stream: Entry input OSLC search terms fragment
	 */
	public OslcSearchTermsParser( Reader stream) {
		super(stream);
	}

	final public void searchTerms() throws ParseException {
		parse(stream);
	}

	/**
	 * Main method.
	 */
	@Override
	protected void parse(Reader stream) throws ParseException {
		scanner = OslcQueryScanner.read(stream, "searchTerms");
		do {
			// quotedString() does not skip blanks itself, so leading blanks are skipped here.
			scanner.skipBlanks();
			// Empty input fails here, since at least one quoted term is required.
			String searchTerm = scanner.quotedString();
			try {
				// Reported as soon as it is read, so earlier terms stay reported if a later one
				// fails.
				queryManager.searchTerm(searchTerm);
			}
			catch (OslcQueryException e) {
				throw new ParseException("Search term " + searchTerm + " refused: " + e.getMessage(), e);
			}
		} while (scanner.accept(','));
		// After a complete term only ',' could have continued, so the error names that.
		scanner.expectEnd("\",\"");
	}
}
