/*
 * Carries a row resize as a GEF request: row indexes paired with new height strings, stored
 * exactly as the caller passed them.
 */
package com.ibm.rdm.ui.richtext.requests;

import org.eclipse.gef.Request;

public class RowResizeRequest extends Request 
{
	private int[] rowIndexes;
	private String[] newHeights;
	
	public RowResizeRequest(Object requestType, int[] rowIndexes, String[] newHeights)
	{
		setType(requestType);
		this.rowIndexes = rowIndexes;
		this.newHeights = newHeights;
	}
	
	public int[] getRowIndexes()
	{
		return rowIndexes;
	}
	
	public String[] getHeights()
	{
		return newHeights;
	}
}
