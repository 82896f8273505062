/*
 * Builds the right-click menu for the glossary terms viewer. When every selected edit part is a
 * glossary term, it appends the edit-term, manage-requirements, add-link, comment and delete
 * actions to the standard edit group, with separators between them. Each action is looked up by id
 * in the registry the caller supplies. Just before the menu appears, menuAboutToShow turns edit
 * and delete off while a selected term is in edit mode.
 */
package com.ibm.rdm.ba.glossary.providers;

import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.glossary.ui.viewers.EMFTermsViewer;
import com.ibm.rdm.commenting.ui.EditCommentAction;
import com.ibm.rdm.linking.requirements.ui.actions.ManageRequirementsAction;

import java.util.List;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Context menu for a term when the user right clicks.
 * 
 */
public class EMFTermContextMenuProvider extends ContextMenuProvider {

	/**
	 * Supplied by the caller and consulted by id on every build and show, so actions missing from
	 * it are looked up as they stand.
	 */
	private ActionRegistry actionRegistry;
	
	public EMFTermContextMenuProvider(EMFTermsViewer viewer, ActionRegistry actionRegistry) {
		super(viewer);
		this.actionRegistry = actionRegistry;
	}

	public void buildContextMenu(IMenuManager menu) {

		// appendToGroup needs the named group to exist, so the standard groups must be added
		// before any action is appended.
		GEFActionConstants.addStandardActionGroups(menu);
		List editParts = getViewer().getSelectedEditParts();
		// With nothing selected the loop never runs and this stays true, so an empty selection
		// still gets the full set of term actions.
		boolean areAllTermEditParts = true;
		for (Object object : editParts) {
			if (!(object instanceof GlossaryTermEditPart)) {
				areAllTermEditParts = false;
				break;
			}
		}

		if (areAllTermEditParts) {
			menu.appendToGroup(GEFActionConstants.GROUP_EDIT,
					actionRegistry.getAction("com.ibm.rdm.glossary.edit_term"));

			menu.appendToGroup(GEFActionConstants.GROUP_EDIT, new Separator());
			menu.appendToGroup(GEFActionConstants.GROUP_EDIT, actionRegistry.getAction(ManageRequirementsAction.ID));
			menu.appendToGroup(GEFActionConstants.GROUP_EDIT, actionRegistry.getAction("com.ibm.rdm.linking.actions.addlink"));
			menu.appendToGroup(GEFActionConstants.GROUP_EDIT, actionRegistry.getAction(EditCommentAction.ID));


			menu.appendToGroup(GEFActionConstants.GROUP_EDIT, new Separator());
			menu.appendToGroup(GEFActionConstants.GROUP_EDIT, actionRegistry.getAction(ActionFactory.DELETE.getId()));
		}
	}

	/**
	 * Called when the user right clicks on a Term. Sets the enablement state of the context menu items.
	 */
	public void menuAboutToShow(IMenuManager menu) {
		super.menuAboutToShow(menu);

		List editParts = getViewer().getSelectedEditParts();

		// Each term overwrites the same two enablement flags, so the last selected term decides:
		// if the first of two terms is in edit mode and the second is not, edit and delete end up
		// enabled.
		for (Object object : editParts) {
			if (object instanceof GlossaryTermEditPart) {
				actionRegistry.getAction("com.ibm.rdm.glossary.edit_term").setEnabled(!((GlossaryTermEditPart) object).isInEditMode());
				actionRegistry.getAction(ActionFactory.DELETE.getId()).setEnabled(!((GlossaryTermEditPart) object).isInEditMode());
				
			}

		}
	}
}
