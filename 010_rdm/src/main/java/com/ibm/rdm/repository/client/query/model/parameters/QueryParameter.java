package com.ibm.rdm.repository.client.query.model.parameters;

import com.ibm.rdm.repository.client.query.model.QueryNamespace;

import java.util.List;

/**
 * A condition on one property of the resources, in the query syntax of the query service:
 * <code>dc:format="text/plain"</code>, <code>dc:format!="text/plain"</code> or, for several
 * values, <code>nav:parent in [&lt;url1&gt;,&lt;url2&gt;]</code>. URI values are written in angle
 * brackets, others as quoted literals.
 */
public class QueryParameter<T> extends QueryNode {

	/**
	 * The comparisons a condition can make, with their operators in the query syntax.
	 */
	public static enum Operator {
		EQ("="), NE("!="), LT("<"), LE("<="), GT(">"), GE(">="); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

		private final String sparqlOperator;

		private Operator(String sparqlOperator) {
			this.sparqlOperator = sparqlOperator;
		}

		public String getSparqlOperator() {
			return sparqlOperator;
		}
	}

	private final QueryNamespace namespace;
	private final String id;
	private final boolean uriValues;
	protected T[] values;
	protected boolean exclude;

	/**
	 * @param uriValues whether the values are resource URIs
	 */
	public QueryParameter(QueryNamespace namespace, String id, boolean uriValues) {
		// A condition has no child nodes, so its operation is never used when the clause is
		// written.
		super(Operation.and);
		this.namespace = namespace;
		this.id = id;
		this.uriValues = uriValues;
	}

	public QueryParameter<T> is(T... values) {
		// The given array is kept as it is. Calling is() with no arguments gives an empty array,
		// which is written as "".
		this.values = values;
		this.exclude = false;
		return this;
	}

	public QueryParameter<T> isNot(T... values) {
		this.values = values;
		this.exclude = true;
		return this;
	}

	public T[] getValues() {
		return values;
	}

	public QueryNamespace getQueryNamespace() {
		return namespace;
	}

	public String getId() {
		return id;
	}

	public String getQueryPropertyName() {
		return namespace == null ? id : namespace.getNamespaceVariable() + ':' + id;
	}

	public String getSparqlOperator() {
		// Several values give " in " or " not in ", with spaces around them. One value, or none,
		// gives "=" or "!=".
		if (values != null && values.length > 1) {
			return exclude ? " not in " : " in "; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return exclude ? "!=" : "="; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getSparqlValue() {
		// No values give the empty literal, as in dc:title="".
		if (values == null || values.length == 0) {
			return "\"\""; //$NON-NLS-1$
		}
		if (values.length == 1) {
			return toSparqlValue(values[0]);
		}
		StringBuilder sb = new StringBuilder("["); //$NON-NLS-1$
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(toSparqlValue(values[i]));
		}
		return sb.append(']').toString();
	}

	protected String toSparqlValue(T value) {
		String text = String.valueOf(value);
		if (uriValues) {
			return '<' + text + '>';
		}
		// Backslashes are escaped before quotes, so the backslashes added for quotes are not
		// doubled. For example, a"b becomes "a\"b".
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public void getAllParameters(List<QueryParameter> allParameters) {
		allParameters.add(this);
	}

	public String toString() {
		// For example, dc:format in ["text/plain","text/html"].
		return getQueryPropertyName() + getSparqlOperator() + getSparqlValue();
	}
}
