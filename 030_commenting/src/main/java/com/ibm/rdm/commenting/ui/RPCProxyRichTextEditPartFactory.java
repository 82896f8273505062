/*
 * Chooses an edit part for each rich-text model object: a Body and an Anchor each get their own
 * part, and everything else goes to the inherited factory.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.richtext.editparts.ProxyBodyEditPart;
import com.ibm.rdm.ui.richtext.editparts.RichTextEditPartFactory;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;

public class RPCProxyRichTextEditPartFactory extends RichTextEditPartFactory {

	public EditPart createEditPart(EditPart context, Object obj) {
	
		// Every obj must be an EObject, or this cast throws.
		EObject model = (EObject)obj;
		if(model instanceof Body)
			return new ProxyBodyEditPart(model);
		else if(obj instanceof Anchor)
			return new RPCAnchorEditPart(model);
		else
			return super.createEditPart(context, obj);
	}
	

	
}
