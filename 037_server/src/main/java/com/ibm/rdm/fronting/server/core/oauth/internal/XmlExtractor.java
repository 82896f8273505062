/*
 * Wraps a compiled XPath expression together with the XPathConstants result type to evaluate it
 * as, plus an overridable convert hook. extract evaluates under a lock on the expression, then
 * converts node sets item by item through convertNodeList and any other result with one convert
 * call. The static factories build typed extractors; booleanExtractor and uriExtractor are
 * anonymous subclasses that change conversion or the whole extraction.
 */
package com.ibm.rdm.fronting.server.core.oauth.internal;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlExtractor<TResult> {
	private static final XPathFactory factory = XPathFactory.newInstance();
	XPathExpression expression;
	private QName type;
	
	protected XmlExtractor(String expression, QName type, NamespaceContext ... optionalContext) {
		try {
			XPath xpath = factory.newXPath();
			// A namespace context is set only when exactly one is passed; zero or several leave
			// the XPath without one.
			if (optionalContext.length == 1)
				xpath.setNamespaceContext(optionalContext[0]);
			this.expression = xpath.compile(expression);
			this.type = type;
		} catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
	}

	public static XmlExtractor<Boolean> booleanExtractor(final String expression) {
        return new XmlExtractor<Boolean>(expression, XPathConstants.STRING) {
            @Override
            protected Boolean convert(final Object inter) {
                // Boolean.valueOf gives true only for "true" in any letter case; any other string
                // gives false.
                return Boolean.valueOf((String)inter);
            }
        };
    }
	
	public static <T extends Node> XmlExtractor<List<T>> nodeListExtractor(String expression, NamespaceContext ... optionalContext) {
		// raw cast works around generic type erasure; the runtime types are still correct
		return (XmlExtractor) new XmlExtractor<List<Element>>(expression, XPathConstants.NODESET, optionalContext);
	}
	
	public static XmlExtractor<Element> elementExtractor(String expression) {
		return new XmlExtractor<Element>(expression, XPathConstants.NODE);
	}
	
	public static XmlExtractor<String> stringExtractor(String expression, NamespaceContext ... optionalContext) {
		return new XmlExtractor<String>(expression, XPathConstants.STRING, optionalContext);
	}

	public static XmlExtractor<URI> uriExtractor(String expression, NamespaceContext ... context) {
		return new XmlExtractor<URI>(expression, XPathConstants.STRING, context) {
			@Override
			public URI extract(Node source) {
				try {
					String value;
					// Shares the lock used by extract, since both evaluate the same expression
					// object.
					synchronized (this.expression) {
						value = this.expression.evaluate(source);
					}
					if (value == null)
						return null;
					String base = source.getBaseURI();
					if (base != null)
						return new URI(base).resolve(value);
					else 
						return new URI(value);
				} catch (Exception e) {
					// rethrow as unchecked
					throw new RuntimeException(e);
				}
			}
		};
	}
	
	/**
	 * Default hook returns the XPath result unchanged.
	 */
	protected Object convert(Object intermediate) {
		return intermediate;
	}
	
	protected List convertNodeList(NodeList list){
		List result = new ArrayList();
		for (int i=0; i<list.getLength(); i++)
			result.add(convert(list.item(i)));
		return result;
	}
	
	public TResult extract(Node source) {
		try {
			Object rawResult;
			/* XPathExpression is not thread-safe */
			synchronized (expression) {
				rawResult = expression.evaluate(source, type);
			}
			// Compared by reference with the constant the factories pass in.
			if (type == XPathConstants.NODESET) 
				return (TResult)convertNodeList((NodeList)rawResult);
			else
				return (TResult)convert(rawResult);
		} catch (XPathExpressionException e) {
			// Rethrown unchecked, so callers of extract need no checked exception handling.
			throw new RuntimeException(e);
		}
	} 
	
}
