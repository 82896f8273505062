/*
 * Stand-in for the storage/foundation server (the Jazz Team Server the application calls): its
 * full-text search. The text of a resource is split into words (runs of letters and digits, in
 * lower case). A search is in the text-search syntax the application sends: words, "phrases",
 * the wildcards * and ? within a word, (groups), the operators AND, OR, NOT (also &&, || and !),
 * + and - before a clause, and \ to take the next character as it is. Clauses side by side must
 * all match. A word that holds several words (e.g. brake-pedal) matches them as a phrase. The
 * score of a match is the number of places its words were found.
 */
package com.ibm.team.jfs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class JfsSearch {

	/** A parsed search: scores the words of a text, 0 when they don't match. */
	interface Clause {
		double score(List<String> words);
	}

	private final String text;
	private int at;

	private JfsSearch(String text) {
		this.text = text;
	}

	/**
	 * Parses a search.
	 * @throws IllegalArgumentException when it is no valid search or has nothing to search for
	 */
	static Clause parse(String search) {
		JfsSearch parser = new JfsSearch(search);
		Clause clause = parser.or();
		parser.skipSpace();
		if (parser.at < search.length()) {
			throw new IllegalArgumentException("Unexpected '" + search.charAt(parser.at) + "' at " + parser.at + " in: " + search);
		}
		if (clause == null) {
			throw new IllegalArgumentException("Nothing to search for: " + search);
		}
		return clause;
	}

	/** The words of a text: its runs of letters and digits, in lower case. */
	static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = new StringBuilder();
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ' ';
			if (Character.isLetterOrDigit(c)) {
				word.append(Character.toLowerCase(c));
			} else if (word.length() > 0) {
				words.add(word.toString());
				word.setLength(0);
			}
		}
		return words;
	}

	// ------------------------------------------------------------------ parsing

	private Clause or() {
		List<Clause> clauses = new ArrayList<Clause>();
		add(clauses, and());
		while (operator("OR") || operator("||")) {
			add(clauses, and());
		}
		if (clauses.size() <= 1) {
			return clauses.isEmpty() ? null : clauses.get(0);
		}
		return words -> {
			double sum = 0;
			for (Clause clause : clauses) {
				sum += clause.score(words);
			}
			return sum;
		};
	}

	private Clause and() {
		List<Clause> clauses = new ArrayList<Clause>();
		while (true) {
			skipSpace();
			if (at >= text.length() || text.charAt(at) == ')' || peekOperator("OR") || peekOperator("||")) {
				break;
			}
			if (!operator("AND")) {
				operator("&&");
			}
			add(clauses, unary());
		}
		if (clauses.size() <= 1) {
			return clauses.isEmpty() ? null : clauses.get(0);
		}
		return words -> {
			double sum = 0;
			for (Clause clause : clauses) {
				double score = clause.score(words);
				if (score <= 0) {
					return 0;
				}
				sum += score;
			}
			return sum;
		};
	}

	private Clause unary() {
		skipSpace();
		if (operator("NOT") || operator("!") || operator("-")) {
			Clause negated = unary();
			if (negated == null) {
				throw new IllegalArgumentException("Nothing follows NOT in: " + text);
			}
			return words -> negated.score(words) > 0 ? 0 : 1;
		}
		if (operator("+")) {
			return unary();
		}
		return primary();
	}

	private Clause primary() {
		skipSpace();
		if (at >= text.length()) {
			throw new IllegalArgumentException("A clause is missing at the end of: " + text);
		}
		char c = text.charAt(at);
		if (c == '(') {
			at++;
			Clause group = or();
			skipSpace();
			if (at >= text.length() || text.charAt(at) != ')') {
				throw new IllegalArgumentException("A ')' is missing in: " + text);
			}
			at++;
			return group;
		}
		if (c == '"') {
			at++;
			StringBuilder phrase = new StringBuilder();
			while (at < text.length() && text.charAt(at) != '"') {
				appendChar(phrase);
			}
			if (at >= text.length()) {
				throw new IllegalArgumentException("A '\"' is missing in: " + text);
			}
			at++;
			return phrase(phrase);
		}
		StringBuilder word = new StringBuilder();
		while (at < text.length() && !Character.isWhitespace(text.charAt(at)) && "()\"".indexOf(text.charAt(at)) < 0) {
			appendChar(word);
		}
		if (word.length() == 0) {
			throw new IllegalArgumentException("Unexpected '" + c + "' at " + at + " in: " + text);
		}
		return phrase(word);
	}

	/**
	 * Appends the next character of the search as a part of a word pattern: an escaped one as it
	 * is (a word separator unless a letter or digit), an unescaped * or ? as a wildcard.
	 */
	private void appendChar(StringBuilder pattern) {
		char c = text.charAt(at++);
		if (c == '\\' && at < text.length()) {
			char escaped = text.charAt(at++);
			pattern.append(Character.isLetterOrDigit(escaped) ? escaped : ' ');
		} else if (c == '*' || c == '?' || Character.isLetterOrDigit(c)) {
			pattern.append(c);
		} else {
			pattern.append(' ');
		}
	}

	/** The clause matching the words of the pattern one after another; null when it has none. */
	private static Clause phrase(CharSequence pattern) {
		List<Pattern> parts = new ArrayList<Pattern>();
		for (String part : pattern.toString().trim().split("\\s+")) {
			if (part.length() > 0) {
				StringBuilder regex = new StringBuilder();
				for (char c : part.toLowerCase(Locale.ROOT).toCharArray()) {
					regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
				}
				parts.add(Pattern.compile(regex.toString()));
			}
		}
		if (parts.isEmpty()) {
			return null;
		}
		return words -> {
			int found = 0;
			for (int i = 0; i + parts.size() <= words.size(); i++) {
				boolean matches = true;
				for (int k = 0; k < parts.size() && matches; k++) {
					matches = parts.get(k).matcher(words.get(i + k)).matches();
				}
				if (matches) {
					found++;
				}
			}
			return found;
		};
	}

	private static void add(List<Clause> clauses, Clause clause) {
		if (clause != null) {
			clauses.add(clause);
		}
	}

	private void skipSpace() {
		while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
			at++;
		}
	}

	private boolean peekOperator(String operator) {
		skipSpace();
		if (!text.startsWith(operator, at)) {
			return false;
		}
		int end = at + operator.length();
		// a word operator stands alone; a sign (+, -, !) is followed by what it applies to
		return !Character.isLetter(operator.charAt(0)) || end >= text.length() || Character.isWhitespace(text.charAt(end))
				|| text.charAt(end) == '(' || text.charAt(end) == '"';
	}

	private boolean operator(String operator) {
		if (peekOperator(operator)) {
			at += operator.length();
			return true;
		}
		return false;
	}
}
