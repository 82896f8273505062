/*
 * Single shared model manager whose factory hook makes a new ElementEditModel for the URI it is
 * given.
 */
package com.ibm.rdm.element.ui.editmodel;

import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;

import org.eclipse.emf.common.util.URI;

public class ElementModelManager extends ModelManager {
	
	public static final ElementModelManager INSTANCE = new ElementModelManager();

	private ElementModelManager() {
	}

	protected EditModel createEditModel(URI uri) {
		return new ElementEditModel(uri);
	}

}
