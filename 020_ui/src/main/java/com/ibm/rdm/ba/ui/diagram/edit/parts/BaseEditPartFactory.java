package com.ibm.rdm.ba.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.util.ViewType;
import com.ibm.rdm.ba.ui.diagram.elementproperties.ElementPropertiesUtil;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Makes the edit parts of the views every kind of diagram has: notes, texts, their description
 * compartments and note attachments. The factories of the diagram kinds handle their own views
 * and hand the rest on to this one.
 */
public class BaseEditPartFactory implements EditPartFactory {

	public EditPart createEditPart(EditPart context, Object model) {
		if (model instanceof View) {
			View view = (View) model;
			// Uses equals on the constants, so a null or unknown type matches nothing and falls
			// through to null.
			String type = view.getType();
			if (ViewType.NOTE.equals(type)) {
				return new BANoteEditPart(view);
			}
			if (ViewType.TEXT.equals(type)) {
				return new BATextEditPart(view);
			}
			if (ViewType.NOTEATTACHMENT.equals(type)) {
				return new BANoteAttachmentEditPart(view);
			}
			if (ViewType.DESCRIPTION.equals(type)) {
				// The anonymous subclass supplies the shared properties util.
				return new BADescriptionCompartmentEditPart(view) {
					protected ElementPropertiesUtil getPropertiesUtil() {
						return ElementPropertiesUtil.INSTANCE;
					}
				};
			}
		}
		// Null for other views and for models that are not views; the factories of the diagram
		// kinds handle those.
		return null;
	}
}
