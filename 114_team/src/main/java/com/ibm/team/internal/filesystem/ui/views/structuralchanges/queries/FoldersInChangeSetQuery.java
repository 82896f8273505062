package com.ibm.team.internal.filesystem.ui.views.structuralchanges.queries;

import com.ibm.team.filesystem.client.internal.ClientConfigurationChangeFactory;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.snapshot.FlowType;
import com.ibm.team.filesystem.common.changemodel.ConfigurationChange;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.common.changemodel.ResolvedConfigurationChangePaths;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.patches.ChangeFolder;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesChangeSetNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesViewFolderNode;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.internal.viewers.RepositoryQuery;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.util.StateId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Lists the folders touched by one change set, after removing versionables the user is not allowed
 * to read.
 */
public class FoldersInChangeSetQuery extends RepositoryQuery<StructuralChangesViewFolderNode> {
    private StructuralChangesChangeSetNode node;
    private ChangeSetWrapper wrapper;
    private FlowType type;
    private IPathResolver pathResolver;
    private ItemNamespace namespace;

    public FoldersInChangeSetQuery(ChangeSetWrapper wrapper, FlowType type, IPathResolver pathResolver,
            ItemNamespace namespace, IOperationRunner runner) {
        super(wrapper.getRepository(), runner);
        this.wrapper = wrapper;
        this.type = type;
        this.pathResolver = pathResolver;
        this.namespace = namespace;
    }

    /**
     * Only this constructor sets node; fetchResult calls node.setInaccessibleChanges, so a query
     * built with the other constructor fails there.
     */
    public FoldersInChangeSetQuery(IPathResolver pathResolver,
            IOperationRunner runner, StructuralChangesChangeSetNode node) {
        this(node.getWrapper(), node.getType(), pathResolver, node.getNamespace(), runner);
        this.node = node;
    }

    @Override
    protected void attachListeners() {
    }

    @Override
    protected void detachListeners() {
    }

    /**
     * Removes from the map, in place, every item id reported as inaccessible for the component.
     */
    private void removeInaccessibleVersionables(ITeamRepository repo, IComponentHandle component,
            Map<UUID, IVersionableHandle> versionables, IProgressMonitor monitor) throws TeamRepositoryException {
        IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(repo);
        IVersionablePermissionsReport[] reports = workspaceManager
                .getPermissions(versionables.values().toArray(
                        new IVersionableHandle[versionables.size()]), component, monitor);
        for (IVersionablePermissionsReport report : reports) {
            if (report.isReportOfInaccessible()) {
                for (Object id : report.getItemsIds()) {
                    versionables.remove(id);
                }
            }
        }
    }

    /**
     * Collects the before and after states of each change whose item survived pruning; the set
     * removes duplicate states shared between changes.
     */
    private Collection<StateId<IVersionable>> getAffectedVersionables(List<?> changes,
            Map<UUID, IVersionableHandle> versionables) {
        Collection<StateId<IVersionable>> toFetch = new HashSet<StateId<IVersionable>>();
        for (Object change : changes) {
            IChange c = (IChange) change;
            IVersionableHandle handle = c.item();
            if (versionables.containsKey(handle.getItemId())) {
                toFetch.addAll(ChangeSetUtil.getBeforeStates(c));
                toFetch.add(ChangeSetUtil.getAfterState(c));
            }
        }
        return toFetch;
    }

    @Override
    protected List<StructuralChangesViewFolderNode> fetchResult(boolean needsRefresh, IProgressMonitor monitor)
            throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        ITeamRepository repo = getRepository();
        IChangeSet changeSet = wrapper.getChangeSet();
        List<?> changes = changeSet.changes();

        //get all the versionables contained within the change set
        Map<UUID, IVersionableHandle> versionables = new HashMap<UUID, IVersionableHandle>();
        for (Object change : changes) {
            IVersionableHandle handle = ((IChange) change).item();
            versionables.put(handle.getItemId(), handle);
        }

        //prune the versionables that are inaccessible
        int numVersionables = versionables.size();
        removeInaccessibleVersionables(repo, changeSet.getComponent(), versionables, progress.newChild(25));
        node.setInaccessibleChanges(numVersionables - versionables.size());

        // Returning early skips the state fetch and path resolution when nothing is readable.
        if (versionables.isEmpty()) {
            return Collections.emptyList();
        }

        Collection<StateId<IVersionable>> toFetch = getAffectedVersionables(changes, versionables);
        Map<StateId<IVersionable>, IVersionable> fetched = RepoFetcher.fetchItems(repo, toFetch, progress.newChild(20));

        // Built from the fetched states only, so changes to inaccessible items have no state data
        // here.
        ConfigurationChange change = ClientConfigurationChangeFactory.createChange(fetched, repo, changeSet, false);
        List<ChangeFolder> folders = ChangeFolder.computeChanges(change.getChanges());
        // Path resolution takes the largest share of progress, 45 of 100; the units in total are
        // 25, 20, 45 and 10.
        ResolvedConfigurationChangePaths paths = ResolvedConfigurationChangePaths.resolve(pathResolver, change, true, true, progress.newChild(45));

        return StructuralChangesViewFolderNode.createListFrom(namespace, node, folders, paths, type, progress.newChild(10));
    }

    @Override
    public String getName() {
        return Messages.FoldersInChangeSetQuery_queryName;
    }
}
