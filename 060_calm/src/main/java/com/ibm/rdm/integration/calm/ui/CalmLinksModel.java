/*
 * Caches a resource's outgoing links by link type and wraps each one as a sidebar OutgoingLink.
 * Each type is loaded from CalmLinkUtil the first time it is used. addLink and removeLink change
 * the cache first and then notify every registered listener, in the order they were added.
 * getLinks reloads when asked to. The map is only created by loadLinks, so the protected addLink
 * relies on a load having happened first.
 */
package com.ibm.rdm.integration.calm.ui;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.linking.ui.LinksSidebarComposite;
import com.ibm.rdm.linking.ui.LinksSidebarComposite.OutgoingLink;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CalmLinksModel implements ICalmLinksModel {

	/**
	 * Null until the first load; a type with no remote links never gets a key.
	 */
	private Map<OSLCLinkType, List<OutgoingLink>> calmLinks;
	private List<ICalmLinksModelListener> modelListeners;
	private LinksSidebarComposite linksComposite;
	private URL resourceURL;	
	
	public CalmLinksModel(LinksSidebarComposite linksComposite, URL resourceURL) {
		this.linksComposite = linksComposite;	
		this.resourceURL = resourceURL;
		modelListeners = new LinkedList<ICalmLinksModelListener>();
	}
	
	public void addCalmLinksModelListener(ICalmLinksModelListener listener){
		modelListeners.add(listener);
	}
	
	public void removeCalmLinksModelListener(ICalmLinksModelListener listener){
		modelListeners.remove(listener);
	}
	
	public void addLink(URI remoteURI, String label,final OSLCLinkType linkType) {
		// Loading first makes the new link join the remote links instead of being the only cached
		// entry, and it creates the map the protected addLink needs.
		if (calmLinks == null || !calmLinks.containsKey(linkType)) {
			loadLinks(linkType);			
		}	
		
		OutgoingLink link = this.createOutgoingLink(remoteURI, label, linkType);
		
		addLink(link, linkType);
		
		for(ICalmLinksModelListener listener : modelListeners){
			listener.linkAdded(linkType, link);
		}
	}
	
	public void removeLink(URI remoteURI, final OSLCLinkType linkType) {
		// Hrefs are compared as strings. Only the first match is removed and reported, and a URI
		// with no match changes nothing and notifies no one.
		for (Iterator<OutgoingLink> i = getLinks(linkType, false).iterator(); i.hasNext();) {
			final OutgoingLink outlink = i.next();
			if (outlink.target.getLink().getHref().toString().equals(remoteURI.toString())) {
				i.remove();
				for(ICalmLinksModelListener listener : modelListeners){
					listener.linkRemoved(linkType, outlink);
				}
				return;
			}
		}
	}

	/**
	 * Reads only the cache, so a type that was never loaded counts as 0.
	 */
	public int getLinkCount(OSLCLinkType linkType) {
		List<OutgoingLink> links = null;
		if (calmLinks != null){
			links = calmLinks.get(linkType); 
		}
		return links == null ? 0 : links.size();
	}

	public List<OutgoingLink> getLinks(OSLCLinkType linkType, boolean reload) {
		// A null map or an uncached type forces a load, because there is nothing cached yet.
		if (calmLinks == null || !calmLinks.containsKey(linkType)) {
			reload = true;
		}
		
		if (reload) {
			loadLinks(linkType);
		}

		// A type with no remote links has no key, so it gets the shared immutable empty list, and
		// every later call loads it again.
		List<OutgoingLink> links = calmLinks.get(linkType);
		if (links == null) {
			links = Collections.emptyList();
		}

		return links;
	}

	/**
	 * Assumes loadLinks has already created the map.
	 */
	protected void addLink(OutgoingLink link, OSLCLinkType linkType) {
		List<OutgoingLink> links = this.calmLinks.get(linkType);
		if (links == null) {
			links = new LinkedList<OutgoingLink>();
			this.calmLinks.put(linkType, links);
		}
		links.add(link);
	}

	protected void loadLinks(OSLCLinkType linkType) {
		if (calmLinks == null) {
			calmLinks = new HashMap<OSLCLinkType,List<OutgoingLink>>();
		}else{
			// Clearing in place keeps the same list object, so a list a caller got earlier from
			// getLinks is refilled rather than left stale.
			if(calmLinks.get(linkType) != null){
				calmLinks.get(linkType).clear();
			}
		}		
	
		for (ClientLink link : CalmLinkUtil.getLinksForResourceURL(resourceURL, linkType)) {
			// Only the first target URL of each remote link becomes the link target.
			addLink(createOutgoingLink(URI.create(link.getTargetURLs().get(0)),link.getLabel(),linkType), linkType);
		}
	}

		
	protected OutgoingLink createOutgoingLink(URI remoteURI, String label, OSLCLinkType linkType){	

		// Every call fetches this resource's name, which becomes the source link's title.
		Entry entry = FetchProperties.fetch(resourceURL, null,
				new QueryProperty[] { ResourceProperties.NAME });
		
		// create the link from the source (this artifact) to the remote
		// artifact.
		Link sourceLink = RichtextFactory.eINSTANCE.createLink();
		sourceLink.eSet(RichtextPackage.Literals.HYPERLINK__HREF,
				org.eclipse.emf.common.util.URI.createURI(resourceURL.toString()));			
		// TODO we need a better title
		sourceLink.eSet(RichtextPackage.Literals.LINK__TITLE, entry.getShortName());		
		ILink sourceiLink = ILinkAdapterFactory.INSTANCE.adapt(sourceLink);

		// create hyper link representing the outbound link.
		Link targetLink = RichtextFactory.eINSTANCE.createLink();
		targetLink.eSet(RichtextPackage.Literals.HYPERLINK__HREF,
				org.eclipse.emf.common.util.URI.createURI(remoteURI.toString()));
		targetLink.eSet(RichtextPackage.Literals.LINK__TITLE, label);	
		// The link type's string form is stored as the target's relationship.
		targetLink.eSet(RichtextPackage.Literals.HYPERLINK__RELATIONSHIP,linkType.toString());
		ILink targetiLink = ILinkAdapterFactory.INSTANCE.adapt(targetLink);

		return linksComposite.createOutgoingLink(sourceiLink, targetiLink);
	}

}
