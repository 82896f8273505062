/*
 * Recognises, resolves, opens and builds hyperlinks for snapshots, which are baseline sets. Only
 * item-location URIs of the baseline-set type are handled. resolve finds the repository through
 * ChangeSetHyperlinkHandler's static helper and fetches the full snapshot. It then wraps the
 * snapshot with a workspace connection for its owner. open resolves each handled URI and schedules
 * a UI job per snapshot to open it in an editor. createHyperlink and links accept SnapshotWrapper
 * adapters as well as baseline-set objects.
 */
package com.ibm.team.filesystem.ui;

import com.ibm.team.filesystem.ui.views.SnapshotEditorInput;
import com.ibm.team.filesystem.ui.views.TeamPlacePart2;
import com.ibm.team.filesystem.ui.wrapper.SnapshotWrapper;
import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.foundation.rcp.core.hyperlinks.ContextProvider;
import com.ibm.team.foundation.rcp.core.hyperlinks.HyperlinkHandler;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;

import java.net.URI;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.progress.UIJob;

public class SnapshotHyperlinkHandler extends HyperlinkHandler {

	public IStatus open(List<URI> uris, ContextProvider provider, IProgressMonitor monitor) {
		for (URI uri : uris) {
			// URIs of other types are skipped, so a mixed list opens only the snapshots.
			if (!handles(uri)) {
				continue;
			}
			try {
				final SnapshotWrapper wrapper = (SnapshotWrapper) resolve(uri, provider, monitor);
				if (wrapper != null) {
					final IBaselineSet baselineSet = wrapper.getSnapshot();
					// Opening an editor needs the UI thread, so it is deferred to a UIJob; the job
					// is scheduled but not awaited, so OK can be returned before any editor opens.
					UIJob job = new UIJob(Messages.SnapshotHyperlinkHandler_OpeningSnapshotJobTitle) {
						public IStatus runInUIThread(IProgressMonitor monitor) {
							IWorkbenchPage page = JFaceUtils.getWorkbenchPage();
							if (page != null) {
								TeamPlacePart2.open(page, SnapshotEditorInput.newForEdit(baselineSet));
							}
							return Status.OK_STATUS;
						}
					};
					job.schedule();
				}
			} catch (CoreException e) {
				// The first resolution failure stops the loop and returns its status, while jobs
				// already scheduled for earlier URIs still run.
				return e.getStatus();
			}
		}
		return Status.OK_STATUS;
	}

	public boolean handles(URI uri) {
		try {
			Location l = Location.location(uri);
			// Only the baseline-set item type is accepted, and unparsable URIs fall into the catch
			// below.
			if (l.getItemType() != IBaselineSet.ITEM_TYPE) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			//The parameter is not a valid uri
			return false;
		}
	}

	public boolean links(Object object) {
		SnapshotWrapper baselineSet = (SnapshotWrapper) Adapters.getAdapter(object, SnapshotWrapper.class);
		if (baselineSet != null) {
			return true;
		}

		if (object instanceof IBaselineSet) {
			return true;
		}
		return super.links(object);
	}
	
	public URIReference createHyperlink(Object object, IProgressMonitor monitor) {
		try {
			// Objects that are neither wrappers nor baseline-set handles are passed to the
			// superclass.
			IBaselineSetHandle bs = getBaselineSet(object);
			if (bs == null)
				return super.createHyperlink(object, monitor);
			ITeamRepository repo = (ITeamRepository) bs.getOrigin();
			Location location = Location.itemLocation(bs, repo.getRepositoryURI());
			// The link's address comes from the handle alone, but its name and comment need the
			// complete item, so a fetch is made; any repository error gives null.
			IBaselineSet bsItem = (IBaselineSet) repo.itemManager().fetchCompleteItem(bs, IItemManager.DEFAULT, monitor);
			return new URIReference(bsItem.getName(), bsItem.getComment(), location.toAbsoluteUri());
		} catch (TeamRepositoryException e) {
			return null;
		}
	}
	
	public boolean resolves(URI uri) {
		return handles(uri);
	}

	public Object resolve(URI uri, ContextProvider provider, IProgressMonitor monitor) throws CoreException {
		try {
			Location l = Location.location(uri);
			if (!handles(uri)) {
				return null;
			}
			ITeamRepository server = ChangeSetHyperlinkHandler.resolveTeamRepository(l, monitor);
			IItemManager client = server.itemManager();

			IBaselineSet item = (IBaselineSet) client.fetchCompleteItem(l, IItemManager.DEFAULT, monitor);
			
			//Need a WorkspaceConnection
			IWorkspaceConnection ws = SCMPlatform.getWorkspaceManager(server).getWorkspaceConnection(item.getOwner(), monitor);
			
			return new SnapshotWrapper(ws, item);

		} catch (TeamRepositoryException e) {
			// Repository failures are rethrown as a CoreException that names the URI.
			throw new CoreException(StatusUtil.newStatus(this, NLS.bind(Messages.SnapshotHyperlinkHandler_UnableToResolveUriError, uri, new Object[0]), e));
		}
	}
	
	protected IBaselineSetHandle getBaselineSet(Object object) {
		// A wrapper adapter is tried first, then a plain handle; anything else yields null.
		SnapshotWrapper baselineSet = (SnapshotWrapper) Adapters.getAdapter(object, SnapshotWrapper.class);
		if (baselineSet != null) {
			return baselineSet.getSnapshot();
		}
		if (object instanceof IBaselineSetHandle) {
			return (IBaselineSetHandle) object;
		}
		return null;
	}
	
}
