package com.ibm.rdm.fronting.server.common.xhtml;

import com.google.common.base.Strings;

import org.w3c.dom.NodeList;

/**
 * One table cell: span counts, pixel start, end and width, and content as a link, plain text or
 * copied child nodes.
 */
public class RrsRichTableCell 
{
	/** Constants */
	private String CELL_STYLE_PREFIX_STRING = "width: ";
	private String CELL_STYLE_SUFFIX_STRING = "px;";
	
	/** The number of columns this cell spans */
	private int colspan;
	
	/** The number of rows this cell spans */
	private int rowspan;
	
	/** Pixel boundary representing the left hand side of a cell */
	private int start;
	
	/** Pixel boundary representing the right hand side of a cell */
	private int end;
	
	/** The width of this cell in pixels */
	private int width;
	
	/** If this parameter is set to true, cell is interpreted as an empty cell */
	private boolean isEmptyCell;
	
	/** This string stores any plain textual content to be added into cell */
	private String textContent;
	
	/** Child nodes of this cell, copied into the cell when it is written */
	private NodeList cellChildNodes = null;
	
	/** Each cell may contain a link element if applicable, acts as a custom XHTML object itself */
	private RrsRichTableCellLinkElement linkElement;
	
	public RrsRichTableCell()
	{
		// Only this constructor marks the cell empty. The URL constructor marks it non-empty
		// through setLinkElement, even for a null URL.
		setEmptyCell(true);
		setDefaultStyle();
	}
	
	public RrsRichTableCell(String linkedURL)
	{
		setLinkElement(new RrsRichTableCellLinkElement(linkedURL));
		setDefaultStyle();
	}
	
	public void setDefaultStyle()
	{
		/** Represents a typical single-, non-spanning table cell */
		this.colspan = 1;
		this.rowspan = 1;
		
		/** The default width of each cell */
		setWidth(150);
	}
	
	/* Getters */
	
	public int getColspan() {
		return colspan;
	}

	/* Setters */
	
	public void setColspan(int colspan) {
		this.colspan = colspan;
	}
	
	public int getRowspan() {
		return rowspan;
	}
	
	public void setRowspan(int rowspan) {
		this.rowspan = rowspan;
	}
	
	public String getStyle()
	{
		return CELL_STYLE_PREFIX_STRING + getWidth() + CELL_STYLE_SUFFIX_STRING;
	}

	public RrsRichTableCellLinkElement getLinkElement() {
		return linkElement;
	}

	public void setLinkElement(RrsRichTableCellLinkElement linkElement) {
		this.linkElement = linkElement;
		// Any call, including one with null, marks the cell non-empty.
		setEmptyCell(false);
	}

	public boolean isEmptyCell() {
		return this.isEmptyCell;
	}

	public void setEmptyCell(boolean isEmptyCell) {
		this.isEmptyCell = isEmptyCell;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}
	
	public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		// Null or "" marks the cell empty and any other text marks it non-empty, overriding the
		// state left by the link setter.
		if(Strings.isNullOrEmpty(textContent))
			setEmptyCell(true);
		else
			setEmptyCell(false);
		this.textContent = textContent;
	}
	
	public NodeList getCellChildNodes() {
		return cellChildNodes;
	}

	public void setCellChildNodes(NodeList cellChildNodes) {
		this.cellChildNodes = cellChildNodes;
	}
	
	public boolean hasChildNodes()
	{
		// Any non-null list counts, even one of length zero.
		if(cellChildNodes != null)
			return true;
		
		return false;
	}
	
	public boolean hasTextContent()
	{
		// Child nodes take precedence: if both are set, the text is not reported.
		if(hasChildNodes())
			return false;
		else
		{
			if(Strings.isNullOrEmpty(textContent))
				return false;
			else
				return true;
		}
	}
}
