/*
 * Editor action delegate that builds a LinkGlossaryTermAction for each newly active editor.
 */
package com.ibm.rdm.ba.glossary.ui.ga.actions;

import org.eclipse.ui.IEditorPart;

public class LinkGlossaryTermActionDelegate extends GAEditorActionDelegate {

	@Override
	public GALinkAction createDelegateAction(IEditorPart targetEditor) {
		return new LinkGlossaryTermAction(targetEditor);
	}
	
}
