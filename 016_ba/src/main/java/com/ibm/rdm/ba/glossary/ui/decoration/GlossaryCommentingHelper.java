/*
 * Exposes a glossary term edit part as a commentable location. It uses the term's name as the
 * description, or an empty string when there is no term. The model's string form serves as the id,
 * and the model itself as the resource URI.
 */
package com.ibm.rdm.ba.glossary.ui.decoration;

import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ui.gef.editor.IFragment;

import java.net.URI;

/**
 * Comment helper for glossary diagram elements
 */

public class GlossaryCommentingHelper implements IFragment {
	
	private GlossaryTermEditPart part;

	public GlossaryCommentingHelper(GlossaryTermEditPart part){
		this.part = part;
	}
	
	public String getLocationDescription() {
		Term term = part.getTerm();
		return term != null ? term.getName() : ""; //$NON-NLS-1$
	}

	public String getLocationId() {
		return part.getModel().toString();
	}

	public URI getResourceURI() {
		// The model is cast to java.net.URI, so this only works for parts whose model is such a
		// URI.
		return (URI)part.getModel();
	}
}
