package com.ibm.rdm.fronting.server.common.xhtml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a plain table for ReqIF export. Each cell holds text, copied child nodes or a break
 * element; there are no spans, links, colspans or tbody. nonEmptyColumnIndices is static, so it is
 * shared by every call and is reset only at the start of createTableXhtml.
 */
public class ReqIFXhtmlTableWriter 
{
	/** Useful String literals */
	private static String STRING_YES = "yes";
	private static String STRING_ENCODING = "UTF-8";
	
	/** Constants */
	private static int DEFAULT_EMPTY_COLUMN_DISPLAY_WIDTH = 50;
	
	/** Indices of columns that have content in some row already written */
	private static List<Integer> nonEmptyColumnIndices = new ArrayList<Integer>();
			
	/**
	 * Adds a span element containing specific text content to specified parent.
	 * @param parentElement
	 * @param document
	 * @param spanContent
	 */
	public static void addSpanElement(Element parentElement, Document document, String spanContent)
	{
		/** Create span element and insert text content */
		Element spanElement = document.createElement(XhtmlTableConstants.getSpanElementKey());
		spanElement.setTextContent(spanContent);
		
		/** Append span element to parent element */
		parentElement.appendChild(spanElement);
	}
	
	/**
	 * Adds one table cell to parent elements.
	 * @param parentElement
	 * @param document
	 * @param tableCell
	 * @param columnIndex
	 * @param finalRow
	 */
	public static synchronized void processTableCell(Element parentElement, Document document, RrsRichTableCell tableCell, int columnIndex, boolean finalRow)
	{
		/** Create td element and set attributes */
		Element cellElement = document.createElement(XhtmlTableConstants.getTableCellElementKey());
		
		/** Add textual content to cell if cell has plain textual content */
		if(tableCell.hasTextContent())
		{
			cellElement.setTextContent(tableCell.getTextContent());
			// An index may be added several times, once per non-empty cell in that column. Only
			// contains is used on the list, so duplicates have no effect.
			nonEmptyColumnIndices.add(columnIndex);
		}
		/** Add any existing html within cell to cell */
		else if(tableCell.hasChildNodes())
		{
			NodeList cellChildList = tableCell.getCellChildNodes();
			
			for (int nodeIndex = 0; nodeIndex < cellChildList.getLength(); nodeIndex++)
			{
				// The deep clone leaves the source nodes untouched. adoptNode gives the clone to
				// this document; without it, appendChild would throw WRONG_DOCUMENT_ERR for a node
				// owned by another document.
				Node newNode = cellChildList.item(nodeIndex).cloneNode(true);
				
				document.adoptNode(newNode);
				cellElement.appendChild(newNode);
			}
			
			nonEmptyColumnIndices.add(columnIndex);
		}
		/** Otherwise add empty break element */
		else
		{
			// Any cell with neither child nodes nor non-empty text gets a single break element,
			// including a cell whose text is null or "".
			Element breakElement = document.createElement(XhtmlTableConstants.getCellBreakElementKey());
			cellElement.appendChild(breakElement);
			
			/** Adjust column widths according to last row if necessary */
			if(finalRow && !nonEmptyColumnIndices.contains(columnIndex))
			{
				tableCell.setWidth(DEFAULT_EMPTY_COLUMN_DISPLAY_WIDTH);
				cellElement.setAttribute(XhtmlTableConstants.getStyleAttributeKey(), tableCell.getStyle());
			}
		}
		
		/** Append cell element to parent element */
		parentElement.appendChild(cellElement);
	}
	
	/**
	 * Adds one table row to parent element
	 * @param parentElement
	 * @param document
	 * @param tableRow
	 * @param finalRow
	 */
	public static void processTableRow(Element parentElement, Document document, RrsRichTableRow tableRow, boolean finalRow)
	{
		/** Create tr element */
		Element tableRowElement = document.createElement(XhtmlTableConstants.getTableRowElementKey());
		
		/** Add cells to row */
		for (int index = 0; index < tableRow.getCellCount(); index++)
		{
			processTableCell(tableRowElement, document, tableRow.getTableCell(index), index, finalRow);
		}
		
		/** Append row element to parent element */
		parentElement.appendChild(tableRowElement);
	}

	/**
	 * Creates an HTML table element from a supplied RRS Table object
	 * @param richTable
	 * @return XHTML string
	 * @throws Exception
	 */
	public static synchronized String createTableXhtml(RrsRichTable richTable) throws Exception
	{
		/** Clear non-empty column tracking */
		nonEmptyColumnIndices.clear();
		
		/** Writes header to table xhtml */
		String tableXhtml = XhtmlTableConstants.getXhtmlHeaderIdentifier();
		
		/** Creates document and adds table elements to it */
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();  
		
		/** Instantiate document and append elements */
		Document document = docBuilder.newDocument();
		// Rows are appended directly to the table element. Only the border attribute is written
		// here.
		Element tableElement = document.createElement(XhtmlTableConstants.getTableElementKey()); 
		tableElement.setAttribute(XhtmlTableConstants.getBorderAttributeKey(), Integer.toString(richTable.getBorderStyle()));
		
		/** Add rows to table element */
		for (int index = 0; index < richTable.getRowCount(); index++)
		{
			// Only the last index is passed as final. A single-row table is therefore checked only
			// against earlier cells of that same row, and a table with zero rows gives an empty
			// table element.
			processTableRow(tableElement, document, richTable.getTableRow(index), (index == richTable.getRowCount()-1));
		}
		
		/** Append table element to document */
		document.appendChild(tableElement);
		
		/** Create string writer to write document */
		StringWriter sw = new StringWriter();
		TransformerFactory tf = TransformerFactory.newInstance(); 
		Transformer transformer = tf.newTransformer();
		
		/** Set appropriate XML output properties */
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, STRING_YES);
		// No METHOD is set, so the default XML output method applies.
		transformer.setOutputProperty(OutputKeys.INDENT, STRING_YES);
		transformer.setOutputProperty(OutputKeys.ENCODING, STRING_ENCODING);
		
		/** Transform document into XML and record in string writer */
		transformer.transform(new DOMSource(document), new StreamResult(sw));
		
		/** Append XHTML table to table xhtml string */
		tableXhtml += sw.toString();
		
		/** Append footer to table xhtml string */
		tableXhtml += XhtmlTableConstants.getXhtmlFooterIdentifier();
		
		/** Return resultant table XHTML */
		return tableXhtml;
	}
}
