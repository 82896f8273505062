/*
 * Turns repository namespaces and snapshot ids into UI wrapper objects, and turns wrappers back
 * into namespaces and snapshot ids. The two batch builders collect every item they need and fetch
 * them together. Baselines need a second round, because a baseline's component is known only once
 * the baseline has been fetched. Workspace namespaces also need workspace connections, obtained
 * with one call per repository. All methods are static and share no state, and each single-item
 * method just wraps its batch counterpart in a singleton collection.
 */
package com.ibm.team.internal.filesystem.ui.adapters;

import com.ibm.team.filesystem.client.internal.namespace.BaselineNamespace;
import com.ibm.team.filesystem.client.internal.namespace.EraNamespace;
import com.ibm.team.filesystem.client.internal.namespace.ItemFetcher;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.internal.snapshot.BaselineId;
import com.ibm.team.filesystem.client.internal.snapshot.BaselineSetId;
import com.ibm.team.filesystem.client.internal.snapshot.NamespaceSetId;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.internal.snapshot.WorkspaceId;
import com.ibm.team.filesystem.common.internal.util.ItemUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.ui.configuration.IHistoryEntry;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.RawSnapshotWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.PendingChangesUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class WrapperUtil {

    /**
     * Looks up the namespace's own entry in the batch result. The batch method puts an entry for
     * every input it finishes, either a wrapper or the fallback message, so this returns null only
     * for a namespace the batch does not handle.
     */
    public static Object createWrapperFromNamespace(ItemNamespace namespace, IProgressMonitor monitor) throws TeamRepositoryException {
        return createWrapperFromNamespace(Collections.singleton(namespace), monitor).get(namespace);
    }

    public static Map<ItemNamespace, Object> createWrapperFromNamespace(Collection<ItemNamespace> namespaces, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // The 100 ticks go 70 to the first fetch, 10 to the component fetch and 15 to the
        // workspace connections. Each EraNamespace then takes 2 ticks for its component id and 3
        // for its wrapper.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // Sets drop duplicate locators, so namespaces that share a workspace or component cause
        // only one fetch or connection request.
        Set<ItemLocator<IItem>> itemsToFetch = new HashSet<ItemLocator<IItem>>();
        Set<ItemLocator<IWorkspace>> workspaceConnectionsToObtain = new HashSet<ItemLocator<IWorkspace>>();
        for (ItemNamespace next : namespaces) {
            ITeamRepository repo = next.getRepository();
            if (next instanceof WorkspaceNamespace) {
                WorkspaceNamespace workspace = (WorkspaceNamespace)next;
                // A workspace namespace needs both a live connection and its component item before
                // a WorkspaceComponentWrapper can be built.
                workspaceConnectionsToObtain.add(ItemLocator.<IWorkspace>create(repo, workspace.getWorkspaceId()));
                itemsToFetch.add(ItemLocator.<IItem>create(repo, workspace.getComponentId()));
            } else if (next instanceof BaselineNamespace) {
                BaselineNamespace bn = (BaselineNamespace)next;
                // Fetch the baseline so we can create a wrapper for it.
                itemsToFetch.add(ItemLocator.<IItem>create(repo, bn.getBaselineId()));
            }
        }

        // Anything the fetch does not return is simply absent from this map, and the null checks
        // in the later passes cope with that.
        Map<ItemLocator<IItem>, IItem> fetched = ItemFetcher.fetchCurrents(itemsToFetch, false, progress.newChild(70));

        // For baselines, we need two step process to gather components
        Set<ItemLocator<IItem>> componentsToFetch = new HashSet<ItemLocator<IItem>>();
        // Second pass: the fetched baselines now reveal their components, which are gathered for
        // another batch fetch.
        for (ItemNamespace next : namespaces) {
            ITeamRepository repo = next.getRepository();
            if (next instanceof BaselineNamespace) {
                BaselineNamespace bn = (BaselineNamespace)next;
                ItemLocator<IItem> baseline = ItemLocator.<IItem>create(repo, bn.getBaselineId());
                IBaseline fetchedBaseline = (IBaseline) fetched.get(baseline);
                if (fetchedBaseline == null) {
                    continue;
                }
                ItemLocator<IComponent> component = ItemLocator.create(repo, ItemUtil.getComponent(fetchedBaseline.getComponent()));
                // A component already fetched for some workspace namespace is not requested again.
                if (!fetched.containsKey(component)) {
                    ItemLocator<IItem> toFetch = ItemLocator.upcast(component);
                    componentsToFetch.add(toFetch);
                }
            }
        }
        // Merging into the same map lets the final pass find baselines, their components and
        // workspace components through a single lookup.
        fetched.putAll(ItemFetcher.fetchCurrents(componentsToFetch, false, progress.newChild(10)));

        // Get all the workspace connections.
        Map<ItemLocator<IWorkspace>, IWorkspaceConnection> fetchedWorkspaceConnections = new HashMap<ItemLocator<IWorkspace>, IWorkspaceConnection>();
        // The 15-tick child is rescaled to one unit per workspace, so each repository's request
        // below gets as many units as it has workspaces.
        SubMonitor workspacefetchprogress = progress.newChild(15).setWorkRemaining(workspaceConnectionsToObtain.size());
        // Grouping by repository allows one getWorkspaceConnections call per repository rather
        // than one per workspace.
        Map<ItemNamespace, List<ItemId<IWorkspace>>> workspacesByRepository = ItemLocator.groupByNamespace(workspaceConnectionsToObtain);
        for (ItemNamespace repository : workspacesByRepository.keySet()) {
            List<ItemId<IWorkspace>> workspaces = workspacesByRepository.get(repository);
            ITeamRepository repo = repository.getRepository();
            IWorkspaceManager mgr = SCMPlatform.getWorkspaceManager(repo);
            List<? extends IWorkspaceConnection> connections = mgr.getWorkspaceConnections(ItemLists.idsToHandles(workspaces),
                    workspacefetchprogress.newChild(workspaces.size()));
            for (IWorkspaceConnection next : connections) {
                // Entries can be null (#getWorkspaceConnections)
                if (next != null) {
                    // The key is rebuilt from the connection's own repository and resolved
                    // workspace. A namespace finds its connection only when the locator built from
                    // its repository and workspace id equals this key.
                    ItemLocator<IWorkspace> wid = ItemLocator.create(next.teamRepository(), next.getResolvedWorkspace());
                    fetchedWorkspaceConnections.put(wid, next);
                }
            }

        }

        // Final pass: each namespace gets the most specific wrapper its fetched data allows. The
        // checks run workspace or baseline first, then EraNamespace, then the fallback.
        Map<ItemNamespace, Object> result = new HashMap<ItemNamespace, Object>();
        for (ItemNamespace next : namespaces) {
            ITeamRepository repo = next.getRepository();
            if (next instanceof WorkspaceNamespace) {
                WorkspaceNamespace workspace = (WorkspaceNamespace)next;
                ItemLocator<IWorkspace> workspaceLocator = ItemLocator.create(repo, workspace.getWorkspaceId());
                ItemLocator<IComponent> componentId = ItemLocator.create(repo, workspace.getComponentId());
                IWorkspaceConnection conn = fetchedWorkspaceConnections.get(workspaceLocator);
                IComponent component = (IComponent) fetched.get(componentId);
                // If either the connection or the component is missing, control falls through to
                // the EraNamespace check and then the fallback, rather than putting a partial
                // wrapper.
                if (conn != null && component != null) {
                    result.put(next, WorkspaceComponentWrapper.newWrapper(conn, component));
                    continue;
                }
            } else if (next instanceof BaselineNamespace) {
                BaselineNamespace bn = (BaselineNamespace)next;
                ItemLocator<IBaseline> baselineId = ItemLocator.create(repo, bn.getBaselineId());
                IBaseline baseline = (IBaseline) fetched.get(baselineId);
                if (baseline != null) {
                    // This lookup only succeeds if the baseline's component came back from the
                    // second fetch or was already fetched for a workspace namespace.
                    IComponent component = (IComponent) fetched.get(ItemLocator.<IComponent> create(repo, baseline.getComponent()));
                    if (component != null) {
                        result.put(next, new BaselineWrapper(repo, baseline, component));
                        continue;
                    }
                }
            }
            // Reached only when no workspace or baseline wrapper was put. Each EraNamespace
            // fetches its component id and builds its wrapper one by one, outside the batch
            // fetches.
            if (next instanceof EraNamespace) {
                ItemId<IComponent> componentId = next.fetchComponentId(progress.newChild(2));
                result.put(next, ComponentWrapper.createFrom(repo, componentId, progress.newChild(3)));
                continue;
            }
            
            // Fallback when no wrapper could be created
            result.put(next, Messages.WrapperUtil_0);
        }
        return result;
    }



    /**
     * Maps a wrapper back to its namespace. Sync contexts are checked first, and a context of type
     * 4 or 5 maps to its remote namespace while every other type maps to its local one. Returns
     * null for null, for an unrecognised object, and for a history entry without a snapshot.
     */
    public static ItemNamespace getNamespaceFor(Object wrapper) {
        if (wrapper instanceof IComponentSyncContext) {
            IComponentSyncContext context = (IComponentSyncContext)wrapper;
            if (context.getType() == 4
                    || context.getType() == 5)
                return PendingChangesUtil.getRemoteNamespace(context);
            return PendingChangesUtil.getLocalNamespace(context);
        }
        if (wrapper instanceof BaselineWrapper) {
            BaselineWrapper bw = (BaselineWrapper)wrapper;
            return BaselineNamespace.create(bw.getRepository(), bw.getBaseline());
        }
        if (wrapper instanceof WorkspaceComponentWrapper) {
            WorkspaceComponentWrapper wcw = (WorkspaceComponentWrapper)wrapper;
            return WorkspaceNamespace.create(wcw.getRepository(), wcw.getWorkspace(), wcw.getComponent());
        }
        if (wrapper instanceof IHistoryEntry) {
            IHistoryEntry entry = (IHistoryEntry)wrapper;
            if (entry.hasSnapshot())
                return entry.getStaticNamespace();
        }
        return null;
    }



    /**
     * The checks run in a fixed order, and the first match wins. Something adaptable to
     * AbstractPlaceWrapper gives a WorkspaceId, then to RawSnapshotWrapper a BaselineSetId, a
     * BaselineWrapper gives a BaselineId, and a workspace sync context gives its local snapshot.
     * Anything else that has a namespace is wrapped in a NamespaceSetId, and null comes back
     * otherwise, including for a null wrapper.
     */
    public static SnapshotId getSnapshotFromWrapper(Object wrapper) {
        if (wrapper != null && Adapters.hasAdapter(wrapper, AbstractPlaceWrapper.class)) {
            AbstractPlaceWrapper apw = (AbstractPlaceWrapper) Adapters.getAdapter(wrapper, AbstractPlaceWrapper.class);
            return WorkspaceId.create(apw.getRepository(), apw.getWorkspace());
        }
        if (wrapper != null && Adapters.hasAdapter(wrapper, RawSnapshotWrapper.class)) {
            RawSnapshotWrapper sw = (RawSnapshotWrapper) Adapters.getAdapter(wrapper, RawSnapshotWrapper.class);
            return BaselineSetId.create(sw.getRepository(), sw.getSnapshot());
        }
        if (wrapper instanceof BaselineWrapper) {
            BaselineWrapper bw = (BaselineWrapper)wrapper;
            return BaselineId.create(bw.getRepository(), bw.getBaseline());
        }

        if (wrapper instanceof IWorkspaceSyncContext) {
            IWorkspaceSyncContext wcs = (IWorkspaceSyncContext)wrapper;
            return PendingChangesUtil.getLocalSnapshot(wcs);
        }

        ItemNamespace namespace = getNamespaceFor(wrapper);
        if (namespace != null) {
            return NamespaceSetId.create(namespace);
        }
        return null;
    }

    /**
     * Builds wrappers for baseline-set, workspace and baseline ids in three passes: fetch the
     * items, collect the baselines' components, then fetch those components and build the baseline
     * wrappers. Other SnapshotId kinds, such as NamespaceSetId, get no entry, and unlike the
     * namespace version no fallback value is stored.
     */
    public static Map<SnapshotId, Object> createWrappersFromSnapshots(Collection<SnapshotId> snapshots, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        Set<ItemLocator<IItem>> toFetch = new HashSet<ItemLocator<IItem>>();
        // The checks are independent ifs rather than else-ifs. An id that is none of the three
        // kinds adds nothing to the fetch set.
        for (SnapshotId next : snapshots) {
            if (next instanceof BaselineSetId) {
                BaselineSetId baselineSet = (BaselineSetId)next;
                ItemLocator<IItem> loc = ItemLocator.upcast(baselineSet.getId());
                toFetch.add(loc);
            }
            if (next instanceof WorkspaceId) {
                WorkspaceId wid = (WorkspaceId)next;
                ItemLocator<IItem> loc = ItemLocator.upcast(wid.getId());
                toFetch.add(loc);
            }
            if (next instanceof BaselineId) {
                BaselineId bid = (BaselineId)next;
                ItemLocator<IItem> loc = ItemLocator.upcast(bid.getId());
                toFetch.add(loc);
            }
        }
        // All baseline sets, workspaces and baselines are fetched in one batch, using 80 of the
        // 100 ticks.
        Map<ItemLocator<IItem>, IItem> fetched = ItemFetcher.fetchCurrents(toFetch, false, progress.newChild(80));

        Set<ItemLocator<IComponent>> componentsToFetch = new HashSet<ItemLocator<IComponent>>();
        Map<SnapshotId, Object> result = new HashMap<SnapshotId, Object>();
        for (SnapshotId next : snapshots) {
            if (next instanceof BaselineSetId) {
                BaselineSetId baselineSet = (BaselineSetId)next;
                ItemLocator<IItem> loc = ItemLocator.upcast(baselineSet.getId());
                // Baseline-set and workspace wrappers are built straight from the first fetch,
                // since they need no further items.
                IBaselineSet baselineSetSharedItem = (IBaselineSet) fetched.get(loc);
                result.put(next, new RawSnapshotWrapper(baselineSetSharedItem));
            }
            if (next instanceof WorkspaceId) {
                WorkspaceId wid = (WorkspaceId)next;
                ItemLocator<IItem> loc = ItemLocator.upcast(wid.getId());
                IWorkspace workspace = (IWorkspace) fetched.get(loc);
                result.put(next, AbstractPlaceWrapper.newWrapper(workspace));
            }
            if (next instanceof BaselineId) {
                BaselineId bid = (BaselineId)next;
                ItemLocator<IItem> loc = ItemLocator.upcast(bid.getId());
                IBaseline baseline = (IBaseline) fetched.get(loc);
                // A baseline that could not be fetched is skipped and gets no wrapper.
                if (baseline != null) {
                    // Baselines that share a component add one locator, because the set drops the
                    // duplicate.
                    componentsToFetch.add(ItemLocator.create(loc.getRepository(), baseline.getComponent()));
                }
            }
        }

        // The remaining 20 ticks fetch the components. The result is typed by IComponent, so the
        // lookup below needs no cast.
        Map<ItemLocator<IComponent>, IComponent> fetchedComponents = ItemFetcher.fetchCurrents(componentsToFetch, false, progress.newChild(20));
        // Third pass: baseline wrappers can only be built now that their components have been
        // fetched.
        for (SnapshotId next : snapshots) {
            if (next instanceof BaselineId) {
                BaselineId bid = (BaselineId)next;
                ItemLocator<IItem> loc = ItemLocator.upcast(bid.getId());
                IBaseline baseline = (IBaseline) fetched.get(loc);
                if (baseline == null) {
                    continue;
                }
                // The locator is rebuilt the same way as in the collection pass, so it matches the
                // key the component was fetched under.
                ItemLocator<IComponent> componentId = ItemLocator.create(loc.getRepository(), baseline.getComponent());
                IComponent component = fetchedComponents.get(componentId);
                result.put(next, new BaselineWrapper(bid.getRepository(), baseline, component));
            }
        }
        return result;
    }

    /**
     * Returns null when the id is a kind the batch method does not wrap, or when it is a baseline
     * that could not be fetched.
     */
    public static Object createWrapperFromSnapshot(SnapshotId snapshot, IProgressMonitor monitor) throws TeamRepositoryException {
        return createWrappersFromSnapshots(Collections.singleton(snapshot), monitor).get(snapshot);
    }



}
