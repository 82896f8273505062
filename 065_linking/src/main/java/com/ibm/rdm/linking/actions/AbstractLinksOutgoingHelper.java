/*
 * Serves as the editor-level source of outgoing links and tells registered listeners when those
 * links change. Each linksChanged call rebuilds a snapshot of CachedLink values from
 * getOutgoingLinks and compares it with the previous snapshot. The comparison classifies the
 * change as ALL, NONE or MODIFY; the snapshot is replaced unless nothing changed. ALL reaches
 * listeners as a full change, while MODIFY reaches them as a source-name-only change together with
 * the new snapshot. Subclasses supply the links, source names, URIs and element ids.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractLinksOutgoingHelper {
	IWorkbenchPart part;

	/**
	 * Holds a string snapshot of one link. Every null field becomes "" so that isSame and
	 * sourceNameChanged can call equals without null checks. The class is an inner class because
	 * the element id comes from the enclosing helper's getElementId.
	 */
	public class CachedLink {
		public String sourceName;
		public String linkRelation;
		public String linkElementId;
		public String linkURI;
		public String linkAlternative;

		protected CachedLink(ILink link, String sourceName) {
			this.linkRelation = link.getRelation() ;
			if (this.linkRelation == null)
				this.linkRelation = ""; //$NON-NLS-1$
			URI uri = link.getHref();	
			if (uri == null)
				this.linkURI = ""; //$NON-NLS-1$
			else 
				this.linkURI = uri.toString();
			this.linkAlternative = link.getAlternative();
			if (this.linkAlternative == null)
				this.linkAlternative = ""; //$NON-NLS-1$
			this.linkElementId = getElementId(link) ;
			if (this.linkElementId == null)
				this.linkElementId = ""; //$NON-NLS-1$
			this.sourceName = sourceName;
			if (this.sourceName == null)
				this.sourceName = ""; //$NON-NLS-1$

		}

		public boolean isSame(CachedLink link) {
			if (!linkURI.equals(link.linkURI))
				return false;
			if (!sourceName.equals(link.sourceName))
				return false;
			if (!linkAlternative.equals(link.linkAlternative))
				return false;
			if (!linkRelation.equals(link.linkRelation))
				return false;
			if (!linkElementId.equals(link.linkElementId))
				return false;
			return true;
		}

		/**
		 * True only when URI, relation and element id match and the source name differs. If the
		 * alternative also differs, the result counts only when the other link's source name
		 * equals its alternative; for example, this {alt "A", src "A"} against {alt "B", src "B"}
		 * gives true. A differing alternative with an equal source name gives false.
		 */
		public boolean sourceNameChanged(CachedLink link) {
			if (!linkURI.equals(link.linkURI))
				return false;
			if (!linkRelation.equals(link.linkRelation))
				return false;
			if (!linkElementId.equals(link.linkElementId))
				return false;
			if (!linkAlternative.equals(link.linkAlternative) && !sourceName.equals(link.sourceName))
				return link.sourceName.equals(link.linkAlternative);
			return !sourceName.equals(link.sourceName);
		}

	}

	/**
	 * A linked set notifies listeners in the order they were added and holds a listener added
	 * twice only once.
	 */
	private Set<LinksChangeListener> listeners = new LinkedHashSet<LinksChangeListener>();
	/**
	 * This is the snapshot from the last detected change, and it is the list handed to
	 * linksSourceModified. While cached is false, the first comparison always yields ALL.
	 */
	private List<CachedLink> cache = new ArrayList<CachedLink>();
	private boolean cached = false;


	public AbstractLinksOutgoingHelper(IWorkbenchPart part) {
		this.part = part;
	}

	/**
	 * Computes a new list of cached links from the links returned by
	 * getOutgoingLinks()
	 */
	public List<CachedLink> createNewCachedLinks() {
		List<CachedLink> newCachedLink = new ArrayList<CachedLink>();
		List<ILink> newLists = getOutgoingLinks();
		for (int i = 0; i < newLists.size(); i++) {
			ILink link = newLists.get(i);
			CachedLink cl = new CachedLink(link, getSourceName(link));
			newCachedLink.add(cl);
		}
		return newCachedLink;
	}

	private synchronized void setNewCachedLinks(List<CachedLink> newLinks) {
		cached = true;
		cache = newLinks;
	}

	private static enum LinkUpdateType {
		ALL, NONE, MODIFY
	};

	private LinkUpdateType hasLinksChanged() {
		int sourceChangeCount = 0;
		List<CachedLink> newList = createNewCachedLinks();
		LinkUpdateType changed = LinkUpdateType.NONE;
		// A first call or a changed link count is ALL at once, without comparing elements.
		if (!cached || (newList.size() != cache.size())) {
			changed = LinkUpdateType.ALL;
		}
		else {
			// Matching case where the number of links has not changed
			// Comparing the two set to find how many changed/modified links
			// Since the orders can be changed, compare agains all the links
			// to see they have changed
			List<CachedLink> cacheCopy = new ArrayList<CachedLink>(cache);
			for (int i = 0; i < newList.size(); i++) {
				boolean foundInCache = false;
				CachedLink link = newList.get(i);
				// An exact match removes the cache entry, so each old entry pairs with at most one
				// new link. A source-name match keeps the entry, counts it and keeps scanning.
				// Trace with cache [a, b] and new [b', a], where b' differs from b only in source
				// name: b' matches b by name (count 1), a matches a exactly, b is left over, and 1
				// == 1 gives MODIFY.
				for (int j = 0; j < cacheCopy.size(); j++) {
					if (cacheCopy.get(j).isSame(link)) {
						cacheCopy.remove(j);
						foundInCache = true;
						break;
					}
					else if (cacheCopy.get(j).sourceNameChanged(link)) {
						foundInCache = true;
						sourceChangeCount++;
					}
				}
				if (! foundInCache) {
					// Link completely changed
					changed = LinkUpdateType.ALL;
				}
			}
			// Whenever entries remain, this check decides the result: MODIFY if the leftover count
			// equals the source-name match count, otherwise ALL. With nothing left over, the
			// loop's result stands.
			if (cacheCopy.size() != 0) {
				if (cacheCopy.size() == sourceChangeCount) {
					changed = LinkUpdateType.MODIFY;
				}
				else
					changed = LinkUpdateType.ALL;
			}

		}
		// NONE keeps the old snapshot, so the next comparison is against the last state in which a
		// change was detected.
		if (changed != LinkUpdateType.NONE) {
			setNewCachedLinks(newList);
		}
		return changed;
	}

	/**
	 * The cache is already replaced by the time MODIFY listeners run, so they receive the new
	 * snapshot. The event is passed through unchanged.
	 */
	public void linksChanged(LinksChangeListener.LinkChangeEvent event, Set<LinksChangeListener> listeners ) {
		LinkUpdateType updateType = this.hasLinksChanged();
		if (updateType == LinkUpdateType.ALL) {
			for (LinksChangeListener listener : listeners) {
				listener.linksChanged(event);
			}
		} else if (updateType == LinkUpdateType.MODIFY) {
			for (LinksChangeListener listener : listeners) {
				listener.linksSourceModified(event, cache);
			}
		}
	}

	public void linksChanged(Set<LinksChangeListener> listeners) {
		LinkUpdateType updateType = hasLinksChanged();
		if (updateType == LinkUpdateType.ALL) {
			for (LinksChangeListener listener : listeners) {
				listener.linksChanged();
			}

		} else if (updateType == LinkUpdateType.MODIFY) {
			for (LinksChangeListener listener : listeners) {
				listener.linksSourceModified(cache);
			}
		}
	}

	public abstract List<ILink> getOutgoingLinks();

	public abstract ImageDescriptor getSourceImageDescriptor(ILink link);

	public abstract String getSourceName(ILink link);

	public abstract URI getSourceURI(ILink link);

	public abstract void highlightLinkElement(ILink id);
	/**
	 * Modify a link
	 */
	public abstract ILink modifyLink(ILink link, Map<Object, Object> options);

	/**
	 * Add an external change listener for links
	 * 
	 * @param listener
	 */
	public void addLinksChangeListener(LinksChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove an external change listener for links
	 * 
	 * @param listener
	 */
	public void removeLinksChangeListener(LinksChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * AbstractLinksHelper reaches the registered listeners through this entry point and the
	 * event-less one below.
	 */
	public void linksChanged(LinksChangeListener.LinkChangeEvent event) {
		linksChanged(event,listeners);
	}

	public void linksChanged() {
		linksChanged(listeners);
	}

	public boolean isSourceVisible() {
		return true;
	}

	public boolean hasPrefix(ILink link) {
		return false;
	}

	public String getPrefix(ILink link) {
		return null;
	}

	public abstract String getElementId(ILink link);
	
	/**
	 * By default, highlight-all uses the element id.
	 */
	public String getHighlightAllId(ILink link) {
		return getElementId(link);
	}

	public URI getResolvedURI(ILink link) {
		return URI.createURI(link.getHREF(), true);
	}

	public IWorkbenchPart getPart() {
		return part;
	}

	public ILink defineLinkTarget(ILink link) {
		return LinkingFacade.getInstance().defineLinkTarget(this, link);
	}
}
