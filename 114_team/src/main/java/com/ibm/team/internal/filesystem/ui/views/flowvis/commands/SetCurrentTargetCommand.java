/*
 * Sets a flow node's current flow target as an undoable command built on SetFlowTargetCommand.
 * redoFlowTarget writes the target workspace into the flow table as the current collaboration and
 * also passes it to the active workspace manager. setPropertyValue mirrors the change on the
 * diagram node and stamps it with the time of the call.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.commands;

import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowNode;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;

public class SetCurrentTargetCommand extends SetFlowTargetCommand{

	public SetCurrentTargetCommand(FlowNode flowNode, FlowNode target) {
		super(flowNode, target);
		setLabel(Messages.SetCurrentTargetCommand_0);
	}
	
	@Override
	protected String getTaskName(boolean redo){
		return Messages.SetCurrentTargetCommand_1;
	}
	
	@Override
	protected void redoFlowTarget(IFlowTable flowTable, IWorkspaceConnection source, IWorkspaceConnection target, IProgressMonitor monitor) throws TeamRepositoryException {
		// A null target connection clears the current collaboration in the flow table.
		IWorkspaceHandle workspace = target == null ? null : target.getResolvedWorkspace();
		FlowTableUtil.setCurrentCollaboration(flowTable, workspace);
		FileSystemResourcesPlugin.getActiveWorkspaceManager().
		setWorkspaceCollaboration(source.getResolvedWorkspace(), target, false, monitor);
	}

	@Override
	protected FlowNode getUndoValue() {
		return getFlowNode().getCurrentFlow();
	}

	@Override
	protected void setPropertyValue(FlowNode flowNode, boolean redo) {
		// The redo flag is not used; the same property updates run in both directions, and the
		// date is always the moment of the call.
		getFlowNode().setPropertyValue(FlowNode.PropertyId.CURRENT_FLOW, flowNode);
		getFlowNode().setPropertyValue(FlowNode.PropertyId.CURRENT_FLOW_DATE, new Date());
	}

	
}
