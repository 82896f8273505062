/*
 * Refreshes the inherited description-editing action and, when it is enabled, sets the edit
 * tooltip for an actor or use case reference that points to an existing actor or use case. In
 * every other case the tooltip chosen by the superclass refresh stays in place.
 */
package com.ibm.rdm.ba.usecase.ui.actions;

import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.decoration.EditElementDescriptionAction;
import com.ibm.rdm.ba.usecasecontext.ActorRef;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;
import com.ibm.rdm.base.Element;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.ui.IWorkbenchPart;

public class EditUCElementDescriptionAction extends EditElementDescriptionAction {


	public EditUCElementDescriptionAction(IWorkbenchPart part, EditPartViewer graphicalViewer) {
		super(part, graphicalViewer);
	}
	

	protected void refresh() {
		super.refresh();
		if (isEnabled()) {
			Element element = getSelectedPart().getAdapter(
					Element.class);
			if (element instanceof ActorRef && ((ActorRef)element).getActor() != null) {
				setToolTipText(Messages.EditElementDescriptionAction_EditTooltip);
			} else if (element instanceof UsecaseRef && ((UsecaseRef)element).getUsecase() != null)
				setToolTipText(Messages.EditElementDescriptionAction_EditTooltip);
		}
	}
}
