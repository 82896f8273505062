/*
 * Creates the parts for the header viewer: each Element model gets a new
 * ExternalEditorHeaderEditPart carrying the factory's header customization, which may be null, and
 * any other model yields null.
 */
package com.ibm.rdm.ui.external.header;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public class ExternalEditorHeaderPartFactory implements EditPartFactory {

	private IHeaderCustomization headerCustomization;
	
	
	public ExternalEditorHeaderPartFactory() {
		this(null);
	}
	
	public ExternalEditorHeaderPartFactory(IHeaderCustomization headerCustomization) {
		this.headerCustomization = headerCustomization;
	}

	public EditPart createEditPart(EditPart context, Object model) {
		if (model instanceof Element)
			return new ExternalEditorHeaderEditPart<Element>((Element)model, headerCustomization);
		
		return null;
	}
}
