/*
 * Builds the use case diagram's context menu through the base provider and, just before the menu
 * shows, removes direct edit when the selection holds a shared actor or shared use case.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.providers;

import com.ibm.rdm.ba.ui.diagram.providers.BaseDiagramContextMenuProvider;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.ActorEditPart;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.UseCaseEditPart;

import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IMenuManager;

/**
 * Context menu provider.
 */
public class UseCaseDiagramContextMenuProvider extends BaseDiagramContextMenuProvider {

	public UseCaseDiagramContextMenuProvider(EditPartViewer viewer,
			ActionRegistry registry) {
		super(viewer, registry);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rdm.ba.ui.diagram.providers.BaseDiagramContextMenuProvider#buildContextMenu(java.util.Map)
	 */
	@Override
	public void buildContextMenu(Map<String, String> identifiersToUnhide) {
		super.buildContextMenu(identifiersToUnhide);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rdm.ba.ui.diagram.providers.BaseDiagramContextMenuProvider#buildContextMenu
	 * (org.eclipse.jface.action.IMenuManager)
	 */
	@Override
	public void buildContextMenu(IMenuManager manager) {
		super.buildContextMenu(manager);
	}
	
	public void menuAboutToShow(IMenuManager menu) {
		// The base class must fill the menu first, otherwise there is no direct edit entry yet to
		// remove.
		super.menuAboutToShow(menu);
		
		// if Shared Actors or Shared UseCases are selected, then disable the direct edit action
		List selection = getViewer().getSelectedEditParts();
		// One shared element anywhere in the selection is enough; for example, selecting a plain
		// use case together with a shared actor still loses direct edit. An empty selection
		// removes nothing.
		for (Object selectedEP : selection) {
			if(selectedEP instanceof ActorEditPart && ((ActorEditPart)selectedEP).getSharedActor() != null) {
				menu.remove(GEFActionConstants.DIRECT_EDIT);
				// The entry is gone after one removal, so scanning the rest of the selection would
				// change nothing.
				break;
			}
			if(selectedEP instanceof UseCaseEditPart && ((UseCaseEditPart)selectedEP).getSharedUsecase() != null) {
				menu.remove(GEFActionConstants.DIRECT_EDIT);
				break;
			}
		}
	}
	

}
