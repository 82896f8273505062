/*
 * Adapts the common graphical viewer handle to process diagrams. It pulls the notation diagram out
 * of a document resource. It also supplies the process edit-part factory, the plugin state
 * location, the preference hint and the contributor id that the base class needs to build and
 * render a viewer.
 */
package com.ibm.rdm.ba.process.ui.image;

import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessEditPartFactory;
import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.ba.resource.DocumentResource;
import com.ibm.rdm.ba.ui.image.CommonGraphicalViewerHandle;

import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gmf.runtime.notation.Diagram;

public class ProcessDiagramViewerHandle extends CommonGraphicalViewerHandle {

	/**
	 * Scans every top-level object and keeps the notation of the last Document found, so a later
	 * Document overrides an earlier one; returns null when the resource holds no Document.
	 */
	@Override
	public Diagram getDiagram(DocumentResource resource) {
		Diagram diag = null;
		for(EObject element: resource.getContents()) {
			if(element instanceof Document) {
				Document doc = (Document)element;
				diag = (Diagram)doc.getNotation();
			}
		}
		return diag;
	}

	@Override
	protected EditPartFactory getEditPartFactory() {
		return new ProcessEditPartFactory();
	}

	@Override
	protected IPath getStateLocation() {
		return ProcessUIPlugin.getInstance().getStateLocation();
	}

	@Override
	protected PreferencesHint getPreferencesHint() {
		return ProcessUIPlugin.DIAGRAM_PREFERENCES_HINT;
	}

	
	@Override
	public String getContributorId() {
		return "com.ibm.rdm.ba.process.ui"; //$NON-NLS-1$
	}

}
