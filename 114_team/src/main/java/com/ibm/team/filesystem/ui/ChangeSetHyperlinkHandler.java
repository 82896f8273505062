/*
 * Recognises, resolves, opens and builds hyperlinks for change sets. It accepts plain item
 * locations, and it also accepts other URIs that OslcLinkUtil can turn into a legacy form.
 * handles(URI) and resolve both try that legacy conversion before parsing a Location, and resolve
 * then passes it to the inherited parse. open takes the items of a DeliveryLinkData and splits
 * them into active change sets, which are fetched again, and inactive ones, which are used as they
 * are. For a delivery event in a workspace it can widen the inactive list to the related history
 * entries, and it then shows everything with openChangesView. createHyperlink and links unwrap
 * remote activities, wrapper adapters and item references down to a change-set handle before
 * deciding.
 */
package com.ibm.team.filesystem.ui;

import com.ibm.team.filesystem.client.internal.calm.OslcLinkUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.foundation.client.internal.util.ClientURIUtils;
import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.foundation.rcp.core.hyperlinks.ContextProvider;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.ClientProviderFactory;
import com.ibm.team.scm.common.IChangeHistoryEntryChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ChangeSetHyperlinkHandler extends AbstractDeliveryHyperlinkHandler {

	public boolean handles(URI uri) {
		try {
			// Location.location may throw on a URI it cannot parse, and the catch below turns any
			// such exception into false.
			Location l = Location.location(uri);
			// A null item type means the URI is not a plain item location, so it is parsed again
			// in its legacy web form.
			if (l.getItemType() == null) {
				URI legacyURI = OslcLinkUtil.convertToLegacyWebUrl(uri);
				l = Location.location(legacyURI);				
			}
			
			// Both tests must pass: the location must be a change set, and a team repository must
			// be found for the original URI, not the converted one.
			return (handles(l) && ClientURIUtils.findTeamRepository(uri) != null);  	
		} catch (Exception ex) {
			//The parameter is not a valid uri
			return false;
		}
	}

	public boolean handles(Location location) {
		// With a known item type only the change-set type matches; without one, the location is
		// accepted whenever it converts to a non-null legacy resource URI.
		IItemType itemType = location.getItemType();
		if (itemType != null) {
			if (itemType == IChangeSet.ITEM_TYPE) {
				return true;
			}
			return false;
		}

		try {
			// toAbsoluteUri can throw IllegalStateException, which is treated as no match, just
			// like a syntax error in the conversion.
			URI absoluteUri = location.toAbsoluteUri();
			URI wsUri = OslcLinkUtil.convertToLegacyResourceUri(absoluteUri);
			
			if (wsUri != null) {
				return true;
			}
		} catch (IllegalStateException e) {
			return false;
		} catch (URISyntaxException e) {
			return false;
		}
		
		return false;
	}

	protected void open(DeliveryLinkData data, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, Messages.ChangeSetHyperlinkHandler_openChangeSetProgress, 10);
		
		// changeSets collects inactive change sets, used as already fetched; toRefresh collects
		// active ones, which are fetched again from the repository below.
		List<IChangeSet> changeSets = new ArrayList<IChangeSet>();
		List<IChangeSetHandle> toRefresh = new ArrayList<IChangeSetHandle>();
		
		//IChangeSet is subtype of IChangeSetHandle so we can cast
		IWorkspace workspace = data.getWorkspace();
		// The first change set among the items anchors the related-history lookup for delivery
		// events.
		IChangeSet changeSet = null;
		ITeamRepository repo = data.getRepository();
		
		Iterator<IItem> it = data.getItems().iterator();
		while (it.hasNext()) {
			IItem item = it.next();
			// Null items and items of any other type are skipped.
			if (item != null && (item instanceof IChangeSet)) {
				IChangeSet csHandle = (IChangeSet)item;
				
				if (changeSet == null) {
					changeSet = csHandle;
				}
				
				if (csHandle.isActive()) {
					toRefresh.add((IChangeSetHandle)item);
				} else {
					changeSets.add(csHandle);
				}
			}
		}
		

		// Expanding to related entries needs a workspace connection, so without a workspace only
		// the given items are shown.
		if (workspace != null) {
			IWorkspaceConnection ws = SCMPlatform.getWorkspaceManager(repo).getWorkspaceConnection(workspace, progress.newChild(2));
			if (data.isDeliverEvent()) {
				// Change history is kept per component, so it is taken from the component of the
				// first change set.
				IChangeHistory history = ws.changeHistory(changeSet.getComponent());
				//lets see if the one we're openning has child events
				List relatedChanges = history.getRelatedEntries(changeSet, progress.newChild(4));
				// The gathered inactive sets are replaced only when history reports more entries
				// than were gathered; for example, 5 related entries against 2 items replace the 2
				// with the 5 fetched sets, while the active sets in toRefresh are still added
				// later.
				if (relatedChanges.size() > changeSets.size()) {
					changeSets.clear();
					List<IChangeSetHandle> toFetch = new ArrayList<IChangeSetHandle>();
					for (Object changeHistoryEntryChange : relatedChanges) {
						toFetch.add(((IChangeHistoryEntryChange)changeHistoryEntryChange).changeSet());
					}
					
					//Now we need to resolve all the remotes
					List<IChangeSetHandle> items = repo.itemManager().fetchCompleteItems(toFetch, IItemManager.DEFAULT, progress.newChild(4));
					for (Object object : items) {
						changeSets.add((IChangeSet)object);
					}
				}
			}
		}
		
		
		// The final list puts the inactive or related sets first, followed by the refetched active
		// ones.
		List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>(changeSets.size());
		changeSetHandles.addAll(changeSets);
		if (toRefresh.size() > 0) {
			// REFRESH asks the item manager for a fresh copy rather than a cached one, since an
			// active change set can still change.
			List<IChangeSetHandle> items = repo.itemManager().fetchCompleteItems(toRefresh, IItemManager.REFRESH, progress.newChild(4));
			changeSetHandles.addAll(items);
		}

		openChangesView(changeSetHandles);
	}

	public URIReference createHyperlink(Object object, IProgressMonitor monitor) {
		// Remote activities are reduced to their change-set handle, then wrapper adapters and item
		// references are unwrapped, so every accepted form reaches the handle test below.
		if (object instanceof IRemoteActivity) {
			object = ((IRemoteActivity)object).getChangeSetHandle();
		}
		
		ChangeSetWrapper csw = (ChangeSetWrapper) Adapters.getAdapter(object, ChangeSetWrapper.class);
		IReference reference = null;
		if (csw != null) {
			object = csw.getChangeSet();
		}
		if (object instanceof IItemReference) {
			IItemReference itemReference = (IItemReference) object;
			object = itemReference.getReferencedItem();
		}
		if (object instanceof IChangeSetHandle) {
			IChangeSetHandle set = (IChangeSetHandle) object;
			try {
				// The origin is the repository the handle came from; a handle without one falls
				// through to the superclass.
				ITeamRepository origin = (ITeamRepository) set.getOrigin();
				if (origin != null) {
					ClientProviderFactory client = new ClientProviderFactory(origin);
					reference = ChangeSetLocationFactory.createChangeSetURIReference(client.getItemProvider(), set, null, false, monitor);
					// The reference's comment serves as both the link's name and its comment.
					return new URIReference(reference.getComment(), reference.getComment(), reference.createURI());
				}
			} catch (NotLoggedInException e) {
				// Not-logged-in and connection failures give null without logging; any other
				// repository error is logged and falls through to the superclass.
				return null;
			} catch (ConnectionException e) {
				return null;
			} catch (TeamRepositoryException e) {
				StatusUtil.log(this, "Error generating hyperlink for " + object.toString(), e); //$NON-NLS-1$
			}
		}

		return super.createHyperlink(object, monitor);
    }
	
	public Object resolve(URI uri, ContextProvider provider, IProgressMonitor monitor) throws CoreException {
		//OSLC uris are converted to their legacy form
		try {
			// If the URI cannot be converted because of a syntax error, it is parsed in its
			// original form.
			URI wsUri = OslcLinkUtil.convertToLegacyResourceUri(uri);
			if (wsUri != null) {
				uri = wsUri;
			}
		} catch (URISyntaxException e) {
			// do nothing and continue
		}
		
		try {
			DeliveryLinkData data = parse(Location.location(uri), monitor);
			// A null parse result means nothing could be resolved, and null is returned.
			if (data == null) {
				return null;
			}
			return data.getItem();
		} catch (TeamRepositoryException e) {
			return new CoreException(StatusUtil.newStatus(this, NLS.bind(Messages.ChangeSetHyperlinkHandler_UnableToResolveUriError, uri, new Object[0]), e));
		}
	}
	
	public boolean links(Object object) {
		// A wrapper adapter or a raw change-set handle counts as a link; an item reference counts
		// only if it points at a change set, and otherwise returns false without consulting the
		// superclass.
		ChangeSetWrapper csw = (ChangeSetWrapper) Adapters.getAdapter(object, ChangeSetWrapper.class);
		if (csw != null) {
			return true;
		}
		if (object instanceof IItemReference) {
			IItemReference itemReference = (IItemReference) object;
			return itemReference.getReferencedItem() instanceof IChangeSetHandle;
		}
		if (object instanceof IChangeSetHandle) {
			return true;
		}
		return super.links(object);
	}
	public IItemType guessItemType(URI uri) {
		return super.guessItemType(uri);
	}
}
