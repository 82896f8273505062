/*
 * Rewrites file references inside wrapper (reference element) content after files have been
 * renamed. The fileMap is keyed by an old file name and maps to a URI whose last segment is the
 * new name. fixLinks and getNewURI work on the EMF model, while fixDocument edits the raw DOM
 * through updateNode.
 */
package com.ibm.rdm.linking.adapter;

import com.ibm.rdm.emf.reference.ReferenceElement;

import java.util.Map;
import java.util.jar.Manifest;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WrapperLinkFixerImpl extends LinkFixerImpl {

	@SuppressWarnings("unchecked")
	public void fixLinks(Map<String, URI> fileMap, Manifest m, EObject object) {
		if (object instanceof ReferenceElement) {
			ReferenceElement wrapper = (ReferenceElement) object;
			URI wrapped = wrapper.getReference();
			if (wrapped != null) {
				// The map is keyed by the wrapped URI's last segment. When there is no entry, the
				// reference is left unchanged.
				URI newWrapped = fileMap.get(wrapped.lastSegment());
				if (newWrapped != null) {
					wrapper.setReference(newWrapped);
				}
			}
		}
		// The superclass pass still runs afterwards, so the generic link fixing applies to
		// wrappers as well.
		super.fixLinks(fileMap, m, object);
	}

	@SuppressWarnings("unchecked")
	public URI getNewURI(URI old, Map<String, URI> fileMap, Manifest m) {
		// A relative URI is looked up by its whole fragment-free text and an absolute one by its
		// last segment. In both cases only the last segment is replaced. For example,
		// "../a/r1.xml#x" with "../a/r1.xml" mapped to ".../r7.xml" becomes "../a/r7.xml#x".
		if (old.isRelative()) {
			URI newURI = fileMap.get(old.trimFragment().toString());
			if (newURI != null) {
				return old.trimSegments(1).appendSegment(newURI.lastSegment())
						.appendFragment(old.fragment());
			}
		} else {
			URI newURI = fileMap.get(old.lastSegment());
			if (newURI != null) {
				return old.trimSegments(1).appendSegment(newURI.lastSegment())
						.appendFragment(old.fragment());
			}
		}
		return old;
	}

	@SuppressWarnings("unchecked")
	private void updateNode(Node nodeToUpdate, Map<String, URI> fileMap) {
		if (nodeToUpdate != null && fileMap != null) {
			// An attribute node carries its value in getNodeValue, while an element returns null
			// and its text content is used instead. The same test below picks which setter writes
			// the value back.
			String urlStr = nodeToUpdate.getNodeValue();
			if (urlStr == null) {
				urlStr = nodeToUpdate.getTextContent();
			}
			// Only values starting with "../" are rewritten. The key is the text after the last
			// slash: "../f/old.xml" is looked up as "old.xml" and, if it maps to ".../new.xml",
			// becomes "../f/new.xml".
			if (urlStr != null && urlStr.startsWith("../")) {
				int idx = urlStr.lastIndexOf('/');
				String oldUri = urlStr.substring(idx + 1);
				urlStr = urlStr.substring(0, idx + 1);
				URI newUri = fileMap.get(oldUri);
				if (newUri != null) {
					if (nodeToUpdate.getNodeValue() != null) {
						nodeToUpdate.setNodeValue(urlStr + newUri.lastSegment());
					} else {
						nodeToUpdate.setTextContent(urlStr + newUri.lastSegment());
					}
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void fixDocument(Document doc, Map<String, URI> fileMap) {
		// Only the first ReferenceElement's rdf:about and the first reference's rdf:resource are
		// updated. Every rrm:href element and every rrm:linkTarget rdf:resource attribute is
		// updated as well.
		NodeList nl = doc.getElementsByTagName("reference:ReferenceElement");
		if (nl != null && nl.getLength() > 0) {
			Element refElm = (Element) nl.item(0);
			Node nodeToUpdate = refElm.getAttributeNode("rdf:about");
			updateNode(nodeToUpdate, fileMap);
		}
		nl = doc.getElementsByTagName("reference:reference");
		if (nl != null && nl.getLength() > 0) {
			Element refElm = (Element) nl.item(0);
			Node nodeToUpdate = refElm.getAttributeNode("rdf:resource");
			updateNode(nodeToUpdate, fileMap);
		}
		
		NodeList elementsToConvert = doc.getElementsByTagName("rrm:href");
		for (int i = 0; i < elementsToConvert.getLength(); i++) {
			Element hrefElm = (Element) elementsToConvert.item(i);
			updateNode(hrefElm, fileMap);
		}
		
		elementsToConvert = doc.getElementsByTagName("rrm:linkTarget");
		for (int i = 0; i < elementsToConvert.getLength(); i++) {
			Element linkTargetElm = (Element) elementsToConvert.item(i);
			Node node = linkTargetElm.getAttributeNode("rdf:resource");
			updateNode(node, fileMap);
		}
	}
}
