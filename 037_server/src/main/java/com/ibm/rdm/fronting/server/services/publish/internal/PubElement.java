/*
 * Wraps a DOM element together with the document that owns it, so callers can build an XML tree by
 * chaining child additions. A root wrapper creates its own document. Every child added through a
 * wrapper is created by that same document and wrapped in turn, so the whole tree shares one owner
 * document.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.common.util.XMLDocumentBuilderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubElement{
	private List<PubElement> pubElements;
	private final Element element;
	private final Document document;
	private final String elementName;
	private volatile String text;
	public PubElement(String elementName){
		this.elementName = elementName;
		// The builder is borrowed from XMLDocumentBuilderUtil and handed back in the finally block
		// even if element creation throws; the null check covers a borrow that failed.
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = XMLDocumentBuilderUtil.getDocumentBuilderNotNamespaceAware();
			Document document = documentBuilder.newDocument();
			element = document.createElement(elementName);
			document.appendChild(element);
			this.document = document;
		} finally {
			if (documentBuilder != null) {
				XMLDocumentBuilderUtil.returnDocumentBuilderNotNamespaceAware(documentBuilder);
			}
		}
	}
	public PubElement(Element element,Document document){
		this.element = element;
		this.document = document;
		this.elementName = element.getNodeName();
		this.text = element.getNodeValue();
	}
	public PubElement addPubElement(String elementName,String text){
		// Created lazily, so a wrapper that never had children added holds null here.
		if(pubElements==null){
			pubElements = new ArrayList<PubElement>();
		}
		Element childElement = document.createElement(elementName);
		// Null or "" text adds no text node, so the child is written as an empty element.
		if(!isNull(text)){
			childElement.appendChild(document.createTextNode(text));
		}
		element.appendChild(childElement);
		PubElement myPubElement = new PubElement(childElement,document);
		pubElements.add(myPubElement);
		return myPubElement;
		
	}

	public PubElement addPubElementNS(String namespaceURI,String elementName,String text){
		if(pubElements==null){
			pubElements = new ArrayList<PubElement>();
		}
		Element childElement = document.createElementNS(namespaceURI,elementName);
	
		if(!isNull(text)){
			childElement.appendChild(document.createTextNode(text));
		}
		element.appendChild(childElement);
		PubElement myPubElement = new PubElement(childElement,document);
		pubElements.add(myPubElement);
		return myPubElement;
	}
	
	/**
	 * The node must belong to this wrapper's document or the DOM append fails; a node from another
	 * document needs importNode first.
	 */
	public void appendNode(Node node)
	{
		element.appendChild(node);
	}
	
	public boolean isEmpty(){
		boolean isEmpty = true;
		// Empty only when the element has no child nodes of any kind, whitespace text included,
		// and no attributes.
		if((this!=null)&&(element != null)&&(((element.getChildNodes().getLength())>0)||((element.getAttributes().getLength())>0))){
			isEmpty = false;
		}
		return isEmpty;
	}

	public void addAttribute(String attributeName,String attributeValue){
		element.setAttribute(attributeName, attributeValue);
	}
	
	public Element getElement(){
		return element;
	}
	public Document getDocument(){
		return document;
	}
	private boolean isNull(String text){
		boolean isNull = false;
		if (text==null){
			isNull=true;
		}
		else if (text.compareTo("") == 0){
			isNull=true;
		}
		return isNull;
	}
	public String getElementName(){
		return elementName;
	}
	public void setText(String text){
		this.text = text;
		// setTextContent replaces every existing child with a single text node, including elements
		// added earlier through addPubElement.
		element.setTextContent(text);
	}
	public String getText(){
		return text;
	}
	public NodeList getChildNodes(){
		return element.getChildNodes();
	}
}
