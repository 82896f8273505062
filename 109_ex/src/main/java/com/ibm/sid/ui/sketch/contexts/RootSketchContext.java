package com.ibm.sid.ui.sketch.contexts;

import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.sid.model.sketch.SketchDocument;
import com.ibm.sid.model.widgets.UIDiagram;

import org.eclipse.ui.IEditorPart;

/**
 * The root context of the sketch editor.
 */
public class RootSketchContext extends SketchingRootContext {

	public RootSketchContext(IEditorPart editor) {
		super(editor);
	}

	/**
	 * The context of the editor's header, or null for none.
	 */
	protected UIContext createHeaderContext() {
		return null;
	}

	protected SketchDiagramContext createSketchContext() {
		return new SketchDiagramContext();
	}

	protected UIDiagram getDiagram(EditModel input) {
		// The sketch document must be the first child of the resource's first root. An empty
		// resource throws here rather than giving null.
		return ((SketchDocument) input.getResource().getContents().get(0).eContents().get(0)).getDiagram();
	}
}
