/*
 * Sets a flow node's default flow target as an undoable command built on SetFlowTargetCommand.
 * Unlike the current-target command, redoFlowTarget only writes the flow table, without calling a
 * workspace manager or using the monitor.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.commands;

import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowNode;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IWorkspace;

import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;

public class SetDefaultTargetCommand extends SetFlowTargetCommand{

	public SetDefaultTargetCommand(FlowNode flowNode, FlowNode target) {
		super(flowNode, target);
		setLabel(Messages.SetDefaultTargetCommand_0);
	}
	
	@Override
	protected String getTaskName(boolean redo){
		return Messages.SetDefaultTargetCommand_1;
	}
	
	@Override
	protected void redoFlowTarget(IFlowTable flowTable, IWorkspaceConnection source, IWorkspaceConnection target, IProgressMonitor monitor) {
		// A null target connection clears the default collaboration.
		IWorkspace workspace = target == null? null : target.getResolvedWorkspace();
		FlowTableUtil.setDefaultCollaboration(flowTable, workspace);
	}
	
	@Override
	protected FlowNode getUndoValue() {
		return getFlowNode().getDefaultFlow();
	}
	
	@Override
	protected void setPropertyValue(FlowNode flowNode, boolean redo) {
		// The redo flag is ignored, and the default-flow date is set to the time of the call
		// whichever direction runs.
		getFlowNode().setPropertyValue(FlowNode.PropertyId.DEFAULT_FLOW, flowNode);
		getFlowNode().setPropertyValue(FlowNode.PropertyId.DEFAULT_FLOW_DATE, new Date());
	}
}
