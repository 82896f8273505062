package com.ibm.rdm.fronting.server.common.xhtml;

import java.io.StringWriter;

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

/**
 * Builds the table XHTML for migration. Every cell carries colspan, rowspan and a width style,
 * plus an optional embedded link span. The serialized table is wrapped between the header and
 * footer identifiers from XhtmlTableConstants.
 */
public class MigrationXhtmlTableWriter 
{
	/** Useful String literals */
	private static String STRING_EMPTY_SPACE = " ";
	private static String STRING_CELL_CHARACTER = ".";
	private static String STRING_YES = "yes";
	private static String STRING_METHOD = "html";
	private static String STRING_ENCODING = "UTF-8";
			
	/**
	 * Adds a href element to a parent document.
	 * @param parentElement
	 * @param document
	 * @param cellLinkElement
	 */
	public static void addSpanLinkElement(Element parentElement, Document document, RrsRichTableCellLinkElement cellLinkElement)
	{
		// A cell without a link element gets no link span, so it holds only the three spacer spans
		// that processTableCell writes.
		if (cellLinkElement == null)
		{
			return;
		}
			
		/** Create span link element and define class */
		Element spanLinkElement = document.createElement(XhtmlTableConstants.getSpanElementKey());
		spanLinkElement.setAttribute(XhtmlTableConstants.getClassAttributeKey(), cellLinkElement.getcLinkClass());
		
		/** Create link element and set attributes */
		Element aLinkElement = document.createElement(XhtmlTableConstants.getLinkElementKey());
		aLinkElement.setAttribute(XhtmlTableConstants.getClassAttributeKey(), cellLinkElement.getaLinkClass());
		aLinkElement.setAttribute(XhtmlTableConstants.getHREFAttributeKey(), cellLinkElement.getLinkURL());
		// The anchor text is always a single "."; the target is carried only by the href
		// attribute.
		aLinkElement.setTextContent(STRING_CELL_CHARACTER);
		
		/** Append link element to parent span element */
		spanLinkElement.appendChild(aLinkElement);
		
		/** Append span link element to parent element */
		parentElement.appendChild(spanLinkElement);
	}
	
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
	 */
	public static void processTableCell(Element parentElement, Document document, RrsRichTableCell tableCell)
	{
		/** Create td element and set attributes */
		Element tableElement = document.createElement(XhtmlTableConstants.getTableCellElementKey());
		// Colspan and rowspan are always written, even at their default of 1.
		tableElement.setAttribute(XhtmlTableConstants.getColspanAttributeKey(), Integer.toString(tableCell.getColspan()));
		tableElement.setAttribute(XhtmlTableConstants.getRowspanAttributeKey(), Integer.toString(tableCell.getRowspan()));
		// The width style comes from the cell width, e.g. the default 150 gives "width: 150px;".
		tableElement.setAttribute(XhtmlTableConstants.getStyleAttributeKey(), tableCell.getStyle());
		
		/** 
		 * Structure of table cell
		 * 1 - empty span element 
		 * 2 - empty span element
		 * 3 - optional span element with link and class attribute
		 * 4 - empty span element
		 */
		addSpanElement(tableElement, document, STRING_EMPTY_SPACE);
		addSpanElement(tableElement, document, STRING_EMPTY_SPACE);	
		// The link span must stay third, between the second and last spacer spans. When the cell
		// has no link, only three spans are written.
		addSpanLinkElement(tableElement, document, tableCell.getLinkElement());
		addSpanElement(tableElement, document, STRING_EMPTY_SPACE);
		
		/** Append table element to parent element */
		parentElement.appendChild(tableElement);
	}
	
	/**
	 * Adds one table row to parent element
	 * @param parentElement
	 * @param document
	 * @param tableRow
	 */
	public static void processTableRow(Element parentElement, Document document, RrsRichTableRow tableRow)
	{
		/** Create tr element and set attributes */
		Element tableRowElement = document.createElement(XhtmlTableConstants.getTableRowElementKey());
		tableRowElement.setAttribute(XhtmlTableConstants.getStyleAttributeKey(), tableRow.getDisplayStyle());
		
		/** Add cells to row */
		for (int index = 0; index < tableRow.getCellCount(); index++)
		{
			processTableCell(tableRowElement, document, tableRow.getTableCell(index));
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
	public static String createTableXhtml(RrsRichTable richTable) throws Exception
	{
		/** Writes header to table xhtml */
		String tableXhtml = XhtmlTableConstants.getXhtmlHeaderIdentifier();
			
		/** Creates document and adds table elements to it */
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance(); 
		// These features apply to the factory. This builder only creates a new empty document, so
		// no input is parsed with them. If the implementation does not support a feature,
		// setFeature throws ParserConfigurationException, which leaves through the declared
		// Exception.
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();  
		
		/** Instantiate document and append elements */
		Document document = docBuilder.newDocument();
		Element tableElement = document.createElement(XhtmlTableConstants.getTableElementKey()); 
		// The integer settings are written as strings, e.g. the defaults give border="1",
		// cellpadding="1" and cellspacing="1".
		tableElement.setAttribute(XhtmlTableConstants.getBorderAttributeKey(), Integer.toString(richTable.getBorderStyle()));
		tableElement.setAttribute(XhtmlTableConstants.getCellPaddingAttributeKey(), Integer.toString(richTable.getCellPadding()));
		tableElement.setAttribute(XhtmlTableConstants.getCellSpacingAttributeKey(), Integer.toString(richTable.getCellSpacing()));
		// The style is the width of the widest row, e.g. "width: 300px;", or "width: 0px;" if
		// create was never called.
		tableElement.setAttribute(XhtmlTableConstants.getStyleAttributeKey(), richTable.getDisplayStyle());

		/** Create tbody element for rows */
		Element bodyElement = document.createElement(XhtmlTableConstants.getTableBodyElementKey());
		// Rows go into tbody, not directly into table. The tbody can be attached before it is
		// filled because the DOM nodes are live.
		tableElement.appendChild(bodyElement);
		
		/** Add rows to table element */
		for (int index = 0; index < richTable.getRowCount(); index++)
		{
			processTableRow(bodyElement, document, richTable.getTableRow(index));
		}
			
		/** Append table element to document */
		document.appendChild(tableElement);
			
		/** Create string writer to write document */
		StringWriter sw = new StringWriter();
		TransformerFactory tf = TransformerFactory.newInstance(); 
		Transformer transformer = tf.newTransformer();
		
		/** Set appropriate XML output properties */
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, STRING_YES);
		// This writer uses the HTML output method, so serialization follows HTML rules rather than
		// XML.
		transformer.setOutputProperty(OutputKeys.METHOD, STRING_METHOD);
		transformer.setOutputProperty(OutputKeys.INDENT, STRING_YES);
		// Output goes to a StringWriter as characters, so no bytes are encoded here.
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
