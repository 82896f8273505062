/*
 * The part editor's root context, which gives its screen a part context and reads the screen from
 * the part document.
 */
package com.ibm.sid.ui.sketch.contexts;

import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.sid.model.parts.PartDocument;
import com.ibm.sid.model.widgets.UIDiagram;

import org.eclipse.ui.IEditorPart;

/**
 * The root context of the part editor.
 */
public class RootPartContext extends SketchingRootContext {

	public RootPartContext(IEditorPart editor) {
		super(editor);
	}

	/**
	 * The part context makes component edit parts for the part's widgets.
	 */
	protected SketchDiagramContext createSketchContext() {
		return new PartDiagramContext();
	}

	/**
	 * The part document must be the first child of the resource's first root; an empty resource
	 * fails here.
	 */
	protected UIDiagram getDiagram(EditModel input) {
		return ((PartDocument) input.getResource().getContents().get(0).eContents().get(0)).getDiagram();
	}
}
