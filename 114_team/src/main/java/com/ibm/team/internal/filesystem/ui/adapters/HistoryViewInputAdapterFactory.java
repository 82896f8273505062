/*
 * Turns objects selected in the UI into inputs for the history view. A request for
 * IHistoryPageSource is answered first, with one shared page source. For any other adapter type,
 * getAdapter checks the object against a fixed list of types and the first match wins: baselines
 * and workspace components become configuration histories, while local changes, remote change
 * summaries, structural change nodes, file or link wrappers and conflicts become file or link
 * histories. Any other IAdaptable is adapted to an IShareable and handed to HistoryViewUtil.
 */
package com.ibm.team.internal.filesystem.ui.adapters;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.TempHelper;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.FileItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.SymbolicLinkItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.views.history.FilesystemHistoryPageSource;
import com.ibm.team.internal.filesystem.ui.views.history.HistoryViewUtil;
import com.ibm.team.internal.filesystem.ui.views.history.inputs.AbstractConfigurationHistoryViewInput;
import com.ibm.team.internal.filesystem.ui.views.history.inputs.AbstractVersionableHistoryViewInput;
import com.ibm.team.internal.filesystem.ui.views.history.inputs.BaselineConfigurationHistoryViewInput;
import com.ibm.team.internal.filesystem.ui.views.history.inputs.WorkspaceConfigurationHistoryViewInput;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesViewFileNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesViewSymbolicLinkNode;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.ui.internal.utils.EclipseAdapterFactory;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.StateId;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.team.ui.history.IHistoryPageSource;

@SuppressWarnings("restriction")
public class HistoryViewInputAdapterFactory extends EclipseAdapterFactory {
    /**
     * A single static instance, so every call and every factory instance returns the same page
     * source object.
     */
    private static FilesystemHistoryPageSource pageSource = new FilesystemHistoryPageSource();
    
	public Object getAdapter(Object adaptableObject, @SuppressWarnings("rawtypes") Class adapterType) {
	    // This check comes before any check on the object, so every object gives the shared page
	    // source for this type. For other adapter types, the branches below ignore adapterType.
	    if (adapterType == IHistoryPageSource.class) {
            return pageSource;
        }
	    if (adaptableObject instanceof BaselineWrapper) {
            final BaselineWrapper wrapper = (BaselineWrapper)adaptableObject;
            return new BaselineConfigurationHistoryViewInput(wrapper.getNamespace());
	    }
        
        // Only file and symbolic link targets go on; a folder target yields null.
        if (adaptableObject instanceof ILocalChange) {// for files and symbolic links only
            final ILocalChange lfc = (ILocalChange)adaptableObject;
            IVersionableHandle versionableHandle =  lfc.getTarget();
            if (!(versionableHandle instanceof IFileItemHandle || versionableHandle  instanceof ISymbolicLinkHandle)) {
                return null;
            }
            // The repository comes from the connection's origin when a connection exists.
            // Otherwise it is looked up later from the share's repository id.
            ITeamRepository repo = null;
            IContextHandle connection = lfc.getConnection();
            if (connection != null) {
                repo = (ITeamRepository)connection.getOrigin();
            }

            // get the shareable
            IShareable shareable = null;
            {
                	shareable = (IShareable)lfc.getShareable();
            }
            if (shareable == null) {
                return null;
            }
            // find the shared item via the shareable
            try {
                // A resource that was never shared has no share, so no history input is made for
                // it.
                IShare share = shareable.getShare(TempHelper.MONITOR);
                if (share == null) { return null; } // if the value has never been shared, return null (no history view for non-shared resources)
                ISharingDescriptor sd = share.getSharingDescriptor();
                // Fallback for changes with no connection: the sharing descriptor's repository id
                // is resolved to a repository. If that also fails, the method returns null.
                if (repo == null) {
                    repo = RepositoryUtils.getTeamRepositoryById(sd.getRepositoryId());
                }
                if (repo == null) {
                    return null;
                }
                // The state id is built from the remote handle and not from the local content, so
                // the history starts at the item's remote state.
                IVersionableHandle h = shareable.getRemote(TempHelper.MONITOR);
                if (h == null) { return null; } // we need a remote handle
                StateId state = new StateId(h);
                // The connection is read again here and may still be null when the repository came
                // from the sharing descriptor.
                ItemNamespace itemNamespace = ItemNamespace.getNamespace(repo, lfc.getConnection(), lfc.getComponent());
                // The wrapper's name is only the last segment of the local path.
                AbstractFileSystemItemWrapper itemWrapper = AbstractFileSystemItemWrapper.newWrapper(state, lfc.getPath()
                    .getName(), itemNamespace);
                return AbstractVersionableHistoryViewInput.newVersionableHistoryViewInput(itemWrapper);
            } catch (FileSystemException e) {
                // The FileSystemException goes to TempHelper.throwEx, and its result is thrown, so
                // this branch never returns normally.
                throw TempHelper.throwEx(e);
            }
        }

		AbstractFileSystemItemWrapper itemWrapper = null;

		// These types are adapted to FileItemWrapper first and then to SymbolicLinkItemWrapper. If
		// neither adapter gives a result, the object falls through to the later checks.
		if (adaptableObject instanceof IRemoteChangeSummary || adaptableObject instanceof StructuralChangesViewFileNode || adaptableObject instanceof StructuralChangesViewSymbolicLinkNode) {
			itemWrapper = (AbstractFileSystemItemWrapper)Adapters.getAdapter(adaptableObject, FileItemWrapper.class);
			if (itemWrapper == null) {
				itemWrapper = (AbstractFileSystemItemWrapper)Adapters.getAdapter(adaptableObject, SymbolicLinkItemWrapper.class);
			}
		}
		// An object that is already a file or link wrapper is used as it is.
		if (adaptableObject instanceof FileItemWrapper || adaptableObject instanceof SymbolicLinkItemWrapper) {
			itemWrapper = (AbstractFileSystemItemWrapper)adaptableObject;
		}

		if (itemWrapper != null) {
			return AbstractVersionableHistoryViewInput.newVersionableHistoryViewInput(itemWrapper);

		}

	    if (adaptableObject instanceof WorkspaceComponentWrapper) {
            final WorkspaceComponentWrapper wrapper = (WorkspaceComponentWrapper)adaptableObject;
            return new WorkspaceConfigurationHistoryViewInput(wrapper.getNamespace());
	    }

		// handle a component sync context
		if (adaptableObject instanceof IComponentSyncContext) {
            IComponentSyncContext context = (IComponentSyncContext)adaptableObject;
	        // The namespace comes from WrapperUtil. The configuration input is created with null
	        // as its second argument.
	        ItemNamespace localNamespace = WrapperUtil.getNamespaceFor(context);
	        return AbstractConfigurationHistoryViewInput.newConfigurationHistoryViewInput(localNamespace, null);
		}

		// handle a conflicted item
		if (adaptableObject instanceof IConflictItem) {
		    IConflictItem item = (IConflictItem)adaptableObject;
		    // The item's history uses the selected contributor state, or the proposed state when
		    // none is selected. Any state other than a file or link, including null, gives null.
		    IComponentSyncContext context = item.getOutgoingActivitySource().getModel();
		    IVersionableHandle state = item.getItemConflictReport().getSelectedContributorState();
			if (state == null) {
			    state = item.getItemConflictReport().getProposedContributorState();
			}
			if (!(state instanceof IFileItemHandle || state instanceof ISymbolicLinkHandle)) {
				return null;
			}
            // The namespace is the outgoing team place plus the context's component, and the name
            // comes from getName(true).
            AbstractFileSystemItemWrapper fileWrapper = AbstractFileSystemItemWrapper.newWrapper(new StateId(state),
			    item.getName(true) , WorkspaceNamespace.create(context.getOutgoingTeamPlace(), context.getComponent()));
			return AbstractVersionableHistoryViewInput.newVersionableHistoryViewInput(fileWrapper);
		}

		// Last resort for any other adaptable. The IShareable adapter may be null, and it is
		// passed to HistoryViewUtil.getInputFor as it is.
		if (adaptableObject instanceof IAdaptable) {
		    IAdaptable adaptable = (IAdaptable)adaptableObject;
		    return HistoryViewUtil.getInputFor((IShareable)adaptable.getAdapter(IShareable.class));
		}

		return null;
	}
}
