/*
 * Builds SPARQL SELECT DISTINCT query text by appending to one StringBuilder, using a small state
 * machine to reject calls made out of order. Prefixes come first, then selectDistinct writes the
 * variables, opens "WHERE {" and counts that brace as the outermost block. Triples, filters,
 * nested blocks, unions and ORDER BY are then written, with indentation taken from blockLevel.
 * build closes every brace still open and returns the text; rawString and the collection form of
 * equalsFilter append without any state check.
 */
package com.ibm.relm.impactanalysis.common.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class SparqlBuilder {

	/**
	 * Callback for unionOver, called once per value to write that value's branch through this same
	 * builder.
	 */
	public interface IBlock {

		void content(String uri);

	}

	/**
	 * Each constant holds the statements allowed while in it; transition throws
	 * IllegalStateException for any other statement and otherwise lets the statement pick the next
	 * state.
	 */
	private enum State {

		PREFIX(Statement.PREFIX, Statement.SELECT), //
		SELECT(Statement.VAR, Statement.WHERE), //
		/**
		 * PREFIX and SELECT are absent here, so every prefix must be declared before
		 * selectDistinct.
		 */
		WHERE(Statement.TRIPLE, Statement.FILTER, Statement.ORDER_BY, Statement.BLOCK, Statement.UNION, Statement.END_BLOCK), //
		/**
		 * After orderBy only further variables are accepted, so triples or filters after ORDER BY
		 * throw.
		 */
		ORDER_BY(Statement.VAR);

		private final Set<Statement> statements;

		private State(Statement... allowedStatements) {
			this.statements = Collections.unmodifiableSet(new HashSet<Statement>(Arrays.asList(allowedStatements)));
		}

		public State transition(Statement statement) {
			if (!this.statements.contains(statement)) {
				throw new IllegalStateException("In state " + this.toString() + ", you can only use the following methods: " + Arrays.toString(this.statements.toArray())
						+ ". Attempted: " + statement.toString());
			}

			return statement.nextState(this);
		}

	}

	private enum Statement {
		PREFIX, SELECT, VAR, WHERE, TRIPLE, FILTER, ORDER_BY, BLOCK, UNION, END_BLOCK;

		/**
		 * Maps only the statements that change state; any statement not in the map keeps the
		 * current state, e.g. TRIPLE in WHERE stays WHERE and VAR in SELECT stays SELECT.
		 */
		private static Map<Statement, State> transitions;

		private static final Object TRANSITIONS_LOCK = new Object();

		/**
		 * Built lazily under the lock so that concurrent first calls fill the map once.
		 */
		private static void initTransitions() {
			synchronized (TRANSITIONS_LOCK) {
				if (transitions == null) {
					transitions = new HashMap<Statement, State>();

					transitions.put(SELECT, State.SELECT);
					transitions.put(WHERE, State.WHERE);
					transitions.put(ORDER_BY, State.ORDER_BY);
				}
			}
		}

		public State nextState(State state) {
			initTransitions();

			State nextState = transitions.get(this);
			return nextState != null ? nextState : state;
		}
	}

	/**
	 * A variable name, after one optional leading '?', must be a non-empty run of ASCII letters,
	 * digits or underscores.
	 */
	private static final Pattern varNamePattern = Pattern.compile("[a-zA-Z0-9_]+");

	/**
	 * The platform line separator, so the generated text differs between operating systems.
	 */
	private static final String NL = System.getProperty("line.separator");

	private State state;

	private final StringBuilder sb;

	private final Set<String> definedPrefixes = new HashSet<String>();

	private final Set<String> selectVars = new HashSet<String>();

	/**
	 * Number of open braces, including the outer WHERE brace; indent writes four spaces per level.
	 */
	private int blockLevel = 0;

	/**
	 * Stack of labels, one per block opened via pushBlock, with null for unlabeled blocks.
	 */
	private LinkedList<String> blockLabels = new LinkedList<String>();

	public SparqlBuilder() {
		this.sb = new StringBuilder();
		this.state = State.PREFIX;
	}

	public SparqlBuilder prefix(String prefix, String uri) {
		if (prefix == null || uri == null) {
			throw new NullPointerException();
		}

		// The duplicate check runs before the state check, so a repeated prefix fails with
		// IllegalArgumentException even in a later state.
		if (definedPrefixes.contains(prefix)) {
			throw new IllegalArgumentException("Prefix '" + prefix + "' has already been defined.");
		}

		updateState(Statement.PREFIX);

		definedPrefixes.add(prefix);

		sb.append("PREFIX ").append(prefix).append(':').append(iri(uri));
		nl();

		return this;
	}

	private void updateState(Statement statement) {
		this.state = this.state.transition(statement);
	}

	/**
	 * Only wraps the text in angle brackets; nothing is escaped or validated.
	 */
	public static String iri(String iri) {
		StringBuilder sb = new StringBuilder(iri.length() + 1);
		sb.append('<').append(iri).append('>');
		return sb.toString();
	}

	public SparqlBuilder nl() {
		sb.append(NL);
		return this;
	}

	@Override
	public String toString() {
		return sb.toString();
	}

	/**
	 * Make sure all open blocks are closed off.
	 * @return the built sparql
	 */
	public String build() {
		// Closing every open level means the WHERE brace is closed here unless orderBy already did
		// it.
		closeBlocks(this.blockLevel);
		
		return sb.toString();
	}

	public SparqlBuilder selectDistinct(String... varNames) {
		updateState(Statement.SELECT);

		sb.append("SELECT DISTINCT");

		for (String varName : varNames) {
			writeVar(varName);
		}

		writeWhere();

		// This brace sits at level 1, which union and endBlock refuse to pop, so it closes only
		// through closeBlocks.
		pushBlock(null);

		return this;
	}

	private void writeVar(String varName) {
		// The state is checked first, so a variable is accepted only in SELECT or ORDER_BY state.
		updateState(Statement.VAR);

		if (varName == null) {
			throw new NullPointerException("Variable name cannot be null");
		}

		// "?x" and "x" name the same variable; the stored name has no '?' and the output always
		// adds one.
		if (varName.startsWith("?")) {
			varName = varName.substring(1);
		}

		if (!varNamePattern.matcher(varName).matches()) {
			throw new IllegalArgumentException("Variable names may contain only: [a-zA-Z0-9_]. Found: " + varName);
		}

		// Duplicate select variables are rejected, and ORDER BY may only use variables already
		// selected.
		if (state == State.SELECT && selectVars.contains(varName)) {
			throw new IllegalArgumentException("Variable '" + varName + "' is already defined in the select");
		}

		if (state == State.ORDER_BY && !selectVars.contains(varName)) {
			throw new IllegalArgumentException("Order by variable '" + varName + "' is not defined in select");
		}

		if (state == State.SELECT) {
			selectVars.add(varName);
		}

		sb.append(" ?").append(varName);
	}

	private void writeWhere() {
		updateState(Statement.WHERE);

		nl();
		sb.append("WHERE {");
		nl();
	}

	/**
	 * blockLevel drops before indent, so each brace lines up with its opening line: from level 2
	 * the first '}' gets four spaces, the second none.
	 */
	private void closeBlocks(int n) {
		if (n > blockLevel) {
			throw new IllegalStateException("Attempting to close " + n + " blocks when only " + blockLevel + " are open.");
		}

		for (int i = 0; i < n; i++) {
			blockLevel--;
			indent();
			sb.append('}');
			nl();
		}
	}

	private void indent() {
		for (int i = 0; i < blockLevel; i++) {
			sb.append("    ");
		}
	}

	/**
	 * Prefixes '?' without checking the name against varNamePattern.
	 */
	public static String varRef(String varSubjectUri) {
		return new StringBuilder(String.valueOf('?')).append(varSubjectUri).toString();
	}

	public static String iriParm(int n) {
		return iri(parm(n));
	}

	/**
	 * Produces a positional format specifier, e.g. parm(2) gives "%2$s" and iriParm(2) gives
	 * "<%2$s>", to be filled in by String.format.
	 */
	public static String parm(int n) {
		StringBuilder sb = new StringBuilder();
		sb.append("%").append(n).append("$s");
		return sb.toString();
	}

	public SparqlBuilder triple(String subjectRef, String predicateRef, String objectRef) {
		updateState(Statement.TRIPLE);

		checkVarOrIri(subjectRef, true);
		checkVarOrIri(predicateRef, true);
		checkVarOrIri(objectRef, false);

		indent();

		writeTriple(subjectRef, predicateRef, objectRef);

		nl();

		return this;
	}

	/**
	 * Decides by the first code point; an empty value throws from codePointAt. A value starting
	 * with a letter counts as a prefixed name, so in "dcterms:title" the part before the first
	 * colon must have been declared; with no colon the whole value is checked as a prefix. Objects
	 * are not mandatory, so literals such as numbers pass unchecked.
	 */
	private void checkVarOrIri(String value, boolean mandatory) {
		int firstChar = value.codePointAt(0);

		if (mandatory && (firstChar != '?' && firstChar != '<' && !Character.isLetter(firstChar))) {
			throw new IllegalArgumentException("Expected a variable or IRI reference.");
		}

		if (Character.isLetter(firstChar)) {

			int colon = value.indexOf(':');

			String prefix = colon >= 0 ? value.substring(0, colon) : value;

			if (!definedPrefixes.contains(prefix)) {
				throw new IllegalArgumentException("Prefix '" + prefix + "' has not been defined.");
			}
		}
	}

	private void writeTriple(String subjectRef, String predicateRef, String objectRef) {
		sb.append(subjectRef).append(' ').append(predicateRef).append(' ').append(objectRef).append('.');
	}

	public SparqlBuilder equalsFilter(String left, String right) {
		updateState(Statement.FILTER);

		indent();
		sb.append("FILTER(").append(left).append(" = ").append(right).append(')');
		nl();

		return this;
	}

	/**
	 * Appended verbatim with no indent and no state transition.
	 */
	public SparqlBuilder rawString(String content) {
		sb.append(content);

		nl();

		return this;
	}

	public SparqlBuilder typeTriple(String resourceRef, String typeRef) {
		updateState(Statement.TRIPLE);

		checkVarOrIri(resourceRef, true);
		checkVarOrIri(typeRef, true);

		indent();
		sb.append(resourceRef).append(" a ").append(typeRef).append(".");
		nl();
		return this;
	}

	public SparqlBuilder optTriple(String subjectRef, String predicateRef, String objectRef) {
		updateState(Statement.TRIPLE);

		checkVarOrIri(subjectRef, true);
		checkVarOrIri(predicateRef, true);
		checkVarOrIri(objectRef, false);

		indent();
		sb.append("OPTIONAL { ");
		writeTriple(subjectRef, predicateRef, objectRef);
		sb.append(" }");
		nl();

		return this;
	}

	public SparqlBuilder orderBy(String... varNames) {
		updateState(Statement.ORDER_BY);

		// Closes all blocks, the WHERE brace included, before writing ORDER BY; the preceding
		// transition allows this only from WHERE.
		closeBlocks(this.blockLevel);

		sb.append("ORDER BY");

		for (String varName : varNames) {
			writeVar(varName);
		}

		return this;
	}

	public SparqlBuilder dctermsPrefix() {
		return prefix("dcterms", "http://purl.org/dc/terms/");
	}

	public SparqlBuilder jazz_processPrefix() {
		return prefix("jazz_process", "http://galbenia.net/ns/process#");
	}

	public SparqlBuilder oslcPrefix() {
		return prefix("oslc", "http://open-services.net/ns/core#");
	}

	public SparqlBuilder rdfsPrefix() {
		return prefix("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
	}

	public SparqlBuilder owlPrefix() {
		return prefix("owl", "http://www.w3.org/2002/07/owl#");
	}

	public SparqlBuilder foafPrefix() {
		return prefix("foaf", "http://xmlns.com/foaf/0.1/");
	}

	public SparqlBuilder rdfPrefix() {
		return prefix("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
	}

	public SparqlBuilder rawFilter(String filterExpression) {
		updateState(Statement.FILTER);
		indent();
		sb.append("FILTER(").append(filterExpression).append(')');
		nl();

		return this;
	}

	public SparqlBuilder block() {
		return block(null);
	}

	/**
	 * The label is written as "#BLOCK(label)" after the opening brace and again by endBlock after
	 * the matching closing brace.
	 */
	public SparqlBuilder block(String blockLabel) {
		updateState(Statement.BLOCK);
		indent();
		sb.append('{');
		appendBlockLabel(blockLabel);
		nl();
		pushBlock(blockLabel);

		return this;
	}

	public SparqlBuilder optBlock() {
		updateState(Statement.BLOCK);
		indent();
		sb.append("OPTIONAL {");
		nl();
		pushBlock(null);

		return this;
	}

	private void appendBlockLabel(String blockLabel) {
		if (blockLabel != null) {
			sb.append("#BLOCK(").append(blockLabel).append(")");
		}
	}

	private void pushBlock(String blockLabel) {
		this.blockLabels.add(blockLabel);
		this.blockLevel++;
	}

	private String popBlock() {
		this.blockLevel--;
		return this.blockLabels.removeLast();
	}

	/**
	 * For values {a, b} this writes "{", a's content, "} UNION {", b's content, then "}" via
	 * endBlock; branch order follows the set's iteration order and an empty set writes nothing.
	 */
	public SparqlBuilder unionOver(Set<String> values, IBlock block) {

		if (values.size() > 0) {
			boolean first = true;

			for (String value : values) {
				if (first) {
					first = false;

					block();
				} else {
					union();
				}

				block.content(value);
			}

			endBlock();
		}

		return this;
	}

	public SparqlBuilder union() {
		updateState(Statement.UNION);

		// A level of 1 or less means only the WHERE brace is open, so there is no group to
		// continue.
		if (blockLevel <= 1) {
			throw new IllegalStateException("Cannot create a union without first creating a block");
		}

		// Popping before indent puts "} UNION {" at the opening brace's indentation; the same
		// label is pushed back for the next branch.
		String label = popBlock();

		indent();
		sb.append("} UNION {");
		nl();

		pushBlock(label);

		return this;
	}

	public SparqlBuilder endBlock() {
		updateState(Statement.END_BLOCK);

		if (blockLevel <= 1) {
			throw new IllegalStateException("There is no open block.");
		}

		String label = popBlock();
		indent();
		sb.append('}');
		appendBlockLabel(label);
		nl();
		return this;
	}

	/**
	 * Names are returned without '?', in HashSet order.
	 */
	public String[] getSelectVars() {
		return selectVars.toArray(new String[selectVars.size()]);
	}

	/**
	 * No state transition here; comparisons are ORed, e.g. "?t" with [u1, u2] gives FILTER(?t =
	 * <u1> || ?t = <u2>), and an empty collection writes nothing.
	 */
	public SparqlBuilder equalsFilter(String rightSide, Collection<String> domainUris) {
		if (domainUris.size() > 0) {
			indent();
			sb.append("FILTER(");
			boolean first = true;

			for (String uri : domainUris) {
				if (first) {
					first = false;
				} else {
					sb.append(" || ");
				}

				sb.append(rightSide).append(" = ").append(iri(uri));
			}

			sb.append(')');
			nl();
		}
		return this;
	}

	public SparqlBuilder notEqualsFilter(String left, String right) {
		updateState(Statement.FILTER);

		indent();
		sb.append("FILTER(").append(left).append(" != ").append(right).append(')');
		nl();

		return this;
	}

	public SparqlBuilder isUriFilter(String expr) {
		updateState(Statement.FILTER);

		indent();
		sb.append("FILTER(isUri(").append(expr).append("))");
		nl();

		return this;
	}

	public SparqlBuilder isBlankFilter(String expr) {
		updateState(Statement.FILTER);

		indent();
		sb.append("FILTER(isBlank(").append(expr).append("))");
		nl();

		return this;
	}

	/**
	 * The BLOCK transition only confirms WHERE state; the push and pop serve just to indent the
	 * values one level deeper, and an empty set yields empty braces.
	 */
	public SparqlBuilder valuesFor(String var, Set<String> uriSet) {
		updateState(Statement.BLOCK);

		indent();
		sb.append("VALUES ").append(var).append(" {");
		nl();
		pushBlock(null);

		for (String uri : uriSet) {
			indent();
			sb.append(iri(uri));
			nl();
		}

		popBlock();
		indent();
		sb.append('}');
		nl();
		return this;
	}

	public SparqlBuilder bind(String expression, String varRef) {
		// Uses the BLOCK check only to require WHERE state; no block is opened.
		updateState(Statement.BLOCK);

		indent();
		sb.append("BIND (").append(expression).append(" AS ").append(varRef).append(")");
		nl();
		return this;
	}

	/**
	 * The opened level carries no label and is closed with endGraph.
	 */
	public SparqlBuilder graph(String varRef) {
		updateState(Statement.BLOCK);
		indent();
		sb.append("GRAPH ").append(varRef).append(" {");
		nl();
		pushBlock(null);
		return this;
	}

	public SparqlBuilder endGraph() {
		return endBlock();
	}

}
