/*
 * Edit part factory that turns Element models into header edit parts sharing one header
 * customization, and yields null for any other model.
 */
package com.ibm.rdm.ba.ui.diagram.editors.contexts;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public class ElementHeaderPartFactory implements EditPartFactory {

	protected IHeaderCustomization headerCustomization;

	public ElementHeaderPartFactory (IHeaderCustomization headerCustomization)
	{
		this.headerCustomization = headerCustomization;
	}
	
	/**
	 * Any model that is not an Element gets no edit part.
	 */
	public EditPart createEditPart(EditPart context, Object model) {
		if (model instanceof Element)
			return new ElementHeaderEditPart<Element>((Element)model, headerCustomization);
		return null;
	}

}
