package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.operations.IWorkspaceUpdateOperation;
import com.ibm.team.filesystem.client.operations.WorkspaceUpdateDilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * A collection of common utility methods related to accepting changes into
 * workspaces and components.
 */
public class WorkspaceUpdateUtil {

    /**
     * Accept the changes from the contexts in the given selection into their
     * outgoing workspaces (local or remote).
     */
    public static void accept(Collection selection, WorkspaceUpdateDilemmaHandler workspaceDilemmaHandler,
            boolean replace, boolean forceReplace, IProgressMonitor monitor) throws FileSystemException,
            TeamRepositoryException {
        /* filter out sub-sumed baselines */
        selection = excludeOlderBaselines(selection);

        // Ten ticks are reserved per element but each accept below consumes only one, so most of
        // this budget is left for the run step.
        SubMonitor progress = SubMonitor.convert(monitor, Messages.ComponentBaselineUtil_ProgressMessage,
                selection.size() * 10);
        IWorkspaceUpdateOperation updateOperation = IOperationFactory.instance
                .getWorkspaceUpdateOperation(workspaceDilemmaHandler);

        // An element may match more than one of these types; each matching branch queues its own
        // accept and takes its own tick, and elements that match none are ignored.
        for (Object element : selection) {

            if (element instanceof IWorkspaceSyncContext) {
                IWorkspaceSyncContext wsc = (IWorkspaceSyncContext) element;
                accept(wsc, updateOperation, replace, forceReplace, progress.newChild(1));
            }

            if (element instanceof IComponentSyncContext) {
                IComponentSyncContext context = (IComponentSyncContext) element;
                accept(context, updateOperation, replace, forceReplace, progress.newChild(1));
            }

            if (element instanceof IIncomingActivitySource) {
                IIncomingActivitySource source = (IIncomingActivitySource) element;
                // Choosing an activity source accepts everything in its whole component context,
                // not just the source itself.
                IComponentSyncContext context = source.getModel();
                accept(context, updateOperation, replace, forceReplace, progress.newChild(1));
            }

            if (element instanceof IIncomingBaselineGroup) {
                IIncomingBaselineGroup bg = (IIncomingBaselineGroup) element;
                accept(bg, updateOperation, progress.newChild(1));
            }

            if (element instanceof IIncomingRemoteActivity) {
                IIncomingRemoteActivity activity = (IIncomingRemoteActivity) element;
                accept(activity, updateOperation, progress.newChild(1));
            }

        }

        // After queuing, the remaining ticks are reset so the real update gets a fixed share of
        // 100 whatever the selection size; nothing reaches the workspaces until this single run,
        // since the loop above only queues work.
        progress.setWorkRemaining(100);
        updateOperation.run(progress.newChild(100));

        // A failure to read Eclipse metadata does not abort the run; it is recorded on the
        // operation and rethrown here, after every queued accept and replace has been attempted.
        if (updateOperation.isEclipseMetadataReadFailure()) {
            throw updateOperation.getSavedEclipseReadException();
        }
    }

    /*
     * Baselines must be delivered in order so if there are multiple baselines
     * from the same stream pick the newest. The assumption is that selection
     * contains no context that has already been delivered or accepted, so we
     * don't have to compare with outgoing at this time.
     */
    private static Collection excludeOlderBaselines(Collection selection) {
        Map<IComponentSyncContext, Set<IIncomingBaselineGroup>> baselines = new HashMap<IComponentSyncContext, Set<IIncomingBaselineGroup>>();
        List result = new ArrayList();

        for (Iterator iterator = selection.iterator(); iterator.hasNext();) {
            Object elt = iterator.next();

            if (elt instanceof IIncomingBaselineGroup) {
                IIncomingBaselineGroup bg = (IIncomingBaselineGroup) elt;
                IComponentSyncContext csc = bg.getActivitySource().getModel();
                Set<IIncomingBaselineGroup> bgs = baselines.get(csc);

                if (bgs == null) {
                    bgs = new HashSet<IIncomingBaselineGroup>();
                    baselines.put(csc, bgs);
                }
                bgs.add(bg);

            } else {
                result.add(elt);
            }
        }

        // Each context with two or more selected baseline groups is reduced to a single group;
        // contexts with one pass through unchanged.
        for (Map.Entry<IComponentSyncContext, Set<IIncomingBaselineGroup>> entry : baselines.entrySet()) {
            IComponentSyncContext csc = entry.getKey();
            Set<IIncomingBaselineGroup> value = entry.getValue();

            // A set is only created when a group is added, so in practice the size here is at
            // least one.
            if (value.size() <= 1) {
                /* only one baseline or none for current context */
                result.addAll(value);
                continue;
            }

            /* get the set of baselines for this context, pick the most recent */
            IIncomingBaselineGroup mostRecent = mostRecentBaseline(csc, value);

            if (mostRecent != null) {
                result.add(mostRecent);

            } else {
                // If none of the selected groups is listed by the context's incoming source, all
                // of them are kept rather than dropping the selection.
                result.addAll(value); // shouldn't happen...
            }
        }

        // The result keeps the order of non-baseline elements, but baseline groups are appended
        // after them in hash order, so selection order is not preserved.
        return result;
    }

    /* find the most recent baseline delivered from the incoming activity source */
    private static IIncomingBaselineGroup mostRecentBaseline(IComponentSyncContext context,
            Set<IIncomingBaselineGroup> baselines) {
        List<IIncomingBaselineGroup> incoming = (context.getIncomingActivitySource()).getBaselines();

        // The first match in the incoming source's list wins, so this relies on that list being
        // ordered newest first.
        for (Iterator<IIncomingBaselineGroup> iterator = incoming.iterator(); iterator.hasNext();) {
            IIncomingBaselineGroup baseline = iterator.next();

            if (baselines.contains(baseline)) {
                return baseline;
            }
        }

        return null;
    }

    private static void accept(IWorkspaceSyncContext wsc, IWorkspaceUpdateOperation updateOperation,
            boolean replace, boolean forceReplace, IProgressMonitor monitor) throws TeamRepositoryException {
        IComponentSyncContext[] contexts = wsc.getComponentSyncContexts();
        SubMonitor progress = SubMonitor.convert(monitor, contexts.length);
        for (IComponentSyncContext context : contexts) {
            accept(context, updateOperation, replace, forceReplace, progress.newChild(1));
        }
    }

    private static void accept(IComponentSyncContext context, IWorkspaceUpdateOperation updateOperation,
            boolean replace, boolean forceReplace, IProgressMonitor monitor) throws TeamRepositoryException {
        // Any other context type is skipped with no work queued and no progress reported.
        int type = context.getType();
        // only context types 2, 5 and 6 carry changes to accept or replace
        if (type == 2 || type == 5 || type == 6) {
            IWorkspaceConnection source = context.getOutgoingTeamPlace();
            IWorkspaceConnection target = context.getIncomingTeamPlace();
            ComponentSyncModel model = (ComponentSyncModel) FileSystemResourcesPlugin.getComponentSyncModel();
            int flags = model.getCompareToFlags();
            // The sync report is fetched, possibly from the cache, using the model's current
            // compare flags, so it reflects those flags at queue time rather than at run time.
            IChangeHistorySyncReport syncReport = SyncCache.get().fetch(source, target, flags, monitor).syncReport;
            IComponentHandle component = context.getComponent();
            // Only type 2 contexts can count as replaced; forceReplace overrides this and replaces
            // any of the three accepted types.
            boolean replaced = type == 2
                    && ComponentSyncUtil.isReplaced(context);
            if (forceReplace || (replaced && replace)) {
                updateOperation.replace(source, target, Collections.singletonList(component));
            } else {
                updateOperation.accept(source, target, syncReport, Collections.singletonList(component));
            }
        }
    }

    private static void accept(IIncomingBaselineGroup bg, IWorkspaceUpdateOperation updateOperation,
            IProgressMonitor monitor) throws TeamRepositoryException {
        IComponentSyncContext context = bg.getActivitySource().getModel();
        IWorkspaceConnection source = context.getOutgoingTeamPlace();
        IWorkspaceConnection target = context.getIncomingTeamPlace();
        ComponentSyncModel model = (ComponentSyncModel) FileSystemResourcesPlugin.getComponentSyncModel();
        int flags = model.getCompareToFlags();
        IChangeHistorySyncReport syncReport = SyncCache.get().fetch(source, target, flags, monitor).syncReport;
        // Only the one baseline is accepted; the empty lists mean no change sets or other items
        // are added alongside it.
        updateOperation.accept(source, target, syncReport, Collections.singletonList(bg.getBaseline()),
                Collections.EMPTY_LIST, Collections.EMPTY_LIST);
    }

    private static void accept(IIncomingRemoteActivity activity, IWorkspaceUpdateOperation updateOperation,
            IProgressMonitor monitor) throws TeamRepositoryException {
        IComponentSyncContext context = ComponentSyncUtil.getContext(activity);
        IWorkspaceConnection source = context.getOutgoingTeamPlace();
        IWorkspaceConnection target = context.getIncomingTeamPlace();
        ComponentSyncModel model = (ComponentSyncModel) FileSystemResourcesPlugin.getComponentSyncModel();
        int flags = model.getCompareToFlags();
        IChangeHistorySyncReport syncReport = SyncCache.get().fetch(source, target, flags, monitor).syncReport;
        // Only this single change set is accepted, not the rest of the activity's component.
        updateOperation.accept(source, target, syncReport, Collections.EMPTY_LIST,
                Collections.singletonList(activity.getChangeSetHandle()), Collections.EMPTY_LIST);
    }

    /**
     * Compute the composite of all the children of the given component sync
     * contexts for delivering changes or capturing a baseline. All the contexts
     * <b>must</b> belong to outgoing flows in the same workspace.
     * 
     * @param selection
     *            the selected contexts to deliver components for
     * @param forDeliver
     *            <code>true</code> to compute the composite hierarchy for
     *            delivering changes and <code>false</code> to compute the
     *            composite hierarchy for capturing a baseline
     * @param conflictingComponents
     *            if non null, then this will be filled with context that are
     *            new children of <code>selection</code> that cannot be routed
     *            to the parent components flow in the workspace they are heading
     *            into.
     * @param multipleParticipants
     *            !=null : this will be filled with the selected contexts that also have
     *            participants within the component hierarchy more than once.
     */
    public static Collection<IComponentSyncContext> getComponentHierarchyChildren(Collection selection,
            boolean forDeliver, List<IComponentSyncContext> conflictingComponents,
            List<IComponentSyncContext> multipleParticipants) {
        /* invariant: all contexts belong to the same outgoing workspace */
        List<IComponentSyncContext> result = new ArrayList<IComponentSyncContext>();

        /* partition resources by outgoing stream */
        Map<IWorkspaceConnection, List<IComponentSyncContext>> componentsByWorkspace = partitionByTeamPlace(selection,
                false);

        for (Map.Entry<IWorkspaceConnection, List<IComponentSyncContext>> workspaceEntry : componentsByWorkspace
                .entrySet()) {
            IWorkspaceConnection workspace = workspaceEntry.getKey();
            Map<IWorkspaceConnection, List<IComponentSyncContext>> componentsByFlowTarget = partitionByTeamPlace(
                    workspaceEntry.getValue(), true);
            Map<UUID, IComponentSyncContext> workspaceResult = new HashMap<UUID, IComponentSyncContext>();
            for (Map.Entry<IWorkspaceConnection, List<IComponentSyncContext>> flowTargetEntry : componentsByFlowTarget
                    .entrySet()) {
                /* fetch children -- verify that there are no conflicts */
                IWorkspaceConnection flowTarget = flowTargetEntry.getKey();
                Collection<IComponentSyncContext> components = flowTargetEntry.getValue();
                List<IComponentSyncContext> rootContexts = new ArrayList<IComponentSyncContext>(components.size());
                for (IComponentSyncContext context : components) {
                    // A context whose component already turned up as a child under an earlier flow
                    // target in this workspace is not used again as a root; it is reported as
                    // conflicting instead.
                    if (!workspaceResult.containsKey(context.getComponent().getItemId())) {
                        rootContexts.add(context);
                    } else if (conflictingComponents != null) {
                        conflictingComponents.add(context);
                    }
                }
                List<IComponentHandle> rootComponents = new ArrayList<IComponentHandle>(rootContexts.size());
                for (IComponentSyncContext context : rootContexts) {
                    rootComponents.add(context.getComponent());
                }
                Collection<IComponentSyncContext> children = getComponentSyncContextHierarchy(workspace, flowTarget,
                        rootComponents, forDeliver, conflictingComponents);
                Map<UUID, IComponentSyncContext> childContextsInFlowTarget = new HashMap<UUID, IComponentSyncContext>();
                for (IComponentSyncContext child : children) {
                    childContextsInFlowTarget.put(child.getComponent().getItemId(), child);
                }
                if (multipleParticipants != null) {
                    // The whole selection for this workspace is passed in, not only the contexts
                    // that flow to this target.
                    multipleParticipants.addAll(findMultipleParticipants(workspaceEntry.getKey(), flowTargetEntry
                            .getKey(), workspaceEntry.getValue(), childContextsInFlowTarget, forDeliver));
                }
                // Later flow targets overwrite earlier entries that share a component id, so each
                // component appears at most once per workspace.
                workspaceResult.putAll(childContextsInFlowTarget);
            }
            result.addAll(workspaceResult.values());
        }

        return result;
    }

    /**
     * Given a set of components that are selected and their children,
     * find the selected components whose participant set overlaps any
     * other participant in the workspace.
     */
    private static Collection<IComponentSyncContext> findMultipleParticipants(IWorkspaceConnection workspace,
            IWorkspaceConnection flowTarget, List<IComponentSyncContext> selectedComponents,
            Map<UUID, IComponentSyncContext> childrenOfSelected, boolean forDelivery) {
        Map<UUID, IComponentSyncContext> result = new HashMap<UUID, IComponentSyncContext>();
        HashSet<UUID> selectionSet = new HashSet<UUID>();
        for (IComponentSyncContext componentSyncContext : selectedComponents) {
            selectionSet.add(componentSyncContext.getComponent().getItemId());
        }
        /* get the hierarchy for every existing component in that stream */
        IComponentHierarchyResult hierarchy;
        // For delivery the hierarchy is read from the flow target, while
        // getComponentSyncContextHierarchy reads from the workspace; for baselines the roles are
        // swapped.
        if (forDelivery) {
            hierarchy = flowTarget.getComponentHierarchy(null);
        } else {
            hierarchy = workspace.getComponentHierarchy(null);
        }
        for (IComponentHierarchyNode root : hierarchy.getRoots()) {
            Queue<IComponentHierarchyNode> toVisit = NewCollection.arrayQueue();
            toVisit.add(root);
            // Breadth-first walk; the subtree under a selected component is skipped entirely, so
            // only occurrences outside the selection's subtrees are considered.
            while (!toVisit.isEmpty()) {
                IComponentHierarchyNode node = toVisit.remove();

                // only consider the children of the selection
                if (selectionSet.contains(node.getComponentHandle().getItemId())) {
                    /*
                     * the handling of deep multi-participants is ignored here.
                     */
                    continue;
                }
                // Root nodes are skipped; a selected child that also shows up under another parent
                // is reported only when it has changes.
                if (!node.getAncestorPath().isEmpty()) {
                    IComponentSyncContext hierachyChild = childrenOfSelected.get(node.getComponentHandle().getItemId());
                    if (hierachyChild != null && hierachyChild.hasChanges()) {
                        //if the root is a multiparticipant
                        result.put(hierachyChild.getComponent().getItemId(), hierachyChild);
                    }
                }

                toVisit.addAll(node.getChildren());
            }
        }
        return result.values();
    }

    /*
     * Partition the given collection of contexts by incoming or outgoing team
     * place. All sync contexts in the given collection must belong to a single
     * workspace, otherwise the results are meaningless.
     */
    private static Map<IWorkspaceConnection, List<IComponentSyncContext>> partitionByTeamPlace(Collection selection,
            boolean incoming) {
        Map<IWorkspaceConnection, List<IComponentSyncContext>> result = new HashMap<IWorkspaceConnection, List<IComponentSyncContext>>();
        for (Object element : selection) {
            if (element instanceof IComponentSyncContext) {
                IComponentSyncContext context = (IComponentSyncContext) element;
                IWorkspaceConnection teamPlace;
                if (incoming) {
                    teamPlace = context.getIncomingTeamPlace();
                } else {
                    teamPlace = context.getOutgoingTeamPlace();
                }
                // Contexts without a team place on the requested side are dropped silently.
                if (teamPlace != null) {
                    List<IComponentSyncContext> contexts = result.get(teamPlace);
                    if (contexts == null) {
                        contexts = new ArrayList<IComponentSyncContext>();
                        result.put(teamPlace, contexts);
                    }
                    contexts.add(context);
                }
            }
        }
        return result;
    }

    /**
     * Get the component sync contexts in the given workspace, related to the
     * children components in the component hierarchy of the given root
     * components. If you want to make a deep selection when choosing to deliver
     * to this workspace, use this call on the source workspace.
     */
    private static Collection<IComponentSyncContext> getComponentSyncContextHierarchy(IWorkspaceConnection workspace,
            IWorkspaceConnection flowTarget, List<IComponentHandle> roots, boolean forDelivery,
            List<IComponentSyncContext> conflictingComponents) {
        Collection<IComponentSyncContext> result = new ArrayList<IComponentSyncContext>();

        IComponentHierarchyResult hierarchy;
        if (forDelivery) {
            hierarchy = workspace.getComponentHierarchy(roots);
        } else {
            hierarchy = flowTarget.getComponentHierarchy(roots);
        }
        // The map is keyed by component item id, so a component that appears at several places in
        // the hierarchy is counted only once.
        Map<UUID, IComponentHandle> subComponents = hierarchy.getFlattenedElementsMap();

        IComponentSyncModel model = FileSystemResourcesPlugin.getComponentSyncModel();
        /* NOTE: componentSyncContexts includes workspace contexts */
        Map<UUID, List<IComponentSyncContext>> componentSyncContexts = model.getComponentSyncContexts(workspace,
                subComponents.values());

        for (List<IComponentSyncContext> allFlows : componentSyncContexts.values()) {
            for (IComponentSyncContext childSyncContext : allFlows) {
                // A child flowing into any other team place cannot be delivered with its parent,
                // so it is reported as conflicting instead of being returned.
                if (flowTarget.equals(childSyncContext.getIncomingTeamPlace())) {
                    result.add(childSyncContext);
                } else if (conflictingComponents != null) {
                    conflictingComponents.add(childSyncContext);
                }
            }
        }
        return result;
    }

}
