/*
 * Builds structural change tree nodes for the change sets listed in one sync report fragment.
 * fetchResult spends 5 of 100 progress units computing the item namespace, picks the repository
 * the change sets come from, and passes the rest to createChangeSetNodes, which fetches the change
 * sets and wraps each one in a node. attachListeners and detachListeners are empty, so the result
 * changes only when the query is fetched again.
 */
package com.ibm.team.internal.filesystem.ui.views.structuralchanges.queries;

import com.ibm.team.filesystem.client.internal.era.EraSyncReportFragment;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.snapshot.FlowType;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesChangeSetNode;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IRemoteFunction;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.RepositoryQuery;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ChangeSetsInSyncReportQuery extends RepositoryQuery<StructuralChangesChangeSetNode> {
    private FlowType type;
    private EraSyncReportFragment syncReport;
    private IRemoteFunction<ItemNamespace> namespaceFunction;
    private ITeamRepository remote;

    public ChangeSetsInSyncReportQuery(ITeamRepository repository, ITeamRepository remote,
            EraSyncReportFragment syncReport, FlowType type,
            IRemoteFunction<ItemNamespace> namespaceFunction, IOperationRunner runner) {
        super(repository, runner);
        this.syncReport = syncReport;
        this.type = type;
        this.namespaceFunction = namespaceFunction;
        this.remote = remote;
    }

    @Override
    protected void attachListeners() {
    }

    @Override
    protected void detachListeners() {
    }

    @Override
    protected List<StructuralChangesChangeSetNode> fetchResult(boolean needsRefresh, IProgressMonitor monitor)
            throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        ItemNamespace namespace = (ItemNamespace) namespaceFunction.compute(progress.newChild(5));

        // outgoing change sets come from the local repository, incoming ones from the remote one if given
        ITeamRepository repo;
        if (type == FlowType.Outgoing) {
            repo = getRepository();
        } else {
            // A null remote means incoming change sets are also fetched from the query's own
            // repository.
            repo = (remote == null) ? getRepository() : remote;
        }
        return createChangeSetNodes(repo, syncReport.getChangeSets(), type, namespace,
                needsRefresh, progress.newChild(95));
    }

    /**
     * fetchCurrents results are put back into the order of the given id list by reorderValues, so
     * node order follows the sync report order.
     */
    public static List<StructuralChangesChangeSetNode> createChangeSetNodes(ITeamRepository repo,
            List<ItemId<IChangeSet>> changeSets, FlowType type, ItemNamespace namespace,
            boolean needsRefresh, IProgressMonitor monitor) throws TeamRepositoryException {
        List<IChangeSet> fetchedChangeSets = CollectionUtil.reorderValues(
                RepoFetcher.fetchCurrents(repo, changeSets, needsRefresh, monitor), changeSets);
        List<StructuralChangesChangeSetNode> result = NewCollection.arrayList();
        // Indices count down from size - 1 and are used only by non-null entries; with three
        // entries and the middle one null, the nodes get 2 and 1, so the lowest index can stay
        // above 0.
        int counter = fetchedChangeSets.size() - 1;
        for (IChangeSet next : fetchedChangeSets) {
            // Entries that come back null are skipped, so the result can be shorter than the id
            // list.
            if (next == null) {
                continue;
            }
            ChangeSetWrapper nextWrapper = new ChangeSetWrapper(repo, next);
            result.add(new StructuralChangesChangeSetNode(counter--, type, namespace, nextWrapper));
        }
        return result;
    }

    /**
     * The display name is a fixed message and does not depend on the flow type or the report.
     */
    @Override
    public String getName() {
        return Messages.ChangeSetsInSyncReportQuery_queryName;
    }
}
