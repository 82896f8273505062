/*
 * Renames a model root by setting its name when it is an Element. Any other object is left
 * unchanged.
 */
package com.ibm.rdm.template.refactor;

import com.ibm.rdm.base.Element;

import org.eclipse.emf.ecore.EObject;

public class ElementRenameHandler implements IRenameHandler {

	public void renameArtifact(EObject model, String newName) {
		if (model instanceof Element) {
			Element el = (Element) model;
			el.setName(newName);
		}
	}

}
