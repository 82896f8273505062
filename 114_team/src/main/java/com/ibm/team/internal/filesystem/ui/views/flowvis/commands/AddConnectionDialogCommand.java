/*
 * Asks the user for one workspace or stream and adds it to the diagram through the inherited
 * handle set. Flow nodes already in the diagram are passed to the dialog as handles to leave out,
 * so none can be picked again.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.commands;

import com.ibm.team.filesystem.ui.WORKSPACES_OR_STREAMS;
import com.ibm.team.filesystem.ui.WorkspaceAndStreamSelectionDialog;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowNode;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;

public class AddConnectionDialogCommand extends AddConnectionsCommand {

	private WORKSPACES_OR_STREAMS showWorkspaces;

	private IWorkspace workspace;

	public AddConnectionDialogCommand(WORKSPACES_OR_STREAMS showWorkspaces,
			Point location) {
		this.showWorkspaces = showWorkspaces;
		setLocation(location);
	}

	protected void createAndExecute() {
		List<IWorkspaceHandle> ignore = new ArrayList<IWorkspaceHandle>();
		for (FlowNode flowNode : getDiagram().getFlowNodes()) {
			IWorkspaceHandle wsHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE
			.createItemHandle(flowNode.getUUID(), null);
			ignore.add(wsHandle);
		}
		AbstractPlaceWrapper wrapper = WorkspaceAndStreamSelectionDialog
		.getWorkspaceOrStream(getUtil().getShell(), getUtil()
				.getRepository(), null, showWorkspaces, ignore);
		if (wrapper != null) {
			workspace = wrapper.getWorkspace();
			add(workspace);
		}
		// Runs whether or not a selection was made; after a cancelled dialog this step simply adds
		// no handle.
		super.createAndExecute();
	}

}
