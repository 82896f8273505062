/*
 * Builds the right-click menu for the process diagram. The base class builds the menu first. Then
 * three elaborate actions (storyboard, sketch and use case) and an alignment action are looked up
 * in the action registry. Each one that exists and is enabled is appended: the elaborate actions
 * to the "elaborate" group, the alignment action to the GEF view group. Before the menu shows, the
 * viewer is flushed so its pending updates are applied first.
 */
package com.ibm.rdm.ba.process.ui.diagram.providers;

import com.ibm.rdm.ba.ui.actions.IBAElaborateActionFactory;
import com.ibm.rdm.ba.ui.diagram.providers.BaseDiagramContextMenuProvider;

import java.util.Map;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;

public class ProcessDiagramContextMenuProvider extends BaseDiagramContextMenuProvider {

	public ProcessDiagramContextMenuProvider(EditPartViewer viewer, ActionRegistry registry) {
		super(viewer, registry);
	}

	@Override
	public void buildContextMenu(Map<String, String> includeList) {
		super.buildContextMenu(includeList);
	}

	@Override
	public void buildContextMenu(IMenuManager menu) {
		super.buildContextMenu(menu);

		String group = "elaborate";
		// The registry key is the enum constant's name(), so it must match exactly. A missing or
		// disabled action is left out of the menu, not shown greyed.
		IAction action = registry.getAction(IBAElaborateActionFactory.ElaborateActionType.elaborateWithStoryboard.name());
		if (null != action && action.isEnabled())
			menu.appendToGroup(group, action);

		action = registry.getAction(IBAElaborateActionFactory.ElaborateActionType.elaborateWithSketch.name());
		if (null != action && action.isEnabled())
			menu.appendToGroup(group, action);

		action = registry.getAction(IBAElaborateActionFactory.ElaborateActionType.elaborateWithUseCase.name());
		if (null != action && action.isEnabled())
			menu.appendToGroup(group, action);
		
		action = registry.getAction("com.ibm.rdm.ba.process.alignment_group");
		if (null != action && action.isEnabled())
			menu.appendToGroup(
					org.eclipse.gef.ui.actions.GEFActionConstants.GROUP_VIEW,
					action);
	}

	@Override
	public void menuAboutToShow(IMenuManager menu) {
		// The flush runs before the base class handles the event.
		getViewer().flush();
		super.menuAboutToShow(menu);
	}

}
