/*
 * Compiles an XPath expression using the namespace prefixes from RRCNamespaceContext and evaluates
 * it against a source object, returning the matching nodes. findNodes calls xpath, which builds a
 * new factory and compiler on each call, so nothing is shared between calls.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

import jalvetec.com.ibm.rdm.fronting.server.common.RRCNamespaceContext;

public class XPathParser {

	public static NodeList findNodes(String path, Object src) throws XPathExpressionException {
		XPathExpression expr = xpath(path);
		// src is handed to evaluate as is, for example a DOM Document, and the NODESET result is
		// cast to NodeList.
		return (NodeList) expr.evaluate(src, XPathConstants.NODESET);
	}
	
	private static XPathExpression xpath(String expr) throws XPathExpressionException {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		// The namespace context must be set before compile so that prefixed names in the
		// expression resolve.
		xpath.setNamespaceContext(RRCNamespaceContext.getInstance());
		return xpath.compile(expr);
	}
}
