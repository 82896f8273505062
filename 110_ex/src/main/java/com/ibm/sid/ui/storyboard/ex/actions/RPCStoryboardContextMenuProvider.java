/*
 * Storyboard context menu that first builds the inherited storyboard entries. It then appends the
 * RPC actions by passing the menu manager and this provider's action registry to
 * RPCSketchContextMenuProvider.addRPCActionsToMenu, the helper the sketch menu also provides.
 */
package com.ibm.sid.ui.storyboard.ex.actions;

import com.ibm.sid.ui.sketch.ex.actions.RPCSketchContextMenuProvider;
import com.ibm.sid.ui.storyboard.actions.StoryboardContextMenuProvider;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IMenuManager;

public class RPCStoryboardContextMenuProvider extends StoryboardContextMenuProvider {

	public RPCStoryboardContextMenuProvider(EditPartViewer viewer, ActionRegistry registry) {
		super(viewer, registry);
	}

	@Override
	public void buildContextMenu(IMenuManager manager) {
		super.buildContextMenu(manager);
		RPCSketchContextMenuProvider.addRPCActionsToMenu(manager, getActionRegistry());
	}
}
