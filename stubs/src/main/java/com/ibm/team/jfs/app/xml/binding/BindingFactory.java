/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): binds an XML document to an
 * interface. Each method of the interface carries an @XPathLocation; calling it evaluates the
 * path against the document (or, for an interface returned by another binding method, against the
 * element it was bound to) and returns:
 *   String (or a primitive / its wrapper): the text of the first node found, null if none
 *     (the primitive's zero for primitives);
 *   an interface: that interface bound to the first node found, null if none;
 *   List<String> or List<an interface>: one entry per node found.
 * The prefixes in the paths are those of the root interface's @Namespaces (and of any returned
 * interface's own).
 */
package com.ibm.team.jfs.app.xml.binding;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BindingFactory {

	public Object createBinding(Class<?> bindingInterface, InputStream xml) throws SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document;
		try {
			document = factory.newDocumentBuilder().parse(xml);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		return bind(bindingInterface, document, namespaces(bindingInterface, new HashMap<String, String>()));
	}

	private static Map<String, String> namespaces(Class<?> type, Map<String, String> inherited) {
		Map<String, String> prefixes = new HashMap<String, String>(inherited);
		Namespaces declared = type.getAnnotation(Namespaces.class);
		if (declared != null) {
			for (Namespace ns : declared.value()) {
				prefixes.put(ns.prefix(), ns.uri());
			}
		}
		return prefixes;
	}

	private static Object bind(final Class<?> type, final org.w3c.dom.Node context, final Map<String, String> prefixes) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					if (method.getName().equals("equals")) {
						return proxy == args[0];
					}
					if (method.getName().equals("hashCode")) {
						return System.identityHashCode(proxy);
					}
					return type.getSimpleName() + " bound to " + context.getNodeName();
				}
				XPathLocation location = method.getAnnotation(XPathLocation.class);
				if (location == null) {
					throw new UnsupportedOperationException(method + " has no @XPathLocation");
				}
				return evaluate(method, location.path(), context, prefixes);
			}
		});
	}

	private static Object evaluate(Method method, String path, org.w3c.dom.Node context, Map<String, String> prefixes)
			throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new Prefixes(prefixes));
		NodeList nodes = (NodeList) xpath.evaluate(path, context, XPathConstants.NODESET);
		Class<?> returnType = method.getReturnType();
		if (List.class.isAssignableFrom(returnType)) {
			Class<?> element = String.class;
			Type generic = method.getGenericReturnType();
			if (generic instanceof ParameterizedType) {
				Type argument = ((ParameterizedType) generic).getActualTypeArguments()[0];
				if (argument instanceof Class) {
					element = (Class<?>) argument;
				}
			}
			List<Object> values = new ArrayList<Object>(nodes.getLength());
			for (int i = 0; i < nodes.getLength(); i++) {
				values.add(convert(element, nodes.item(i), prefixes));
			}
			return values;
		}
		if (nodes.getLength() == 0) {
			return returnType.isPrimitive() ? convert(returnType, null, prefixes) : null;
		}
		return convert(returnType, nodes.item(0), prefixes);
	}

	private static Object convert(Class<?> type, org.w3c.dom.Node node, Map<String, String> prefixes) {
		if (type.isInterface()) {
			return bind(type, node, namespaces(type, prefixes));
		}
		String text = node == null ? null : node.getTextContent();
		if (type == String.class || type == Object.class) {
			return text;
		}
		boolean empty = text == null || text.trim().length() == 0;
		if (type == boolean.class || type == Boolean.class) {
			return empty ? (type.isPrimitive() ? Boolean.FALSE : null) : Boolean.valueOf(text.trim());
		}
		if (type == int.class || type == Integer.class) {
			return empty ? (type.isPrimitive() ? Integer.valueOf(0) : null) : Integer.valueOf(text.trim());
		}
		if (type == long.class || type == Long.class) {
			return empty ? (type.isPrimitive() ? Long.valueOf(0) : null) : Long.valueOf(text.trim());
		}
		if (type == double.class || type == Double.class) {
			return empty ? (type.isPrimitive() ? Double.valueOf(0) : null) : Double.valueOf(text.trim());
		}
		throw new UnsupportedOperationException("Can't bind XML to " + type.getName());
	}

	private static final class Prefixes implements NamespaceContext {
		private final Map<String, String> prefixes;

		Prefixes(Map<String, String> prefixes) {
			this.prefixes = prefixes;
		}

		public String getNamespaceURI(String prefix) {
			String uri = prefixes.get(prefix);
			return uri == null ? javax.xml.XMLConstants.NULL_NS_URI : uri;
		}

		public String getPrefix(String namespaceURI) {
			for (Map.Entry<String, String> e : prefixes.entrySet()) {
				if (e.getValue().equals(namespaceURI)) {
					return e.getKey();
				}
			}
			return null;
		}

		public Iterator<String> getPrefixes(String namespaceURI) {
			String prefix = getPrefix(namespaceURI);
			return prefix == null ? Collections.<String> emptyList().iterator() : Collections.singletonList(prefix).iterator();
		}
	}
}
