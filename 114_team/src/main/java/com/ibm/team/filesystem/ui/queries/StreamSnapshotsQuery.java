/*
 * Fetches one workspace's snapshots for a repository query, keeping at most MAX_TO_SHOW and
 * dropping any whose item id matches a handle in an optional ignore list. The first fetchResult
 * opens a workspace connection and registers a listener for "baseline sets" events that calls
 * update(), so later changes re-run the query. detachListeners removes that listener and drops the
 * connection, so the next fetch reconnects and registers again. A deleted workspace yields an
 * empty list.
 */
package com.ibm.team.filesystem.ui.queries;

import com.ibm.team.filesystem.ui.wrapper.SnapshotWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.viewers.RepositoryQuery;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IWorkspace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class StreamSnapshotsQuery extends RepositoryQuery {

    /**
     * Passed as the limit to getBaselineSetWrappers, which bounds how many snapshots one fetch
     * returns.
     */
    private static final int MAX_TO_SHOW = 1024;
    private IWorkspace workspace;
    /**
     * Null or empty means no filtering is done.
     */
    private List<? extends IBaselineSetHandle> toIgnore;
    /**
     * Null before the first fetch and after detachListeners, so it also records whether the
     * listener is currently registered.
     */
    private IWorkspaceConnection connection;
    
    private IListener listener= 
        new IListener() {
            public void handleEvents(@SuppressWarnings("rawtypes") List events) {
                update();
            }
        };


    public StreamSnapshotsQuery(ITeamRepository repo, IWorkspace workspace,
            IOperationRunner runner) {
        this(repo, workspace, null, runner);
    }
    
    public StreamSnapshotsQuery(ITeamRepository repo, IWorkspace workspace,
            List<? extends IBaselineSetHandle> toIgnore, IOperationRunner runner) {

        super(repo, runner);
        this.workspace = workspace;
        this.toIgnore = toIgnore;
    }

    /**
     * Left empty because registration needs the connection, which only exists once fetchResult has
     * run.
     */
    @Override
    protected void attachListeners() {
    }

    public List fetchResult(boolean shouldRefresh, IProgressMonitor monitor) throws TeamRepositoryException {
        ITeamRepository repo = getRepository();

        // Two units of work: one for opening the connection and one for reading the snapshots.
        SubMonitor progress = SubMonitor.convert(monitor, 2);
        if (connection == null) {
            connection = SCMPlatform.getWorkspaceManager(repo).getWorkspaceConnection(workspace, progress.newChild(1));
            connection.addGenericListener("baseline sets", listener); //$NON-NLS-1$
        }
        // When the connection already existed the first unit was never used, so this resets the
        // budget to one unit for the fetch in either case.
        progress.setWorkRemaining(1);
        if (WorkspaceUtil.isDeleted(connection))
            return Collections.emptyList();
        
        List<SnapshotWrapper> snapshots = WorkspaceUtil.getBaselineSetWrappers(connection, MAX_TO_SHOW, progress.newChild(1));
        
        // Each snapshot is compared by item id against every ignored handle; with snapshots A, B
        // and C and one handle matching B, the result is A and C in their original order.
        if (toIgnore != null && !toIgnore.isEmpty()) {
            List<SnapshotWrapper> result = new ArrayList<SnapshotWrapper>();
            for (SnapshotWrapper snapshot : snapshots) {
                boolean ignored = false;
                for (IBaselineSetHandle handle : toIgnore) {
                    if (snapshot.getSnapshot().sameItemId(handle)) {
                        ignored = true;
                        break;
                    }
                }
                if (!ignored)
                    result.add(snapshot);
            }
            snapshots = result;
        }
        return snapshots;
    }
    protected void detachListeners() {
        if (connection != null) {
            connection.removeGenericListener("baseline sets", listener); //$NON-NLS-1$
            connection = null;
        }
        
    }
    public String getName() {
        return Messages.StreamSnapshotsQuery_0;
    }
}
