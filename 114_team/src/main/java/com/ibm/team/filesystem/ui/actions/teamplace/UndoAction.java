/*
 * Discards local changes on the selected resources. run adapts the selection to IShareable and,
 * after a confirmation, enqueues a job that groups the shareables by contributor place. For each
 * group on a workspace connection, it matches each shareable's versionable against the changes in
 * that component's active change sets. prepareUndo turns matching changes into an
 * UndoChangesOperation and removes those shareables from the map, so the ones left, with no active
 * change, are replaced from the repository instead. getOutgoingChanges is a separate static helper
 * that indexes a sync context's outgoing change summaries by item id.
 */
package com.ibm.team.filesystem.ui.actions.teamplace;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.operations.ReplaceWithRepositoryOperation;
import com.ibm.team.filesystem.client.internal.operations.UndoChangesOperation;
import com.ibm.team.filesystem.client.operations.UndoDilemmaHandler;
import com.ibm.team.filesystem.client.util.ConnectionUtil;
import com.ibm.team.filesystem.rcp.core.internal.CoreShareablesUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnReplaceUser;
import com.ibm.team.internal.filesystem.ui.util.WarnUndoUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.impl.MessageDialogFactory;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Action for undoing selected workspace changes.
 */
public class UndoAction extends AbstractActionDelegate {
    
    /**
     * Selection items that do not adapt to IShareable are dropped before the dialog; the
     * confirmation still appears even if none remain.
     */
    public void run(final Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
        List<IShareable> shareables = NewCollection.arrayList();
        for (Object next : selection.toList())
        {
            IShareable nextShareable = (IShareable)Adapters.getAdapter(next, IShareable.class);
            if (nextShareable != null)
            {
                shareables.add(nextShareable);
            }
        }
        boolean accept = MessageDialogFactory.confirm(
                shell, Messages.UndoAction_0, 
                Messages.UndoAction_1);
        if (!accept) {
            return;
        }
        final String name = Messages.UndoAction_UndoingChangesJobName;
        getOperationRunner().enqueue(name, new RepositoryOperation() {
            
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                SubMonitor progress = SubMonitor.convert(monitor, 100);
                // Grouping takes 1 of 100 units. The remainder is then reset to the number of
                // groups, so each contributor place gets one unit, which is split again into 100
                // below.
                Map <ItemNamespace, List<IShareable>> shareablesByLocation = CoreShareablesUtil.groupByContributorPlace(shareables, progress.newChild(1));
                progress.setWorkRemaining(shareablesByLocation.size());
                for (Map.Entry<ItemNamespace, List<IShareable>> next : shareablesByLocation.entrySet())
                {
                    List<IShareable> shareablesInLocation = next.getValue();
                    ItemNamespace namespace = next.getKey();
                    // Per-group budget: 5 for the connection, 5 for the component id, 10 for the
                    // change-set fetch and 5 for versionable lookup, leaving 75 for undo and
                    // replace.
                    SubMonitor iterationProgress = progress.newChild(1).setWorkRemaining(100);
                    IConnection nextConnection = namespace.getConnection(iterationProgress.newChild(5));
                    ItemId<IComponent> component = namespace.fetchComponentId(iterationProgress.newChild(5));
                    // Groups whose connection is not a workspace connection are skipped, with no
                    // undo or replace.
                    if (nextConnection instanceof IWorkspaceConnection)
                    {
                        IWorkspaceConnection wc = (IWorkspaceConnection)nextConnection;
                        FileSystemCore.getFileSystemManager(wc.teamRepository()).getFileSystemView(wc);
                        // Only the component's active change sets are considered; changes in other
                        // sets are not undone here.
                        List<ItemId<IChangeSet>> activeChanges = ConnectionUtil.getActiveChangeSets(wc, component);
                        Collection <IChangeSet> activeChangeSets = RepoFetcher.fetchCurrents(wc.teamRepository(), activeChanges, iterationProgress.newChild(10)).values();
                        Map <ItemId, IShareable> shareablesToDiscard = NewCollection.hashMap();
                        // One tick per shareable. A shareable with no versionable handle is left
                        // out of both undo and replace.
                        SubMonitor subProgress = iterationProgress.newChild(5).setWorkRemaining(shareablesInLocation.size());
                        for (IShareable shareable : shareablesInLocation)
                        {
                            IVersionableHandle handle = shareable.getVersionable(subProgress.newChild(1));
                            if (handle != null)
                            {
                                ItemId versionable = new ItemId<IVersionableHandle>(handle);
                                shareablesToDiscard.put(versionable, shareable);
                            }
                        }
                        // After this call, shareablesToDiscard holds only the shareables without a
                        // matching change.
                        UndoChangesOperation undoOp = prepareUndo(wc, activeChangeSets, shareablesToDiscard, new WarnUndoUser(shell, name));
                        if (undoOp != null)
                        {
                            // When undo covered every shareable, a remainder of 75 lets the undo
                            // take the whole iteration. Otherwise 100 remain, and the replace step
                            // below resets the remainder again.
                            if (shareablesToDiscard.isEmpty())
                            {
                                iterationProgress.setWorkRemaining(75);
                            }
                            else 
                            {
                                iterationProgress.setWorkRemaining(100);
                            }
                            undoOp.run(iterationProgress.newChild(75));
                        }
                        // Example: with two selected files where only one appears in an active
                        // change set, the other is still here and is replaced from the repository.
                        if (!shareablesToDiscard.isEmpty())
                        {
                            iterationProgress.setWorkRemaining(100);
                            ReplaceWithRepositoryOperation replaceWithRepostitory = new ReplaceWithRepositoryOperation(
                                    shareablesToDiscard.values(), 
                                    IRepositoryResolver.EXISTING_SHARED, 0, 
                                    new WarnReplaceUser(shell, name));
                            replaceWithRepostitory.run(iterationProgress.newChild(100));
                        }
                    }

                }
            }
        });
    }
    
    /**
     * Lazily builds one undo operation across all active change sets, adding each change whose
     * item is in shareablesToDiscard, and returns null when nothing matches. Each matched key is
     * removed at once, which mutates the caller's map and means only the first change found for an
     * item is undone. If two sets both change file F, only the change in whichever set is visited
     * first is added.
     */
    private UndoChangesOperation prepareUndo(IWorkspaceConnection wc, Collection <IChangeSet> activeChangeSets, Map <ItemId, IShareable> shareablesToDiscard, UndoDilemmaHandler undoProblemHandler)
    {
        UndoChangesOperation undoOp = null;
        for (IChangeSet changeSet : activeChangeSets)
        {
            for (IChange change : changeSet.changes())
            {
                ItemId key = new ItemId(change.item());
                if (shareablesToDiscard.containsKey(key))
                {
                    if (undoOp == null) 
                    {
                        undoOp = new UndoChangesOperation(wc, undoProblemHandler);
                    }
                    undoOp.addChangesToUndo(changeSet, Collections.singleton(change));
                    shareablesToDiscard.remove(key);
                }
            }
        }
        return undoOp;
    }
    
    /**
     * Flattens every outgoing activity's change summaries into one map keyed by item id. When
     * several activities change the same item, the one visited last wins. Activities are cast
     * without a check, so every list element must be an IRemoteActivity.
     */
    public static Map <ItemId, IRemoteChangeSummary> getOutgoingChanges (IComponentSyncContext componentSyncContext) { 
        Map <ItemId, IRemoteChangeSummary> allChanges = NewCollection.hashMap();
        IActivitySource activitySource = componentSyncContext.getOutgoingActivitySource();
        List remoteActivities = activitySource.getActivities();
        for (Object nextActivityObject : remoteActivities) {
            IRemoteActivity nextActivity = (IRemoteActivity)nextActivityObject;
            List<IRemoteChangeSummary> changes = nextActivity.getChanges();
            for (IRemoteChangeSummary nextChange : changes) {
                ItemId nextItem = new ItemId(nextChange.getItem());
                allChanges.put(nextItem, nextChange);
            }
        }
        return allChanges;
    }

}
