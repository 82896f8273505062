package com.ibm.rdm.fronting.server.common.xhtml;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This xhtml utilities class provides functionality for reading and parsing an
 * xhtml table string into a rich table representation data structure.
 */
public class XhtmlTableReader {

	public static String TABLE_OPEN_ELEMENT = "<table"; //$NON-NLS-1$
	public static String TABLE_CLOSE_ELEMENT = "</table>"; //$NON-NLS-1$
	
	public XhtmlTableReader() {

	}

	/**
	 * Determines if the provided string contains table xhtml data.
	 * @param xhtmlString
	 * @return boolean
	 */
	public static boolean isTableXhtml(String xhtmlString) {

		// A plain substring test: any text containing "<table", even inside an attribute value or
		// a comment, counts as table xhtml.
		if(!Strings.isNullOrEmpty(xhtmlString) && xhtmlString.contains(TABLE_OPEN_ELEMENT)) {
			return true;
		}

		return false;
	}
	
	/**
	 * This utility method is used to get a child node that is an element node.
	 * 
	 * @param parentNode
	 */
	public static Node nextChildElement(Node parentNode) {

		Node childElement = null;

		// Returns null when the parent has no element children, so callers must check before using
		// the result.
		if (parentNode.hasChildNodes()) {
			NodeList nodeList = parentNode.getChildNodes();

			for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {

				Node currentNode = nodeList.item(nodeIndex);

				if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
					childElement = currentNode;
					break;
				}

			}
		}

		return childElement;
	}

	/**
	 * This utility method is used to get all cell children of a table row.
	 * 
	 * @param nodeList
	 * @param tableRow
	 * 
	 */
	public static void parseChildCells(NodeList nodeList, RrsRichTableRow tableRow) {

		for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {

			Node cellNode = nodeList.item(nodeIndex);

			// Names are compared with ==, so a match depends on the DOM returning the same
			// interned string instance as these constants; changing these to values built at run
			// time would stop rows and cells being found.
			if (cellNode.getNodeType() == Node.ELEMENT_NODE && cellNode.getNodeName() == XhtmlTableConstants.getTableCellElementKey()) {

				RrsRichTableCell tableCell = new RrsRichTableCell();
				 NodeList cellChildNodes = cellNode.getChildNodes();
					
				 // More than one child node keeps the whole node list, so mixed content such as
				 // text plus a span stays intact; a single child or none is flattened to its text.
				 if(cellChildNodes.getLength() > 1) {
				 	 tableCell.setCellChildNodes(cellChildNodes);
				 } else {
					 tableCell.setTextContent(cellNode.getTextContent());
				 }
				
				tableRow.addCell(tableCell);
			}
		}
	}

	/**
	 * This utility method is used to get all row children of a table.
	 * 
	 * @param nodeList
	 * @param table
	 * 
	 */
	public static void parseChildRows(NodeList nodeList, RrsRichTable table) {

		for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {

			Node rowNode = nodeList.item(nodeIndex);

			if (rowNode.getNodeType() == Node.ELEMENT_NODE && rowNode.getNodeName() == XhtmlTableConstants.getTableRowElementKey()) {

				RrsRichTableRow tableRow = new RrsRichTableRow();

				NodeList cellList = rowNode.getChildNodes();

				parseChildCells(cellList, tableRow);

				table.addRow(tableRow);
			}
		}
	}
	
	
	/**
	 * This utility method is used to parse an xhtml table string into a rich
	 * table, using the W3C Document Object Model. Returns null if parsing fails.
	 * 
	 * @param xhtmlInput
	 * 
	 * @return RrsRichTable
	 */
	public static RrsRichTable parse(String xhtmlInput) {

		RrsRichTable richTable = new RrsRichTable();
		
		try {

		    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		    
		    // Disable external entities in the DocumentBuilderFactory to prevent XXE attacks.
	        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
	        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
	        docFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
	        
		    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		    // Bytes are taken as UTF-8, so the declared encoding of the input has no effect unless
		    // it differs; a null input throws here and ends as a null result.
		    Document document = docBuilder.parse(new InputSource(new ByteArrayInputStream(xhtmlInput.getBytes("utf-8")))); //$NON-NLS-1$

		    // The first child must be the wrapper element; a leading comment or processing
		    // instruction makes this a non-element node and the table is not found.
		    Node divNode = document.getFirstChild();
		    Node tableNode = nextChildElement(divNode);

			// A null tableNode throws here, which the catch turns into a null result; a first
			// child element other than table leaves an empty table instead.
			if (tableNode.getNodeName() == XhtmlTableConstants.getTableElementKey()) {

				NodeList rowList = tableNode.getChildNodes();

				parseChildRows(rowList, richTable);
			}

		}
		catch (Exception e) {
			// Every failure, including parser setup, malformed input and null input, is reported
			// only as a null return.
			richTable = null;
		}

		return richTable;
	}
		
}
