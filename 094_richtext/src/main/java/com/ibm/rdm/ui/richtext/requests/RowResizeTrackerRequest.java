/*
 * A bounds-change request of type "resize" that also records the index of the single row being
 * resized.
 */
package com.ibm.rdm.ui.richtext.requests;

import org.eclipse.gef.requests.ChangeBoundsRequest;

public class RowResizeTrackerRequest extends ChangeBoundsRequest 
{
	private int rowIndex;

	public RowResizeTrackerRequest(int rowIndex)
	{
		this.rowIndex = rowIndex;
		setType("resize"); //$NON-NLS-1$
	}
	
	public int getRowIndex()
	{
		return rowIndex;
	}
}
