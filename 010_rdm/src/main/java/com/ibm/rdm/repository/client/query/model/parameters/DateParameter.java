package com.ibm.rdm.repository.client.query.model.parameters;

import com.ibm.rdm.repository.client.query.model.QueryNamespace;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A comparison of a date property with a date, e.g. <code>dc:modified&gt;"2009-03-12T10:15:30.000Z"^^xsd:dateTime</code>.
 */
public class DateParameter extends QueryParameter<Date> {

	private final String operator;

	/**
	 * @param operator one of =, !=, &lt;, &lt;=, &gt;, &gt;=
	 */
	public DateParameter(QueryNamespace namespace, String id, String operator, Date date) {
		super(namespace, id, false);
		this.operator = operator;
		// A single value, so the value is the date alone and the operator is the one given here.
		is(date);
	}

	/**
	 * The resources last modified at or after the date.
	 */
	public static DateParameter newLastModifiedAfterDateParameter(Date date) {
		return new DateParameter(ResourceProperties.LAST_MODIFIED.getQueryNamespace(), ResourceProperties.LAST_MODIFIED.getId(), ">=", date); //$NON-NLS-1$
	}

	/**
	 * The resources last modified at or before the date.
	 */
	public static DateParameter newLastModifiedBeforeDateParameter(Date date) {
		return new DateParameter(ResourceProperties.LAST_MODIFIED.getQueryNamespace(), ResourceProperties.LAST_MODIFIED.getId(), "<=", date); //$NON-NLS-1$
	}

	/**
	 * Overrides the choice of operator by number of values; the operator is written as given.
	 */
	public String getSparqlOperator() {
		return operator;
	}

	protected String toSparqlValue(Date value) {
		// A new format is made on each call, because SimpleDateFormat is not thread-safe. In UTC,
		// a time of 11:15:30.000 at UTC+1 is written as "...T10:15:30.000Z"^^xsd:dateTime.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //$NON-NLS-1$
		format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		return '"' + format.format(value) + "\"^^xsd:dateTime"; //$NON-NLS-1$
	}
}
