/*
 * Supplies the use case specific pieces an image renderer needs: the diagram found in a document
 * resource, the edit part factory, and the plug-in's state location, preference hint and
 * contributor id.
 */
package com.ibm.rdm.ba.usecase.ui.image;

import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.resource.DocumentResource;
import com.ibm.rdm.ba.ui.image.CommonGraphicalViewerHandle;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.UseCaseEditPartFactory;
import com.ibm.rdm.ba.usecasecontext.UseCaseContext;

import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gmf.runtime.notation.Diagram;

/**
 * Implementation of the graphical viewer handle for creating Use Case diagram images.
 */
public class UseCaseDiagramGraphicalViewerHandle extends CommonGraphicalViewerHandle {

    /* (non-Javadoc)
     * @see com.ibm.rdm.ba.ui.image.CommonGraphicalViewerHandle#getDiagram(com.ibm.rdm.ba.resource.DocumentResource)
     */
    public Diagram getDiagram(DocumentResource documentResource) {
        
        // find diagram element in a use case resource
        Diagram diagram = null;
        
        // There is no break, so when the resource holds several use case contexts the last one's
        // diagram is returned; with none, the result is null.
        for (EObject object : documentResource.getContents()) {
        	
            if (object instanceof UseCaseContext) {
                UseCaseContext useCaseContext = (UseCaseContext) object;
                diagram = useCaseContext.getDiagram();
            }
        }
        return diagram;
    }

    protected EditPartFactory getEditPartFactory() {
        // A fresh factory is created on each call.
        return new UseCaseEditPartFactory();
    }

    protected IPath getStateLocation() {
        return UseCaseUIPlugin.getInstance().getStateLocation();
    }
    
    protected PreferencesHint getPreferencesHint() {
    	return UseCaseUIPlugin.DIAGRAM_PREFERENCES_HINT;
    }

	public String getContributorId() {
		// Matches the package name of this plug-in's classes.
		return "com.ibm.rdm.ba.usecase.ui"; //$NON-NLS-1$
	}

}
