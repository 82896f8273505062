/*
 * Rewrites link targets after resources move, using a map from old names to new URIs. fixLinks
 * walks every object under the root, adapts each one that can be adapted, and passes non-null
 * hrefs through getNewURI. fixElements applies the same mapping to one attribute of the DOM
 * elements with a given namespace and name. processLinksOnDownload and fixDocument do nothing.
 */
package com.ibm.rdm.linking.adapter;

import com.ibm.rdm.ui.projects.ILinkFixer;

import java.util.Map;
import java.util.jar.Manifest;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LinkFixerImpl implements ILinkFixer {
	public LinkFixerImpl() {
	}

	public void fixLinks(Map<String,URI> oldToNew, Manifest sourceManifest, EObject root) {
		TreeIterator<EObject> iter = root.eAllContents();
		while(iter.hasNext())
		{
			EObject next = iter.next();
			if(ILinkAdapterFactory.INSTANCE.canAdapt(next))
			{
				ILink link = ILinkAdapterFactory.INSTANCE.adapt(next);
				if(link.getHref() != null)
				{
					link.setHref(getNewURI(link.getHref(), oldToNew, sourceManifest));
				}
			}
		}
	}
	
	/**
	 * For a relative URI, the key is the URI without its fragment: "old.xml#x" looks up "old.xml",
	 * and a new URI ending in "new.xml" yields "new.xml#x". For an absolute URI, the key is only
	 * the last segment, and the fragment is appended to the mapped URI. Unmapped URIs are returned
	 * unchanged.
	 */
	public URI getNewURI(URI old, Map<String,URI> oldToNew, Manifest sourceManifest)
	{
		if(old.isRelative())
		{
			URI newURI = oldToNew.get(old.trimFragment().toString());
			if(newURI != null)
				return URI.createURI(newURI.lastSegment()).appendFragment(old.fragment());
		}
		else
		{
			URI newURI = oldToNew.get(old.lastSegment());
			if(newURI != null)
				return newURI.appendFragment(old.fragment());			
		}
		return old;
	}

	public void processLinksOnDownload(EObject root) {
		
	}

	public void fixDocument(Document doc, Map<String, URI> oldToNew) {
	}

	
	/**
	 * Empty attributes are left alone, and so is every attribute when docURI is null. Absolute
	 * results are made relative to docURI before they are written back.
	 */
	protected void fixElements(Document doc, URI docURI, Map<String,URI> oldToNew, String namespaceURI, String name, String attrName) {
		NodeList elementsToConvert = doc.getElementsByTagNameNS(namespaceURI, name);
		for (int i = 0; i < elementsToConvert.getLength(); i++) {
			Element el = (Element) elementsToConvert.item(i);
			String master = el.getAttribute(attrName);
			if (master != null && !master.equals("") && docURI != null) { //$NON-NLS-1$
				URI newURI = getNewURI(URI.createURI(master),oldToNew,null);
				if(!newURI.isRelative())
				{
					newURI = newURI.deresolve(docURI);
				}
				el.setAttribute(attrName, newURI.toString());
			}
		}
	}	
	
}
