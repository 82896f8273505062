/*
 * Lets an editor action contribution create a term search action bound to the active editor.
 */
package com.ibm.rdm.ba.glossary.ui.ga.actions;

import org.eclipse.ui.IEditorPart;

public class SearchGlossaryTermsActionDelegate extends GAEditorActionDelegate{

	@Override
	public GALinkAction createDelegateAction(IEditorPart targetEditor) {
		return new SearchGlossaryTermsAction(targetEditor);
	}

}
