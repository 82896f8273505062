package com.ibm.oslc.query.parser.where;

import com.ibm.oslc.query.parser.CustomOslcParser;
import com.ibm.oslc.query.parser.OslcQueryScanner;
import com.ibm.oslc.query.parser.managers.OslcQueryException;
import com.ibm.oslc.query.parser.select.ParseException;
import com.ibm.oslc.query.parser.symbols.IOslcTerm;
import com.ibm.oslc.query.parser.symbols.impl.OslcTerm;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser of oslc.where:
 * <pre>
 * compound_term ::= simple_term (" and " simple_term)*
 * simple_term   ::= term | scoped_term
 * term          ::= identifier_wc comparison_op value | identifier_wc " in " "[" value ("," value)* "]"
 * scoped_term   ::= identifier_wc "{" compound_term "}"
 * identifier_wc ::= prefixed name | "*"
 * comparison_op ::= "=" | "!=" | "&lt;" | "&gt;" | "&lt;=" | "&gt;="
 * value         ::= &lt;uri&gt; | "string" (@lang | ^^prefixed name)? | decimal | true | false | prefixed name
 * </pre>
 * The text is split into tokens of the kinds in OslcWhereParserConstants. Spaces are SPACE
 * tokens that may stand between any two other tokens and are otherwise ignored. Each top-level
 * term is reported to the query manager as soon as it is read (whereTerm, or whereScopedTerm with
 * the inner terms as OslcTerm objects); values are handed on as written.
 */
public class OslcWhereParser extends CustomOslcParser implements OslcWhereParserConstants {

	/* Kinds of the punctuation tokens; their images are in tokenImage */
	private static final int LBRACE = 27;
	/**
	 * consume() looks these kinds up in tokenImage, so each must be a valid index there holding
	 * the matching image.
	 */
	private static final int RBRACE = 28;
	private static final int LBRACKET = 29;
	private static final int COMMA = 30;
	private static final int RBRACKET = 31;

	private static final class Token {
		final int kind;
		final String image;
		/**
		 * Offset of the token's first character; errors report it plus one as the column.
		 */
		final int begin;

		Token(int kind, String image, int begin) {
			this.kind = kind;
			this.image = image;
			this.begin = begin;
		}
	}

	private OslcQueryScanner scanner;
	/** Next token not yet consumed, never a SPACE */
	private Token token;
	/** Kind of the last token read other than SPACE; decides whether '<' is an operator */
	private int previousKind;

	/**
	 * Constructor
	 * @param stream: Entry input OSLC where fragment
	 */
	public OslcWhereParser( Reader stream) {
		super(stream);
	}

	final public void where() throws ParseException {
		parse(stream);
	}

	/**
	 * Main method.
	 */
	@Override
	protected void parse(Reader stream) throws ParseException {
		scanner = OslcQueryScanner.read(stream, "where");
		// Starting from EOF makes a '<' at the very start open a URI reference.
		previousKind = EOF;
		// token always holds exactly one token of look-ahead, which is all the grammar needs.
		token = nextToken();
		compoundTerm(true);
		// BOOLEAN_OP cannot match here because compoundTerm() has taken every "and"; it is listed
		// only so the error names it.
		consume(EOF, BOOLEAN_OP);
	}

	/**
	 * Reads simple terms joined by "and". At top level each term goes to the query manager and the
	 * returned list stays empty; the terms of a scope are returned to the enclosing term.
	 */
	private List<IOslcTerm> compoundTerm(boolean topLevel) throws ParseException {
		List<IOslcTerm> terms = new ArrayList<IOslcTerm>();
		do {
			IOslcTerm term = simpleTerm();
			if (topLevel) {
				// Reported as soon as it is read, so earlier terms stay reported if a later one
				// fails.
				report(term);
			}
			else {
				terms.add(term);
			}
		} while (accept(BOOLEAN_OP));
		return terms;
	}

	private IOslcTerm simpleTerm() throws ParseException {
		IOslcTerm term = new OslcTerm();
		// A term must start with a prefixed name or '*'; a literal or a number there is an error.
		term.setIdentifierWildcard(consume(IDENTIFIER, WILDCARD).image);
		// The token after the identifier decides the shape: comparison, "in" list, or scope.
		Token next = consume(COMPARISON_OP, IN_OP, LBRACE);
		if (next.kind == COMPARISON_OP) {
			term.setComparisonOperator(next.image);
			term.setValue(value());
		}
		else if (next.kind == IN_OP) {
			consume(LBRACKET);
			List<String> values = new ArrayList<String>();
			do {
				// At least one value is required, so "[]" is refused.
				values.add(value());
			} while (accept(COMMA));
			// COMMA cannot match here because accept(COMMA) has taken every comma; it is listed
			// only for the error message.
			consume(RBRACKET, COMMA);
			term.setInValues(values.toArray(new String[values.size()]));
		}
		else {
			term.setCompoundTerms(compoundTerm(false));
			// BOOLEAN_OP is listed only for the error message; compoundTerm() has already taken
			// every "and".
			consume(RBRACE, BOOLEAN_OP);
		}
		return term;
	}

	private String value() throws ParseException {
		// A bare prefixed name is also a valid value, as are true and false.
		return consume(URI_REF_ESC, LITERAL, STRING_ESC, DECIMAL, BOOLEAN, IDENTIFIER).image;
	}

	private void report(IOslcTerm term) throws ParseException {
		try {
			// Checked in this order because only one of the three parts is ever set.
			if (term.getCompoundTerms() != null) {
				queryManager.whereScopedTerm(term.getIdentifierWildcard(), term.getCompoundTerms());
			}
			else if (term.getInValues() != null) {
				queryManager.whereTerm(term.getIdentifierWildcard(), term.getInValues());
			}
			else {
				queryManager.whereTerm(term.getIdentifierWildcard(), term.getComparisonOperator(), term.getValue());
			}
		}
		catch (OslcQueryException e) {
			throw new ParseException("Where term " + term + " refused: " + e.getMessage(), e);
		}
	}

	private boolean accept(int kind) throws ParseException {
		// May still throw, because reading the next token can fail on a bad character.
		if (token.kind == kind) {
			token = nextToken();
			return true;
		}
		return false;
	}

	/**
	 * Consumes the next token, which must be of one of the given kinds; the first kind is the one
	 * the grammar needs, the others are listed in the error message too.
	 */
	private Token consume(int... kinds) throws ParseException {
		for (int kind : kinds) {
			if (token.kind == kind) {
				Token consumed = token;
				token = nextToken();
				return consumed;
			}
		}
		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < kinds.length; i++) {
			if (i > 0) {
				// The images are joined as "A, B or C"; with two kinds the result is "A or B".
				expected.append(i + 1 < kinds.length ? ", " : " or ");
			}
			expected.append(tokenImage[kinds[i]]);
		}
		// Points at the start of the unexpected token, not at the scanner's position.
		throw scanner.errorAt(token.begin, expected.toString());
	}

	/**
	 * The next token other than SPACE.
	 */
	private Token nextToken() throws ParseException {
		Token next;
		do {
			// SPACE tokens are dropped here, so the grammar methods never see them.
			next = readToken();
		} while (next.kind == SPACE);
		// Set only for non-SPACE tokens, so in "dcterms:x <5" the '<' still follows an IDENTIFIER
		// and compares.
		previousKind = next.kind;
		return next;
	}

	private Token readToken() throws ParseException {
		// Tabs and line breaks are dropped without a token; only ' ' becomes a SPACE token.
		while (scanner.peek() == '\t' || scanner.peek() == '\n' || scanner.peek() == '\r') {
			scanner.next();
		}
		int begin = scanner.getPosition();
		if (scanner.atEnd()) {
			// The position stays at the end, so every later read returns EOF again.
			return new Token(EOF, "", begin);
		}
		char c = scanner.next();
		switch (c) {
		case ' ':
			return new Token(SPACE, " ", begin);
		case '*':
			return new Token(WILDCARD, "*", begin);
		case '{':
			return new Token(LBRACE, "{", begin);
		case '}':
			return new Token(RBRACE, "}", begin);
		case '[':
			return new Token(LBRACKET, "[", begin);
		case ',':
			return new Token(COMMA, ",", begin);
		case ']':
			return new Token(RBRACKET, "]", begin);
		case '=':
			return new Token(COMPARISON_OP, "=", begin);
		case '!':
			if (scanner.peek() == '=') {
				scanner.next();
				return new Token(COMPARISON_OP, "!=", begin);
			}
			// A lone '!' falls through to the error below.
			break;
		case '>':
			// '>' starts no other token, so it always compares.
			return comparison(">", begin);
		case '<':
			// Right after the identifier '<' compares; anywhere else it opens a URI reference
			if (previousKind == IDENTIFIER || previousKind == WILDCARD) {
				return comparison("<", begin);
			}
			return uriRef(begin);
		case '"':
			return literal(begin);
		default:
			// A sign or dot starts a number only when a digit follows: "-5" and "-.5" do, "-x"
			// does not.
			if (Character.isDigit(c) || ((c == '+' || c == '-' || c == '.') && startsNumber(c))) {
				return decimal(begin);
			}
			// The same start characters that prefixedName() accepts.
			if (Character.isLetter(c) || c == '_' || c == ':') {
				return word(begin);
			}
		}
		// Any other character is refused here, e.g. '?' or '#'.
		throw scanner.errorAt(begin, "a where term");
	}

	private Token comparison(String operator, int begin) {
		// "<=" and ">=" become single tokens; "=<" is '=' followed by the start of a URI
		// reference.
		if (scanner.peek() == '=') {
			scanner.next();
			operator += "=";
		}
		return new Token(COMPARISON_OP, operator, begin);
	}

	/**
	 * &lt;...&gt; up to the first '&gt;' not escaped by a backslash, kept as written.
	 */
	private Token uriRef(int begin) throws ParseException {
		while (!scanner.atEnd()) {
			char c = scanner.next();
			// A backslash skips the next character, so an escaped '>' does not close the
			// reference; a final backslash ends in the error below.
			if (c == '\\' && !scanner.atEnd()) {
				scanner.next();
			}
			else if (c == '>') {
				return new Token(URI_REF_ESC, image(begin), begin);
			}
			else if (OslcQueryScanner.isBlank(c)) {
				break;
			}
		}
		// The message quotes the text read so far, from the '<' onward.
		throw new ParseException("Unterminated URI reference at column " + (begin + 1) + ": " + image(begin));
	}

	/**
	 * A quoted string, with an optional @language tag or ^^datatype. Kind STRING_ESC when plain,
	 * LITERAL when it carries a suffix.
	 */
	private Token literal(int begin) throws ParseException {
		// readToken() has already consumed the opening quote, so rewind for quotedString().
		scanner.setPosition(begin);
		scanner.quotedString();
		if (scanner.peek() == '@') {
			scanner.next();
			int tagStart = scanner.getPosition();
			// A tag must start with an ASCII letter: "\"x\"@en-GB" is accepted, "\"x\"@1" is
			// refused.
			if (!isAsciiLetter(scanner.peek())) {
				throw scanner.errorAt(tagStart, tokenImage[LANGTAG]);
			}
			while (isAsciiLetter(scanner.peek()) || scanner.peek() == '-' || Character.isDigit(scanner.peek())) {
				scanner.next();
			}
			return new Token(LITERAL, image(begin), begin);
		}
		// Both carets are required; after a single '^' the token stays STRING_ESC and the '^' then
		// fails as the next token.
		if (scanner.peek() == '^' && scanner.peekNext() == '^') {
			scanner.next();
			scanner.next();
			int typeStart = scanner.getPosition();
			// prefixedName() would skip blanks, so the blank is refused here to keep "^^ xsd:int"
			// out.
			if (OslcQueryScanner.isBlank(scanner.peek())) {
				throw scanner.errorAt(typeStart, tokenImage[PREFIXEDNAME]);
			}
			scanner.prefixedName();
			return new Token(LITERAL, image(begin), begin);
		}
		return new Token(STRING_ESC, image(begin), begin);
	}

	/**
	 * Any sign, or a leading dot, has already been consumed by readToken().
	 */
	private Token decimal(int begin) {
		while (Character.isDigit(scanner.peek())) {
			scanner.next();
		}
		// A dot is taken only with a digit after it, so "5." reads as "5" and leaves the dot,
		// which then fails; there is no exponent.
		if (scanner.peek() == '.' && Character.isDigit(scanner.peekNext())) {
			scanner.next();
			while (Character.isDigit(scanner.peek())) {
				scanner.next();
			}
		}
		return new Token(DECIMAL, image(begin), begin);
	}

	/**
	 * A name: the keywords "in", "and", "true" and "false", or else a prefixed name.
	 */
	private Token word(int begin) throws ParseException {
		// readToken() has already consumed the first letter, so rewind for word().
		scanner.setPosition(begin);
		String word = scanner.word();
		// Keywords are matched case-sensitively before the colon test, so "AND" is refused as not
		// being a prefixed name.
		if (word.equals("in")) {
			return new Token(IN_OP, word, begin);
		}
		if (word.equals("and")) {
			return new Token(BOOLEAN_OP, word, begin);
		}
		if (word.equals("true") || word.equals("false")) {
			return new Token(BOOLEAN, word, begin);
		}
		if (word.indexOf(':') >= 0) {
			return new Token(IDENTIFIER, word, begin);
		}
		throw scanner.errorAt(begin, tokenImage[IDENTIFIER]);
	}

	/**
	 * Whether the sign or dot just read starts a number: "+5", "-.5", ".5".
	 */
	private boolean startsNumber(char c) {
		char next = scanner.peek();
		// After a sign, a dot needs a digit after it: "+.5" is a number, "+." is not; after '.',
		// the next character must be a digit.
		if (c != '.' && next == '.') {
			return Character.isDigit(scanner.peekNext());
		}
		return Character.isDigit(next);
	}

	private static boolean isAsciiLetter(char c) {
		// ASCII only, because language tags allow no other letters.
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	private String image(int begin) {
		// Covers every character consumed since begin, quotes and suffix included.
		return scanner.textFrom(begin);
	}
}
