/*
 * Lets the hyperlink framework recognize, resolve, open and create links to repository workspaces
 * and streams. handles and resolves accept a URI only when it parses as a Location whose item type
 * is the workspace type, while guessItemType also recognizes the two browse actions by plain
 * substring. getWrapper is the shared path for open and resolve: it finds the repository, fetches
 * the complete workspace item and wraps it, and open then shows that wrapper in an editor from a
 * UI job. createHyperlink goes the other way, turning a wrapper or workspace handle into a URI
 * reference when its repository is logged in.
 */
package com.ibm.team.filesystem.ui;

import com.ibm.team.filesystem.ui.views.TeamPlaceEditorInput;
import com.ibm.team.filesystem.ui.views.TeamPlacePart2;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.foundation.rcp.core.hyperlinks.ContextProvider;
import com.ibm.team.foundation.rcp.core.hyperlinks.HyperlinkHandler;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.scm.client.internal.ClientProviderFactory;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.links.WorkspaceLocationFactory;

import java.net.URI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.progress.UIJob;

/**
 * Handles Stream and Workspace Hyperlinks, i.e. locations whose item type is
 * a workspace, such as links with the actions com.ibm.team.scm.browseStream
 * or com.ibm.team.scm.browseWorkspace.
 */
public class WorkspaceAndStreamHyperlinkHandler extends HyperlinkHandler {

	@Override
	public boolean handles(URI uri) {
		// Any exception from parsing the URI or reading its item type means this handler does not
		// take the URI, so false is returned instead of propagating the error.
		try {
			Location loc = Location.location(uri);
			IItemType itemType = loc.getItemType();
			if (itemType != null && itemType == IWorkspace.ITEM_TYPE) {
				return true;
			}
		} catch (Exception e) {
			// not a location this handler can parse
		}
		return false;
	}

	@Override
	public void open(URI uri, ContextProvider context) {
		try {
			// getWrapper runs on the calling thread and may contact the repository; a null result
			// means the not-found error was already logged and shown, so no job is scheduled.
			final AbstractPlaceWrapper place = getWrapper(uri);
			if (place != null) {
				// Opening an editor touches workbench pages, so that step is deferred to a UIJob,
				// which runs on the UI thread.
				UIJob openJob = new UIJob(Messages.WorkspaceAndStreamHyperlinkHandler_OpeningJobName) {
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						IWorkbenchPage page = JFaceUtils.getWorkbenchPage();
						// If no workbench page is available, the job finishes with OK without
						// opening anything.
						if (page != null) {
							TeamPlaceEditorInput editorInput = TeamPlaceEditorInput.newForEdit(place);
							TeamPlacePart2.open(page, editorInput);
						}
						return Status.OK_STATUS;
					}
				};
				// Marks the job as user-initiated, so its progress is shown to the user.
				openJob.setUser(true);
				openJob.schedule();
			}
		} catch (TeamRepositoryException e) {
			// The failing URI is appended to the message, which is both logged and shown in an
			// error dialog.
			String msg = Messages.WorkspaceAndStreamHyperlinkHandler_ErrorOpeningWorkspaceLinkError + uri.toString();
			StatusUtil.log(this, msg, e);
			JFaceUtils.showError(Messages.WorkspaceAndStreamHyperlinkHandler_OpenWorkspaceErrorTitle, msg, e);
		}
	}

	/**
	 * Resolves the location's repository, fetches the full workspace item and wraps it. Returns
	 * null after reporting when the item does not exist, and throws TeamRepositoryException when
	 * the lookup fails or when the fetched item or its origin is null.
	 */
	protected AbstractPlaceWrapper getWrapper(URI uri) throws TeamRepositoryException {
		Location loc = Location.location(uri);
		ITeamRepository repo = AbstractDeliveryHyperlinkHandler.resolveTeamRepository(loc, null);
		IWorkspace workspace = null;
		try {
			workspace = (IWorkspace) repo.itemManager().fetchCompleteItem(loc, 0, null);
		} catch (ItemNotFoundException e) {
			String msg = Messages.WorkspaceAndStreamHyperlinkHandler_DoesNotExistMessage;
			StatusUtil.log(this, msg, e);
			JFaceUtils.showError(Messages.WorkspaceAndStreamHyperlinkHandler_DoesNotExistTitle, msg, e);
			return null;
		}
		// A workspace with no origin repository is treated the same as an unresolvable URI.
		if (workspace != null && workspace.getOrigin() != null) {
			return AbstractPlaceWrapper.newWrapper(workspace);
		} else {
			throw new TeamRepositoryException(Messages.WorkspaceAndStreamHyperlinkHandler_CannotResolveUri);
		}
	}

	@Override
	public URIReference createHyperlink(Object object, IProgressMonitor monitor) {
		// A wrapper is reduced to its workspace so both accepted inputs take the same path below.
		if (object instanceof AbstractPlaceWrapper) {
			object = ((AbstractPlaceWrapper) object).getWorkspace();
		}
		if (object instanceof IWorkspaceHandle) {
			try {
				IWorkspaceHandle handle = (IWorkspaceHandle) object;
				// When the repository is not logged in, null is returned directly without falling
				// back to the superclass.
				if (!((ITeamRepository) handle.getOrigin()).loggedIn())
					return null;

				IReference ref = WorkspaceLocationFactory.createWorkspaceURI(new ClientProviderFactory(
						(ITeamRepository) handle.getOrigin()).getItemProvider(), handle, monitor);
				return new URIReference(ref.getComment(), "", ref.createURI()); //$NON-NLS-1$
			} catch (IllegalStateException e) {
				// Failures are logged and control falls through to super.createHyperlink instead
				// of returning null.
				StatusUtil.log(this, e);
			} catch (TeamRepositoryException e) {
				StatusUtil.log(this, e);
			}
		}
		return super.createHyperlink(object, monitor);
	}

	@Override
	public Object resolve(URI uri, ContextProvider provider, IProgressMonitor monitor) throws CoreException {
		try {
			return getWrapper(uri);
		} catch (TeamRepositoryException e) {
			// Resolution errors become a null result rather than an exception; the not-found case
			// may still have shown an error dialog from getWrapper.
			return null;
		}
	}

	@Override
	public boolean resolves(URI uri) {
		// Resolves exactly the URIs that handles accepts.
		return handles(uri);
	}

	@Override
	public boolean links(Object object) {
		if (object instanceof AbstractPlaceWrapper)
			return true;
		if (object instanceof IWorkspaceHandle)
			return true;
		return super.links(object);
	}

	@Override
	public IItemType guessItemType(URI uri) {
		String uriString = uri.toString();
		// Works on the raw string, so a URI can be classified without parsing a Location; for
		// example, any URI containing "#action=com.ibm.team.scm.browseStream" gets the workspace
		// item type, the same type used for browseWorkspace.
		if (uriString.contains("#action=com.ibm.team.scm.browseStream")) { //$NON-NLS-1$
			return IWorkspace.ITEM_TYPE;
		}
		if (uriString.contains("#action=com.ibm.team.scm.browseWorkspace")) { //$NON-NLS-1$
			return IWorkspace.ITEM_TYPE;
		}
		return super.guessItemType(uri);
	}
}
