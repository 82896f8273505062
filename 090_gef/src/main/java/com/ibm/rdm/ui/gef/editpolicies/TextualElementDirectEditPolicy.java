package com.ibm.rdm.ui.gef.editpolicies;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.commands.SetStructuralFeatureCommand;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;

/**
 *Changes the value of the text feature of the Element that has to be updated as a 
 * result of the direct edit operation. 
 **/
public class TextualElementDirectEditPolicy extends DirectEditPolicy {

	protected EStructuralFeature textFeature;
	
	public TextualElementDirectEditPolicy(EStructuralFeature textFeature) {
		this.textFeature = textFeature;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.gef.editpolicies.DirectEditPolicy#getDirectEditCommand(org.eclipse.gef.requests.DirectEditRequest)
	 */
	protected Command getDirectEditCommand(DirectEditRequest request) {
		// The cell editor's value is cast to String, so the editor must produce strings.
		String newText = (String) request.getCellEditor().getValue();
		
		Element element = (Element) getHost().getModel();
		
		// Null or unchanged text yields an unexecutable command, so no no-op edit lands on the
		// command stack.
		if (newText == null || newText.equals(element.eGet(textFeature))){
			return UnexecutableCommand.INSTANCE;
		}
		
		return new SetStructuralFeatureCommand(
				Messages.TextualElementDirectEditPolicy_Edit_Text,
				element,
				textFeature,
				newText);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.gef.editpolicies.DirectEditPolicy#showCurrentEditValue(org.eclipse.gef.requests.DirectEditRequest)
	 */
	protected void showCurrentEditValue(DirectEditRequest request) {
		//NB: There is no target here to show the live preview on.
	}

}
