/*
 * Editor action delegate that builds a CreateGlossaryTermAction for each newly active editor.
 */
package com.ibm.rdm.ba.glossary.ui.ga.actions;

import org.eclipse.ui.IEditorPart;

public class CreateGlossaryTermActionDelegate extends GAEditorActionDelegate {
	@Override
	public GALinkAction createDelegateAction(IEditorPart targetEditor) {
		return new CreateGlossaryTermAction(targetEditor);
	}	
}
