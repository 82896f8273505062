/*
 * A bounds-change request of type "resize" that also records the index of the single column being
 * resized.
 */
package com.ibm.rdm.ui.richtext.requests;

import org.eclipse.gef.requests.ChangeBoundsRequest;

public class ColumnResizeTrackerRequest extends ChangeBoundsRequest 
{
	private int columnIndex;

	public ColumnResizeTrackerRequest(int columnIndex)
	{
		this.columnIndex = columnIndex;
		setType("resize"); //$NON-NLS-1$
	}
	
	public int getColumnIndex()
	{
		return columnIndex;
	}
}
