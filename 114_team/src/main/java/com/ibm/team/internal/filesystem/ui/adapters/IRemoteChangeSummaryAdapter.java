/*
 * Adapts a remote change summary either to a file system item wrapper or to an AnnotateInput,
 * depending on the requested type. For wrappers, the state comes from the change's after state, or
 * a deleted marker when there is none. The namespace comes from the activity source's workspace
 * or, failing that, its baseline. For AnnotateInput, a connection is picked by the direction of
 * the activity source. Every other request returns null.
 */
package com.ibm.team.internal.filesystem.ui.adapters;

import com.ibm.team.filesystem.client.internal.namespace.BaselineNamespace;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ISuspendedRemoteChangeSummary;
import com.ibm.team.filesystem.ui.changes.AnnotateInput;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.FileItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.FolderItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.SymbolicLinkItemWrapper;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.ui.internal.utils.EclipseAdapterFactory;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.util.StateId;

import org.eclipse.core.runtime.Path;

/**
 * This class looks at IRemoteChangeSummary objects (which contain a baseline and an activity (outgoing
 * change set in an outgoing baseline or an incoming change set in an incoming baseline) to find a corresponding file.
 *
 */
public class IRemoteChangeSummaryAdapter extends EclipseAdapterFactory {

	public Object getAdapter(Object adaptableObject, @SuppressWarnings("rawtypes") Class adapterType) {
        // handle IRemoteChangeSummary's
		IRemoteChangeSummary summary = (IRemoteChangeSummary)adaptableObject;
        IVersionableHandle versionableHandle = summary.getChangeSummary().item();
        StateId state;
        // A file handle matches only a request for exactly FileItemWrapper. A folder matches any
        // supertype of FolderItemWrapper, and a symbolic link matches SymbolicLinkItemWrapper or
        // any of its supertypes. For example, a file requested as AbstractFileSystemItemWrapper
        // matches no clause.
        if ((adapterType == FileItemWrapper.class && versionableHandle instanceof IFileItemHandle) ||
         	(adapterType == SymbolicLinkItemWrapper.class && versionableHandle instanceof ISymbolicLinkHandle) ||
        	(adapterType.isAssignableFrom(FolderItemWrapper.class) && versionableHandle instanceof IFolderHandle) ||
        	(adapterType.isAssignableFrom(SymbolicLinkItemWrapper.class) && versionableHandle instanceof ISymbolicLinkHandle)){
        	
         	// When the change has no after state, such as a deleted file, a state id is built from
         	// the item's type and id and marked STATE_DELETED.
         	if (summary.getChangeSummary().afterState() != null){
	    		state = new StateId(summary.getChangeSummary().afterState());
	    	}
	    	else{
	    		state = new StateId(versionableHandle.getItemType(), versionableHandle.getItemId(), StateId.STATE_DELETED);
	    	}
        	
            IWorkspace workspace = summary.getActivity().getActivitySource().getWorkspace();
		    IBaseline baseline = null;
		    // The baseline is read only when there is no workspace, so a workspace always wins.
		    // With neither, no wrapper is made.
		    if (workspace == null) {
		        baseline = summary.getActivity().getActivitySource().getBaseline();
		    }
		    ItemNamespace ns;
		    ITeamRepository repo = summary.getActivity().getActivitySource().getModel().localTeamRepository();
		    if (baseline == null) {
		        if (workspace == null) {
		            return null;
		        }
		        // The workspace namespace is scoped to the component of the activity's change set.
		        ns = WorkspaceNamespace.create(repo, workspace,
		            summary.getActivity().getChangeSet().getComponent());
		    } else {
		        ns = BaselineNamespace.create(repo, baseline);
		    }
            // The name given to the wrapper is the whole after path.
            return AbstractFileSystemItemWrapper.newWrapper(state, summary.getAfterPath() , ns);
        } else if (adapterType == AnnotateInput.class) {
            // Suspended summaries never give an annotate input.
            if (adaptableObject instanceof ISuspendedRemoteChangeSummary) {
                return null;
            }
            // Only a change whose after state is a file yields an input. Deleted items and folders
            // return null.
            if (summary.getChangeSummary().afterState() instanceof IFileItemHandle) {
                IConnection connection;
                // Incoming activity prefers the cached incoming connection and uses the outgoing
                // connection when that cache is null. Outgoing activity always uses the outgoing
                // connection.
                if (summary.getActivity().getActivitySource() instanceof IIncomingActivitySource) {
                    connection = summary.getActivity().getActivitySource().getModel().getIncomingConnection().getCachedConnection();
                    if (connection == null) {
                        connection = summary.getActivity().getActivitySource().getModel().getOutgoingConnection();
                    }
                } else {
                    connection = summary.getActivity().getActivitySource().getModel().getOutgoingConnection();
                }

                // The path passed in is the after path, parsed as an operating system path.
                return new AnnotateInput(connection, summary.getActivity().getChangeSet(),
                    summary.getActivity().getChangeSet().getComponent(), (IFileItemHandle)summary.getChangeSummary()
                        .afterState(), Path.fromOSString(summary.getAfterPath()), null, -1);
            }
        }
        return null;
	}
}
