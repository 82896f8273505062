package com.ibm.rdm.fronting.server.common.util;

import com.ibm.rdm.fronting.server.common.RRCNamespaceContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath expressions against DOM documents, using either the fixed RRC namespace context
 * or one built from the document's own root element.
 */
public class XPathParser {

    public static enum RRCXMLNamespace { RRC, DOCUMENT }

	/**
	 * Compiled expressions for the RRC namespace context, keyed by their text. Entries are
	 * shared between threads, so each evaluation of a cached expression locks on it.
	 */
	private static ConcurrentHashMap<String, XPathExpression> cache =
		new ConcurrentHashMap<String, XPathExpression>();
	
	/**
	 * A namespace context which maps namespaces based on those in a 
	 * supplied DOM Document. 
	 */
	private static class DocumentNamespaceContext implements NamespaceContext {

        // A map between the prefix and URI for each namespace
        Map<String, String> prefix2URI = new HashMap<String, String>();
        // a map between URI and prefix
        Map<String, String> URI2prefix = new HashMap<String, String>();
	    /**
	     * Always maps "xml" to its reserved namespace, then adds each xmlns declaration on the
	     * root element. If two prefixes share a URI, the reverse map keeps the last one.
	     */
	    public DocumentNamespaceContext(Document d) {           
	    	
	        prefix2URI.put("xml", "http://www.w3.org/XML/1998/namespace"); //$NON-NLS-2$
	        URI2prefix.put("http://www.w3.org/XML/1998/namespace", "xml"); //$NON-NLS-2$
            NamedNodeMap attributes = d.getDocumentElement().getAttributes();
	     
            String prefix;
            String uri;
            Node item;
            for (int i = 0; i < attributes.getLength(); i++)
            {
                item = attributes.item(i);
                String nodeName = item.getNodeName();
                if (item == null || !nodeName.startsWith("xmlns")) //$NON-NLS-1$
                    continue;

                int z = nodeName.indexOf(':');
                prefix = ""; //$NON-NLS-1$
                if (z >= 0)
                    prefix = nodeName.substring(z + 1, nodeName.length());

                uri = item.getNodeValue();
                prefix2URI.put(prefix,uri);
                URI2prefix.put(uri,prefix); 
                     
            }
            
        }
	  

	    public String getNamespaceURI(String prefix) {          
	        return prefix2URI.get(prefix);
	    }
	   
	  
	    public String getPrefix(String namespaceURI) {
	        return  URI2prefix.get(namespaceURI);
	    }

	    
	    public Iterator getPrefixes(String namespaceURI) {
	        return null;
	    }

	}
	
	/**
	 * Uses the RRC namespace context. domObject can be any node accepted by XPath evaluation.
	 */
	public static NodeList findNodes(String xpath, Object domObject) throws XPathExpressionException {
			
		return (NodeList) evaluateShared(xpath, domObject, XPathConstants.NODESET);
	}
	
    public static NodeList findNodes(String xpath, Document document, RRCXMLNamespace context) throws XPathExpressionException
    {
    	XPathExpression expr;
        // A null context is treated as RRC here.
        if (context == null || context == RRCXMLNamespace.RRC)
        {                	    	    
        	return (NodeList) evaluateShared(xpath, document, XPathConstants.NODESET);
        }
        else {
        	expr = xpath(xpath, new DocumentNamespaceContext(document));
        	return (NodeList) expr.evaluate(document, 	XPathConstants.NODESET);            
        }	           
    }
	/**
	 * Returns a string representation of the value of the xpath expression. 
	 * See {@link XPathExpression#evaluate(Object, javax.xml.namespace.QName)}
	 */
	public static String findNodesValue(String xpath, Document document, RRCXMLNamespace context) throws XPathExpressionException {
		XPathExpression expr;
		// Unlike findNodes, a null context selects the document context here.
		if (context == RRCXMLNamespace.RRC) {
			return (String) evaluateShared(xpath, document, XPathConstants.STRING);
		} else {
			expr = xpath(xpath, new DocumentNamespaceContext(document));
			return (String) expr.evaluate(document, 
					XPathConstants.STRING);            
		}		
	}
	
	/**
	 * Evaluates an expression of the RRC namespace context. The compiled expression comes from the
	 * shared cache, so the evaluation locks on it.
	 */
	private static Object evaluateShared(String xpath, Object item, QName returnType) throws XPathExpressionException {
		// Only a cache miss compiles. Concurrent misses may both compile, and the last put wins.
		XPathExpression expr = cache.get(xpath);
		if (expr == null) {
			expr = xpath(xpath, RRCNamespaceContext.getInstance());
			cache.put(xpath, expr);
		}
		synchronized (expr) {
			return expr.evaluate(item, returnType);
		}
	}

	/**
	 * Compiles the expression with a new factory and XPath object; nothing is cached here.
	 */
	private static XPathExpression xpath(String expr, NamespaceContext context) throws XPathExpressionException {
		
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		xpath.setNamespaceContext(context);
		return xpath.compile(expr);
	}
}
