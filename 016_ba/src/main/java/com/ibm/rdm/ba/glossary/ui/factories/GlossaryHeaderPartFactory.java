/*
 * Builds header edit parts only for Glossary models, wrapping them in a generic element header
 * part that uses the header customization given to the constructor; every other model returns
 * null.
 */
package com.ibm.rdm.ba.glossary.ui.factories;

import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.ba.ui.diagram.editors.contexts.ElementHeaderEditPart;
import com.ibm.rdm.ba.ui.diagram.editors.contexts.ElementHeaderPartFactory;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;

/**
 * Creates the EditPart for elements contributed by the Glossary diagram
 */
public class GlossaryHeaderPartFactory extends ElementHeaderPartFactory {
    
    public GlossaryHeaderPartFactory(IHeaderCustomization headerCustomization) {
    	super(headerCustomization);
	}
    
    public EditPart createEditPart(EditPart context, Object model) {  
    	if (model instanceof Glossary) { 
            return new ElementHeaderEditPart((EObject) model, headerCustomization);
        }        
        return null;
    }

}
