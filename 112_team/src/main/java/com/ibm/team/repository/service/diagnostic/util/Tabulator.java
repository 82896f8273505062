package com.ibm.team.repository.service.diagnostic.util;

import java.util.Iterator;
import java.util.List;

/**
 * {@linkplain Tabulator} translates object data into formatted tables.<br/>
 * <br/>
 * A row formatter may be installed; otherwise a default text formatter is
 * used.
 * 
 * 
 * @param <P>
 *            The printer type.
 * @param <T>
 *            The data row type.
 * 
 */
public class Tabulator<P, T> implements ITabulator<P, T> {
	/**
	 * {@linkplain DEFAULT_SIZE} is the count of characters to pre-allocate in
	 * the {@linkplain StringBuffer} during table formatting.
	 */
	private static final int DEFAULT_SIZE = 10000;

	/**
	 * {@linkplain NEW_LINE} is the simple new-line character used during
	 * formatting.
	 */
	private static final char NEW_LINE = '\n';

	/**
	 * {@linkplain COMMA} is the comma column separator used when formatting.
	 */
	private static final char COMMA = ','; // $NON-NLS-1$

	/**
	 * {@linkplain SPACE} is the space character used during formatting.
	 */
	private static final char SPACE = ' '; // $NON-NLS-1$

	/**
	 * asValidSize answers a valid size to use during a tabulation operation.
	 * 
	 * @param size
	 *            The specified size, possibly invalid
	 * @return A valid size (defaulted from <code>DEFAULT_SIZE</code> if the
	 *         specified size was invalid).
	 */
	private int asValidSize(int size) {
		// Zero and negative sizes fall back to DEFAULT_SIZE. For example, -5 becomes 10000, while
		// 1 is kept as-is.
		return (size > 0) ? size : DEFAULT_SIZE;
	}

	/**
	 * createBuffer creates a {@linkplain StringBuffer} instance with the correct size
	 * to use during tabulation operations.
	 * 
	 * @return A new {@linkplain StringBuffer} instance with the correct size.
	 */
	private StringBuffer createBuffer() {
		// The size is only the initial capacity. StringBuffer still grows past it if the table is
		// larger.
		int size = getSize();
		return new StringBuffer(size);
	}

	/**
	 * createDefaultRowFormatter creates a {@linkplain IRowFormatter} instance
	 * with the default format for text printing.
	 * 
	 * @return A new {@linkplain IRowFormatter} instance that delegates to the
	 *         default formatting routines of this tabulator.
	 */
	private IRowFormatter<P, T> createDefaultRowFormatter() {
		// Create a row formatter that delegates to the class-specific helper to
		// format the actual table row.
		//
		IRowFormatter<P, T> rowFormatter = new IRowFormatter<P, T>() {

			/**
			 * @see com.ibm.team.repository.service.diagnostic.util.ITabulator.IRowFormatter#formatDataRowOn(java.lang.StringBuffer,
			 *      java.util.List, java.lang.Object)
			 */
			public void formatDataRowOn(StringBuffer buffer, List<IColumn<P, T>> columns, T object) {
				// The default formatter delegates to Tabulator's private text routines, so it
				// stays bound to this Tabulator instance.
				Tabulator.this.formatDefaultDataRowOn(buffer, columns, object);
			}

			/**
			 * @see com.ibm.team.repository.service.diagnostic.util.ITabulator.IRowFormatter#formatFooterRowOn(java.lang.StringBuffer,
			 *      java.util.List, java.lang.Object[])
			 */
			public void formatFooterRowOn(StringBuffer buffer, List<IColumn<P, T>> columns, T... objects) {
				// The footer reports objects.length, the number of data rows passed to tabulate.
				Tabulator.this.formatFooterRowOn(buffer, columns, objects);
			}

			/**
			 * @see com.ibm.team.repository.service.diagnostic.util.ITabulator.IRowFormatter#formatHeaderRowOn(java.lang.StringBuffer,
			 *      java.util.List, java.lang.Object[])
			 */
			public void formatHeaderRowOn(StringBuffer buffer, List<IColumn<P, T>> columns, T... objects) {
				// The header ignores the columns and objects and writes a fixed banner line.
				Tabulator.this.formatHeaderRowOn(buffer, columns, objects);
			}

			/**
			 * @see com.ibm.team.repository.service.diagnostic.util.ITabulator.IRowFormatter#formatHeadingRowOn(java.lang.StringBuffer,
			 *      java.util.List)
			 */
			public void formatHeadingRowOn(StringBuffer buffer, List<IColumn<P, T>> columns) {
				// Headings in the default format are separated by ", " like data values.
				Tabulator.this.formatDefaultHeadingRowOn(buffer, columns);
			}

		};

		// Answer the row formatter that was created.
		//
		return rowFormatter;
	}

	/**
	 * formatDefaultDataRowOn formats the data value of the given object for
	 * display in the specified column using the default column format.<br/>
	 * <br/>
	 * The column is asked for the data value with a <code>null</code>
	 * printer and the result is appended on the specified target buffer.
	 * 
	 * @param buffer
	 *            The {@linkplain StringBuffer} to format the data value on.
	 * @param column
	 *            The column being formatted.
	 * @param object
	 *            The object to extract the data value from using the given
	 *            column.
	 */
	private void formatDefaultDataRowOn(StringBuffer buffer,
			IColumn<P, T> column, T object) {
		// Provide a null printer in the default case.
		//
		P printer = null;

		// Pull off the value.
		//
		String value = column.getData(printer, object);

		// Append the value on the buffer.
		//
		buffer.append(value);
	}

	/**
	 * formatDefaultDataRowOn formats the data value for the given object on to
	 * the specified target buffer using the default row format.
	 * 
	 * @param buffer
	 *            The {@linkplain StringBuffer} to format the row data on.
	 * @param columns
	 *            The columns being formatted.
	 * @param object
	 *            The object to extract column data from.
	 */
	private void formatDefaultDataRowOn(StringBuffer buffer, List<IColumn<P, T>> columns, T object) {
		// Loop through the columns.
		//
		Iterator<IColumn<P, T>> iterator = columns.iterator();
		// Uses hasNext after next to know whether another column follows, so ", " is written only
		// between values.
		while (iterator.hasNext()) {

			// Pull off the column.
			//
			IColumn<P, T> column = iterator.next();
			
			// Format the data value on the buffer.
			//
			formatDefaultDataRowOn(buffer, column, object);

			// Print the separator once for all columns EXCEPT the last one
			// (where a new line is written instead).
			//
			if (iterator.hasNext()) {
				// The default text format has no quoting or escaping, so a value containing ", "
				// is ambiguous with the separator.
				buffer.append(COMMA);
				buffer.append(SPACE);
			}
		}

		// Move to the next line.
		//
		buffer.append(NEW_LINE);
	}

	/**
	 * formatDefaultHeadingRowOn formats the column heading for the specified column using the
	 * default format.
	 * 
	 * @param buffer
	 *            The {@linkplain StringBuffer} to format the column header on.
	 * @param column
	 *            The column being formatted.
	 */
	private void formatDefaultHeadingRowOn(StringBuffer buffer, IColumn<P, T> column) {
		// Pull off the heading.
		//
		String heading = column.getHeading();

		// Write the heading on the target buffer.
		//
		buffer.append(heading);
	}

	/**
	 * formatDefaultHeadingRowOn formats the column headings using the default format.
	 * 
	 * @param buffer
	 *            The {@linkplain StringBuffer} to format the column header on.
	 * @param columns
	 *            The columns being formatted.
	 */
	private void formatDefaultHeadingRowOn(StringBuffer buffer, List<IColumn<P, T>> columns) {
		// Loop through the columns.
		//
		Iterator<IColumn<P, T>> iterator = columns.iterator();
		// Same separator rule as data rows, so headings line up with values by position.
		while (iterator.hasNext()) {

			// Pull off the column.
			//
			IColumn<P, T> column = iterator.next();

			// Format the column header on the target buffer.
			//
			formatDefaultHeadingRowOn(buffer, column);

			// Print the separator once for all columns EXCEPT the last one
			// (where a new line is written instead).
			//
			if (iterator.hasNext()) {
				// Comma then space, giving "a, b, c" for three headings.
				buffer.append(COMMA);
				buffer.append(SPACE);
			}
		}

		// Move to the next line.
		//
		buffer.append(NEW_LINE);
	}

	/**
	 * @see com.ibm.team.repository.service.diagnostic.util.ITabulator.IRowFormatter#formatFooterRowOn(java.lang.StringBuffer,
	 *      java.util.List, java.lang.Object[])
	 */
	private void formatFooterRowOn(StringBuffer buffer, List<IColumn<P, T>> columns, T... objects) {
		// Format the footer row on the given target buffer.
		//
		String message = String.format("--- Data Rows: %d ---", objects.length); //$NON-NLS-1$
		// For example, three objects produce "--- Data Rows: 3 ---" followed by a newline.
		buffer.append(message);

		// Move to the new line.
		//
		buffer.append(NEW_LINE);
	}

	/**
	 * @see com.ibm.team.repository.service.diagnostic.util.ITabulator.IRowFormatter#formatHeaderRowOn(java.lang.StringBuffer,
	 *      java.util.List, java.lang.Object[])
	 */
	private void formatHeaderRowOn(StringBuffer buffer, List<IColumn<P, T>> columns, T... objects) {
		// Format the header row on the given target buffer.
		//
		buffer.append("--- Tabulated Data ---"); //$NON-NLS-1$

		// Move to the new line.
		//
		buffer.append(NEW_LINE);
	}

	/**
	 * getRowFormatter answers an {@linkplain IRowFormatter} instance to use
	 * during formatting operation.<br/>
	 * <br/>
	 * By default, this method answers the default text formatter that prints
	 * the column data separated by commas.<br/>
	 * <br/>
	 * Call {@linkplain #setRowFormatter(IRowFormatter)} to override this behavior.
	 * 
	 * @return A possibly user-defined instance of {@linkplain IRowFormatter}
	 *         (never <code>null</code>).
	 */
	private IRowFormatter<P, T> getRowFormatter() {
		// Synchronize access to the installed row formatter instance.
		//
		synchronized (this) {
			// Check if a formatter has been set.
			//
			if (this.rowFormatter == null) {
				// Create the default row formatter if that is the case.
				//
				IRowFormatter<P, T> rowFormatter = this.createDefaultRowFormatter();
				// The default is created lazily and installed once under the same lock as
				// setRowFormatter, so later calls reuse it.
				this.setRowFormatter(rowFormatter);
			}

			// Answer the installed instance-specific data formatter.
			//
			return this.rowFormatter;
		}
	}

	/**
	 * getSize answers the number of characters to pre-allocate for any backing
	 * {@linkplain StringBuffer} during formatting.<br/>
	 * <br/>
	 * Clients may specify a larger size to avoid buffer reallocation occuring
	 * during formatting (and conversely, smaller sizes for the opposite
	 * result). The default size is {@linkplain Tabulator#DEFAULT_SIZE}.
	 * 
	 * @return The number of characters to initially allocate for
	 *         table-formatting operations.
	 */
	private int getSize() {
		// Always positive, because setSize runs every size through asValidSize.
		return this.size;
	}

	/**
	 * setRowFormatter installs the specified {@linkplain IRowFormatter}
	 * instance to use during all subsequent tabulation operations.
	 * 
	 * @param rowFormatter
	 *            The row formatter to use.
	 */
	public void setRowFormatter(IRowFormatter<P, T> rowFormatter) {
		// Synchronize access to the formatter.
		//
		synchronized (this) {
			// Install the formatter.
			//
			this.rowFormatter = rowFormatter;
		}
	}

	/**
	 * setSize installs the initial number of characters to pre-allocate for any
	 * backing {@linkplain StringBuffer} during formatting.<br/>
	 * <br/>
	 * Clients may specify a larger size to avoid buffer reallocation occuring
	 * during formatting (and conversely, smaller sizes for the opposite
	 * result). If the specified size is invalid, it will be set to the default
	 * size of {@linkplain Tabulator#DEFAULT_SIZE}.
	 * 
	 * @param size
	 *            The number of characters to initially allocate for
	 *            table-formatting operations.
	 */
	private void setSize(int size) {
		// Prepare to install the specified size, ensuring it is valid.
		//
		this.size = asValidSize(size);
	}

	/**
	 * {@linkplain Tabulator}
	 * <p>
	 * Creates a new {@linkplain Tabulator} instance with the default size (see
	 * {@linkplain #DEFAULT_SIZE}).
	 * </p>
	 */
	public Tabulator() {
		// Goes through the sized constructor so the validation path is the same for both
		// constructors.
		this(DEFAULT_SIZE);
	}

	/**
	 * {@linkplain Tabulator}
	 * <p>
	 * Creates a new {@linkplain Tabulator} instance with the specified size.
	 * </p>
	 * 
	 * @param size
	 *            The initial size to allocate for support buffers (see
	 *            {@linkplain Tabulator#DEFAULT_SIZE}).
	 */
	public Tabulator(int size) {
		// Size is fixed at construction, because setSize is private and called only from here.
		super();

		// Prepare to install the specified size, ensuring the size is valid.
		//
		this.setSize(size);
	}

	/**
	 * @see com.ibm.team.repository.service.diagnostic.util.ITabulator#tabulate(java.util.List,
	 *      java.lang.Object[])
	 */
	public String tabulate(List<IColumn<P, T>> columns, @SuppressWarnings("unchecked") T... objects) {
		// Ensure columns is not null.
		//
		if(columns == null){
			// Validation happens before any buffer allocation, so bad input never produces partial
			// output.
			throw new IllegalArgumentException("columns must not be null"); //$NON-NLS-1$
		}

		// Ensure objects is not null.
		//
		if(objects == null){
			// An empty array is allowed and yields header, heading row and a footer counting zero
			// rows.
			throw new IllegalArgumentException("objects must not be null"); //$NON-NLS-1$
		}

		// Allocate the table of the appropriate size.
		//
		StringBuffer buffer = createBuffer();

		// Pull off the instance-specific data formatter.
		//
		IRowFormatter<P, T> rowFormatter = getRowFormatter();

		// Add the table header.
		//
		rowFormatter.formatHeaderRowOn(buffer, columns, objects);

		// The footer is written in finally so formatters that open structure in the header, like
		// the HTML table, still close it when a row fails. The exception still propagates and the
		// buffer is discarded.
		try {
			// Add the heading row naming the table columns.
			//
			rowFormatter.formatHeadingRowOn(buffer, columns);

			// Loop through the data.
			//
			for (T object : objects) {
				// Write the data value on the buffer.
				//
				rowFormatter.formatDataRowOn(buffer, columns, object);
			}
		} finally {
			// Add the table footer.
			//
			rowFormatter.formatFooterRowOn(buffer, columns, objects);
		}
		// Convert the buffer to a string.
		//
		String table = buffer.toString();

		// Answer the table that was generated as a String.
		//
		return table;
	}

	/**
	 * {@linkplain size} is the initial size to pre-allocate for all backing
	 * {@linkplain StringBuffer}s during tabulation (in characters).
	 */
	private int size;

	/**
	 * {@linkplain rowFormatter} is the installed data formatter instance to use
	 * during all tabulation operations once installed.
	 */
	private IRowFormatter<P, T> rowFormatter;
}
