/*
 * Edit part factory that creates ProxyBodyEditPart for Body models and hands every other model to
 * RichTextEditPartFactory.
 */
package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.richtext.model.Body;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;

public class ProxyRichTextEditPartFactory extends RichTextEditPartFactory {
	
	public EditPart createEditPart(EditPart context, Object obj) {
		
		// Every object passed in must be an EObject, or this cast fails.
		EObject model = (EObject) obj;
		if (model instanceof Body)
			return new ProxyBodyEditPart(model);
		return super.createEditPart(context, obj);
	}
}
