/*
 * Turns an IHistoryReference into a snapshot id by its runtime type. Workspace and baseline set
 * handles go to their own id classes. A WorkspaceComponentState is wrapped here together with its
 * repository, and any other reference gets an empty id. The wrapped state feeds the snapshot
 * through HistoryReferenceSnapshot.create, supplies the workspace handle, and sets identity in
 * equals and hashCode.
 */
package com.ibm.team.filesystem.client.internal.snapshot;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Identifies snapshots identified by {@link IHistoryReference} instances (i.e. {@link IWorkspaceHandle}, {@link IBaselineSetHandle} or
 * {@link WorkspaceComponentState} instances).
 */
public class HistoryReferenceId extends SnapshotId {

    private ITeamRepository repository;
    private WorkspaceComponentState state;

    /**
     * Private, so instances come only from create, and only for a WorkspaceComponentState
     * reference.
     */
    private HistoryReferenceId(WorkspaceComponentState state, ITeamRepository repository) {
        this.state = state;
        this.repository = repository;
    }

    public static SnapshotId create(ITeamRepository repository, IHistoryReference reference) {
        if (reference instanceof IWorkspaceHandle) {
            return WorkspaceId.create(repository, (IWorkspaceHandle) reference);
        }

        if (reference instanceof IBaselineSetHandle) {
            return BaselineSetId.create(repository, (IBaselineSetHandle) reference);
        }

        // Checked after the two handle types, so a reference that is also one of those takes the
        // earlier branch.
        if (reference instanceof WorkspaceComponentState) {
            WorkspaceComponentState wcs = (WorkspaceComponentState) reference;
            return new HistoryReferenceId(wcs, repository);
        }

        // Reached for unrecognised types and for a null reference, since instanceof is false on
        // null.
        return createEmptyId(repository);
    }

    protected ISnapshot createSnapshot(IProgressMonitor monitor) throws TeamRepositoryException {
        return HistoryReferenceSnapshot.create(state, repository, monitor);
    }

    public ITeamRepository getRepository() {
        return repository;
    }

    public IItemHandle getIdentifyingHandle() {
        // No item handle stands for this id; identity rests on the wrapped state instead.
        return null;
    }

    public IWorkspaceHandle getWorkspaceHandle() {
        return state.getWorkspace();
    }

    @Override
    public int hashCode() {
        // Hashes the state only, which stays consistent with equals because equal ids always have
        // equal states.
        return state.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || !(o instanceof HistoryReferenceId)) {
            return false;
        }

        HistoryReferenceId other = (HistoryReferenceId) o;
        if (!(repository.equals(other.repository) &&
                state.equals(other.state)))
            return false;

        return true;
    }

}
