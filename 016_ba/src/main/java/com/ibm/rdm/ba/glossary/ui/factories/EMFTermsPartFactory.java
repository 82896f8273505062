/*
 * Maps glossary models to edit parts. A List becomes the content part holding the terms, a URI
 * becomes one term part, and anything else gets null, so that model has no part.
 */
package com.ibm.rdm.ba.glossary.ui.factories;

import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermsContentEditPart;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

/**
 * Part factory for the EMF based glossary
 */
public class EMFTermsPartFactory implements EditPartFactory {

	private EMFGlossaryEditor glossaryEditor;
	
    public EMFTermsPartFactory(EMFGlossaryEditor glossaryEditor) {
        this.glossaryEditor = glossaryEditor;
    }
    
    /**
     * @see org.eclipse.gef.EditPartFactory#createEditPart(org.eclipse.gef.EditPart,
     * java.lang.Object)
     */
    public EditPart createEditPart(EditPart context, Object model) {
    	// Checked before URI; each part receives the same editor passed to the constructor.
    	if (model instanceof List)
    		return new GlossaryTermsContentEditPart(glossaryEditor);
		if (model instanceof URI) {
			return new GlossaryTermEditPart((URI) model, glossaryEditor);
		}

        return null;
    }

}
