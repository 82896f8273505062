package com.ibm.oslc.query.parser.select;

import com.ibm.oslc.query.parser.CustomOslcParser;
import com.ibm.oslc.query.parser.OslcQueryScanner;
import com.ibm.oslc.query.parser.managers.OslcQueryException;
import com.ibm.oslc.query.parser.symbols.IOslcProperty;
import com.ibm.oslc.query.parser.symbols.impl.OslcProperty;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser of oslc.select and oslc.properties:
 * <pre>
 * properties  ::= property ("," property)*
 * property    ::= identifier | "*" | nested_prop
 * nested_prop ::= (identifier | "*") "{" properties "}"
 * </pre>
 * Each top-level property is reported to the query manager as soon as it is read: selectProperty
 * for a plain one, selectNestedProperty for a nested one, whose inner properties are handed on as
 * OslcProperty objects. Blanks between symbols are ignored.
 */
public class OslcSelectParser extends CustomOslcParser {

	private OslcQueryScanner scanner;

	/**
	 * Constructor
	 * @param stream: Entry input OSLC select or properties fragment
	 */
	public OslcSelectParser( Reader stream) {
		super(stream);
	}

	/**
	 * Main method.
	 */
	@Override
	protected void parse(Reader stream) throws ParseException {
		// A read failure names oslc:select, even when the input is oslc.properties.
		scanner = OslcQueryScanner.read(stream, "select");
		properties(true);
		// After a complete property only ',' could have continued, so the error names that.
		scanner.expectEnd("\",\"");
	}

	/**
	 * Reads a comma-separated property list. At top level each property goes to the query manager
	 * and the returned list stays empty; nested lists are returned to the enclosing property.
	 */
	private List<IOslcProperty> properties(boolean topLevel) throws ParseException {
		List<IOslcProperty> properties = new ArrayList<IOslcProperty>();
		do {
			IOslcProperty property = property();
			if (topLevel) {
				// Reported as soon as it is read, so earlier properties stay reported if a later
				// one fails.
				report(property);
			}
			else {
				properties.add(property);
			}
		} while (scanner.accept(','));
		return properties;
	}

	private IOslcProperty property() throws ParseException {
		String identifier;
		// '*' is tried first because prefixedName() would refuse it.
		if (scanner.accept('*')) {
			identifier = "*";
		}
		else {
			// Blanks are skipped first so that start, which the error uses, is the first non-blank
			// character.
			scanner.skipBlanks();
			int start = scanner.getPosition();
			try {
				identifier = scanner.prefixedName();
			}
			catch (ParseException e) {
				// Replaces the scanner's error so both alternatives are listed.
				throw scanner.errorAt(start, "<IDENTIFIER> or \"*\"");
			}
		}
		IOslcProperty property = new OslcProperty();
		property.setIdentifierWildcard(identifier);
		// A name or '*' may carry nested properties, e.g. "*{dcterms:title}"; "{}" is refused
		// because properties() reads at least one.
		if (scanner.accept('{')) {
			property.setNestedProperties(properties(false));
			scanner.expect('}');
		}
		return property;
	}

	private void report(IOslcProperty property) throws ParseException {
		try {
			// A nested property is recognised by its non-null list, which is never empty.
			if (property.getNestedProperties() != null) {
				queryManager.selectNestedProperty(property.getIdentifierWildcard(), property.getNestedProperties());
			}
			else {
				queryManager.selectProperty(property.getIdentifierWildcard());
			}
		}
		catch (OslcQueryException e) {
			throw new ParseException("Select property " + property + " refused: " + e.getMessage(), e);
		}
	}
}
