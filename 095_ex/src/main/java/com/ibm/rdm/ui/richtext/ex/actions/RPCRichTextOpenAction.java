/*
 * Widens the base rich text Open action so that an embedded element can be opened, in addition to
 * whatever the base action already accepts.
 */
package com.ibm.rdm.ui.richtext.ex.actions;

import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.richtext.model.ex.Embed;
import com.ibm.rdm.ui.richtext.actions.RichTextOpenAction;

import org.eclipse.ui.IEditorPart;

/**
 * The rich text Open action 
 */
public class RPCRichTextOpenAction extends RichTextOpenAction {

	public RPCRichTextOpenAction(IEditorPart part) {
		super(part);
	}

	protected boolean canOpen(TextEditPart selectedEditPart) {
		// checking super for text 
		if (super.canOpen(selectedEditPart))
			return true;
		
		if (selectedEditPart.getModel() instanceof Embed)
			return true;
		
		return false;
	}
	
}
