package com.ibm.rdm.ba.usecase.ui.actions;

import com.ibm.rdm.ba.ui.diagram.editors.BaseDiagramEditor;
import com.ibm.rdm.base.Element;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Base for actions that create a shared artifact from a selected diagram element; the workbench
 * part must be a BaseDiagramEditor or construction fails with a ClassCastException.
 */
public abstract class AbstractCreateAction extends SelectionAction {

	protected BaseDiagramEditor editor;

	/**
	 * Constructor
	 * 
	 * @param part
	 */
	public AbstractCreateAction(IWorkbenchPart part) {
		super(part);
		editor = (BaseDiagramEditor)part;
	}
	
	/**
	 * Returns a string suitable for use as an artifact name, or null if there
	 * isn't one
	 * 
	 * @param elt
	 * @return
	 */
	protected String getSuggestedArtifactName(Element elt) {
		String artifactName = elt.getName();
		if (artifactName != null) {
			// names containing tags are rejected; line breaks become spaces
			if (!(artifactName.contains("<") || artifactName.contains(">"))) {
				// CRLF is matched before single CR or LF so each break becomes one space, e.g.
				// "Place\r\nOrder" gives "Place Order".
				artifactName = artifactName.replaceAll("\r\n|[\n\r]", " ").trim();
			}
			else {
				artifactName = null;
			}
		}
		return artifactName;
	}

}
