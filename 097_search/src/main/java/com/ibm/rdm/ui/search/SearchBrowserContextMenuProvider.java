package com.ibm.rdm.ui.search;

import com.ibm.rdm.repository.client.Folder;

import java.util.List;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Provides a RDM-specfic context menu
 */
public class SearchBrowserContextMenuProvider extends ContextMenuProvider {

	private ActionRegistry actionRegistry;
	
	/**
	 * Menu group id for the open, download and new entries
	 */	
	public static final String GROUP_NEW = "group.new"; //$NON-NLS-1$	
	
	
	/**
	 * Creates a new SearchBrowserContextMenuProvider associated with the given viewer
	 * and action registry.
	 * @param viewer The viewer
	 * @param registry The action registry
	 */
	public SearchBrowserContextMenuProvider(
			EditPartViewer viewer, ActionRegistry registry) {
		super(viewer);
		actionRegistry = registry;
	}
	
	
	/**
	 * Adds the enabled delete, open, download and copy link actions to the menu
	 * @see org.eclipse.gef.ContextMenuProvider#buildContextMenu(org.eclipse.jface.action.IMenuManager)
	 */
	public void buildContextMenu(IMenuManager menu) {
		// GROUP_NEW must exist before appendToGroup targets it, and it sits above the standard GEF
		// groups.
		addStandardGroups(menu);
		
		IAction action;

		// Each id must be registered in the action registry; a missing action gives null here and
		// fails on isEnabled.
		action = actionRegistry.getAction(ActionFactory.DELETE.getId());
		if(action.isEnabled()){
			menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
		}
		
		action = actionRegistry.getAction("rdm.ui.search.open");
		if(action.isEnabled()){
			menu.appendToGroup(GROUP_NEW, action);
		}
		
		action = actionRegistry.getAction("rdm.search.download");
		if(action.isEnabled()){
			menu.appendToGroup(GROUP_NEW, action);
		}
		
		action = actionRegistry.getAction("rdm.search.copy.link");		
		if(action.isEnabled()){		
			menu.appendToGroup(GEFActionConstants.GROUP_COPY, action);
		}
		
	}
	
	/**
	 * True when nothing is selected or the first selected part adapts to Folder; it is not called
	 * from buildContextMenu.
	 */
	private boolean doAddNewMenu(){
		List editParts = getViewer().getSelectedEditParts();
		if(editParts.size() == 0){
			return true;//for no selection we want to add to root...
		}
		GraphicalEditPart part = (GraphicalEditPart)editParts.get(0);
		if(part.getAdapter(Folder.class) != null){
			return true;
		}
		return false;
	}
	
	//create a menu
	private void addNewMenu(IMenuManager menu){
		// Builds an empty New submenu holding only a separator, placed in the GROUP_NEW group.
		MenuManager newMenu = new MenuManager(RDMUISearchMessages.New);
		newMenu.add(new Separator());
		menu.appendToGroup(GROUP_NEW, newMenu);
	}
	

	private void addStandardGroups(IMenuManager menu) {
		menu.add(new Separator(GROUP_NEW));
		GEFActionConstants.addStandardActionGroups(menu);
	}
}
