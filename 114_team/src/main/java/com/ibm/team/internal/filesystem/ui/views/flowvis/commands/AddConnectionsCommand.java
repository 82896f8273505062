/*
 * Gathers team areas and workspace handles, then turns them into flow entries for the inherited
 * node-adding step. Team areas are expanded by a repository search into the workspaces they own,
 * and these are listed ahead of the handles added one by one. Every entry targets one workspace
 * and carries a remote descriptor for the current repository. An optional location overrides where
 * the superclass places new nodes.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.commands;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.RemoteDescriptor;
import com.ibm.team.scm.common.internal.ScmFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.draw2d.geometry.Point;

public class AddConnectionsCommand extends AddFlowNodesCommand {
    
    /**
     * Team areas whose owned workspaces are searched for in getHandles; repeated team areas or
     * handles collapse in these sets.
     */
    private Set<ITeamAreaHandle> teamAreas = new HashSet<ITeamAreaHandle>();
    private Set<IWorkspaceHandle> workspaceHandles = new HashSet<IWorkspaceHandle>();

    private Point location;
    
    public void addAll(Collection<ITeamAreaHandle> teamAreas) {
        this.teamAreas.addAll(teamAreas);
    }
    
    public void add(IWorkspaceHandle handle) {
        this.workspaceHandles.add(handle);
    }
    
    /**
     * Counts only the handles added directly, not team areas or what their search would find.
     */
    public int size() {
        return this.workspaceHandles.size();
    }
    
    @Override
    protected List<? extends IFlowEntry> getHandles(IProgressMonitor monitor)
            throws TeamRepositoryException {
        // One tick per team area plus one per handle; for 2 team areas and 3 handles the monitor
        // has 5 ticks, 2 of them given to the search.
        SubMonitor sub = SubMonitor.convert(monitor, this.teamAreas.size() + this.workspaceHandles.size());
        // The list holds Object because the search returns full workspaces while the set holds
        // handles; both are cast to a handle below.
        List<Object> workspaces = new ArrayList<Object>(getStreamsInTeamAreas(getUtil().getRepository(), teamAreas, sub.newChild(this.teamAreas.size())));
        workspaces.addAll(this.workspaceHandles);

        List<IFlowEntry> flowNodes = new ArrayList<IFlowEntry>();
        for (Object workspace : workspaces) {
            FlowEntry entry = ScmFactory.eINSTANCE.createFlowEntry();
            entry.setTargetWorkspace((IWorkspaceHandle) workspace);
            RemoteDescriptor desc = ScmFactory.eINSTANCE.createRemoteDescriptor();
            // The descriptor names the repository this command works against, by URI and by id.
            desc.setRepoURI(getUtil().getRepository().getRepositoryURI());
            desc.setRepoRoot(getUtil().getRepository().getId());
            entry.setRemoteDescriptor(desc);
            flowNodes.add(entry);
        }
        return flowNodes;
    }

    @Override
    protected String getTaskName() {
        return Messages.ShowFlowVisAction_ShowingFlowsJobName;
    }

    private static List<IWorkspace> getStreamsInTeamAreas(ITeamRepository repo, Collection<ITeamAreaHandle> teamAreas, SubMonitor progress) throws TeamRepositoryException {
        // With no team areas the repository is not queried at all.
        if (teamAreas.isEmpty())
            return Collections.emptyList();
        final IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY
                .newInstance()
                .setKind(1);
        // Workspaces owned by any of the given team areas match the search.
        criteria.getFilterByOwnerOptional().addAll(teamAreas);
        IWorkspaceManager mgr = SCMPlatform.getWorkspaceManager(repo);
        List<IWorkspaceHandle> handles = mgr.findWorkspaces(criteria, Integer.MAX_VALUE, progress.newChild(40));
        // Found handles are fetched as complete items before being returned.
        List<IWorkspace> streams = repo.itemManager().fetchCompleteItems(handles, 0, progress.newChild(40));
        return streams;
    }

    public void setLocation(Point location) {
        this.location = location;
    }

    @Override
    protected Point getLocation() {
        // An unset location falls back to the superclass's placement.
        if (location != null)
            return location;
        return super.getLocation();
    }
}
