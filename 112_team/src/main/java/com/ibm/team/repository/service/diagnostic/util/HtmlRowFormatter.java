package com.ibm.team.repository.service.diagnostic.util;

import java.util.List;

import com.ibm.team.repository.service.diagnostic.util.ITabulator.IColumn;

/**
 * HtmlRowFormatter formats object values as a fully-articulated HTML table.<br/>
 * <br/>
 * Null or empty values are written as non-breaking spaces; other values are
 * written HTML-escaped.
 * 
 * 
 * @param <P>
 *            The printer type.
 * @param <T>
 *            The data row type.
 * 
 */
public class HtmlRowFormatter<P, T> extends AbstractRowFormatter<P, T> {
	/**
	 * {@linkplain HTML_BODY_BEGIN} is the HTML body beginning tag.
	 */
	protected static final String HTML_BODY_BEGIN = "<body>"; //$NON-NLS-1$

	/**
	 * {@linkplain HTML_BODY_END} is the HTML body ending tag.
	 */
	protected static final String HTML_BODY_END = "</body>"; //$NON-NLS-1$

	/**
	 * {@linkplain HTML_HEAD_BEGIN} is the HTML head beginning tag.
	 */
	protected static final String HTML_HEAD_BEGIN = "<head>"; //$NON-NLS-1$

	/**
	 * {@linkplain HTML_HEAD_END} is the HTML head ending tag.
	 */
	protected static final String HTML_HEAD_END = "</head>"; //$NON-NLS-1$

	/**
	 * {@linkplain HTML_HTML_BEGIN} is the HTML beginning tag.
	 */
	protected static final String HTML_HTML_BEGIN = "<html>"; //$NON-NLS-1$

	/**
	 * {@linkplain HTML_HTML_END} is the HTML ending tag.
	 */
	protected static final String HTML_HTML_END = "</html>"; //$NON-NLS-1$

	/**
	 * {@linkplain HTML_META_ELEMENT} is the HTML <META/> element.
	 */
	protected static final String HTML_META_ELEMENT = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>"; //$NON-NLS-1$

	/**
	 * {@linkplain HTML_TABLE_BEGIN} is the HTML table beginning tag.
	 */
	protected static final String HTML_TABLE_BEGIN = "<table border=\"1\">"; //$NON-NLS-1$

	/**
	 * {@linkplain HTML_TABLE_DATA_BEGIN} is the HTML table data beginning tag.
	 */
	protected static final String HTML_TABLE_DATA_BEGIN = "<td>"; //$NON-NLS-1$

	/**
	 * {@linkplain HTML_TABLE_DATA_END} is the HTML table data ending tag.
	 */
	protected static final String HTML_TABLE_DATA_END = "</td>"; //$NON-NLS-1$

	/**
	 * {@linkplain HTML_TABLE_END} is the HTML table ending tag.
	 */
	protected static final String HTML_TABLE_END = "</table>"; //$NON-NLS-1$

	/**
	 * {@linkplain HTML_TABLE_HEADING_BEGIN} is the HTML table heading beginning
	 * tag.
	 */
	protected static final String HTML_TABLE_HEADING_BEGIN = "<th>"; //$NON-NLS-1$

	/**
	 * {@linkplain HTML_TABLE_HEADING_END} is the HTML table heading ending tag.
	 */
	protected static final String HTML_TABLE_HEADING_END = "</th>"; //$NON-NLS-1$

	/**
	 * {@linkplain HTML_TABLE_ROW_BEGIN} is the HTML table row beginning tag.
	 */
	protected static final String HTML_TABLE_ROW_BEGIN = "<tr>"; //$NON-NLS-1$

	/**
	 * {@linkplain HTML_TABLE_ROW_END} is the HTML table row ending tag.
	 */
	protected static final String HTML_TABLE_ROW_END = "</tr>"; //$NON-NLS-1$

	/**
	 * {@linkplain HTML_TABLE_ROW_SILVER_BEGIN} is the HTML table row
	 * beginning tag with a silver background.
	 */
	protected static final String HTML_TABLE_ROW_SILVER_BEGIN = "<tr style=\"background-color: silver\">"; //$NON-NLS-1$

	/**
	 * HtmlRowFormatter
	 * <p>
	 * Creates a new {@linkplain HtmlRowFormatter} instance with the specified
	 * printer.
	 * </p>
	 * 
	 * @param printer
	 *            The printer used during formatting operations.
	 */
	public HtmlRowFormatter(P printer) {
		// Delegates null-printer validation to the superclass, which throws
		// IllegalArgumentException.
		super(printer);
	}

	/**
	 * appendHtmlHeadElementContentOn appends all required <head/> element
	 * content on the targeted buffer.<br/>
	 * <br/>
	 * By default this method appends the document character encoding
	 * declaration on the target buffer.
	 * 
	 * @param buffer
	 *            The {@linkplain StringBuffer} to format the head content on.
	 */
	protected void appendHtmlHeadElementContentOn(StringBuffer buffer) {
		// Append the meta element.
		//
		buffer.append(HTML_META_ELEMENT);

		// Move to the next line.
		//
		this.appendNewLineOn(buffer);
	}

	/**
	 * appendHtmlHeadElementOn appends the <head/> element content on the
	 * targeted buffer.
	 * 
	 * @param buffer
	 *            The {@linkplain StringBuffer} to format the head element
	 *            on.
	 */
	protected final void appendHtmlHeadElementOn(StringBuffer buffer) {
		// Append the <head> tag.
		//
		buffer.append(HTML_HEAD_BEGIN);

		// Move to the next line.
		//
		this.appendNewLineOn(buffer);

		// Format the document head content on the buffer.
		//
		appendHtmlHeadElementContentOn(buffer);

		// Append the </head> tag.
		//
		buffer.append(HTML_HEAD_END);

		// Move to the next line.
		//
		this.appendNewLineOn(buffer);
	}

	/**
	 * formatDataRowOn formats the data value of the given object for display in
	 * the specified column.<br/>
	 * <br/>
	 * At minimum, column format operations should delegate to an installed
	 * printer to retrieve and process the data value.
	 * 
	 * @param buffer
	 *            The {@linkplain StringBuffer} to format the data value on.
	 * @param column
	 *            The column being formatted.
	 * @param object
	 *            The object to extract the data value from using the given
	 *            column.
	 */
	private void formatDataRowOn(StringBuffer buffer, IColumn<P, T> column,
			T object) {
		// Append the table data column tag.
		//
		buffer.append(HTML_TABLE_DATA_BEGIN);

		// The finally block closes the cell even if getData throws, so the partial buffer keeps
		// balanced td tags.
		try {
			// Pull off the printer.
			//
			P printer = this.getPrinter();

			// Pull off the value.
			//
			String value = column.getData(printer, object);

			// Substitute a non-breaking space for empty values; others are
			// HTML-escaped.
			//
			value = toHtmlEncodedValue(value);

			// Write the value on the target buffer.
			//
			buffer.append(value);
		} finally {
			// Append the end cell delimiter.
			//
			buffer.append(HTML_TABLE_DATA_END);

			// Move to the next line.
			//
			this.appendNewLineOn(buffer);
		}
	}

	/**
	 * @see com.ibm.team.repository.service.diagnostic.util.ITabulator.IRowFormatter#formatDataRowOn(java.lang.StringBuffer,
	 *      java.util.List, java.lang.Object)
	 */
	@Override
	public void formatDataRowOn(StringBuffer buffer, List<IColumn<P, T>> columns, T object) {
		// Append the table row tag.
		//
		buffer.append(HTML_TABLE_ROW_BEGIN);

		// The row's closing tr is written in finally, so an exception from any cell still leaves
		// the row closed.
		try {
			// Move to the next line.
			//
			this.appendNewLineOn(buffer);

			// Loop through the columns.
			//
			for (IColumn<P, T> column : columns) {
				// Format the data value on the buffer.
				//
				formatDataRowOn(buffer, column, object);
			}
		} finally {
			// Append the table row terminator tag.
			//
			buffer.append(HTML_TABLE_ROW_END);

			// Move to the next line.
			//
			this.appendNewLineOn(buffer);
		}

	}

	/**
	 * @see com.ibm.team.repository.service.diagnostic.util.AbstractRowFormatter#formatFooterRowOn(java.lang.StringBuffer,
	 *      java.util.List, java.lang.Object[])
	 */
	@Override
	public void formatFooterRowOn(StringBuffer buffer, List<IColumn<P, T>> columns, @SuppressWarnings("unchecked") T... objects) {
		// Append the <table/> tag.
		//
		buffer.append(HTML_TABLE_END);

		// Move to the next line.
		//
		this.appendNewLineOn(buffer);

		// Append the <body/> tag.
		//
		buffer.append(HTML_BODY_END);

		// Move to the next line.
		//
		this.appendNewLineOn(buffer);

		// Append the <html/> tag.
		//
		buffer.append(HTML_HTML_END);

		// Move to the next line.
		//
		this.appendNewLineOn(buffer);
	}

	/**
	 * @see com.ibm.team.repository.service.diagnostic.util.AbstractRowFormatter#formatHeaderRowOn(java.lang.StringBuffer,
	 *      java.util.List, java.lang.Object[])
	 */
	@Override
	public void formatHeaderRowOn(StringBuffer buffer, List<IColumn<P, T>> columns, @SuppressWarnings("unchecked") T... objects) {
		// Append the <html/> tag.
		//
		buffer.append(HTML_HTML_BEGIN);

		// Move to the next line.
		//
		this.appendNewLineOn(buffer);

		// Format the document head element on the buffer.
		//
		appendHtmlHeadElementOn(buffer);

		// Append the <body/> tag.
		//
		buffer.append(HTML_BODY_BEGIN);

		// Move to the next line.
		//
		this.appendNewLineOn(buffer);

		// Append the <table/> tag.
		//
		buffer.append(HTML_TABLE_BEGIN);

		// Move to the next line.
		//
		this.appendNewLineOn(buffer);
	}

	/**
	 * formatHeadingRowOn formats the column heading for the specified column.
	 * 
	 * @param buffer
	 *            The {@linkplain StringBuffer} to format the column header on.
	 * @param column
	 *            The column being formatted.
	 */
	private void formatHeadingRowOn(StringBuffer buffer, IColumn<P, T> column) {
		// Append the table heading column tag.
		//
		buffer.append(HTML_TABLE_HEADING_BEGIN);

		// The heading is appended without HTML escaping, unlike data values, and a null heading
		// appears as "null".
		try {
			// Pull off the heading.
			//
			String heading = column.getHeading();

			// Write the heading on the target buffer.
			//
			buffer.append(heading);
		} finally {
			// Append the end cell delimiter.
			//
			buffer.append(HTML_TABLE_HEADING_END);

			// Move to the next line.
			//
			this.appendNewLineOn(buffer);
		}
	}

	/**
	 * @see com.ibm.team.repository.service.diagnostic.util.ITabulator.IRowFormatter#formatHeadingRowOn(java.lang.StringBuffer,
	 *      java.util.List)
	 */
	@Override
	public void formatHeadingRowOn(StringBuffer buffer, List<IColumn<P, T>> columns) {
		// Append the table row tag.
		//
		buffer.append(HTML_TABLE_ROW_SILVER_BEGIN);

		// Heading rows use the silver-background row tag to set them apart from data rows, and are
		// closed in finally like data rows.
		try {
			// Move to the next line.
			//
			this.appendNewLineOn(buffer);

			// Loop through the columns.
			//
			for (IColumn<P, T> column : columns) {
				// Format the column header on the target buffer.
				//
				formatHeadingRowOn(buffer, column);
			}
		} finally {
			// Append the table row terminator tag.
			//
			buffer.append(HTML_TABLE_ROW_END);

			// Move to the next line.
			//
			this.appendNewLineOn(buffer);
		}

	}
}
