package com.ibm.oslc.query.parser.orderBy;

import com.ibm.oslc.query.parser.CustomOslcParser;
import com.ibm.oslc.query.parser.OslcQueryScanner;
import com.ibm.oslc.query.parser.managers.OslcQueryException;
import com.ibm.oslc.query.parser.select.ParseException;
import com.ibm.oslc.query.parser.symbols.IOslcSortTerm;
import com.ibm.oslc.query.parser.symbols.impl.OslcSortTerm;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser of oslc.orderBy:
 * <pre>
 * sort_terms       ::= sort_term ("," sort_term)*
 * sort_term        ::= scoped_sort_term | ("+" | "-") identifier
 * scoped_sort_term ::= identifier "{" sort_terms "}"
 * </pre>
 * Each top-level sort term is reported to the query manager as soon as it is read:
 * orderBySortTerm with its sign, or orderByScopedSortTerm with the inner terms as OslcSortTerm
 * objects.
 */
public class OslcOrderByParser extends CustomOslcParser {

	private static final String ASCENDING = "+";
	private static final String DESCENDING = "-";

	private OslcQueryScanner scanner;

	/**
	 * Constructor
	 * @param stream: Entry input OSLC order by fragment
	 */
	public OslcOrderByParser( Reader stream) {
		super(stream);
	}

	final public void orderBy() throws ParseException {
		parse(stream);
	}

	/**
	 * Main method.
	 */
	@Override
	protected void parse(Reader stream) throws ParseException {
		scanner = OslcQueryScanner.read(stream, "orderBy");
		sortTerms(true);
		// After a complete term only ',' could have continued, so the error names that.
		scanner.expectEnd("\",\"");
	}

	/**
	 * Reads a comma-separated sort term list. At top level each term goes to the query manager and
	 * the returned list stays empty; scoped lists are returned to the enclosing term.
	 */
	private List<IOslcSortTerm> sortTerms(boolean topLevel) throws ParseException {
		List<IOslcSortTerm> sortTerms = new ArrayList<IOslcSortTerm>();
		do {
			IOslcSortTerm sortTerm = sortTerm();
			if (topLevel) {
				// Terms are reported as soon as they are read, so earlier terms have already been
				// reported when a later syntax error is thrown.
				report(sortTerm);
			}
			else {
				sortTerms.add(sortTerm);
			}
		} while (scanner.accept(','));
		return sortTerms;
	}

	private IOslcSortTerm sortTerm() throws ParseException {
		IOslcSortTerm sortTerm = new OslcSortTerm();
		// An unencoded '+' in a URL query string reaches the parser as a blank after form
		// decoding, so a blank in front of an unsigned identifier counts as ascending.
		boolean blank = scanner.skipBlanks();
		// start is taken after the blanks, so errors point at the sign or the name.
		int start = scanner.getPosition();
		// prefixedName() skips blanks too, so "+ dcterms:title" is accepted.
		if (scanner.accept('+')) {
			sortTerm.setSortOrder(ASCENDING);
			sortTerm.setIdentifier(scanner.prefixedName());
		}
		else if (scanner.accept('-')) {
			sortTerm.setSortOrder(DESCENDING);
			sortTerm.setIdentifier(scanner.prefixedName());
		}
		else {
			try {
				// A scoped term has no sign, e.g. "dcterms:creator{+foaf:name}"; its sort order
				// stays null.
				sortTerm.setIdentifier(scanner.prefixedName());
			}
			catch (ParseException e) {
				// Replaces the scanner's own error so the message lists the signs as well.
				throw scanner.errorAt(start, "\"+\", \"-\" or <IDENTIFIER>");
			}
			if (scanner.accept('{')) {
				// A blank in front of a scoped term has no effect.
				sortTerm.setScopedSortTerms(sortTerms(false));
				scanner.expect('}');
			}
			else if (blank) {
				sortTerm.setSortOrder(ASCENDING);
			}
			else {
				throw scanner.errorAt(start, "\"+\" or \"-\" before the identifier, or \"{\" after it");
			}
		}
		return sortTerm;
	}

	private void report(IOslcSortTerm sortTerm) throws ParseException {
		try {
			// A scoped term is recognised by its non-null list; signed terms never get one.
			if (sortTerm.getScopedSortTerms() != null) {
				queryManager.orderByScopedSortTerm(sortTerm.getIdentifier(), sortTerm.getScopedSortTerms());
			}
			else {
				queryManager.orderBySortTerm(sortTerm.getSortOrder(), sortTerm.getIdentifier());
			}
		}
		catch (OslcQueryException e) {
			// Wrapped so callers see only ParseException, with the refusal message and the cause
			// kept.
			throw new ParseException("Sort term " + sortTerm + " refused: " + e.getMessage(), e);
		}
	}
}
