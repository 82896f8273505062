/*
 * Renames a rich-text artifact by writing the new name onto the Text element held by its
 * DocumentRoot.
 */
package com.ibm.rdm.ui.richtext.ex.refactor;

import com.ibm.rdm.richtext.model.ex.DocumentRoot;
import com.ibm.rdm.richtext.model.ex.Text;
import com.ibm.rdm.template.refactor.IRenameHandler;

import org.eclipse.emf.ecore.EObject;

public class RichTextRenameHandler implements IRenameHandler {

	public void renameArtifact(EObject model, String newName) {
		// Any other kind of model object is left unchanged, without an error.
		if (model instanceof DocumentRoot) {
			DocumentRoot doc = (DocumentRoot) model;
			Text text = doc.getText();
			text.setName(newName);
		}		
	}
}
