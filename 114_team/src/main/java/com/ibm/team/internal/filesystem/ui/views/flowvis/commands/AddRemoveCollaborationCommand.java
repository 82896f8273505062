/*
 * Adds or removes a collaboration between a source and a target flow node, both in the diagram
 * model and in the source workspace's flow table, and undoes the change by running the opposite
 * operation. setPropertyValue mirrors the change into the model: outgoing and incoming lists,
 * their counts, collaboration dates, and the current and default flows read back from the flow
 * table. redoFlowTarget and undoFlowTarget choose add or remove from the add flag. When adding
 * makes the target the current collaboration, the previous current is kept in oldCurrent so that
 * removing can restore it.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.commands;

import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.Collaboration;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowNode;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisConnection;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisNode;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowNodeHandle;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.Collection;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;

public class AddRemoveCollaborationCommand extends SetFlowTargetCommand {

    private Collaboration collaboration;
    private boolean add;
    private boolean setCurrent;
    /**
     * Connection of the workspace that was current before add switched it; stays null if there was
     * none or its flow node was not a workspace.
     */
    private IWorkspaceConnection oldCurrent;

    public AddRemoveCollaborationCommand(Collaboration collaboration, boolean add, boolean setCurrent) {
        super(collaboration.getSource(), collaboration.getTarget());
        this.collaboration = collaboration;
        this.add = add;
        this.setCurrent = setCurrent;
        if (add)
            setLabel(Messages.AddRemoveCollaborationCommand_0);
        else
            setLabel(Messages.AddRemoveCollaborationCommand_1);
    }
   
    public AddRemoveCollaborationCommand(Collaboration collaboration, boolean add) {
        // Defaults to not forcing the new collaboration to become current.
        this(collaboration, add, false);
    }
    
    public FlowNode getSource() {
        return collaboration.getSource();
    }
    
    public void setTarget(FlowNode target) {
        super.setTarget(target);
        // Keeps the collaboration's own target in step with the command's target.
        collaboration.setPropertyValue(FlowVisConnection.PropertyId.TARGET, target);
    }

    protected void setPropertyValue(FlowNode flowNode, boolean redo) {
        Collection[] addRemove = null;
        int outgoingCount = getFlowNode().getOutgoingCount();
        int incomingCount = getTarget().getIncomingCount();
        // The collaboration is present after redoing an add or undoing a remove; for example
        // add=true with redo=false undoes an add, so it is removed and both counts drop by one.
        if (add == redo) {
            addRemove = FlowVisCommand.addRemove(collaboration, null);
            outgoingCount++;
            incomingCount++;
        }
        else {
            addRemove = FlowVisCommand.addRemove(null, collaboration);
            outgoingCount--;
            incomingCount--;
        }
        
        Date now = new Date();
        getFlowNode().setPropertyValue(FlowVisNode.PropertyId.OUTGOING, addRemove);
        getFlowNode().setPropertyValue(FlowNode.PropertyId.OUTGOING_COUNT, outgoingCount);
        getTarget().setPropertyValue(FlowVisNode.PropertyId.INCOMING, addRemove);
        getTarget().setPropertyValue(FlowNode.PropertyId.INCOMING_COUNT, incomingCount);
        
        getFlowNode().setPropertyValue(FlowNode.PropertyId.COLLABORATION_DATE, now);
        getTarget().setPropertyValue(FlowNode.PropertyId.COLLABORATION_DATE, now);
        // Current and default flows are only refreshed when the source node has a workspace
        // connection.
        IWorkspaceConnection connection = getFlowNode().getWorkspaceConnection();
        if (connection != null) {
            IFlowTable flowTable = connection.getFlowTable();
            IFlowEntry currentAcceptFlow = flowTable.getCurrentAcceptFlow();
            IFlowEntry defaultAcceptFlow = flowTable.getDefaultAcceptFlow();

            // Each flow entry is mapped back to its diagram node by the item id of its flow node.
            FlowNode currentFlowNode = currentAcceptFlow == null ? null : getDiagram().getFlowNode(currentAcceptFlow.getFlowNode().getItemId());
            FlowNode defaultFlowNode = defaultAcceptFlow == null ? null : getDiagram().getFlowNode(defaultAcceptFlow.getFlowNode().getItemId());
            getFlowNode().setPropertyValue(FlowNode.PropertyId.CURRENT_FLOW, currentFlowNode);
            getFlowNode().setPropertyValue(FlowNode.PropertyId.CURRENT_FLOW_DATE, now);
            getFlowNode().setPropertyValue(FlowNode.PropertyId.DEFAULT_FLOW, defaultFlowNode);
            getFlowNode().setPropertyValue(FlowNode.PropertyId.DEFAULT_FLOW_DATE, now);
        }
    }

    protected String getTaskName(boolean redo) {
        // Same direction test as setPropertyValue, so the task name matches what the run actually
        // does.
        if (add == redo)
            return Messages.AddRemoveCollaborationCommand_2;
        else
            return Messages.AddRemoveCollaborationCommand_3;
    }
    
    protected FlowNode getUndoValue() {
        return getTarget();
    }
    
    protected void redoFlowTarget(IFlowTable flowTable, IWorkspaceConnection source, IWorkspaceConnection target,
            IProgressMonitor monitor) throws TeamRepositoryException {
        if (add) {
            add(flowTable, source, target, monitor);
        }
        else {
            remove(flowTable, source, target, monitor);
        }
    }

    private void add(IFlowTable flowTable, IWorkspaceConnection source, IWorkspaceConnection target, IProgressMonitor monitor) throws TeamRepositoryException {
        // The missing-current check is made before the collaboration is added, and the result is
        // kept in the field so a later remove knows whether it must restore the old current.
        setCurrent = setCurrent || flowTable.getCurrentAcceptFlow() == null;
        FlowTableUtil.addCollaboration(flowTable, source, target);
        if (setCurrent) {
            IFlowEntry currentFlowEntry = flowTable.getCurrentAcceptFlow();
            if (currentFlowEntry != null) {
                String repositoryURI = currentFlowEntry.getRemoteRepositoryURI();
                ITeamRepository repo = null;
                // Entries with no remote URI are looked up in the source's repository.
                if (repositoryURI != null){
                    repo = TeamPlatform.getTeamRepositoryService().getTeamRepository(repositoryURI);
                } else {
                    repo = source.teamRepository();
                }
                IFlowNodeHandle flowEntryHandle = currentFlowEntry.getFlowNode();
                if (flowEntryHandle instanceof IWorkspaceHandle)
                    oldCurrent = SCMPlatform.getWorkspaceManager(repo).getWorkspaceConnection((IWorkspaceHandle) flowEntryHandle, monitor);
            }
            // The target's resolved workspace becomes current in the flow table, and the active
            // workspace manager is then told of the new collaboration.
            IWorkspaceHandle workspace = target == null ? null : target.getResolvedWorkspace();
            FlowTableUtil.setCurrentCollaboration(flowTable, workspace);
            
            FileSystemResourcesPlugin.getActiveWorkspaceManager().setWorkspaceCollaboration(source.getResolvedWorkspace(), target, false, monitor);
        
        }
    }

    protected void undoFlowTarget(IFlowTable flowTable, IWorkspaceConnection source, IWorkspaceConnection target,
            IProgressMonitor monitor) throws TeamRepositoryException {
        if (add) {
            remove(flowTable, source, target, monitor);
        }
        else {
            add(flowTable, source, target, monitor);
        }
    }
    
    private void remove(IFlowTable flowTable, IWorkspaceConnection source, IWorkspaceConnection target, IProgressMonitor monitor) throws TeamRepositoryException {
        IWorkspace workspace = target == null ? null : target.getResolvedWorkspace();
        FlowTableUtil.removeCollaboration(flowTable, workspace);
        // Restoring needs both that this command made the target current and that a previous
        // current workspace was found; if the table had no current flow before the add, nothing is
        // restored.
        if (setCurrent && oldCurrent != null) {
            FlowTableUtil.setCurrentCollaboration(flowTable, oldCurrent.getResolvedWorkspace());
            FileSystemResourcesPlugin.getActiveWorkspaceManager().setWorkspaceCollaboration(source.getResolvedWorkspace(), oldCurrent, false, monitor);
        }
    }
    
}
