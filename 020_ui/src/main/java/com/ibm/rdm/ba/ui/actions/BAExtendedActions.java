/*
 * Supplies a diagram editor's extra actions in two steps. getDecoratorActionIds builds an ordered
 * list of action ids: cut, copy, paste and delete, then z-order, comments, the ids the
 * LinkingFacade singleton adds, description, properties and the base context menu, with separator
 * ids between groups. addExtendedActionsToRegistry creates the description, comment, linking,
 * z-order and context-menu actions for the given part and viewer. It registers each one, records
 * its id in the caller's selection and stack lists, and binds it to the part's key binding
 * service.
 */
package com.ibm.rdm.ba.ui.actions;

import com.ibm.rdm.ba.ui.diagram.decoration.EditElementDescriptionAction;
import com.ibm.rdm.commenting.base.actions.AddCommentAction;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.ui.actions.ContextMenuAction;
import com.ibm.rdm.ui.gef.actions.ExtendedActions;
import com.ibm.sid.ui.rdm.actions.ZOrderContextMenuAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class BAExtendedActions implements ExtendedActions {


	/**
	 * The editor this action provider goes with
	 */
	IEditorPart editorPart;

	/**
	 * Constructs a BAExtendedActions.
	 * 
	 * @param editorPart the editor we are the actions for.
	 */
	public BAExtendedActions(IEditorPart editorPart) {
		this.editorPart = editorPart;
	}
	

	/* 
	 * @see com.ibm.rdm.ui.gef.actions.ExtendedActions#getDecoratorActionIds()
	 */
	@SuppressWarnings("unchecked")
	public List<String> getDecoratorActionIds() {
		
		// A fresh list is built on every call, so a caller may change it without affecting later
		// calls.
		List<String> decorationIds = new ArrayList<String>();
		
		//add actions
		decorationIds.add (ActionFactory.CUT.getId());
		decorationIds.add (ActionFactory.COPY.getId());
		decorationIds.add (ActionFactory.PASTE.getId());
		decorationIds.add (ActionFactory.DELETE.getId());
		// The separator id is a marker string rather than an action, so the list holds it several
		// times; each occurrence marks a group break where it sits.
		decorationIds.add ("com.ibm.rdm.ui.gef.actions.SeparatorID"); //$NON-NLS-1$
		decorationIds.add ("com.ibm.sid.ui.rdm.actions.zordercontextmenu"); //$NON-NLS-1$
		
		//add comments actions
		decorationIds.add ("com.ibm.rdm.ui.gef.actions.SeparatorID"); //$NON-NLS-1$
		decorationIds.add (AddCommentAction.ID);		
		
		//add linking actions
		LinkingFacade.getInstance().addDecoratorActionIds(decorationIds);
		
		
		//add description and properties
		decorationIds.add ("com.ibm.rdm.ui.gef.actions.SeparatorID"); //$NON-NLS-1$
		// These ids sit after whatever the linking facade appended, so the description and
		// properties group always follows the linking entries.
		decorationIds.add ("com.ibm.rdm.base.description"); //$NON-NLS-1$
		decorationIds.add ("com.ibm.rdm.ba.ui.properties"); //$NON-NLS-1$
		decorationIds.add ("com.ibm.rdm.ui.gef.actions.SeparatorID"); //$NON-NLS-1$
		decorationIds.add ("com.ibm.rdm.base.contextmenu"); //$NON-NLS-1$
		

		return decorationIds;
	}
	

	/* 
	 * @see com.ibm.rdm.ui.gef.actions.ExtendedActions#addExtendedActionsToRegistry(org.eclipse.gef.ui.actions.ActionRegistry, org.eclipse.ui.IWorkbenchPart, org.eclipse.gef.EditPartViewer, java.util.List, java.util.List)
	 */
	@SuppressWarnings("unchecked")
	public void addExtendedActionsToRegistry(ActionRegistry actionRegistry,
											 IWorkbenchPart part,
											 EditPartViewer viewer, 
											 List selectionActions,
											 List stackActions) {

		//create the actions for the selection and register them
		IAction action;
		
		// Each action is registered before its id goes into the lists and the key binding service,
		// so lookups by those ids find it.
		action = new EditElementDescriptionAction(part, viewer);
		actionRegistry.registerAction (action);
		selectionActions.add (action.getId());
		stackActions.add (action.getId());
		part.getSite().getKeyBindingService().registerAction(action);
		

		//add comments
		action = new AddCommentAction (part, viewer);
		
		// Unlike the other actions created here, the comment action's id goes into
		// selectionActions only, not stackActions.
		actionRegistry.registerAction (action);
		selectionActions.add (action.getId());		
		part.getSite().getKeyBindingService().registerAction(action);
		
		//add linking 
		LinkingFacade.getInstance().addActionsToRegistry(part, viewer,
				actionRegistry, selectionActions);
		
		//add z-order
		action = new ZOrderContextMenuAction (part, viewer, actionRegistry);
		// The z-order action receives the registry itself, in addition to being registered in it.
		actionRegistry.registerAction (action);
		selectionActions.add (action.getId());
		stackActions.add (action.getId());
		part.getSite().getKeyBindingService().registerAction(action);
		
		//add context menu
		action = new ContextMenuAction (part, viewer);
		actionRegistry.registerAction (action);
		selectionActions.add (action.getId());
		stackActions.add (action.getId());
		part.getSite().getKeyBindingService().registerAction(action);
	}

}
