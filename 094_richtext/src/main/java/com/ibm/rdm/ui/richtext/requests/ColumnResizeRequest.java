/*
 * Carries a column resize as a GEF request: column indexes paired with new width strings, stored
 * exactly as the caller passed them.
 */
package com.ibm.rdm.ui.richtext.requests;

import org.eclipse.gef.Request;

public class ColumnResizeRequest extends Request 
{
	private int[] columnIndexes;
	private String[] newWidths;

	public ColumnResizeRequest(Object requestType, int[] columnIndexes, String[] newWidths)
	{
		setType(requestType);
		this.columnIndexes = columnIndexes;
		this.newWidths = newWidths;
	}
	
	public int[] getColumnIndexes()
	{
		return columnIndexes;
	}
	
	public String[] getWidths()
	{
		return newWidths;
	}
}
