/*
 * Keeps a snapshot of a resource's outgoing links and notifies registered listeners only when that
 * snapshot really differs. Subclasses supply the links, their source names and their element ids.
 * Each linksChanged call rebuilds CachedLink entries from these and compares them with the stored
 * snapshot in hasLinksChanged. On a difference it stores the new snapshot and then sends either a
 * full change or a source-name-only modification to the listeners; the first call is always a full
 * change.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.repository.client.utils.DefaultFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractLinksOutgoingHelper 
{
	/**
	 * Result of comparing snapshots: ALL for a structural change, MODIFY when only source names
	 * differ, NONE when nothing differs.
	 */
	private enum LinkUpdateType {
		ALL,
		NONE,
		MODIFY
	}
	/**
	 * Insertion-ordered set, so listeners are notified in registration order and adding the same
	 * listener twice has no effect.
	 */
	private Set<LinksChangeListener> listeners = new LinkedHashSet<LinksChangeListener>();
	private List<CachedLink> cache;
	private boolean cached = false;
	
	IWorkbenchPart part; 
	
	/**
	 * Inner rather than static, because its constructor calls the enclosing helper's getElementId.
	 */
	public class CachedLink 
	{
		public String sourceName;
		public String linkRelation;
		public String linkElementId;
		public String linkURI;
		public String linkAlternative;
		/**
		 * Each null property is stored as an empty string, so the equals comparisons in isSame and
		 * sourceNameChanged never see null.
		 */
		protected CachedLink(ILink link, String sourceName) {
			super();
			this.linkRelation = link.getRelation();
			if (linkRelation == null)
				linkRelation = ""; //$NON-NLS-1$
			URI hrefUri = link.getHref();
			if (hrefUri == null)
				linkURI = ""; //$NON-NLS-1$
			else
				linkURI = hrefUri.toString();
			this.linkAlternative = link.getAlternative();
			if (linkAlternative == null)
				linkAlternative = ""; //$NON-NLS-1$
			this.linkElementId = getElementId(link);
			if (linkElementId == null)
				linkElementId = ""; //$NON-NLS-1$
			this.sourceName = sourceName;
			if (this.sourceName == null)
				this.sourceName = ""; //$NON-NLS-1$
		}
		
		protected boolean isSame(CachedLink link) {
			if (!this.linkURI.equals(link.linkURI))
				return false;
			if (!this.sourceName.equals(link.sourceName))
				return false;
			if (!this.linkAlternative.equals(link.linkAlternative))
				return false;
			if (!this.linkRelation.equals(link.linkRelation))
				return false;
			if (!this.linkElementId.equals(link.linkElementId))
				return false;
			return true;
		}

		/**
		 * Here this is the cached entry and the argument is the new one. The result is true only
		 * when URI, relation and element id match and the source name differs. If the alternative
		 * text also differs, the new source name must equal the new alternative: for example,
		 * cached name "Old" with alternative "" against new name "Shape" with alternative "Shape"
		 * gives true.
		 */
		protected boolean sourceNameChanged(CachedLink link) {
			if (!this.linkURI.equals(link.linkURI))
				return false;
			
			/* If our the rest of the properties are the same but the source name changed
			 * it means this is the same link
			 */ 
			if (!this.linkRelation.equals(link.linkRelation))
				return false;
			if (!this.linkElementId.equals(link.linkElementId))
				return false;
			if (!this.linkAlternative.equals(link.linkAlternative)) {
				if (!this.sourceName.equals(link.sourceName))
					return link.sourceName.equals(link.linkAlternative);
				return false;
			}
			if (!this.sourceName.equals(link.sourceName))
				return true;
			return false;
			
		}
	}
	
	/**
	 * The fetch-properties helper comes from the editor input's customization when the part is an
	 * editor; otherwise, or when none is registered, it is DefaultFetchPropertiesHelper.INSTANCE.
	 */
	public AbstractLinksOutgoingHelper(IWorkbenchPart part) {
		super();
		this.part = part;
		this.cache = new ArrayList<CachedLink>();
		if (part instanceof IEditorPart)
			fetchPropertiesHelper = EditorUtil.getEditorCustomization(((IEditorPart)part).getEditorInput(), IFetchPropertiesHelper.class);
		if (fetchPropertiesHelper == null)
			fetchPropertiesHelper =  DefaultFetchPropertiesHelper.INSTANCE;
	}

	private List<CachedLink> createNewCachedLinks() {
		List<CachedLink> newCachedLink =  new ArrayList<CachedLink>();
		List<ILink> newLists = getOutgoingLinks();
		for (int i =0; i< newLists.size(); i++) {
			ILink link = newLists.get(i);
			CachedLink cl = new CachedLink(link, getSourceName(link));
			newCachedLink.add(cl);
		}
		return newCachedLink;
	}
	
	/**
	 * Returns ALL when nothing was cached yet or the link count changed. For equal counts, each
	 * new link removes its first exact match from a copy of the cache, while entries that differ
	 * only in source name raise a counter instead. If no entries are left over the result is NONE;
	 * if some are left, it is MODIFY when their number equals the counter and ALL otherwise. For
	 * example, one link renamed from "A" to "B" leaves one entry and a counter of one, giving
	 * MODIFY.
	 */
	private LinkUpdateType hasLinksChanged() {
		
		int sourceChangeCount = 0;
		List<CachedLink> newList = createNewCachedLinks();
		LinkUpdateType changed = LinkUpdateType.NONE;
		if (cached && newList.size() == cache.size()) 
		{			
			List<CachedLink> cacheCopy = new ArrayList<CachedLink>(cache);
			for (int i = 0; i < newList.size(); i++) {
				CachedLink link = newList.get(i);
				boolean foundInCache = false;
				for (int j = 0; j < cacheCopy.size(); j++) {
					if (cacheCopy.get(j).isSame(link)) {
						cacheCopy.remove(j);
						foundInCache = true;
						break;
					}
					else if (cacheCopy.get(j).sourceNameChanged(link)){
						foundInCache = true;
						sourceChangeCount++;
					}
				}
				if (foundInCache == false) {
					changed = LinkUpdateType.ALL;		
				}
			}
			if (cacheCopy.size() != 0) {
				if (cacheCopy.size() == sourceChangeCount)
					changed = LinkUpdateType.MODIFY;
				else
					changed = LinkUpdateType.ALL;	
			}
		}		
		else {
			changed = LinkUpdateType.ALL;			
		}
		// The snapshot is replaced only on a change, and before any listener is called, so
		// listeners receive the new cache.
		if (changed != LinkUpdateType.NONE) {
			setNewCachedLinks(newList);
		}
		return changed;
	}
	
	
	public abstract List<ILink> getOutgoingLinks();
	
	protected IFetchPropertiesHelper fetchPropertiesHelper;
	
	public abstract void highlightLinkElement(ILink link);
	
	/**
	 * @return the linked source display name
	 */
	public abstract String getSourceName(final ILink link);

	/**
	 * @return the linked source image
	 */
	public abstract ImageDescriptor getSourceImageDescriptor(final ILink link);

	/**
	 * @return the URI of the embedded link's source
	 */
	public abstract URI getSourceURI(final ILink link);
	

	public void addLinksChangeListener(LinksChangeListener listener){
		listeners.add(listener);
	}
	
	public void removeLinksChangeListener(LinksChangeListener listener){
		listeners.remove(listener);
	}

	/**
	 * Releases what the helper holds when its editor closes; subclasses that listen to a model
	 * stop listening here.
	 */
	public void dispose() {
	}
	
	/**
	 * NONE notifies no one; MODIFY passes the freshly stored cache so listeners see the new source
	 * names.
	 */
	public void linksChanged(LinksChangeListener.LinkChangeEvent event){
		LinkUpdateType updateType = hasLinksChanged();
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
	
	private synchronized void setNewCachedLinks(List<CachedLink> newLinks) {
		cached = true;
		this.cache = newLinks;
	}

	
	public abstract ILink modifyLink(ILink link, Map<Object, Object> options);
	
	/**
	 * Same dispatch as the event variant, but calls the listener methods that take no event.
	 */
	public void linksChanged(){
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
	
	public boolean isSourceVisible()
	{
		return true;
	}

	public boolean hasPrefix(ILink link)
	{
		return false;
	}

	public String getPrefix(ILink link)
	{
		return null;
	}

	
	public abstract String getElementId(ILink link);

	public String getHighlightAllId(ILink link)
	{
		return getElementId(link);
	}

	/**
	 * @return the target uri associated with the link
	 **/
	public URI getResolvedURI(ILink link) {		
		// createURI with true encodes characters that are illegal in a URI and leaves existing
		// escapes intact.
		return URI.createURI(link.getHREF(), true);
	}
	
	public IWorkbenchPart getPart() {
		return this.part;
	}
	
	/**
	 * Bring up link modification for the supplied link and return an updated ILink object
	 * @param link
	 * @return - the new link
	 */
	public ILink defineLinkTarget(ILink link) {
		String relation = link.getRelation();
		// Links with relation "reqArtifact" go through ModifyRequirementAction and all others
		// through ModifyLinkAction; the action runs in this call, and the link it holds afterwards
		// is returned.
		if (relation != null && relation.equals("reqArtifact")) { //$NON-NLS-1$
			ModifyRequirementAction action = new ModifyRequirementAction(this, link);
			action.run();
			return action.getLink();
		}
		ModifyLinkAction action = new ModifyLinkAction(this, link);
		action.run();
		return action.getLink();
	}
	
}
