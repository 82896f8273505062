package com.ibm.rdm.fronting.server.integration.reqpro;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLHandler {

	/**
	 * 
	 * get a NodeList for nodes from a XMLNode object specified by the searchQuery
	 * 
	 * @param searchQuery
	 * @param searchNode
	 * @return
	 */
	public static NodeList getXMLNodeList(String searchQuery, Node searchNode){
		NodeList nodes = null;
		// A new factory and XPath are built on each call, so these static helpers keep no shared
		// state between calls.
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		
		try {
			nodes = (NodeList) xpath.evaluate(searchQuery,searchNode, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			// A bad expression is only printed, so the method returns null; callers must check for
			// null before using the list.
			e.printStackTrace();
		}
		
		return nodes;
	}
	

	/**
	 * get an XMLNode object from the document
	 * 
	 * @param searchQuery
	 * @param searchNode
	 * @return
	 */
	public static Node getXMLNode(String searchQuery, Node searchNode){
		Node node = null;
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		
		try {
			// NODE gives the first match in document order, or null when nothing matches.
			node= (Node) xpath.evaluate(searchQuery,searchNode, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		
		
		return node;
	}
	

	/**
	 * 
	 * search the document for the specified node and get it's value
	 * 
	 * @param searchQuery
	 * @param searchNode
	 * @return
	 */
	public static String getXMLNodeValue(String searchQuery, Node searchNode){
		Node node = null;
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		String nodeValue = "";
		
		try {
			// A bad query leaves node null, so this returns "" just as it does for no match.
			node= (Node) xpath.evaluate(searchQuery,searchNode, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		if (node != null){
			// getTextContent joins the text of all descendants, not only the node's own text.
			nodeValue = node.getTextContent();
		}
		
		return nodeValue;
	}
	
	/**
	 * 
	 * update a node value for an XMLNode object in the document 
	 * 
	 * @param nodeValue
	 * @param searchQuery
	 * @param searchNode
	 */
	public static void updateXMLNode(String nodeValue, String searchQuery, Node searchNode){
		Node node = getXMLNode (searchQuery, searchNode);
		if (node != null){
			// A missing node is ignored silently; setTextContent replaces all of the node's
			// children with one text node.
			node.setTextContent(nodeValue);
		}
	}
	

	/**
	 * 
	 * create an XMLNode object from the specified string xmlData
	 * 
	 * @param xmlData
	 * @return
	 */
	public static Document parseXML(String xmlData){
		Document doc = null;
		// This factory is not namespace-aware, so XPath on the result must use unprefixed names.
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder=null;
		
		try {
			builder = domFactory.newDocumentBuilder();
			// Every external entity is resolved to empty content, so parsing reads nothing outside
			// xmlData.
			builder.setEntityResolver(XMLUtil.NO_EXTERNAL_ENTITIES);
			Reader reader = new CharArrayReader(xmlData.toCharArray());
		    InputSource xmlSource = new InputSource(reader);
		    doc = builder.parse(xmlSource);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Any failure returns null, and a null xmlData throws before the try block is reached.
		return doc;
	}
	
	/**
	 * 
	 * Get the string representation of an XMLNode
	 * 
	 * @param xmlDoc
	 * @return
	 */
	
	public static String getDocXMLString(Document xmlDoc){
		String xml = "";
		try {
	        DOMSource source = new DOMSource(xmlDoc);
	        StringWriter sw = new StringWriter();
	        StreamResult sr = new StreamResult(sw);
	        TransformerFactory tf = TransformerFactory.newInstance();
	        Transformer transformer;
			transformer = tf.newTransformer();
	        transformer.transform(source, sr);
	        xml = sw.toString();
	        
	        
		} catch (TransformerException e) {
			e.printStackTrace();
		}
        
		// The transformer uses its default output settings, and a failure returns "".
		return xml;
	}
	
	
}
