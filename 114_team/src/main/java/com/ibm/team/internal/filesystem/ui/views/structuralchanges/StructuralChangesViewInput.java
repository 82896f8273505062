/*
 * Describes the input of the structural changes view: an outgoing and an incoming snapshot, their
 * repository, and on-demand computation of the sync report and display name.
 */
package com.ibm.team.internal.filesystem.ui.views.structuralchanges;

import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotSyncReport;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class StructuralChangesViewInput {
    public abstract SnapshotId getOutgoing();

    public abstract SnapshotId getIncoming();

    /**
     * needsRefresh is handed through by callers that want the report computed again rather than
     * reused.
     */
    public abstract SnapshotSyncReport computeSyncReport(boolean needsRefresh, IProgressMonitor monitor) throws TeamRepositoryException;

    public abstract String computeName(IProgressMonitor monitor) throws TeamRepositoryException;

    public abstract ITeamRepository getRepository();
}
