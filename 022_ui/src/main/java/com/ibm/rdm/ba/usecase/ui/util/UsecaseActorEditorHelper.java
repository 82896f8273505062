/*
 * Lets the element editor treat actors and use cases alike. Both expose their details body as the
 * editable rich text, and each type gets its own help context ID.
 */
package com.ibm.rdm.ba.usecase.ui.util;

import com.ibm.rdm.ba.actor.Actor;
import com.ibm.rdm.ba.usecase.Usecase;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.element.ui.editor.IElementEditorHelper;
import com.ibm.rdm.richtext.model.Body;

public class UsecaseActorEditorHelper implements IElementEditorHelper {

	/** The actor help Id. */
	public static final String ACTOR_HELP_ID = "com.ibm.rdm.ba.usecase.ui.act0100"; //$NON-NLS-1$
	/** The usecase help Id. */
	public static final String USECASE_HELP_ID = "com.ibm.rdm.ba.usecase.ui.uc0100"; //$NON-NLS-1$


	public boolean canHandle(Element element) {
		return element instanceof Actor || element instanceof Usecase;
	}

	public Body getRichTextBody(Element input) {
		if (input instanceof Actor) {
			return ((Actor)input).getDetails();
		} else if (input instanceof Usecase) {
			return ((Usecase)input).getDetails();
		}
		// Elements that are neither an actor nor a use case get null, the same elements canHandle
		// rejects.
		return null;
	}

	/**
	 * Other element types are ignored without error, so the given body is not stored anywhere.
	 */
	public void setRichTextBody(Element element, Body body) {   
		if (element instanceof Actor) {
			((Actor)element).setDetails(body);
		} else if (element instanceof Usecase) {
			((Usecase)element).setDetails(body);
		}
	}

	public String getHelpContextId(Element element) {
		if (element instanceof Actor) {
			return ACTOR_HELP_ID;
		} else if (element instanceof Usecase) {
			return USECASE_HELP_ID;
		}
		// Unsupported elements have no help context ID.
		return null;
	}

}
