/*
 * Abstract callbacks that the apply-as-patch flow calls to report results and ask the user for
 * decisions. Several may throw OperationCanceledException to stop the flow.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.patches.CreatePatchDilemmaHandler;
import com.ibm.team.filesystem.rcp.core.patches.Patch;
import com.ibm.team.scm.common.IChangeSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Dialog callbacks for the apply patch process.
 *
 */
public abstract class ApplyPatchDilemmaHandler {
    
    
    public abstract void patchApplied(Collection<Patch> patches);

    public abstract void reportInvalidPatch() throws OperationCanceledException;
    
    public abstract void duplicateChangeFound() throws OperationCanceledException;

    public abstract void reportNothingToDo();
    
    public abstract CreatePatchDilemmaHandler getCreatePatchHandler();
    
    /**
     * Receives the full requested list, the fetched map and the subset that could not be fetched.
     * AcceptPatchAction ignores the returned int.
     */
    public abstract int changeSetNotFound(List<ItemLocator<IChangeSet>> changeSets,
            Map<ItemLocator<IChangeSet>, IChangeSet> fetchedChangeSets, Set<ItemLocator<IChangeSet>> notFound);

    public enum OverlappingChangeResult {
        CLOSE,
        APPEND
    }
    
}
