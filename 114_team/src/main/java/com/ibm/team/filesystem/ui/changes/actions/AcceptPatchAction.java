/*
 * Turns a workbench selection into change set locators and accepts them into workspaces as a
 * queued repository operation, with static helpers to pick or prompt for a target workspace for a
 * component. The accept flow fetches the change sets, asks an AcceptDilemmaHandler which workspace
 * takes each component, and groups the sets by workspace and source repository. It accepts each
 * group, sorts failures by exception type, and lets the handler decide whether failed or
 * overlapping sets are retried or applied as patch content. run must build the locators and
 * handlers before enqueueing, since acceptChanges receives them as final captures.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.namespace.ItemFetcher;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.namespace.RepositoryNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.internal.namespace.impl.WorkspaceContext;
import com.ibm.team.filesystem.client.operations.IWorkspaceUpdateOperation;
import com.ibm.team.filesystem.client.operations.WorkspaceUpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesViewLabelProvider;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.patches.ApplyPatchUtil;
import com.ibm.team.internal.filesystem.ui.util.WarnWorkspaceUpdate;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.ActiveChangeSetsException;
import com.ibm.team.scm.common.ActiveChangeSetsOverlapException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.NWayConflictUnsupportedException;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * Action used to accept incoming change sets.
 */
public class AcceptPatchAction extends AbstractActionDelegate {
    
    public AcceptPatchAction() {
        super();
    }

    /**
     * An empty selection returns before any handler is built or any operation is queued.
     */
    public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
        if (selection.size() == 0) {
            return;
        }

        // The locators are taken from the selection now, so later selection changes do not affect
        // the queued accept.
        final List<ItemLocator<IChangeSet>> changeSets = extractChangeSets(selection.toList());
        UIContext context = getContext();
        final WorkspaceUpdateDilemmaHandler warnWorkspaceUpdate = new WarnWorkspaceUpdate(context, Messages.AcceptPatchAction_AcceptingChangesJobName);
        final AcceptDilemmaHandler dilemmaHandler = new StandardAcceptDilemmaHandler(context);

        // The accept runs inside the queued RepositoryOperation rather than in this call, and its
        // exceptions go to the operation runner.
        getOperationRunner().enqueue(Messages.AcceptPatchAction_AcceptingChangesJobName,
                new RepositoryOperation() {
            @Override
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                acceptChanges(warnWorkspaceUpdate, dilemmaHandler, changeSets, monitor);
             }
           });

    }

    
    /**
     * Picks a workspace connection suitable for applying changes that come from the
     * given component, prompting the user if more than one is available.
     * 
     * @param shell the shell to open a user prompt on
     * @param component the component the changes will come from
     * @return the workspace connection, may be <code>null</code>
     */
    public static IWorkspaceConnection pickLoadedWorkspaceForComponent(Shell shell, IComponentHandle component) {
        Collection<IComponentSyncContext> contexts = ComponentSyncUtil.getBestContextsForAccept(component);
        if (contexts.isEmpty()) {
            return null;
        }
        // With exactly one context its outgoing place is returned without a prompt. With several,
        // the prompt gets the first context's component and re-queries the contexts itself.
        IComponentSyncContext context = contexts.iterator().next();
        if (contexts.size() == 1) {
            return context.getOutgoingTeamPlace();
        }
        context = promptForContext(shell, context.getComponent());
        if (context != null) {
            return context.getOutgoingTeamPlace();
        }        
        return null;
    }
    
    /**
     * Supplies the default message, bound to the component's name, to the three-argument overload.
     */
    public static IComponentSyncContext promptForContext(Shell shell, IComponent component) {
        return promptForContext(shell, component, NLS.bind(Messages.AcceptPatchAction_SelectWorkspaceMessage, component.getName()));
    }
    /**
     * Prompts the user to pick a workspace to use for a component that will be loaded or overlap
     * another workspace.
     * 
     * @param shell the shell to open the prompt on
     * @param component the component that will be loaded
     * @return the matching sync context to use
     */
    public static IComponentSyncContext promptForContext(Shell shell, final IComponent component, final String message) {
        // A one-element array lets the anonymous Runnable pass its pick back. syncExec waits for
        // the Runnable to finish, so result[0] is final by the time it is read at the end.
        final IComponentSyncContext[] result = new IComponentSyncContext[1];
        shell.getDisplay().syncExec(new Runnable() {
            public void run() {
                List<AbstractPlaceWrapper> pickerInput = new ArrayList<AbstractPlaceWrapper>();
                Collection<IComponentSyncContext> contexts = ComponentSyncUtil.getBestContextsForAccept(component);
                Set<IWorkspaceSyncContext> workspaceContexts = ComponentSyncUtil.getWorkspaceContexts(contexts);
                for (IWorkspaceSyncContext context : workspaceContexts) {
                    IWorkspace workspace = context.getLocal().getResolvedWorkspace();
                    // Streams are never offered, so a component whose contexts resolve only to
                    // streams yields an empty picker and a null result.
                    if (!workspace.isStream()) {
                        pickerInput.add(AbstractPlaceWrapper.newWrapper(workspace));
                    }
                }                
                AbstractPlaceWrapper selectedWS = null;
                // A single candidate is taken without a dialog. Zero candidates leave selectedWS
                // null.
                if (pickerInput.size() == 1) {
                    selectedWS = pickerInput.get(0);
                } else if (pickerInput.size() > 1) {
                    // Sorting by workspace name gives the dialog a stable, alphabetical list. For
                    // example, "beta" and "alpha" are shown as alpha, beta.
                    Collections.sort(pickerInput, new Comparator<AbstractPlaceWrapper>() {
                        public int compare(AbstractPlaceWrapper object1, AbstractPlaceWrapper object2) {
                            return object1.getWorkspace().getName().compareTo(object2.getWorkspace().getName());
                        }
                    });
                    ListDialog dialog = new ListDialog(shell);
                    dialog.setContentProvider(ArrayContentProvider.getInstance());
                    dialog.setLabelProvider(new LocalWorkspaceChangesViewLabelProvider());
                    dialog.setInput(pickerInput);
                    dialog.setTitle(Messages.AcceptPatchAction_OverlappingComponentsTitle);
                    dialog.setMessage(NLS.bind(message, component.getName()));
                    dialog.open();

                    // getResult is null or empty when the dialog is cancelled. Only the first
                    // selected entry is used.
                    Object[] selection = dialog.getResult();
                    if (selection != null && selection.length != 0) {
                        selectedWS = (AbstractPlaceWrapper) selection[0];
                    }
                }
                // The chosen wrapper is mapped back by item id to the workspace sync context, then
                // to the component context with the same component id. The first match wins, and
                // no match leaves the result null.
                if (selectedWS != null) {
                    for (IWorkspaceSyncContext workspaceContext : workspaceContexts) {
                        if (workspaceContext.getLocal().getResolvedWorkspace().sameItemId(selectedWS.getWorkspace())) {
                            for (IComponentSyncContext syncContext : workspaceContext.getComponentSyncContexts()) {
                                if (component.sameItemId(syncContext.getComponent())) {
                                    result[0] = syncContext;
                                    return;
                                }
                            }
                        }
                    }
                }
            }            
        });
        return result[0];
    }

    /**
     * Translates a set of selected items into a set of change sets to be processed by the command. Correctly
     * locates its dependent repository handle. Items in the list that cannot be translated
     * into change sets are not included in the returned list.
     * 
     * @param selection the current selection
     */
    public static List<ItemLocator<IChangeSet>> extractChangeSets(Collection selection) {
        // Input order is kept. Elements of any other type are skipped without notice.
        List<ItemLocator<IChangeSet>> result = NewCollection.arrayList();
        for (Iterator iSelection = selection.iterator(); iSelection.hasNext();) {
            Object element = iSelection.next();
            if (element instanceof IChangeSet) {
                result.add(ItemLocator.forItem((IChangeSet)element));
            } else if (element instanceof IChangeSetHandle) {
                // The handle's origin must be an ITeamRepository for this cast. A handle without
                // an origin is dropped because no repository can be located for it.
                ITeamRepository repository = (ITeamRepository)((IChangeSetHandle)element).getOrigin();
                if (repository != null) {
                    ItemLocator<IChangeSet> nextChange = ItemLocator.create(repository, (IChangeSetHandle)element);
                    result.add(nextChange);
                }
            }
            else if (element instanceof IRemoteActivity) {
                IRemoteActivity remoteActivity = (IRemoteActivity)element;
                // A remote activity takes its repository from its source model rather than from
                // the handle.
                ITeamRepository repository = remoteActivity.getActivitySource().getModel().localTeamRepository();
                ItemLocator<IChangeSet> nextChange = ItemLocator.create(repository, remoteActivity.getChangeSetHandle());
                result.add(nextChange);
            }
        }
        return result;
    }
    
    /**
     * Accepts change sets into the workspaces chosen by <code>handler.selectWorkspaces()</code>.
     * Change sets that cannot be accepted may be applied as content instead, depending on the
     * decisions of the handler.
     * 
     * @param warnWorkspaceUpdate a dilemma handler for workspace updates, possibly caused by the accept
     * @param handler a dilemma handle for patch related issues
     * @param changeSets the change sets to accept
     * @param monitor a progress monitor to report progress with
     * @throws TeamRepositoryException
     * @throws FileSystemException
     * @throws OperationCanceledException
     * @throws OperationFailedException
     */
    public static void acceptChanges(WorkspaceUpdateDilemmaHandler warnWorkspaceUpdate, AcceptDilemmaHandler handler,
            List<ItemLocator<IChangeSet>> changeSets, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException, OperationCanceledException, OperationFailedException {
        // Progress is split into 100 units: 10 for fetching, 10 for opening workspace contexts and
        // 60 for the first accept pass. The remainder is re-based at later stages.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        
        // Locators that could not be fetched are simply absent from the returned map. That is how
        // notFound and missingChangeSets are derived.
        Map<ItemLocator<IChangeSet>, IChangeSet> fetchedChangeSets = ItemFetcher.fetchCurrents(changeSets, true, progress.newChild(10));
        Set<ItemLocator<IChangeSet>> notFound = new HashSet<ItemLocator<IChangeSet>>(changeSets);
        notFound.removeAll(fetchedChangeSets.keySet());
        // The int returned by changeSetNotFound is ignored. Processing continues with whatever was
        // fetched.
        if (notFound.size() > 0) {
            handler.getPatchDilemmaHandler().changeSetNotFound(changeSets, fetchedChangeSets, notFound);
        }
        
        Set<ItemId<IComponent>> components = NewCollection.hashSet();
        for (IChangeSet change : fetchedChangeSets.values()) {
            components.add(ChangeSetUtil.getComponent(change));
        }
        // Only components of fetched change sets are offered. For example, two sets from component
        // A and one from B give {A, B}, and the handler might map both to the same workspace.
        Map<ItemId<IComponent>, WorkspaceNamespace> workspaces = handler.selectWorkspaces(components);
        
        Map<ItemId, WorkspaceContext> contexts = NewCollection.hashMap();
        // Each selected workspace gets one progress unit to open its context. Contexts are keyed
        // by workspace id for the accept loops.
        SubMonitor fetchWorkspaceProgress = progress.newChild(10).setWorkRemaining(workspaces.size());
        for (WorkspaceNamespace next : workspaces.values()) {
            contexts.put(next.getWorkspaceId(), (WorkspaceContext) next.getContext(fetchWorkspaceProgress.newChild(1)));
        }

        // These are the same locators as notFound, but kept in input order for the handler.
        List<ItemLocator<IChangeSet>> missingChangeSets = NewCollection.arrayList();
        for (ItemLocator<IChangeSet> next : changeSets) {
            IChangeSet changeSet = fetchedChangeSets.get(next);
            if (changeSet == null) {
                missingChangeSets.add(next);
            }
        }
        if (!missingChangeSets.isEmpty()) {
            handler.missingChangeSetDetected(missingChangeSets);
        }

        // Groups are keyed by workspace id, then repository UUID. For example, cs1 and cs2 from
        // repository R in component A, plus cs3 from S in component B, with both components mapped
        // to ws1, give {ws1: {R: [cs1, cs2], S: [cs3]}}. That means two accept calls.
        // selectWorkspaces must map every component, or workspace is null here.
        Map<ItemId, Map<UUID, List<ItemId<IChangeSet>>>> changeSetsByWorkspace = NewCollection.hashMap();
        Map<UUID, ITeamRepository> repos = new HashMap<UUID, ITeamRepository>();
        for (ItemLocator<IChangeSet> next : changeSets) {
            ITeamRepository tr = next.getRepository();
            // Every locator's repository is recorded, including unfetched ones, so
            // repos.get(repoId) works for each group below.
            repos.put(tr.getId(), tr);
            IChangeSet changeSet = fetchedChangeSets.get(next);
            if (changeSet != null) {
                ItemId<IComponent> component = ChangeSetUtil.getComponent(changeSet);
                WorkspaceNamespace workspace = workspaces.get(component);
                Map<UUID, List<ItemId<IChangeSet>>> map = changeSetsByWorkspace.get(workspace.getWorkspaceId());
                if (map == null) {
                    map = new HashMap<UUID, List<ItemId<IChangeSet>>>();
                    changeSetsByWorkspace.put(workspace.getWorkspaceId(), map);
                }
                List<ItemId<IChangeSet>> list = map.get(tr.getId());
                if (list == null) {
                    list = NewCollection.arrayList();
                    map.put(tr.getId(), list);
                }
                list.add(next.getItemId());
            }
        }
        
        Map<ItemId, Map<UUID, List<ItemId<IChangeSet>>>> failures = NewCollection.hashMap();
        Map<ItemId, Map<UUID, List<ItemId<IChangeSet>>>> overlapActiveFound = NewCollection.hashMap();
        List<ItemLocator<IChangeSet>> allFailed = NewCollection.arrayList();
        List<ItemLocator<IChangeSet>> allOverlappingSuspended = NewCollection.arrayList();
        boolean alreadyInHistory = false;
        AcceptDilemmaHandler.FailureReason reason = AcceptDilemmaHandler.FailureReason.UNKNOWN;

        // Each group is charged as many progress units as it has change sets.
        SubMonitor acceptProgress = progress.newChild(60).setWorkRemaining(fetchedChangeSets.size());
        for (Map.Entry<ItemId, Map<UUID, List<ItemId<IChangeSet>>>> next : changeSetsByWorkspace.entrySet()) {
            WorkspaceContext context = contexts.get(next.getKey());
            Map<UUID, List<ItemId<IChangeSet>>> crossRepos = next.getValue();
            for (UUID repoId : crossRepos.keySet()) {
                ITeamRepository tr = repos.get(repoId);
                List<ItemId<IChangeSet>> componentChangeSets = crossRepos.get(repoId);
                // e holds the exception used for classification. e1 and originalTRE keep the
                // exception actually thrown, so an unclassified failure can be rethrown unchanged.
                Throwable e = null;
                FileSystemStatusException e1 = null;
                TeamRepositoryException originalTRE = null;
                try {
                    boolean result = accept(context, tr, componentChangeSets, warnWorkspaceUpdate, acceptProgress.newChild(componentChangeSets.size()));
                    if (!result) {
                        alreadyInHistory = true;
                    }
                } catch (FileSystemStatusException fsce) {
                    e1 = fsce;
                    // A FileSystemStatusException may wrap a repository exception in its status.
                    // Unwrapping it lets a wrapped gap or overlap be classified like a direct one.
                    Throwable cause = fsce.getStatus().getException();
                    e = cause == null ? fsce : cause;
                } catch (TeamRepositoryException tre) {
                    originalTRE = tre;
                    e = tre;
                }
                // reason is reset for each failing group, so after the loop it reflects the last
                // classified group. The overlap case is checked first so its sets are also queued
                // for the suspended-overlap decision.
                if (e instanceof TeamRepositoryException) {
                    reason = AcceptDilemmaHandler.FailureReason.UNKNOWN;
                    if (e instanceof ActiveChangeSetsOverlapException) {
                        overlapActiveFound.put(next.getKey(), Collections.singletonMap(repoId, componentChangeSets));
                        allOverlappingSuspended.addAll(ItemLocator.idsToLocators(RepositoryNamespace.create(context.getNamespace().getRepository()), componentChangeSets));
                        reason = AcceptDilemmaHandler.FailureReason.ACTIVE_CHANGE_SETS;
                    } else if (e instanceof GapException) {
                        reason = AcceptDilemmaHandler.FailureReason.GAPS;
                    } else if (e instanceof NWayConflictUnsupportedException) {
                        reason = AcceptDilemmaHandler.FailureReason.NWAYFORKS;
                    } else if (e instanceof ActiveChangeSetsException) {
                        // A plain ActiveChangeSetsException counts only if at least one fetched
                        // set in the group is still active. Otherwise reason stays UNKNOWN and the
                        // exception is rethrown below.
                        RepositoryNamespace namespace = RepositoryNamespace.create(context.getNamespace().getRepository());
                        for (ItemId<IChangeSet> changeSetId : componentChangeSets) {
                            ItemLocator<IChangeSet> locator = ItemLocator.create(namespace, changeSetId);
                            IChangeSet changeSet = fetchedChangeSets.get(locator);
                            if (changeSet != null && changeSet.isActive()) {
                                reason = AcceptDilemmaHandler.FailureReason.ACTIVE_CHANGE_SETS;
                            }
                        }
                    }
                    // An unclassified repository failure aborts the whole accept. Remaining groups
                    // and all handler callbacks are skipped.
                    if (reason == AcceptDilemmaHandler.FailureReason.UNKNOWN) {
                        throw (TeamRepositoryException) e;
                    }
                    // Classified failures, overlaps included, are collected as locators in the
                    // workspace's repository namespace for the later report.
                    failures.put(next.getKey(), Collections.singletonMap(repoId, componentChangeSets));
                    allFailed.addAll(ItemLocator.idsToLocators(RepositoryNamespace.create(context.getNamespace().getRepository()), componentChangeSets));
                } else if (e1 != null) {
                    throw e1;
                } else if (originalTRE != null) {
                    throw originalTRE;
                }
            }
        }

        List<ItemLocator<IChangeSet>> toApplyAsContent = NewCollection.arrayList();
        if (!allOverlappingSuspended.isEmpty()) {
            // The handler decides what happens to sets that failed on overlapping active change
            // sets. Any answer other than the two handled here leaves them only in allFailed.
            AcceptDilemmaHandler.OverlappingSuspendedResult overlapDecision = handler.overlappingSuspendedFound(allOverlappingSuspended, progress.newChild(3));
            if (overlapDecision == AcceptDilemmaHandler.OverlappingSuspendedResult.APPLY_CONTENT) {
                // These sets stay in allFailed as well. The contains check when adding failures
                // prevents adding them twice.
                toApplyAsContent.addAll(allOverlappingSuspended);
            } else if (overlapDecision == AcceptDilemmaHandler.OverlappingSuspendedResult.COMPLETE_AND_RESUME) {
                // This choice closes the overlapping sets in their workspace and retries the
                // accept. A successful retry removes them from allFailed, so they are no longer
                // reported.
                SubMonitor acceptProgress1 = progress.newChild(20).setWorkRemaining(allOverlappingSuspended.size());
                for (Map.Entry<ItemId, Map<UUID, List<ItemId<IChangeSet>>>> next : overlapActiveFound.entrySet()) {
                    WorkspaceContext context = contexts.get(next.getKey());
                    Map<UUID, List<ItemId<IChangeSet>>> componentChangeSets = next.getValue();
                    SubMonitor iterationProgress = acceptProgress1.newChild(componentChangeSets.size()).setWorkRemaining(100);
                    for (UUID repoID : componentChangeSets.keySet()) {
                        try {
                            context.close(componentChangeSets.get(repoID), iterationProgress.newChild(50));
                            ITeamRepository teamRepository = repos.get(repoID);
                            boolean result = accept(context, teamRepository, componentChangeSets.get(repoID), warnWorkspaceUpdate,
                                    iterationProgress.newChild(50));
                            if (!result) {
                                alreadyInHistory = true;
                            } else {
                                allFailed.removeAll(ItemLocator.idsToLocators(RepositoryNamespace.create(context.getRepository()),componentChangeSets.get(repoID)));
                            }
                        } catch (GapException e) {
                            failures.put(next.getKey(), componentChangeSets);
                            allFailed.addAll(ItemLocator.idsToLocators(RepositoryNamespace.create(context.getRepository()),componentChangeSets.get(repoID)));
                            reason = AcceptDilemmaHandler.FailureReason.GAPS;
                        }
                    }
                }
            }
        }
        // Re-basing to 40 makes the later stages' shares independent of which branches above
        // consumed progress.
        progress.setWorkRemaining(40);
        // Failures and already-in-history are exclusive reports: alreadyInHistory is mentioned
        // only when nothing failed.
        if (!allFailed.isEmpty()) {
            AcceptDilemmaHandler.FailureAction result = handler.reportFailure(allFailed, reason, progress.newChild(10));
            // Only the APPLY_CONTENT answer turns failures into patch content. The contains check
            // skips overlapping sets already queued.
            if (result == AcceptDilemmaHandler.FailureAction.APPLY_CONTENT) {
                for (ItemLocator<IChangeSet> failed : allFailed) {
                    if (!toApplyAsContent.contains(failed)) {
                        toApplyAsContent.add(failed);
                    }
                }
            }
        } else {
            if (alreadyInHistory) {
                handler.alreadyInHistoryFound();
            }
        }

        // The last 30 units are split evenly between grouping the sets and applying them as a
        // patch.
        progress.setWorkRemaining(30);
        if (!toApplyAsContent.isEmpty()) {
            SubMonitor applyAsContentProgress = progress.newChild(15);
            // Change sets are grouped by repository because wrappers are built per repository. The
            // fetched lookup relies on every queued locator coming from a group of fetched change
            // sets.
            Map<ITeamRepository, List<IChangeSet>> changeSetsToApply = new HashMap<ITeamRepository, List<IChangeSet>>();
            for (ItemLocator<IChangeSet> next : toApplyAsContent) {
                CollectionUtil.addToMapOfLists(changeSetsToApply, next.getRepository(), fetchedChangeSets.get(next));
            }
            List<ChangeSetWrapper> wrappers = NewCollection.arrayList();
            applyAsContentProgress.setWorkRemaining(changeSetsToApply.size());
            for (Map.Entry<ITeamRepository, List<IChangeSet>> next : changeSetsToApply.entrySet()) {
                wrappers.addAll(ChangeSetWrapper.getWrappers(next.getKey(), next.getValue()));
            }
            // The patch is applied through the handler's patch dilemma handler, so notFound
            // reports and patch prompts share one callback object.
            ApplyPatchUtil.applyAsPatch(handler.getPatchDilemmaHandler(), wrappers, false, progress.newChild(15));
        }
    }

    /**
     * One group is accepted with one workspace update operation. Exceptions from the operation
     * propagate to acceptChanges, which classifies them, and normal completion returns true.
     */
    private static boolean accept(WorkspaceContext context, ITeamRepository optionalSourceRepo, List<ItemId<IChangeSet>> changeSets,
            WorkspaceUpdateDilemmaHandler warnWorkspaceUpdate, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException, GapException, ActiveChangeSetsOverlapException, ActiveChangeSetsException {
        // An empty group creates no operation and counts as accepted.
        if (changeSets.isEmpty()) {
            return true;
        }
        // A fresh operation is made per call, carrying the workspace-update dilemma handler so
        // update prompts during the accept go through it.
        IWorkspaceUpdateOperation updateOperation = IOperationFactory.instance.getWorkspaceUpdateOperation(warnWorkspaceUpdate);
        List<IChangeSetHandle> handles = new ArrayList<IChangeSetHandle>();
        for (ItemId<IChangeSet> changeSet : changeSets) {
            // Ids are turned into handles because the operation takes handles, not ids.
            handles.add((IChangeSetHandle) changeSet.toHandle());
        }
        // This call only configures the operation; the work and its failures happen in run on the
        // next line.
        updateOperation.acceptChangeSets(context.getWorkspace(), optionalSourceRepo, handles);
        updateOperation.run(monitor);
        return true;
    }


}
