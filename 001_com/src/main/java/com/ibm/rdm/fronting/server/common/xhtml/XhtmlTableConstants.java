/*
 * Supplies the element and attribute names, and the wrapping div markup, that table code uses to
 * build and read XHTML. Each is held in a private static field and returned by a static getter.
 * The reader matches parsed node names against the table, row and cell keys to pick out rows and
 * cells. The header and footer strings open and close a div in the XHTML namespace around table
 * markup.
 */
package com.ibm.rdm.fronting.server.common.xhtml;

/**
 * This xhtml utilities class provides user defined constants used to
 * work with the xhtml data structures. These constants are used to 
 * identify different elements and attributes in the xhtml data
 * structures.
 */ 
public class XhtmlTableConstants {
	
	/**
	 * The reader expects the parsed document's first child to be this div and takes its first
	 * child element as the table, so table markup must sit directly inside it.
	 */
	private static String XHTML_HEADER_ELEMENT = "<div xmlns=\"http://www.w3.org/1999/xhtml\">"; //$NON-NLS-1$
	private static String XHTML_FOOTER_ELEMENT = "</div>"; //$NON-NLS-1$
	/**
	 * Keys are bare names with no angle brackets or attribute syntax, so callers add those when
	 * writing markup.
	 */
	private static String TABLE_ELEMENT_KEY = "table"; //$NON-NLS-1$
	private static String TABLE_BODY_ELEMENT_KEY = "tbody"; //$NON-NLS-1$
	private static String TABLE_ROW_ELEMENT_KEY = "tr"; //$NON-NLS-1$
	private static String TABLE_CELL_ELEMENT_KEY = "td"; //$NON-NLS-1$
	private static String SPAN_ELEMENT_KEY = "span"; //$NON-NLS-1$
	private static String LINK_ELEMENT_KEY = "a"; //$NON-NLS-1$
	private static String BREAK_ELEMENT_KEY = "br"; //$NON-NLS-1$
	private static String BORDER_ATTRIBUTE_KEY = "border"; //$NON-NLS-1$
	private static String CELLPADDING_ATTRIBUTE_KEY = "cellpadding"; //$NON-NLS-1$
	private static String CELLSPACING_ATTRIBUTE_KEY = "cellspacing"; //$NON-NLS-1$
	private static String ID_ATTRIBUTE_KEY = "id"; //$NON-NLS-1$
	private static String STYLE_ATTRIBUTE_KEY = "style"; //$NON-NLS-1$
	private static String COLSPAN_ATTRIBUTE_KEY = "colspan"; //$NON-NLS-1$
	private static String ROWSPAN_ATTRIBUTE_KEY = "rowspan"; //$NON-NLS-1$
	private static String CLASS_ATTRIBUTE_KEY = "class"; //$NON-NLS-1$
	private static String HREF_ATTRIBUTE_KEY = "href"; //$NON-NLS-1$
	
	/**
	 * Every field and getter is static, so an instance carries no state of its own.
	 */
	public XhtmlTableConstants()
	{
		
	}
	
	public static String getXhtmlHeaderIdentifier() {
		return XHTML_HEADER_ELEMENT;
	}

	public static String getXhtmlFooterIdentifier() {
		return XHTML_FOOTER_ELEMENT;
	}
	
	public static String getTableElementKey() {
		return TABLE_ELEMENT_KEY;
	}
	
	public static String getTableBodyElementKey() {
		return TABLE_BODY_ELEMENT_KEY;
	}
	
	public static String getTableRowElementKey() {
		return TABLE_ROW_ELEMENT_KEY;
	}
	
	public static String getTableCellElementKey() {
		return TABLE_CELL_ELEMENT_KEY;
	}
	
	public static String getSpanElementKey() {
		return SPAN_ELEMENT_KEY;
	}
	
	public static String getLinkElementKey() {
		return LINK_ELEMENT_KEY;
	}
	
	public static String getBorderAttributeKey() {
		return BORDER_ATTRIBUTE_KEY;
	}
	
	public static String getCellPaddingAttributeKey() {
		return CELLPADDING_ATTRIBUTE_KEY;
	}
	
	public static String getCellSpacingAttributeKey() {
		return CELLSPACING_ATTRIBUTE_KEY;
	}
	
	public static String getIDAttributeKey() {
		return ID_ATTRIBUTE_KEY;
	}
	
	public static String getStyleAttributeKey() {
		return STYLE_ATTRIBUTE_KEY;
	}
	
	public static String getColspanAttributeKey() {
		return COLSPAN_ATTRIBUTE_KEY;
	}
	
	public static String getRowspanAttributeKey() {
		return ROWSPAN_ATTRIBUTE_KEY;
	}
	
	public static String getClassAttributeKey() {
		return CLASS_ATTRIBUTE_KEY;
	}
	
	public static String getHREFAttributeKey() {
		return HREF_ATTRIBUTE_KEY;
	}
	
	/**
	 * Returns the line break element key, despite the word cell in its name.
	 */
	public static String getCellBreakElementKey() {
		return BREAK_ELEMENT_KEY;
	}

}
