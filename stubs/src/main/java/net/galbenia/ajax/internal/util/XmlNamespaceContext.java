/*
 * Stand-in for the web UI framework host (net.galbenia.ajax): a fixed set of prefix bindings,
 * given as prefix, namespace URI pairs.
 */
package net.galbenia.ajax.internal.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public class XmlNamespaceContext implements NamespaceContext {

	private final Map<String, String> uriByPrefix = new LinkedHashMap<String, String>();

	/**
	 * @param prefixesAndUris prefix1, uri1, prefix2, uri2, ...
	 */
	public XmlNamespaceContext(String[] prefixesAndUris) {
		for (int i = 0; i < prefixesAndUris.length; i += 2) {
			uriByPrefix.put(prefixesAndUris[i], prefixesAndUris[i + 1]);
		}
	}

	public String getNamespaceURI(String prefix) {
		if (prefix == null) {
			throw new IllegalArgumentException("prefix"); //$NON-NLS-1$
		}
		if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
			return XMLConstants.XML_NS_URI;
		}
		String uri = uriByPrefix.get(prefix);
		return uri == null ? XMLConstants.NULL_NS_URI : uri;
	}

	public String getPrefix(String namespaceURI) {
		Iterator<String> prefixes = getPrefixes(namespaceURI);
		return prefixes.hasNext() ? prefixes.next() : null;
	}

	public Iterator<String> getPrefixes(String namespaceURI) {
		if (namespaceURI == null) {
			throw new IllegalArgumentException("namespaceURI"); //$NON-NLS-1$
		}
		List<String> prefixes = new ArrayList<String>();
		for (Map.Entry<String, String> binding : uriByPrefix.entrySet()) {
			if (binding.getValue().equals(namespaceURI)) {
				prefixes.add(binding.getKey());
			}
		}
		return prefixes.iterator();
	}

	/** The bindings in the order given. */
	public Map<String, String> getBindings() {
		return uriByPrefix;
	}
}
