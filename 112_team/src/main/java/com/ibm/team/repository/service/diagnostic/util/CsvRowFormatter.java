package com.ibm.team.repository.service.diagnostic.util;

import java.util.List;

import com.ibm.team.repository.service.diagnostic.util.ITabulator.IColumn;

/**
 * CsvRowFormatter formats object values as CSV (comma-separated values).<br/>
 * <br/>
 * Values are automatically escaped for quote characters.
 * 
 * 
 * @param <P>
 *            The printer type.
 * @param <T>
 *            The data row type.
 * 
 */
public class CsvRowFormatter<P, T> extends AbstractRowFormatter<P, T> {

	/**
	 * {@linkplain COMMA} is the comma column separator used when formatting.
	 */
	private static final char COMMA = ','; // $NON-NLS-1$

	/**
	 * {@linkplain QUOTE} is the quote constant used during formatting.
	 */
	private static final String QUOTE = "\""; //$NON-NLS-1$

	/**
	 * {@linkplain DOUBLED_QUOTE} is the doubled quote constant used during
	 * formatting.
	 */
	private static final String DOUBLED_QUOTE = "\"\""; //$NON-NLS-1$

	/**
	 * CsvRowFormatter
	 * <p>
	 * Creates a new {@linkplain CsvRowFormatter} instance with the specified
	 * printer.
	 * </p>
	 * 
	 * @param printer
	 *            The printer used during formatting operations.
	 */
	public CsvRowFormatter(P printer) {
		// Delegates null-printer validation to the superclass, which throws
		// IllegalArgumentException.
		super(printer);
	}

	/**
	 * formatDataRowOn formats the data value of the given object for display in
	 * the specified column (double-quoted).<br/>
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
		// Pull off the printer.
		//
		P printer = this.getPrinter();

		// Pull off the value.
		//
		String value = column.getData(printer, object);

		// Escape it for CSV.
		//
		if (value != null) {
			// CSV escapes an embedded quote by doubling it. For example, say "hi" becomes "say
			// ""hi""" once wrapped in quotes below.
			value = value.replace(QUOTE, DOUBLED_QUOTE);
		}

		// quote the value
		//
		buffer.append(QUOTE);
		// A null value is appended by StringBuffer as the text "null", giving the cell "null"
		// rather than an empty cell.
		buffer.append(value);
		buffer.append(QUOTE);
	}

	/**
	 * @see com.ibm.team.repository.service.diagnostic.util.ITabulator.IRowFormatter#formatDataRowOn(java.lang.StringBuffer,
	 *      java.util.List, java.lang.Object)
	 */
	@Override
	public void formatDataRowOn(StringBuffer buffer, List<IColumn<P, T>> columns, T object) {
		// Loop through the columns.
		//
		int columnCount = columns.size();
		// Separators go only between cells. For three columns, two commas are written; with zero
		// columns the row is just a newline.
		for (int i = 0; i < columnCount; i++) {

			// Pull off the column.
			//
			IColumn<P, T> column = columns.get(i);

			// Format the data value on to the buffer.
			//
			formatDataRowOn(buffer, column, object);

			// Print the separator (for each column index EXCEPT when the last
			// column is being formatted).
			//
			if (i != columnCount - 1) {
				// Commas inside values need no special handling here because every data value is
				// wrapped in quotes.
				printSeparatorOn(buffer);
			}
		}

		// Move to the next line.
		//
		appendNewLineOn(buffer);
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
		// Pull off the heading.
		//
		String heading = column.getHeading();

		// Write the heading on the target buffer.
		//
		buffer.append(heading);
	}

	/**
	 * @see com.ibm.team.repository.service.diagnostic.util.ITabulator.IRowFormatter#formatHeadingRowOn(java.lang.StringBuffer,
	 *      java.util.List)
	 */
	@Override
	public void formatHeadingRowOn(StringBuffer buffer, List<IColumn<P, T>> columns) {
		// Loop through the columns.
		//
		int columnCount = columns.size();
		// Headings are written unquoted and unescaped, so a heading containing a comma or quote
		// would split or break the header row.
		for (int i = 0; i < columnCount; i++) {

			// Pull off the column.
			//
			IColumn<P, T> column = columns.get(i);

			// Format the column header on the target buffer.
			//
			formatHeadingRowOn(buffer, column);

			// Print the separator (for each column index EXCEPT when the last
			// column is being formatted).
			//
			if (i != columnCount - 1) {
				// Comma separator between headings only, matching the data rows' column count.
				printSeparatorOn(buffer);
			}
		}

		// Move to the next line.
		//
		appendNewLineOn(buffer);
	}

	/**
	 * printSeparatorOn appends the comma column separator on the target buffer.
	 * 
	 * @param buffer
	 *            The {@linkplain StringBuffer} to format the column separator
	 *            on.
	 */
	private void printSeparatorOn(StringBuffer buffer) {
		// No trailing space, unlike the default text format in Tabulator, which writes ", ".
		buffer.append(COMMA);
	}
}
