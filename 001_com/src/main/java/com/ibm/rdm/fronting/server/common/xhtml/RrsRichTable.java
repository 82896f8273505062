package com.ibm.rdm.fronting.server.common.xhtml;

import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Table model made of rows of cells. It also holds pixel column boundaries used for colspans and a
 * populated flag that controls how update places URLs.
 */
public class RrsRichTable 
{
	private static final Log perfLogger = PerfLog.getPerfLogger(RrsRichTable.class);
	
	/** Constants */
	private String TABLE_STYLE_PREFIX_STRING = "width: ";
	private String TABLE_STYLE_SUFFIX_STRING = "px;";
	
	private int borderStyle;
	private int cellPadding;
	private int cellSpacing;
	/**
	 * Set by create to the widest row; 0 until then.
	 */
	private int tableWidth; /** The width of this table in pixels */
	
	/** URI of table to populate */
	private String tableUrl;
	
	/** Boolean to reflect whether this table object is populated with table cell content */
	private boolean isPopulated;
	
	/** Array of table rows.*/
	private ArrayList<RrsRichTableRow> tableRows = new ArrayList<RrsRichTableRow>();
	
	/** Internal column boundaries */
	private ArrayList<Integer> columnBoundaries = new ArrayList<Integer>();
	
	public RrsRichTable()
	{
		// Border, padding and spacing all default to 1.
		setDefaultStyle();
	}

	public void setDefaultStyle()
	{
		/** The default border style */
		borderStyle = 1;
		
		/** The default cell padding */
		cellPadding = 1;
		
		/** The default cell spacing */
		cellSpacing = 1;
	}
	
	/* Getters */
	
	public int getBorderStyle() {
		return borderStyle;
	}

	/* Setters */
	public void setBorderStyle(int borderStyle) {
		this.borderStyle = borderStyle;
	}

	public int getCellPadding() {
		return cellPadding;
	}

	public void setCellPadding(int cellPadding) {
		this.cellPadding = cellPadding;
	}

	public int getCellSpacing() {
		return cellSpacing;
	}
	
	public void setCellSpacing(int cellSpacing) {
		this.cellSpacing = cellSpacing;
	}

	public String getDisplayStyle()
	{
		return TABLE_STYLE_PREFIX_STRING + getTableWidth() + TABLE_STYLE_SUFFIX_STRING;
	}
	
	public int getRowCount()
	{
		return tableRows.size();
	}

	public RrsRichTableRow getTableRow(int index)
	{
		return tableRows.get(index);
	}
	
	public void addRow()
	{
		tableRows.add(new RrsRichTableRow());
	}
	
	public void addRow(RrsRichTableRow tableRow)
	{
		tableRows.add(tableRow);
	}

	public String getTableUrl() {
		return tableUrl;
	}

	public void setTableUrl(String tableUrl) {
		this.tableUrl = tableUrl;
		// Any call, even with null, marks the table as populated, so later update calls fill rows
		// and cells instead.
		setPopulated(true);
	}

	public boolean isPopulated() {
		return isPopulated;
	}

	public void setPopulated(boolean isPopulated) {
		this.isPopulated = isPopulated;
	}

	public int getTableWidth() {
		return tableWidth;
	}

	public void setTableWidth(int tableWidth) {
		this.tableWidth = tableWidth;
	}

	/** Adds a table cell to a specified row*/
	public void addCell(int rowIndex, RrsRichTableCell tableCell)
	{
		// rowIndex must already exist, or get throws IndexOutOfBoundsException.
		tableRows.get(rowIndex).addCell(tableCell);
	}
	
	/** Adds a table cell with a link to a specified row*/
	public void addCell(int rowIndex, String linkedURL)
	{
		/** Create new table row if necessary */
		if (rowIndex >= tableRows.size())
		{
			// At most one row is appended. Example: with 2 rows, rowIndex 2 works, but rowIndex 3
			// appends row 2 and then fails in addCell.
			tableRows.add(new RrsRichTableRow());
		}
		
		/** Create new table cell */
		RrsRichTableCell tableCell = new RrsRichTableCell(linkedURL);
		addCell(rowIndex, tableCell);
	}
	
	/**  Adds an empty cell to a specified row */
	public void addEmptyCell(int rowIndex)
	{
		// No row is created here, so rowIndex must already exist.
		RrsRichTableCell tableCell = new RrsRichTableCell();
		addCell(rowIndex, tableCell);
	}
	
	/** Returns count of cells */
	public int getCellCount()
	{
		int cellCount = 0;
		
		for (int rowIndex=0; rowIndex<tableRows.size(); rowIndex++)
		{
			cellCount += tableRows.get(rowIndex).getCellCount();
		}
		
		return cellCount;
	}
	
	/** Returns count of elements */
	public int getElementCount()
	{
		/** This includes all rows + cells + html table element */
		int elementCount = 1;
		
		for (int rowIndex=0; rowIndex<tableRows.size(); rowIndex++)
		{
			/** This includes one row element */
			elementCount++;
			
			/** This includes all cell elements for that row*/
			elementCount += tableRows.get(rowIndex).getCellCount();
			
		}
		
		return elementCount;
	}
	
	/** Overloaded update method - useful if a binding has child bindings to add to the same position of the table model */
	public void update(Binding inputBinding)
	{	
		/** Update with parent binding first */
		update(inputBinding.getUrl());
		
		/** Update with any branch bindings */
		List<Binding> childBindings = inputBinding.getChildren();
		
		if (childBindings != null)
		{
			/** Iterate over all child bindings */
			for (int bindingIndex=0; bindingIndex<childBindings.size(); bindingIndex++)
			{
				update(childBindings.get(bindingIndex));
			}
		}
	}
	
	public void update(String inputURL)
	{
		// Slots are filled in this order: the table URL first, then the first unpopulated row,
		// else the first empty cell of a populated row. If no slot is free, the URL is dropped
		// without notice.
		RrsRichTableCellLinkElement linkElement = new RrsRichTableCellLinkElement(inputURL);
		RrsRichTableRow tableRow;
		RrsRichTableCell tableCell;
		boolean cellFound = false;
		
		/** If table hasn't been populated, set inputURL as tableUrl. Otherwise, find next free cell location and add URL */
		if (!isPopulated)
		{
			setTableUrl(inputURL);
			return;
		}
		else
		{
			/** Iterate over table rows */
			for (int rowIndex=0; rowIndex<tableRows.size(); rowIndex++)
			{
				tableRow = tableRows.get(rowIndex);
				
				// An unpopulated row takes the URL before any cells of later rows are examined.
				if (tableRow.isPopulated() == false)
				{
					tableRow.setRowUrl(inputURL);
					break;
				}
				else
				{
					/** Iterate over table cells in populated row to find empty cell */
					for (int cellIndex=0; cellIndex<tableRow.getCellCount(); cellIndex++)
					{
						tableCell = tableRow.getTableCell(cellIndex);
						
						/** Set URL to current empty table cell if available */
						if (tableCell.isEmptyCell())
						{
							cellFound = true;
							tableCell.setLinkElement(linkElement);
							break;
						}
					}
					
					// cellFound is set only on the first empty cell, so each call fills at most
					// one cell.
					if (cellFound) return;
				}
			}
		}
	}
	
	/** Creates a table from table binding object */
	public void create(String tableBindingUrl, RrsRichTableDataEntry dataEntry)
	{
		/** Set table URL */
		setTableUrl(tableBindingUrl);
		
		/** Iterate over table bindings, add rows and cells, capture cell boundaries for col spans */
		List<RrsRichTableDataEntry> rowData = dataEntry.getChildren();
		// The boundary 0 is always present so that the left edge of every row counts as a column
		// boundary.
		ArrayList<Integer> temporaryBoundaries = new ArrayList<Integer>();
		temporaryBoundaries.add(0);
		RrsRichTableRow tableRow;
		RrsRichTableCell tableCell;
		RrsRichTableDataEntry rowBinding;
		RrsRichTableDataEntry cellBinding;
		int tableWidth = 0;
		int rowWidth;
		
		/** Iterate over all rows */
		if (rowData != null)
		{
			for (int rowIndex=0; rowIndex<rowData.size(); rowIndex++)
			{
				rowWidth = 0;
			
				/** Get row binding and create row */
				rowBinding = rowData.get(rowIndex);
				tableRow = new RrsRichTableRow();
				tableRow.setRowUrl(rowBinding.getUrl());
				addRow(tableRow);
			
				/** Get cells from bindings and add to new row */
				List<RrsRichTableDataEntry> cellBindings = rowBinding.getChildren();
			
				if (cellBindings != null)
				{
					/** Iterate over all cells */
					for (int cellIndex=0; cellIndex<cellBindings.size(); cellIndex++)
					{
						cellBinding = cellBindings.get(cellIndex);
				
						/** Create cell element, setup boundaries and coordinates and add to table row */
						tableCell = new RrsRichTableCell(cellBinding.getUrl());
				
						tableCell.setStart(rowWidth);
						// Example: widths 100 and 200 give the cells [0,100] and [100,300].
						rowWidth += cellBinding.getEntryWidth();
						tableCell.setEnd(rowWidth);
						tableCell.setWidth(cellBinding.getEntryWidth());
				
						temporaryBoundaries.add(tableCell.getEnd());
						tableRow.addCell(tableCell);
					}
				}
			
				/** Capture longest row width (in pixels) */
				tableRow.setRowWidth(rowWidth);
				if (rowWidth > tableWidth)
				{
					tableWidth = rowWidth;
				}
			}
		}
		
		// With no rows, or no cells, the table width stays 0.
		setTableWidth(tableWidth);
		
		/** Iterate over temporary boundaries and add to column boundaries in ascending order */
		for (Integer thisBoundary : temporaryBoundaries)
		{
			// create adds to the existing rows and boundaries and never clears them; duplicates
			// are skipped here.
			if (!columnBoundaries.contains(thisBoundary))
			{
				columnBoundaries.add(thisBoundary);
			}
		}
		
		// The sort is required because columnSpanForTableCell stops at the first boundary at or
		// beyond the cell end.
		Collections.sort(columnBoundaries);
		
		/** Iterate over cells to define column spans */
		ArrayList<RrsRichTableCell> tableCells;
		
		for (int rowIndex=0; rowIndex<tableRows.size(); rowIndex++)
		{
			tableCells = tableRows.get(rowIndex).getTableCells();
			
			for (int columnIndex=0; columnIndex<tableCells.size(); columnIndex++)
			{
				tableCell = tableCells.get(columnIndex);
				// Example: row A has widths 100 and 200 and row B a single 300, giving boundaries
				// {0,100,300}. B's cell [0,300] contains 100, so its colspan is 2; A's cells get
				// 1.
				tableCell.setColspan(columnSpanForTableCell(tableCell));
			}
		}
		
	}
	
	/** Helper method to calculate the overall column span for a table cell */
	public int columnSpanForTableCell(RrsRichTableCell tableCell)
	{
		int columnSpan = 1;
		int boundaryValue;
		
		for (int i=0; i<columnBoundaries.size(); i++)
		{
			boundaryValue = columnBoundaries.get(i).intValue();
		
			/** If boundary is between start and end of cell, increment colspan */
			if (boundaryValue > tableCell.getStart() && boundaryValue < tableCell.getEnd())
			{
				columnSpan++;
			}
			
			/** Break on cell end boundary */
			if (boundaryValue >= tableCell.getEnd())
			{
				break;
			}
		}
		
		return columnSpan;
	}
	
	public RrsRichTableCell getTableCell(int rowIndex, int columnIndex)
	{
		RrsRichTableCell tableCell = null;
		// Out-of-range indices return null instead of throwing; the failure is only logged at
		// debug level.
		try
		{
			tableCell = tableRows.get(rowIndex).getTableCell(columnIndex);
		}
		catch(Exception e)
		{
			perfLogger.debug("Failed to access table cell at index " + rowIndex + ":" + columnIndex);
		}
		
		return tableCell;
	}
}
