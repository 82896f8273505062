package com.ibm.team.repository.service.diagnostic.util;

import java.util.List;

import com.ibm.team.repository.service.diagnostic.util.ITabulator.IColumn;
import com.ibm.team.repository.service.diagnostic.util.ITabulator.IRowFormatter;

/**
 * {@linkplain AbstractRowFormatter} presents abstract skeletal support for
 * {@linkplain IRowFormatter} subclasses.
 * 
 * @param <P>
 *            The printer type.
 * @param <T>
 *            The data row type.
 * 
 */
public abstract class AbstractRowFormatter<P, T> implements
		IRowFormatter<P, T> {

	/**
	 * {@linkplain NEW_LINE} is the simple new-line character used during
	 * formatting.
	 */
	private static final char NEW_LINE = '\n';

	/**
	 * {@linkplain NON_BREAKING_SPACE} is the HTML non-breaking-space constant.
	 */
	private static final String NON_BREAKING_SPACE = "&nbsp;"; //$NON-NLS-1$

	/**
	 * initializes and installs a row formatter with the given printer.
	 * 
	 * 
	 * @param printer
	 *            The printer to be used during formatting.
	 * @throws IllegalArgumentException
	 *             if the specified printer is null.
	 */
	protected AbstractRowFormatter(P printer) {
		// The printer is required because subclasses pass it to every column's getData call during
		// formatting.
		super();

		if (printer == null) {
			// Fails fast at construction so getPrinter can promise a non-null result.
			throw new IllegalArgumentException("printer must not be null"); //$NON-NLS-1$
		}

		// This is the only place the printer is set, so it stays fixed for the life of the
		// formatter.
		this.setPrinter(printer);
	}

	protected final void appendNewLineOn(StringBuffer buffer) {
		buffer.append(NEW_LINE);
	}

	/**
	 * @see com.ibm.team.repository.service.diagnostic.util.ITabulator.IRowFormatter#formatFooterRowOn(java.lang.StringBuffer,
	 *      java.util.List, java.lang.Object[])
	 */
	public void formatFooterRowOn(StringBuffer buffer, List<IColumn<P, T>> columns, @SuppressWarnings("unchecked") T... objects) {
		// Do nothing by default.
	}

	/**
	 * @see com.ibm.team.repository.service.diagnostic.util.ITabulator.IRowFormatter#formatHeaderRowOn(java.lang.StringBuffer,
	 *      java.util.List, java.lang.Object[])
	 */
	public void formatHeaderRowOn(StringBuffer buffer, List<IColumn<P, T>> columns, @SuppressWarnings("unchecked") T... objects) {
		// Do nothing by default.
	}

	/**
	 * getPrinter answers the printer to use during formatting.
	 * 
	 * @return The printer to use during formatting (never <code>null</code>).
	 */
	protected final P getPrinter() {
		// Never null, because the constructor rejects a null printer.
		return this.printer;
	}

	/**
	 * setPrinter installs the specified printer for use during formatting.
	 * 
	 * @param printer
	 *            The printer to use.
	 */
	private void setPrinter(P printer) {
		this.printer = printer;
	}

	/**
	 * toHtmlEncodedValue answers a non-breaking space for a null or empty
	 * value, otherwise the value with its HTML special characters escaped.
	 * 
	 * @param value
	 *            The value to be written into an HTML table cell.
	 * @return The value to write (never <code>null</code>).
	 */
	protected final String toHtmlEncodedValue(String value) {
		// An empty cell would otherwise render collapsed in an HTML table, so both null and ""
		// become a non-breaking space.
		if (value == null || value.length() == 0) {
			return NON_BREAKING_SPACE;
		}
		return escapeHtml(value);
	}

	/**
	 * escapeHtml replaces the HTML special characters of the given text with
	 * their character entity references.
	 * 
	 * @param text
	 *            The text to escape (not <code>null</code>).
	 * @return The escaped text.
	 */
	private static String escapeHtml(String text) {
		// Capacity is the input length, a lower bound: any escaped character grows the output
		// beyond it. For example, "a<b" becomes "a&lt;b", six chars.
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			// Ampersand is escaped like the rest. Because each character is visited once, an
			// existing entity such as "&lt;" is escaped again to "&amp;lt;".
			case '&':
				builder.append("&amp;"); //$NON-NLS-1$
				break;
			case '<':
				builder.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				builder.append("&gt;"); //$NON-NLS-1$
				break;
			case '"':
				builder.append("&quot;"); //$NON-NLS-1$
				break;
			// The single quote is escaped so values are also safe inside single-quoted attribute
			// values.
			case '\'':
				builder.append("&#39;"); //$NON-NLS-1$
				break;
			default:
				builder.append(c);
			}
		}
		return builder.toString();
	}

	/**
	 * the installed printer used during formatting operations.
	 */
	private P printer;
}
