/*
 * Resolves delivery-event hyperlink URIs into repository items and hands them to a subclass to
 * display. open converts the URIs to Location objects. doOpen parses them into a DeliveryLinkData
 * under a progress monitor and maps failures to statuses. The subclass's open(DeliveryLinkData,
 * IProgressMonitor) then shows the result. Parsing resolves the repository from a location's repo
 * URI, fetches the items, reads an optional workspace query parameter and marks the data as a
 * delivery event when the delivery category parameter is present. The two static helpers schedule
 * UI jobs that open change views, either for a list of change sets or between two baselines.
 */
package com.ibm.team.filesystem.ui;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.internal.calm.OslcLinkUtil;
import com.ibm.team.filesystem.client.internal.snapshot.BaselineId;
import com.ibm.team.foundation.rcp.core.hyperlinks.ContextProvider;
import com.ibm.team.foundation.rcp.core.hyperlinks.HyperlinkHandler;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.ce.ChangeSummaryView;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.ChangeSetInput;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.ChangesViewConverter;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.ITeamRepositoryService;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.progress.UIJob;

@SuppressWarnings("restriction")
abstract public class AbstractDeliveryHyperlinkHandler extends HyperlinkHandler {

	/**
	 * Opens the Change Summary view so the user can view the merge results from
	 * a Delivery Event
	 * @param changeSets
	 */
	public static void openChangesView(final List<IChangeSetHandle> changeSets) {
		// The view must be opened on the UI thread, so the work is wrapped in a UIJob that is only
		// scheduled here; the method returns before the view appears.
		UIJob job = new UIJob(Messages.AbstractDeliveryHyperlinkHandler_OpeningChangeSummaryJobName) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				IWorkbenchPage page = JFaceUtils.getWorkbenchPage();
				// Without an active workbench page nothing is opened, yet the job still reports
				// OK.
				if (page != null) {
					ChangeSummaryView.open(new ChangeSetInput(changeSets).getOutgoing(), changeSets);
				}
				return Status.OK_STATUS;
			}			
		};
		job.schedule();
		
	}
	/**
	 * Opens the Change explorer view so the user can view the merge results from
	 * a Delivery Event
	 * @param repo
	 * @param baseline1
	 * @param baseline2
	 */
	public static void openChangesView(final ITeamRepository repo, final IBaselineHandle baseline1, final IBaselineHandle baseline2) {
		UIJob job = new UIJob(Messages.AbstractDeliveryHyperlinkHandler_OpeningChangeExplorerJobName) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				IWorkbenchPage page = JFaceUtils.getWorkbenchPage();
				if (page != null) {
					// Both baselines are wrapped with the same repository, so they must belong to
					// repo; the comparison is shown in a page context built from the active
					// window's shell.
					ChangesViewConverter.compare(UIContext.createPageContext(page.getWorkbenchWindow().getShell(), page), BaselineId.create(repo, baseline1), BaselineId.create(repo, baseline2));
				}
				return Status.OK_STATUS;
			}			
		};
		job.schedule();
		
	}

	/**
	 * Any exception while building the Location, for example from a malformed URI, or from the
	 * subclass check is turned into false instead of propagating.
	 */
	public boolean handles(URI uri) {
		try {
			Location location = Location.location(uri);
			return handles(location);
		} catch (Exception e) {
			return false;
		}
	}

	public abstract boolean handles(Location uri);

	/**
	 * A URI is resolvable exactly when handles(URI) accepts it.
	 */
	public boolean resolves(URI location) {
		return handles(location);
	}

	public IStatus open2(URI location, ContextProvider context,
			IProgressMonitor monitor) {
		// The single-URI entry point reuses the list path with a one-element list.
		return open(Collections.singletonList(location), context, monitor);
	}

	public IStatus open(List<URI> locations, ContextProvider context,
			IProgressMonitor monitor) {
		try {
			// Each URI becomes a Location in the same order; the first one later decides whether
			// the whole list is handled and which repository is used.
			List<Location> ls = new ArrayList<Location>(locations.size());
			for (URI uri : locations) {
				ls.add(Location.location(uri));
			}
			return doOpen(ls, context, monitor);
		} catch (NotLoggedInException e) {
			return Status.OK_STATUS;
		} catch (ConnectionException e) {
			return Status.OK_STATUS;
		} catch (TeamRepositoryException e) {
			return StatusUtil
					.newStatus(this, Messages.AbstractDeliveryHyperlinkHandler_ErrorOpeningChangeSetReferences, e);
		}
	}
	/**
	 * Opens a delivery  event.
	 * @param locations the locations of the delivered items
	 * @param context
	 * @param monitor
	 * @return the status of the operation
	 */
	public IStatus doOpen(List<Location> locations, ContextProvider context,	IProgressMonitor monitor) {
		try {
			// Parsing consumes one of the two work units allotted here.
			SubMonitor progress = SubMonitor.convert(monitor, 2);
			DeliveryLinkData data = parse(locations, progress.newChild(1));
			// A cancel during parsing ends with OK rather than an error.
			if (progress.isCanceled())
				return Status.OK_STATUS;
			// Null means the first location was not handled, or none of the locations could be
			// converted to an item handle, or none of the items could be fetched.
			if (data == null)
				return StatusUtil
						.newStatus(this, Messages.AbstractDeliveryHyperlinkHandler_ERROR_CHANGESET_NOTACCESSIBLE); 
			open(data, monitor);
			return Status.OK_STATUS;
		} catch (NotLoggedInException e) {
			return Status.OK_STATUS;
		} catch (ConnectionException e) {
			return Status.OK_STATUS;
		} catch (FileSystemStatusException e) {
			// A FileSystemStatusException already carries a status, which is returned as is.
			return e.getStatus();
		} catch (TeamRepositoryException e) {
			return StatusUtil
					.newStatus(this, Messages.AbstractDeliveryHyperlinkHandler_ErrorOpeningChangeSetReferences,
							e);
		}
	}

	protected abstract void open(DeliveryLinkData data, IProgressMonitor monitor)
	throws TeamRepositoryException;

	/**
	 * Returns null when the subclass does not handle the location. Otherwise it fetches the full
	 * item at that location from its repository, and fails with a FileSystemException naming the
	 * URI when the fetch yields null.
	 */
	public DeliveryLinkData parse(Location location, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException
	{
		if (!handles(location))
			return null;
		
		ITeamRepository server = resolveTeamRepository(location, monitor);
		IItemManager itemManager = server.itemManager();
		IItem item = itemManager.fetchCompleteItem(location, 0, monitor);
		//TODO: give more details
		if (item == null)
			throw new FileSystemException(NLS.bind(Messages.AbstractDeliveryHyperlinkHandler_ErrorChangeSetNotAccessableWithLocation, location.toAbsoluteUri()));
		
		IWorkspace workspace = extractWorkspace(location, monitor);		
		// The delivery flag depends only on whether the delivery-category key is present in the
		// query, not on its value.
		String deliveryEvent = getQueryParam(location, "com.ibm.team.scm.eventCategory.delivery"); //$NON-NLS-1$
		return new DeliveryLinkData(server, location, item, workspace, deliveryEvent != null);
	}
	/**
	 * Fetches the workspace named by the location's workspace query parameter.
	 * @param location
	 * @param monitor
	 * @return the workspace, or null if there is none or it cannot be fetched
	 * @throws TeamRepositoryException
	 */
	private IWorkspace extractWorkspace(Location location, IProgressMonitor monitor) throws TeamRepositoryException
	{
		ITeamRepository server = resolveTeamRepository(location, monitor);
		IItemManager itemManager = server.itemManager();
		IWorkspace workspace = null;
		// The query key is the workspace item type's name and its value is parsed as a UUID; a
		// missing key leaves the result null.
		String workspaceUUIDString = getQueryParam(location, IWorkspace.ITEM_TYPE.getName());
		if (workspaceUUIDString != null) {
			UUID workspaceUUID = UUID.valueOf(workspaceUUIDString);
			// Any failure while fetching the workspace, not just a missing item, is treated as no
			// workspace, so parsing can continue without it.
			try {
				IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(workspaceUUID, null);
				workspace = (IWorkspace)itemManager.fetchCompleteItem(workspaceHandle, 1, monitor);
			} catch (ItemNotFoundException e) {
				workspace = null;
			} catch (Exception e) {
				workspace = null;
			}
		}
		return workspace;
	}	
	/**
	 * Only the first location is checked with handles(), so the list must hold at least one
	 * location and is accepted or rejected as a whole.
	 */
	public DeliveryLinkData parse(List<Location> locations, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException
	{
		if (!handles(locations.get(0)))
			return null;
		List<IItemHandle> handles = new ArrayList<IItemHandle>(locations.size());
		List<Location>  newLocations =  new ArrayList<Location>(locations.size());
		for (Location location : locations) {
			// A location without an item handle is converted to the legacy resource URI form. It
			// is dropped silently if the conversion fails or the converted location still has no
			// handle.
			if (location.getItemHandle() == null) {
				URI origUri = location.toAbsoluteUri();
				URI newURI = null;
				try {
					newURI = OslcLinkUtil.convertToLegacyResourceUri(origUri);	
				} catch (URISyntaxException e) {}
				
				if (newURI != null) {
					Location l = Location.location(newURI);
					if (l != null) {
						IItemHandle handle = l.getItemHandle();
						if (handle != null) {
							newLocations.add(l);
							handles.add(handle);
						}
					}
				}
				// otherwise - we couldn't convert the uri
			} else {
				handles.add(location.getItemHandle());
				newLocations.add(location);
			}
		}
		// Nothing usable survived the conversion.
		if (newLocations.isEmpty())
			return null;
		
		Location firstLocation = newLocations.get(0);
		// The repository comes from the first surviving location, and all handles are fetched from
		// it in one call.
		ITeamRepository server = resolveTeamRepository(firstLocation, monitor);
		IItemManager itemManager = server.itemManager();
		List<IItem> items = itemManager.fetchCompleteItems(handles, 0, monitor);
		
		List<IItem> itemsForData = new ArrayList<IItem>();
		List<Location> locationsForData = new ArrayList<Location>();
		// Items are paired with locations by index, so newLocations and handles must stay in the
		// same order; null entries are skipped together with their location. For example, if the
		// fetch returns [a, null, c], the data gets items a and c with the first and third
		// locations.
		for (int i = 0; i < items.size(); i++) {
			IItem item = items.get(i);
			if (item != null) {
				itemsForData.add(item);
				locationsForData.add(newLocations.get(i));
			}
		}
		if (itemsForData.size() == 0)
			return null;
		
		// The workspace and the delivery flag are read from the first surviving location only.
		IWorkspace workspace = extractWorkspace(firstLocation, monitor);		
		String deliveryEvent = getQueryParam(firstLocation, "com.ibm.team.scm.eventCategory.delivery"); //$NON-NLS-1$
		return new DeliveryLinkData(server, locationsForData, itemsForData, workspace, deliveryEvent != null);
	}	
	/**
	 * Returns null when the location carries no repository URI; otherwise it asks the platform
	 * repository service for the repository at that URI.
	 */
	public static ITeamRepository resolveTeamRepository(Location loc, IProgressMonitor monitor) throws TeamRepositoryException {
		if (loc == null) {
			throw new IllegalArgumentException("location must not be null"); //$NON-NLS-1$
		}
		if (loc.getRepoUri() == null) {
			return null;
		}
		ITeamRepositoryService service = TeamPlatform.getTeamRepositoryService();
		return service.getTeamRepository(loc.getRepoUri(), monitor);
	}

	/**
	 * Returns the first value when the key appears more than once, and null when there are no
	 * query parameters or the key is absent.
	 */
	public String getQueryParam(Location location, String key) {
		if (location.hasQueryParms()) {
			Map<String, String[]> queryParams = location.getQueryParms();
			String[] values = queryParams.get(key);
			if (values != null)
				return values[0];
		}
		return null;
	}

}
