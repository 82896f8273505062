/*
 * Holds one table row as a list of cells, a row URL, a populated flag and a pixel width, and turns
 * that width into an inline style string. The reader adds cells one at a time through addCell, and
 * setting the URL also marks the row as populated.
 */
package com.ibm.rdm.fronting.server.common.xhtml;

import java.util.ArrayList;

/**
 * This data structure supports populating a row of an xhtml table. It is used
 * as a container to generate the required xhtml strings.
 * 
 */
public class RrsRichTableRow {
	
	private String ROW_STYLE_PREFIX_STRING = "width: ";  //$NON-NLS-1$
	private String ROW_STYLE_SUFFIX_STRING = "px;";  //$NON-NLS-1$
	
	private String rowUrl;

	private boolean isPopulated = false;
	
	private int rowWidth;
	
	private ArrayList<RrsRichTableCell> tableCells;
	
	public RrsRichTableRow()
	{
		setTableCells(new ArrayList<RrsRichTableCell>());
	}
	
	public void addCell(RrsRichTableCell cell)
	{
		getTableCells().add(cell);
	}
	
	public int getCellCount()
	{
		return getTableCells().size();
	}
	
	public RrsRichTableCell getTableCell(int index)
	{
		// The index must lie from zero to getCellCount() minus one; otherwise the list throws
		// IndexOutOfBoundsException.
		return getTableCells().get(index);
	}	
	 
	public String getRowUrl() 
	{
		return rowUrl;
	}

	public void setRowUrl(String rowUrl) 
	{
		this.rowUrl = rowUrl;
		setPopulated(true);
	}

	public boolean isPopulated() 
	{
		return isPopulated;
	}

	public void setPopulated(boolean isPopulated) 
	{
		this.isPopulated = isPopulated;
	}

	public ArrayList<RrsRichTableCell> getTableCells() 
	{
		return tableCells;
	}

	public void setTableCells(ArrayList<RrsRichTableCell> tableCells) 
	{
		this.tableCells = tableCells;
	}
	
	public int getRowWidth() 
	{
		return this.rowWidth;
	}

	public void setRowWidth(int rowWidth) 
	{
		this.rowWidth = rowWidth;
	}

	public String getDisplayStyle() {
		 // With a width of 120 this builds "width: 120px;", and an unset width gives "width:
		 // 0px;".
		 return new StringBuilder(this.ROW_STYLE_PREFIX_STRING).append(this.getRowWidth()).append(this.ROW_STYLE_SUFFIX_STRING).toString();
	}
	
}
