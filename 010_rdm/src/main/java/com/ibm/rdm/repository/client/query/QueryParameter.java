package com.ibm.rdm.repository.client.query;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * A condition on one property of the resources: the property equals one of the given values, or,
 * when excluded, none of them. It is written into the XQuery where clause, e.g.
 * <code>$index/dc:format = ("text/plain")</code>, or into a URI query as
 * <code>name=value</code>.
 */
public class QueryParameter<T> extends QueryNode {

	protected String id;
	protected T[] values;
	protected boolean exclude;
	/**
	 * When set, the values are ignored and the condition tests for a missing property.
	 */
	protected boolean isEmpty;

	protected QueryParameter(String id) {
		super(Operation.and);
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Replaces earlier values; the last call of is or isNot decides.
	 */
	public QueryParameter<T> is(T... values) {
		this.values = values;
		this.exclude = false;
		return this;
	}

	public QueryParameter<T> isNot(T... values) {
		this.values = values;
		this.exclude = true;
		return this;
	}

	/**
	 * Matches resources that have no value for the property.
	 */
	public void setIsEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}

	public T[] getValues() {
		return values;
	}

	public void getAllParameters(List<QueryParameter> allParameters) {
		allParameters.add(this);
	}

	public boolean canExecuteUriQuery() {
		// A URI query can only express equality; exclusion and emptiness need the XQuery.
		return !isEmpty && !exclude;
	}

	/**
	 * Name of the parameter in a URI query; the id unless a subclass knows better.
	 */
	protected String getUriParamName() {
		return id;
	}

	/**
	 * The values, URL encoded and separated by commas.
	 */
	protected String getEncodedString() {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (T value : values) {
				// Commas inside a value are encoded as %2C, so only the separators stay plain.
				if (sb.length() > 0)
					sb.append(',');
				sb.append(encode(valueToString(value)));
			}
		}
		return sb.toString();
	}

	/**
	 * Appends "name=values" to a URI query, after an '&amp;' when the query has parameters
	 * already.
	 */
	public void appendTo(StringBuffer query) {
		if (query.length() > 0)
			query.append('&');
		// E.g. id "format" with value "text/plain", appended to "a=1", gives
		// "a=1&format=text%2Fplain".
		query.append(encode(getUriParamName())).append('=').append(getEncodedString());
	}

	/**
	 * Hook for conditions that are checked on the client after the results arrive.
	 */
	protected void filterResults(ResultSet results) {
	}

	protected String valueToString(T value) {
		return String.valueOf(value);
	}

	/**
	 * A value as it is written into the XQuery text: a quoted string literal.
	 */
	protected String toXQueryValue(T value) {
		// Escaped as entity references so a quote or ampersand in a value cannot end the literal:
		// a"b becomes "a&quot;b".
		return '"' + valueToString(value).replace("&", "&amp;").replace("\"", "&quot;") + '"'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	protected String getXQueryPath() {
		return XQuery.x_default_variable + '/' + id;
	}

	protected String evaluateXQuery() {
		String path = getXQueryPath();
		String condition;
		if (isEmpty) {
			condition = "empty(" + path + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			StringBuilder sb = new StringBuilder();
			// A general comparison, true when any value at the path equals any listed value.
			sb.append(path).append(" = ("); //$NON-NLS-1$
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					if (i > 0)
						sb.append(", "); //$NON-NLS-1$
					sb.append(toXQueryValue(values[i]));
				}
			}
			sb.append(')');
			condition = sb.toString();
		}
		// Exclusion wraps the whole condition, so together with isEmpty it means the property has
		// a value.
		return exclude ? "not(" + condition + ")" : condition; //$NON-NLS-1$ //$NON-NLS-2$
	}

	static String encode(String s) {
		try {
			// UTF-8 is a charset every Java platform supports, so the fallback is not reached in
			// practice.
			return URLEncoder.encode(s, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * A condition sent to the server as a plain URI parameter of this name; in an XQuery it
	 * matches resources whose URI contains the value.
	 */
	public static QueryParameter<String> customURIParameter(String name) {
		return new QueryParameter<String>(name) {
			protected String getXQueryPath() {
				return XQuery.x_default_variable + "/@rdf:about"; //$NON-NLS-1$
			}

			protected String evaluateXQuery() {
				StringBuilder sb = new StringBuilder();
				if (values != null) {
					for (String value : values) {
						if (sb.length() > 0)
							sb.append(" or "); //$NON-NLS-1$
						// Each value becomes fn:contains on the resource URI, joined by or, so the
						// XQuery matches substrings of the URI.
						sb.append("fn:contains(").append(getXQueryPath()).append(", ").append(toXQueryValue(value)).append(')'); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				String condition = "(" + sb + ")"; //$NON-NLS-1$ //$NON-NLS-2$
				// The condition is already parenthesised, so "not" is prefixed without another
				// pair.
				return exclude ? "not" + condition : condition; //$NON-NLS-1$
			}
		};
	}
}
