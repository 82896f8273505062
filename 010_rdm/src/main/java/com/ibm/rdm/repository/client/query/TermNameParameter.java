package com.ibm.rdm.repository.client.query;

/**
 * Terms whose name is the value, or, when the match is not exact, matches it with '*' for any
 * characters and '?' for one character, ignoring case.
 */
public class TermNameParameter extends QueryParameter<String> {

	private boolean exactMatch;

	public TermNameParameter(boolean exactMatch, String value) {
		super("*:name"); //$NON-NLS-1$
		this.exactMatch = exactMatch;
		// Holds a single value. The pattern form below reads only values[0].
		is(value);
	}

	public boolean canExecuteUriQuery() {
		return false;
	}

	protected String evaluateXQuery() {
		if (exactMatch) {
			// An exact match uses the plain equality condition, which respects case.
			return super.evaluateXQuery();
		}
		StringBuilder regex = new StringBuilder("^"); //$NON-NLS-1$
		// For example, "re?uire*" gives ^re.uire.*$, matched ignoring case. Only the whole name
		// can match.
		for (char c : values[0].toCharArray()) {
			if (c == '*')
				regex.append(".*"); //$NON-NLS-1$
			else if (c == '?')
				regex.append('.');
			else if ("\\^$.|+()[]{}".indexOf(c) >= 0) //$NON-NLS-1$
				regex.append('\\').append(c);
			else
				regex.append(c);
		}
		regex.append('$');
		String condition = "fn:matches(" + getXQueryPath() + ", " + toXQueryValue(regex.toString()) + ", \"i\")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return exclude ? "not(" + condition + ")" : condition; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
