package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.common.util.XMLDocumentBuilderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a Pub resource; provides utilities to easily create a publishing resource DOM
 *
 */
public class PubElement {
	
	// List of pub elements
	private  List<PubElement> pubElements;

	
	/**
	 * The element and its owner document stay fixed for the wrapper's lifetime; every child is
	 * created in that document.
	 */
	private final Element element;
	private final Document document;
	
	private final String elementName;
	
	private volatile String text;

	

	/**
	 * Constructor; creates an unnamespaceAware PubElement 
	 * @param elementName
	 */
	public PubElement(String elementName) {
		// Creates a new document with this element as its root.
		this.elementName = elementName;
		
		DocumentBuilder documentBuilder =null;
		try {

			documentBuilder = XMLDocumentBuilderUtil.getDocumentBuilderNotNamespaceAware();
			Document document = documentBuilder.newDocument();
			this.element = document.createElement(elementName);
			document.appendChild(element);			
			this.document = document;
		} finally {
			if (documentBuilder != null) {
				// The builder comes from a pool and is given back even when creation fails.
				XMLDocumentBuilderUtil.returnDocumentBuilderNotNamespaceAware(documentBuilder);
			}
		}
		
	}

	// Wraps an existing element of the given owner document
	public PubElement(Element element, Document document) {
		this.element = element;
		this.document = document;
		this.elementName = element.getNodeName();
		// getNodeValue returns null for an element, so text starts out null here.
		this.text = element.getNodeValue();
	}

	/**
	 * Creates child publish Element with the specified text value 
	 * @param elementName name of the child element
	 * @param text value of text attribute.
	 * @return  a published element which has been added
	 */
	public PubElement addPubElement(String elementName, String text){
		
		// The wrapper list is created lazily; it only records children added through this object.
		if(this.pubElements == null){
			pubElements = new ArrayList<PubElement>();
		}
		
		Element childElement = document.createElement(elementName);

		// A null or empty text produces an element with no text node.
		if(!isNull(text)){
			// Add the text child
			childElement.appendChild(document.createTextNode(text));
		}
		
		// hook it up to the parent
		element.appendChild(childElement);	
		
		// create and return a wrapper element
		PubElement myPubElement = new PubElement(childElement, document);
		// Children added directly to the DOM never show up in this list.
		pubElements.add(myPubElement);
		
		return myPubElement;
	}
	
	/**
	 * Creates child publish Element with the specified text value. The returned PubElement is namespace aware
	 * @param elementName name of the child element
	 * @param text value of text attribute.
	 * @return  a published element which has been added
	 */
	public PubElement addPubElementNS(String namespaceURI, String elementName, String text){
	

		if(this.pubElements == null){
			pubElements = new ArrayList<PubElement>();
		}
		
		// The namespace applies only to the child element created here.
		Element childElement = document.createElementNS(namespaceURI, elementName);

		if(!isNull(text)){
			// Add the text child
			childElement.appendChild(document.createTextNode(text));
		}
		
		// hook it up to the parent
		element.appendChild(childElement);	
		
		// create and return a wrapper element
		PubElement myPubElement = new PubElement(childElement, document);
		pubElements.add(myPubElement);
		
		return myPubElement;
	}
	
	/**
	 * Appends child nodes from another DOM. Useful to join DOMs together
	 * @param doc containing document of the nodesToImport
	 * @param nodesToImport to add
	 */
	public void appendDocumentNodes(Document doc, NodeList nodesToImport){
		for(int i = 0; i < nodesToImport.getLength(); i++){
			// Nodes are imported into this element's owner document, so appendChild accepts
			// them.
			Node importedUpdateNode = document.importNode(nodesToImport.item(i), true);
			element.appendChild(importedUpdateNode);
		}
	}
	
	/**
	 * Imports the specified node into the owner document and appends it to the end of the element children
	 * @param nodeToImport node to import
	 * @param deep whether the node's subtree is imported too
	 */	
	public void adoptNode(Node nodeToImport, boolean deep) {
		// The original node stays in its own document; a copy is appended here.
		Node importedUpdateNode = document.importNode(nodeToImport, deep);
		element.appendChild(importedUpdateNode);
	}
	
	/**
	 * Appends the specified node to the end of the element child
	 * @param node to append
	 */
	
	public void appendNode(Node node) { 
		element.appendChild(node);
	}
	
	/**
	 * Tells if this object is an empty XML node. Here an
	 * empty XML node implies the element does not have any
	 * children or attribute nodes
	 * @return the result
	 */
	public boolean isEmpty() {
		boolean empty = true;
		
		// Text and comment nodes count as children too, so whitespace alone makes the element
		// non-empty.
		if (this != null && this.element != null && 
				(element.getChildNodes().getLength() > 0 || element.getAttributes().getLength() > 0)) empty = false; 
		
		return empty;
	}
	
	/**
	 * Adds the given attribute to the element
	 * @param attributeName
	 * @param attributeValue
	 */
	public void addAttribute(String attributeName, String attributeValue) {
		element.setAttribute(attributeName, attributeValue);
	}
	
	/**
	 * Adds the given namespace attribute to the element
	 * @param attributeName
	 * @param attributeValue
	 */
	public void addAttributeNS(String attributeName, String attributeValue) {
		// Uses the XMLNS namespace, so attributeName should be of the form "xmlns:prefix".
		element.setAttributeNS("http://www.w3.org/2000/xmlns/", attributeName, attributeValue);
	}

	
	/**
	 * @return the wrapped publish element
	 */
	public Element getElement() {
		return element;
	}


	/**
	 * the owner document
	 * @return document
	 */
	public Document getDocument() {
		return document;
	}

	
 
	/**
	 * Checks whether the given text is null or empty
	 * @return
	 */
	private boolean isNull(String text) {
		if(text == null ){
			return true;
		}
		else if (text.compareTo("") == 0){
			return true;
		}
		return false;
	}


	public String getElementName() {
		return elementName;
	}

 
	public void setText(String text) {
		// Replaces all children of the element with a single text node.
		this.text = text;
		element.setTextContent(text);
	}
	

	public String getText() {
		return text;
	}
	
	
	/**
	 * Gets all the childNodes
	 * @return
	 */
	public NodeList getChildNodes() {
		return element.getChildNodes();
	}

 
}
