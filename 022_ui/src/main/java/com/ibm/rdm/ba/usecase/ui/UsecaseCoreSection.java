/*
 * Supplies a core properties section whose name entry becomes read-only when the selection is a
 * use case or actor edit part that refers to a shared element, meaning getSharedUsecase or
 * getSharedActor is non-null. Any other selection falls back to the inherited read-only rule.
 */
package com.ibm.rdm.ba.usecase.ui;

import com.ibm.rdm.ba.ui.diagram.properties.CoreSection;
import com.ibm.rdm.ba.ui.diagram.properties.NameEntry;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.ActorEditPart;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.UseCaseEditPart;
import com.ibm.rdm.ui.forms.Entry;

import org.eclipse.jface.viewers.IStructuredSelection;

public class UsecaseCoreSection extends CoreSection {
	protected Entry getNameEntry() {
		return new NameEntry() {
			@Override
			protected boolean isReadOnly() {
				IStructuredSelection selection = getSelection();
				// Only the first element of a multi-selection decides.
				Object selected = selection.getFirstElement();
				if (selected instanceof UseCaseEditPart){
					UseCaseEditPart part = (UseCaseEditPart) selected;
					if (part.getSharedUsecase() != null)
						return true;
					else
						return false;
				} else if (selected instanceof ActorEditPart) {
					ActorEditPart part = (ActorEditPart) selected;
					if (part.getSharedActor() != null)
						return true;
					else
						return false;
				} else return super.isReadOnly();
			}
		};
	}
}
