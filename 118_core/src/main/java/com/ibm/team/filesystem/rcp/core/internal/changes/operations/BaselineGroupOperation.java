/*
 * Resolves or collapses groups of baseline nodes in a change view by finding which change sets
 * each baseline carries and turning them into baseline activities. computeItemsAndChildren must
 * store the groups and the query context before the operation runs execute. For each group,
 * execute either drops its activities or works out its already-synced change sets from the
 * component's sync report, comparing against an ancestor baseline when one is set. It then swaps
 * in a new activity list. Every removal and addition is reported to the query context, and
 * progress is budgeted at four units per group.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.operations.DilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentBaselineUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.BaselineGroupNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IQueryContext;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class BaselineGroupOperation extends FileSystemOperation {

    /**
     * Groups to process; execute casts each entry to BaselineGroupNode, so any other type fails
     * with a ClassCastException.
     */
    List                 elements;

    IQueryContext agent;

    public BaselineGroupOperation(DilemmaHandler handler) {
        super(handler);
    }

    /**
     * Only stores the inputs; if it is not called before execute, elements is null and execute
     * fails when it sizes the monitor.
     */
    public void computeItemsAndChildren(List elements, IQueryContext agent) {

        this.elements = elements;
        this.agent = agent;

    }

    protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        try {

            // Four units per group: three for the two baseline connections and the comparison (or
            // one worked(3)), plus one for creating activities; two groups give eight units.
            SubMonitor submonitor = SubMonitor.convert(monitor, elements.size() * 4);

            if (elements.isEmpty()) {
                return;
            }

            /*
             * Fetch activities for the input baselines
             */
            for (Iterator iBaselines = elements.iterator(); iBaselines.hasNext();) {

                BaselineGroupNode baselineGroup = (BaselineGroupNode) iBaselines.next();

                // A group that is not to be resolved loses its activities: the context is told
                // they are removed and the list becomes the shared empty list.
                if (!baselineGroup.getResolve()) {
                    if (!baselineGroup.activities.isEmpty()) {
                        baselineGroup.isResolved = false;
                        agent.setRemoved(baselineGroup.activities);
                        baselineGroup.activities = Collections.EMPTY_LIST;
                    }
                }

                // A group skipped here still uses three of its four units in the else branch.
                if (baselineGroup.getResolve()) {

                    /*
                     * Discover create baseline activities to be reported to the user
                     */

                    ComponentSyncContext rootNode = (ComponentSyncContext) baselineGroup.getActivitySource().getModel();

                    IChangeHistorySyncReport report = rootNode.root.changeHistorySyncReport;

                    List alreadySynced = null;

                    IComponentHandle comp = rootNode.getComponent();

                    List changeSets;

                    // The group's type picks the incoming or outgoing side of the report; a group
                    // of neither type throws and stops the remaining groups.
                    if (baselineGroup instanceof IIncomingBaselineGroup) {
                        changeSets = report.incomingChangeSets(comp);
                    } else if (baselineGroup instanceof IOutgoingBaselineGroup) {
                        changeSets = report.outgoingChangeSets(comp);
                    } else {
                        throw new IllegalStateException("Unexpected type for " + baselineGroup);
                    }

                    // With an ancestor, the baseline's history is compared against the ancestor's,
                    // and its outgoing side is the change sets this baseline adds.
                    if (baselineGroup.ancestor != null) {

                        ITeamRepository repo = baselineGroup.getRepository();

                        IBaselineConnection connection = SCMPlatform.getWorkspaceManager(repo).getBaselineConnection(baselineGroup.baseline,
                            submonitor.newChild(1));

                        IBaselineConnection ancestor = SCMPlatform.getWorkspaceManager(repo).getBaselineConnection(baselineGroup.ancestor,
                            submonitor.newChild(1));

                        /*
                         * Compare the change histories of the two baselines
                         * by design, the comparison direction gives all change sets produced by this baseline (ie the outgoing change sets when compared to the common ancestor)
                         */
                        IChangeHistorySyncReport newReport = connection.changeHistory().compareChangeHistories(ancestor.changeHistory(),
                            submonitor.newChild(1));
                        List newChangeSets = newReport.outgoingChangeSets();
                        // Those added change sets are intersected with the report's change sets to
                        // get the ones already synced.
                        alreadySynced = ComponentBaselineUtil.intersect(newChangeSets, changeSets);
                    } else {

                        List possiblyRemoteChangeSets;
                        if (baselineGroup instanceof IIncomingBaselineGroup) {
                            possiblyRemoteChangeSets = report.incomingChangeSetsAfterBasis(comp);
                        } else if (baselineGroup instanceof IOutgoingBaselineGroup) {
                            possiblyRemoteChangeSets = report.outgoingChangeSetsAfterBasis(comp); // change sets after the least common ancestor
                        } else {
                            throw new IllegalStateException("Unexpected type for " + baselineGroup);
                        }

                        // Keep the change sets that are not after the basis
                        alreadySynced = ComponentBaselineUtil.diff(changeSets, possiblyRemoteChangeSets);

                        // Keeps progress in step with the three child units the ancestor branch
                        // uses.
                        submonitor.worked(3);
                    }

                    List newCreatedActivities = ComponentBaselineUtil.createBaselineActivities(alreadySynced, baselineGroup, submonitor.newChild(1));

                    // Copies the current list so the old list can still be reported as removed
                    // once the new one replaces it.
                    List activitiesToKeep = new ArrayList(baselineGroup.activities);

                    ComponentBaselineUtil.updateActivities(activitiesToKeep, newCreatedActivities);

                    // Remove, assign, then add, so the context sees the old list leave before the
                    // new one arrives.
                    agent.setRemoved(baselineGroup.activities);
                    baselineGroup.activities = activitiesToKeep;
                    agent.setAdded(baselineGroup.activities);

                    // The first child slot and activities hold the same list object.
                    baselineGroup.children[0] = activitiesToKeep;
                    baselineGroup.isResolved = true;
                } else {
                    submonitor.worked(3);
                }
            }
        } finally {
            // Runs on the empty-input return and on exceptions too, so the caller's monitor is
            // always finished.
            monitor.done();
        }
    }
}
