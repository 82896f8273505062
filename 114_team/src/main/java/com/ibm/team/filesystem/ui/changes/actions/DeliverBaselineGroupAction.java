/*
 * Delivers the baselines of selected outgoing baseline groups to their incoming team places.
 * selectionChanged checks the selection and, when it qualifies, stores the groups in the baselines
 * field. run reads that field rather than its own selection argument, so it depends on
 * selectionChanged having run first. The background job queues one deliver request per group on a
 * single deliver operation and then runs them all together.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.operations.IDeliverOperation;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingBaselineGroup;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnDeliverUser;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class DeliverBaselineGroupAction extends AbstractActionDelegate {

    /**
     * Assigned by selectionChanged only when it enables the action; null until a qualifying
     * selection has been seen, in which case run does nothing.
     */
    Set<IOutgoingBaselineGroup> baselines;

    @Override
    public void run(final Shell shell, IWorkbenchPage window, IStructuredSelection selection) {
        // A local copy is captured for the anonymous job, so it works on the set referenced when
        // run was called even if the field is reassigned later.
        final Set<IOutgoingBaselineGroup> groups = baselines;
        if (groups == null) return;
        final String jobTitle = Messages.DeliverBaselineGroupAction_DeliveringBaselinesJobName;
        // Both the local and the remote repository of each group's model are collected, and the
        // set is given to RepositoryOperation as the repositories this job involves.
        Set<ITeamRepository> affectedRepositories = new HashSet<ITeamRepository>(1);
        for (IOutgoingBaselineGroup bg : groups){
            affectedRepositories.add(bg.getActivitySource().getModel().localTeamRepository());
            affectedRepositories.add(bg.getActivitySource().getModel().remoteTeamRepository());
        }

        getOperationRunner().enqueue(jobTitle, new RepositoryOperation(affectedRepositories){
            @Override
            public void repositoryRun(IProgressMonitor m, IStatusCollector status) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                SubMonitor progress = SubMonitor.convert(m, Messages.DeliverBaselineGroupAction_DeliveringBaselineProgressName, 100);
                // The deliver callback overrides only uncheckedInChanges, which returns a fixed 3;
                // the other callbacks come from WarnDeliverUser with the job title on the given
                // shell.
                IDeliverOperation deliverOp = IOperationFactory.instance.getDeliverOperation(new WarnDeliverUser(shell, jobTitle){
                    @Override
                    public int uncheckedInChanges(Map<ConfigurationFacade, Collection<ILocalChange>> changes) {
                        return 3;
                    }
                });
                // Each group adds one request to the same operation: its baseline alone, with both
                // trailing lists empty, from the outgoing to the incoming team place of its model.
                for (IOutgoingBaselineGroup bg : groups){
                    IComponentSyncContext context = bg.getActivitySource().getModel();
                    deliverOp.deliver(
                            context.getOutgoingTeamPlace(), context.getIncomingTeamPlace(),
                            context.getChangeHistorySyncReport(),
                            Collections.singletonList(bg.getBaseline()),
                            Collections.emptyList(),
                            Collections.emptyList());
                }
                // Nothing is delivered until this call, which receives the whole 100-unit monitor.
                deliverOp.run(progress);
            }
        });
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        super.selectionChanged(action, selection);

        boolean enable = false;
        Set[] result = ComponentSyncUtil.filter(((IStructuredSelection)selection).toList(), new Class[] {
                IOutgoingBaselineGroup.class, Object.class
        });

        // Only a non-empty selection made of nothing but baseline groups can enable the action.
        if (!result[0].isEmpty() && result[1].isEmpty()){
            Set<IComponentSyncContext>contexts = ComponentSyncUtil.getContexts(result[0]);
            // The context count must equal the group count, so two selected groups from the same
            // component context disable the action; allLoggedIn must also accept the contexts.
            if (contexts.size() == result[0].size() && ComponentSyncUtil.allLoggedIn(contexts)) {
                baselines = result[0];
                enable = true;
            }

        }

        action.setEnabled(enable);
    }
}
