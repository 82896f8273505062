package com.ibm.rdm.rql.parser;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Seq;
import com.ibm.rdm.rql.expr.ParamBlockExpr;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.SelectExpr;
import com.ibm.rdm.rql.expr.SortExpr;
import com.ibm.rdm.rql.expr.WhereExpr;
import com.ibm.rdm.rql.expr.op.AndOp;
import com.ibm.rdm.rql.expr.op.BetweenOp;
import com.ibm.rdm.rql.expr.op.ExistsOp;
import com.ibm.rdm.rql.expr.op.FormatOp;
import com.ibm.rdm.rql.expr.op.GenericOp;
import com.ibm.rdm.rql.expr.op.IfThenOp;
import com.ibm.rdm.rql.expr.op.InOp;
import com.ibm.rdm.rql.expr.op.IsOp;
import com.ibm.rdm.rql.expr.op.LinksOp;
import com.ibm.rdm.rql.expr.op.MatchesOp;
import com.ibm.rdm.rql.expr.op.MemberOp;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.rdm.rql.expr.op.OrOp;
import com.ibm.rdm.rql.expr.op.RolesOp;
import com.ibm.rdm.rql.expr.value.ConstraintLinkOption;
import com.ibm.rdm.rql.expr.value.DateTimeValue;
import com.ibm.rdm.rql.expr.value.DateValue;
import com.ibm.rdm.rql.expr.value.DepthLinkOption;
import com.ibm.rdm.rql.expr.value.DirectionalLinkOption;
import com.ibm.rdm.rql.expr.value.DurationValue;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.FloatValue;
import com.ibm.rdm.rql.expr.value.IntegerValue;
import com.ibm.rdm.rql.expr.value.LinkOption;
import com.ibm.rdm.rql.expr.value.OrderedFieldValue;
import com.ibm.rdm.rql.expr.value.Param;
import com.ibm.rdm.rql.expr.value.TimeValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses RQL query text into an {@link RqlQuery} held in a Jena model. The text is the form
 * RqlPrettyPrinter writes, so a printed query parses back:
 *
 * <pre>
 * select R1, R1.&lt;uri&gt;, R1.&lt;uri1&gt;.&lt;uri2&gt;, R1.*
 * where R1.&lt;uri&gt; = "x"
 * and not R1 format "Collection"
 * R1 links R2 directional, depth 2, constrain if R2 is &lt;type&gt; then roles(&lt;link&gt;.out) endif
 * order by R1.&lt;uri&gt; asc
 * parameters
 *   name:"p" desc:"text" default:&lt;uri&gt;, "value"
 * </pre>
 *
 * Clauses are optional but keep that order; "[: $p: value, ... :]" may stand for the parameters
 * clause. Where terms are joined by "and" or just follow one another, and line breaks are plain
 * white space. Terms are: field = != &lt; &gt; &lt;= &gt;= value; field in [all] values; object
 * is values; object format strings; from links to [options]; field matches(string[, flags]);
 * exists field; between(field, value, value); member(object, uri, ...); roles(&lt;uri&gt;.in|out, ...);
 * each may start with "not". Values are kept as the text written (strings with their quotes and
 * escapes, URIs in angle brackets) so they print back unchanged; URIs in value lists become
 * resources. A prefixed name (pfx:local) stands for a URI when the model knows the prefix.
 */
public class RqlParser implements RqlParserConstants {

	private static final Map<String, Integer> KEYWORDS = new HashMap<String, Integer>();
	static {
		KEYWORDS.put("select", SELECT); //$NON-NLS-1$
		KEYWORDS.put("where", WHERE); //$NON-NLS-1$
		KEYWORDS.put("order", ORDER); //$NON-NLS-1$
		KEYWORDS.put("parameters", PARAMETERS); //$NON-NLS-1$
		KEYWORDS.put("by", BY); //$NON-NLS-1$
		KEYWORDS.put("and", AND); //$NON-NLS-1$
		KEYWORDS.put("in", IN); //$NON-NLS-1$
		KEYWORDS.put("out", OUT); //$NON-NLS-1$
		KEYWORDS.put("all", ALL); //$NON-NLS-1$
		KEYWORDS.put("is", IS); //$NON-NLS-1$
		KEYWORDS.put("matches", MATCHES); //$NON-NLS-1$
		KEYWORDS.put("links", LINKS); //$NON-NLS-1$
		KEYWORDS.put("directional", DIRECTIONAL); //$NON-NLS-1$
		KEYWORDS.put("depth", DEPTH); //$NON-NLS-1$
		KEYWORDS.put("constrain", CONSTRAIN); //$NON-NLS-1$
		KEYWORDS.put("if", IF); //$NON-NLS-1$
		KEYWORDS.put("then", THEN); //$NON-NLS-1$
		KEYWORDS.put("endif", ENDIF); //$NON-NLS-1$
		KEYWORDS.put("roles", ROLES); //$NON-NLS-1$
		KEYWORDS.put("member", MEMBER); //$NON-NLS-1$
		KEYWORDS.put("exists", EXISTS); //$NON-NLS-1$
		KEYWORDS.put("between", BETWEEN); //$NON-NLS-1$
		KEYWORDS.put("not", NOT); //$NON-NLS-1$
		KEYWORDS.put("format", FORMAT); //$NON-NLS-1$
		KEYWORDS.put("asc", ORDERING); //$NON-NLS-1$
		KEYWORDS.put("desc", ORDERING); //$NON-NLS-1$
		KEYWORDS.put("true", BOOLEAN); //$NON-NLS-1$
		KEYWORDS.put("false", BOOLEAN); //$NON-NLS-1$
	}

	/** Token kinds of the values other than URIs. */
	private static final int[] LITERAL_KINDS = { STRING, INTEGER, FLOAT, BOOLEAN, DATE, TIME, DATETIME, DURATION,
			PARAMVAR };

	private static final int[] VALUE_KINDS = { STRING, INTEGER, FLOAT, BOOLEAN, DATE, TIME, DATETIME, DURATION,
			PARAMVAR, URI };

	/**
	 * ID covers prefixed names as well; isTermStart filters them out.
	 */
	private static final int[] TERM_KINDS = { NOT, BETWEEN, MEMBER, EXISTS, ROLES, ID };

	private static class Token {
		final int kind;
		final String image;
		final int line;
		final int column;

		Token(int kind, String image, int line, int column) {
			this.kind = kind;
			this.image = image;
			this.line = line;
			this.column = column;
		}
	}

	private final SimpleCharStream stream;
	private final List<Token> lookahead = new ArrayList<Token>();
	private Model model;

	public RqlParser(InputStream stream) {
		this.stream = new SimpleCharStream(stream);
	}

	/**
	 * Parses the whole input into a new query whose nodes are added to the given model.
	 */
	public RqlQuery parse(Model model) throws ParseException {
		this.model = model;
		RqlQuery query = new RqlQuery(model);
		// Each clause is optional but the order is fixed; a clause out of order is left unread and
		// fails the EOF check below.
		if (kind(0) == SELECT) {
			query.setSelect(select());
		}
		if (kind(0) == WHERE) {
			query.setWhere(where());
		}
		if (kind(0) == ORDER) {
			query.setSort(sort());
		}
		if (kind(0) == PARAMETERS) {
			query.setParamBlock(parameters());
		} else if (kind(0) == SBO) {
			query.setParamBlock(paramBlock());
		}
		if (kind(0) != EOF) {
			throw error(WHERE, ORDER, PARAMETERS, SBO, EOF);
		}
		return query;
	}

	// ------------------------------------------------------------------------
	// Clauses
	// ------------------------------------------------------------------------

	private SelectExpr select() throws ParseException {
		expect(SELECT);
		SelectExpr select = new SelectExpr(model);
		// An empty select list is accepted.
		if (kind(0) == ID) {
			select.addField(field());
			while (accept(SEP)) {
				select.addField(field());
			}
		}
		return select;
	}

	private WhereExpr where() throws ParseException {
		expect(WHERE);
		WhereExpr where = new WhereExpr(model);
		for (Op op : terms()) {
			where.addOp(op);
		}
		return where;
	}

	private SortExpr sort() throws ParseException {
		expect(ORDER);
		expect(BY);
		SortExpr sort = new SortExpr(model);
		do {
			FieldValue field = field();
			OrderedFieldValue ordered = new OrderedFieldValue(model);
			ordered.setField(field);
			// "asc" and "desc" share one kind; the image keeps which was written.
			ordered.setOrder(expect(ORDERING).image);
			sort.addField(ordered);
		} while (accept(SEP));
		return sort;
	}

	/**
	 * parameters (name:"n" [desc:"d"] [default: value, ...])* ; a default written without
	 * "default:" is taken as one value, which is how a single literal default prints.
	 */
	private ParamBlockExpr parameters() throws ParseException {
		expect(PARAMETERS);
		ParamBlockExpr block = new ParamBlockExpr(model);
		while (accept(NAME)) {
			Param param = new Param(model);
			param.setName(unquote(expect(STRING).image));
			if (accept(DESC)) {
				param.setDescription(unquote(expect(STRING).image));
			}
			if (accept(DEFAULTVALUE)) {
				Seq values = model.createSeq();
				do {
					addParamValue(values);
				} while (accept(SEP));
				param.setValue(values);
			} else if (kind(0) == URI || isOneOf(kind(0), LITERAL_KINDS)) {
				param.setValue(paramValueText(consume()));
			}
			block.addParam(param);
		}
		return block;
	}

	/**
	 * [: $name: value, ... $name2: value :] ; an entry may be followed by a comma.
	 */
	private ParamBlockExpr paramBlock() throws ParseException {
		expect(SBO);
		expect(COLON);
		ParamBlockExpr block = new ParamBlockExpr(model);
		while (kind(0) == PARAMVAR) {
			Param param = new Param(model);
			param.setName(paramName(consume().image));
			expect(COLON);
			Seq values = model.createSeq();
			addParamValue(values);
			// Three tokens of lookahead: a comma followed by "$name:" starts the next entry; any
			// other comma adds a value to the current one. "[: $a: 1, 2, $b: 3 :]" gives a = 1, 2
			// and b = 3.
			while (kind(0) == SEP && !(kind(1) == PARAMVAR && kind(2) == COLON)) {
				consume();
				addParamValue(values);
			}
			param.setValue(values);
			block.addParam(param);
			// A comma between entries is optional.
			accept(SEP);
		}
		expect(COLON);
		expect(SBC);
		return block;
	}

	// ------------------------------------------------------------------------
	// Where terms
	// ------------------------------------------------------------------------

	/**
	 * Terms joined by "and" or simply following one another; stops before anything that can't
	 * start a term.
	 */
	private List<Op> terms() throws ParseException {
		List<Op> ops = new ArrayList<Op>();
		while (isTermStart()) {
			ops.add(term());
			// "and" must be followed by another term, so a trailing "and" is an error.
			if (accept(AND) && !isTermStart()) {
				throw error(TERM_KINDS);
			}
		}
		return ops;
	}

	private boolean isTermStart() throws ParseException {
		// A prefixed name is lexed as an ID too, but it stands for a URI, so it cannot start a
		// term.
		return isOneOf(kind(0), TERM_KINDS) && (kind(0) != ID || isName(la(0)));
	}

	private Op term() throws ParseException {
		boolean not = accept(NOT);
		Op op;
		switch (kind(0)) {
		case BETWEEN:
			op = between();
			break;
		case MEMBER:
			op = member();
			break;
		case EXISTS:
			consume();
			ExistsOp exists = new ExistsOp(model);
			exists.setE1(field());
			op = exists;
			break;
		case ROLES:
			op = roles();
			break;
		case ID:
			op = fieldTerm();
			break;
		default:
			throw error(BETWEEN, MEMBER, EXISTS, ROLES, ID);
		}
		// With several collections in member(), "not" applies to the whole OrOp.
		if (not) {
			op.setNot(true);
		}
		return op;
	}

	private Op fieldTerm() throws ParseException {
		Token start = la(0);
		FieldValue field = field();
		switch (kind(0)) {
		case BINOP: {
			GenericOp op = new GenericOp(model);
			op.setOp(consume().image);
			op.setE1(field);
			op.setE2(value());
			return op;
		}
		case IN: {
			consume();
			InOp op = new InOp(model);
			if (accept(ALL)) {
				op.setAll(true);
			}
			op.setE1(field);
			op.setE2(values());
			return op;
		}
		case MATCHES: {
			consume();
			MatchesOp op = new MatchesOp(model);
			op.setE1(field);
			expect(BO);
			op.setE2(expect(STRING, PARAMVAR).image);
			if (accept(SEP)) {
				op.setFlags(expect(STRING).image);
			}
			expect(BC);
			return op;
		}
		case IS: {
			consume();
			IsOp op = new IsOp(model);
			// The start token is kept only to place an error at the beginning of the field.
			op.setE1(objectOf(field, start));
			op.setE2(values());
			return op;
		}
		case FORMAT: {
			consume();
			FormatOp op = new FormatOp(model);
			op.setE1(objectOf(field, start));
			Seq formats = model.createSeq();
			do {
				formats.add(expect(STRING).image);
			} while (accept(SEP));
			op.setE2(formats);
			return op;
		}
		case LINKS: {
			consume();
			LinksOp op = new LinksOp(model);
			op.setFrom(objectOf(field, start));
			op.setTo(object());
			List<LinkOption> options = new ArrayList<LinkOption>();
			// Options may be separated by commas; a comma is consumed only when an option follows
			// it.
			while (isLinkOption(kind(0)) || (kind(0) == SEP && isLinkOption(kind(1)))) {
				accept(SEP);
				options.add(linkOption());
			}
			if (!options.isEmpty()) {
				op.setLinkOptions(options);
			}
			return op;
		}
		default:
			throw error(BINOP, IN, MATCHES, IS, FORMAT, LINKS);
		}
	}

	private BetweenOp between() throws ParseException {
		expect(BETWEEN);
		expect(BO);
		BetweenOp op = new BetweenOp(model);
		op.setE1(field());
		expect(SEP);
		op.setLower(value());
		expect(SEP);
		op.setUpper(value());
		expect(BC);
		return op;
	}

	/**
	 * member(object, uri) gives a MemberOp; with several collections the object may be in any of
	 * them, which is an "or" of one MemberOp per collection.
	 */
	private Op member() throws ParseException {
		expect(MEMBER);
		expect(BO);
		String object = object();
		List<MemberOp> members = new ArrayList<MemberOp>();
		while (accept(SEP)) {
			MemberOp member = new MemberOp(model);
			member.setObject(object);
			member.setCollection(uri());
			members.add(member);
		}
		if (members.isEmpty()) {
			// member() needs at least one collection after the object.
			throw error(SEP);
		}
		expect(BC);
		if (members.size() == 1) {
			return members.get(0);
		}
		OrOp or = new OrOp(model);
		for (MemberOp member : members) {
			or.addOp(member);
		}
		return or;
	}

	/**
	 * roles(&lt;linktype&gt;.in, &lt;linktype&gt;.out, ...)
	 */
	private RolesOp roles() throws ParseException {
		expect(ROLES);
		expect(BO);
		List<String> roles = new ArrayList<String>();
		do {
			String uri = uri();
			expect(DOT);
			roles.add(uri + "." + expect(IN, OUT).image); //$NON-NLS-1$
		} while (accept(SEP));
		expect(BC);
		return new RolesOp(model, roles);
	}

	private boolean isLinkOption(int kind) {
		return kind == DIRECTIONAL || kind == DEPTH || kind == CONSTRAIN;
	}

	private LinkOption linkOption() throws ParseException {
		switch (kind(0)) {
		case DIRECTIONAL:
			consume();
			return new DirectionalLinkOption(model);
		case DEPTH: {
			consume();
			Token depth = expect(INTEGER);
			try {
				return new DepthLinkOption(model, Integer.parseInt(depth.image));
			} catch (NumberFormatException e) {
				// The integer pattern has no length limit, so the text can exceed the int range.
				throw new ParseException("Depth out of range: " + depth.image + at(depth)); //$NON-NLS-1$
			}
		}
		default:
			expect(CONSTRAIN);
			// A constraint is either an if-then block or a single term, so several terms need "if
			// ... then ... endif".
			Op constraint = kind(0) == IF ? ifThen() : term();
			return new ConstraintLinkOption(model, constraint);
		}
	}

	/**
	 * if terms then terms endif ; several terms on either side are joined in an AndOp.
	 */
	private IfThenOp ifThen() throws ParseException {
		expect(IF);
		Op ifOp = conjunction(terms());
		expect(THEN);
		Op thenOp = conjunction(terms());
		expect(ENDIF);
		return new IfThenOp(model, ifOp, thenOp);
	}

	private Op conjunction(List<Op> ops) throws ParseException {
		if (ops.isEmpty()) {
			throw error(TERM_KINDS);
		}
		if (ops.size() == 1) {
			return ops.get(0);
		}
		AndOp and = new AndOp(model);
		for (Op op : ops) {
			and.addOp(op);
		}
		return and;
	}

	// ------------------------------------------------------------------------
	// Fields and values
	// ------------------------------------------------------------------------

	/**
	 * object[.&lt;uri&gt;[.&lt;uri&gt;...] | .*]
	 */
	private FieldValue field() throws ParseException {
		FieldValue field = new FieldValue(model);
		field.setObject(object());
		if (accept(DOT)) {
			if (accept(WILDCARD)) {
				field.setWildcardField();
			} else {
				// Chained fields are joined by '.', e.g. "<a>.<b>".
				StringBuilder chain = new StringBuilder(uri());
				while (accept(DOT)) {
					chain.append('.').append(uri());
				}
				field.setField(chain.toString());
			}
		}
		return field;
	}

	private String object() throws ParseException {
		if (kind(0) != ID || !isName(la(0))) {
			throw error(ID);
		}
		return consume().image;
	}

	/**
	 * The object of a term that takes an object, not a field.
	 */
	private String objectOf(FieldValue field, Token start) throws ParseException {
		if (field.getField() != null) {
			throw new ParseException("Expected an object name but found the field " + field + at(start)); //$NON-NLS-1$
		}
		return field.getObject();
	}

	/**
	 * A URI in angle brackets, or a prefixed name expanded with the model's prefixes.
	 */
	private boolean isUriStart() throws ParseException {
		return kind(0) == URI || (kind(0) == ID && !isName(la(0)));
	}

	private String uri() throws ParseException {
		if (kind(0) == URI) {
			return consume().image;
		}
		if (isUriStart()) {
			Token qname = consume();
			// The token is not a plain name, so it holds a ':'.
			String prefix = qname.image.substring(0, qname.image.indexOf(':'));
			if (model.getNsPrefixURI(prefix) == null) {
				throw new ParseException("Undefined namespace prefix \"" + prefix + "\"" + at(qname)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Expanded to the bracketed form so callers strip the brackets the same way as for a
			// written URI.
			return "<" + model.expandPrefix(qname.image) + ">"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		throw error(URI);
	}

	/**
	 * A single value, as written.
	 */
	private String value() throws ParseException {
		if (isUriStart()) {
			return uri();
		}
		return expect(VALUE_KINDS).image;
	}

	/**
	 * Comma separated values; URIs become resources, the rest literals of their text.
	 */
	private Seq values() throws ParseException {
		Seq seq = model.createSeq();
		do {
			boolean isUri = isUriStart();
			String value = value();
			if (isUri) {
				// Brackets stripped: "<u>" becomes the resource u.
				seq.add(model.createResource(value.substring(1, value.length() - 1)));
			} else {
				seq.add(value);
			}
		} while (accept(SEP));
		return seq;
	}

	/**
	 * A parameter value: URIs become resources, strings lose their quotes (parameter values are
	 * plain text, as in a request), the rest keep their text.
	 */
	private void addParamValue(Seq values) throws ParseException {
		if (isUriStart()) {
			String uri = uri();
			values.add(model.createResource(uri.substring(1, uri.length() - 1)));
		} else if (isOneOf(kind(0), LITERAL_KINDS)) {
			values.add(paramValueText(consume()));
		} else {
			throw error(VALUE_KINDS);
		}
	}

	private String paramValueText(Token value) {
		// Only the quotes go; escapes stay as written.
		return value.kind == STRING ? unquote(value.image) : value.image;
	}

	private static String unquote(String string) {
		return string.substring(1, string.length() - 1);
	}

	/**
	 * "${name}" or "$name" gives name.
	 */
	private static String paramName(String paramVar) {
		// "${ab}" and "$ab" both give "ab".
		return paramVar.startsWith("${") ? paramVar.substring(2, paramVar.length() - 1) : paramVar.substring(1); //$NON-NLS-1$
	}

	// ------------------------------------------------------------------------
	// Token handling
	// ------------------------------------------------------------------------

	/**
	 * Kind of the k-th token ahead, from 0.
	 */
	private int kind(int k) throws ParseException {
		return la(k).kind;
	}

	private Token la(int k) throws ParseException {
		// Tokens are read only when asked for; parsing needs at most three ahead.
		while (lookahead.size() <= k) {
			lookahead.add(nextToken());
		}
		return lookahead.get(k);
	}

	private Token consume() throws ParseException {
		la(0);
		return lookahead.remove(0);
	}

	private boolean accept(int kind) throws ParseException {
		if (kind(0) == kind) {
			consume();
			return true;
		}
		return false;
	}

	private Token expect(int... kinds) throws ParseException {
		if (isOneOf(kind(0), kinds)) {
			return consume();
		}
		throw error(kinds);
	}

	private static boolean isOneOf(int kind, int[] kinds) {
		for (int k : kinds) {
			if (k == kind) {
				return true;
			}
		}
		return false;
	}

	/** An ID that is a plain name, not a prefixed name. */
	private static boolean isName(Token token) {
		// A prefixed name always holds a ':'.
		return token.image.indexOf(':') < 0;
	}

	private ParseException error(int... expected) {
		// Every caller has looked at kind(0) first, so the list is never empty here.
		Token found = lookahead.get(0);
		StringBuilder sb = new StringBuilder("Encountered "); //$NON-NLS-1$
		sb.append(found.kind == EOF ? tokenImage[EOF] : "\"" + found.image + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(at(found)).append(". Was expecting"); //$NON-NLS-1$
		sb.append(expected.length == 1 ? ":" : " one of:"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < expected.length; i++) {
			sb.append(i == 0 ? " " : ", ").append(tokenImage[expected[i]]); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new ParseException(sb.toString());
	}

	private static String at(Token token) {
		return " at line " + token.line + ", column " + token.column; //$NON-NLS-1$ //$NON-NLS-2$
	}

	// ------------------------------------------------------------------------
	// Lexer
	// ------------------------------------------------------------------------

	private Token nextToken() throws ParseException {
		char c;
		try {
			do {
				c = stream.BeginToken();
			} while (Character.isWhitespace(c));
		} catch (IOException e) {
			// End of input before a token yields an EOF token, so EOF can be asked for again.
			return new Token(EOF, "", stream.getBeginLine(), stream.getBeginColumn()); //$NON-NLS-1$
		}
		int line = stream.getBeginLine();
		int column = stream.getBeginColumn();
		int kind;
		try {
			kind = scan(c);
		} catch (IOException e) {
			// End of input inside a token, such as an unclosed string or URI.
			throw new ParseException("Lexical error at line " + line + ", column " + column //$NON-NLS-1$ //$NON-NLS-2$
					+ ": unexpected end of input in " + stream.GetImage()); //$NON-NLS-1$
		}
		if (kind < 0) {
			throw new ParseException("Lexical error at line " + line + ", column " + column //$NON-NLS-1$ //$NON-NLS-2$
					+ ": unexpected \"" + stream.GetImage() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new Token(kind, stream.GetImage(), line, column);
	}

	/**
	 * Reads the rest of the token that starts with c; returns its kind, or -1 if it is not one.
	 */
	private int scan(char c) throws IOException {
		switch (c) {
		case '(':
			return BO;
		case ')':
			return BC;
		case ',':
			return SEP;
		case '.':
			return DOT;
		case ':':
			return COLON;
		case '[':
			return SBO;
		case ']':
			return SBC;
		case '%':
			return PERCENT;
		case '*':
			return WILDCARD;
		case '=':
			return BINOP;
		case '!':
			// A lone "!" is an error; the character after it is consumed either way.
			return stream.readChar() == '=' ? BINOP : -1;
		case '>':
			skipIf('=');
			return BINOP;
		case '<':
			if (scanUri()) {
				return URI;
			}
			skipIf('=');
			return BINOP;
		case '"':
			// Escapes are kept as written; a backslash takes the next character whatever it is.
			for (char ch = stream.readChar(); ch != '"'; ch = stream.readChar()) {
				if (ch == '\\') {
					stream.readChar();
				}
			}
			return STRING;
		case '$':
			return scanParamVar();
		default:
			if (isDigit(c) || (c == '-' && isDigit(peek()))) {
				return scanLiteral();
			}
			if (Character.isLetter(c) || c == '_' || (c == '-' && peek() == 'P')) {
				return scanWord(c);
			}
			return -1;
		}
	}

	/**
	 * After "&lt;": a URI runs to "&gt;" with no white space, quote or "&lt;" in it; if there is
	 * none the "&lt;" is a comparison and nothing more is read.
	 */
	private boolean scanUri() throws IOException {
		int read = 0;
		for (int ch = peek(); ch != -1; ch = peek()) {
			// "<>" is not a URI; it lexes as the comparison "<" followed by ">".
			if (ch == '>' && read > 0) {
				stream.readChar();
				return true;
			}
			if (ch == '>' || ch == '<' || ch == '"' || Character.isWhitespace(ch)) {
				break;
			}
			stream.readChar();
			read++;
		}
		// Puts back what was read, so the "<" can still be followed by "=".
		stream.backup(read);
		return false;
	}

	/**
	 * Numbers, dates, times and date-times: digits with "." ":" "-" "+" "T" between digits and an
	 * optional "Z".
	 */
	private int scanLiteral() throws IOException {
		for (int ch = peek(); ch != -1; ch = peek()) {
			if (isDigit(ch) || ch == 'Z') {
				stream.readChar();
			} else if ((ch == '.' || ch == ':' || ch == '-' || ch == '+' || ch == 'T') && isDigit(peek(1))) {
				stream.readChar();
			} else {
				break;
			}
		}
		String text = stream.GetImage();
		// The order decides the kind when a text fits more than one test.
		if (IntegerValue.isIntegerValue(text)) {
			return INTEGER;
		} else if (FloatValue.isFloatValue(text)) {
			return FLOAT;
		} else if (DateValue.isDateValue(text)) {
			return DATE;
		} else if (TimeValue.isTimeValue(text)) {
			return TIME;
		} else if (DateTimeValue.isDateTimeValue(text)) {
			return DATETIME;
		}
		return -1;
	}

	/**
	 * Keywords, names, prefixed names (pfx:local), "name:", "desc:", "default:" and durations.
	 */
	private int scanWord(char first) throws IOException {
		// A duration starts with "P" or "-P"; its dot must be followed by a digit.
		boolean duration = first == 'P' || first == '-';
		for (int ch = peek(); ch != -1; ch = peek()) {
			if (isNameChar(ch) || (duration && ch == '.' && isDigit(peek(1)))) {
				stream.readChar();
			} else {
				break;
			}
		}
		String word = stream.GetImage();
		if (duration && DurationValue.isDurationValue(word)) {
			return DURATION;
		}
		// A word that starts with "-" and is not a duration is invalid.
		if (first == '-') {
			return -1;
		}
		if (peek() == ':') {
			// The colon is read as part of "name:", "desc:" and "default:" only when it follows
			// them directly.
			if (word.equals("name") || word.equals("desc") || word.equals("default")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				stream.readChar();
				return word.equals("name") ? NAME : word.equals("desc") ? DESC : DEFAULTVALUE; //$NON-NLS-1$ //$NON-NLS-2$
			}
			// A prefixed name needs a letter or "_" after the colon; otherwise the colon is left
			// as its own token. The local part may contain "-".
			if (Character.isLetter(peek(1)) || peek(1) == '_') {
				stream.readChar();
				while (isNameChar(peek()) || peek() == '-') {
					stream.readChar();
				}
				return ID;
			}
		}
		// Keywords are lower case only; a keyword cannot be used as an object name.
		Integer keyword = KEYWORDS.get(word);
		return keyword != null ? keyword : ID;
	}

	/**
	 * "${name}" or "$name"
	 */
	private int scanParamVar() throws IOException {
		if (peek() == '{') {
			stream.readChar();
			int length = 0;
			// Any characters but white space up to "}"; "${}" is invalid, and no "}" ends in a
			// lexical error.
			for (char ch = stream.readChar(); ch != '}'; ch = stream.readChar()) {
				if (Character.isWhitespace(ch)) {
					return -1;
				}
				length++;
			}
			return length > 0 ? PARAMVAR : -1;
		}
		int length = 0;
		while (isNameChar(peek())) {
			stream.readChar();
			length++;
		}
		return length > 0 ? PARAMVAR : -1;
	}

	private int peek() throws IOException {
		return peek(0);
	}

	/**
	 * The character k places after the next one, or -1 past the end; nothing is consumed.
	 */
	private int peek(int k) throws IOException {
		// Reads k + 1 characters and backs up all of them; at end of input the result is -1.
		int read = 0;
		int ch = -1;
		try {
			for (int i = 0; i <= k; i++) {
				ch = stream.readChar();
				read++;
			}
		} catch (IOException e) {
			ch = -1;
		}
		stream.backup(read);
		return ch;
	}

	private void skipIf(char expected) throws IOException {
		if (peek() == expected) {
			stream.readChar();
		}
	}

	private static boolean isDigit(int ch) {
		return ch >= '0' && ch <= '9';
	}

	private static boolean isNameChar(int ch) {
		// End of input (-1) is never a name character.
		return ch != -1 && (Character.isLetterOrDigit(ch) || ch == '_');
	}
}
