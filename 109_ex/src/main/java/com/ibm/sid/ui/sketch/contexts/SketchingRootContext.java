package com.ibm.sid.ui.sketch.contexts;

import com.ibm.rdm.ui.gef.contexts.RootContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.sid.model.widgets.UIDiagram;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;

/**
 * The root context of an editor of one sketched screen (a sketch or a part): it holds the context
 * of the screen's viewer.
 */
public abstract class SketchingRootContext extends RootContext {

	private SketchDiagramContext sketchContext;

	public SketchingRootContext(IEditorPart editor) {
		super(editor);
	}

	protected abstract SketchDiagramContext createSketchContext();

	/**
	 * The screen of the document the edit model holds.
	 */
	protected abstract UIDiagram getDiagram(EditModel input);

	public SketchDiagramContext getSketchContext() {
		return sketchContext;
	}

	protected void initChildContexts(EditModel input) {
		super.initChildContexts(input);
		// init and primCreateControl both use the sketch context, so this must run before them.
		// Until then the sketch context is null.
		add(sketchContext = createSketchContext());
	}

	public void init(EditModel input) {
		super.init(input);
		// With no input after the superclass init, neither the adapter nor the sketch context's
		// diagram is set.
		if (getInput() == null)
			return;
		putAdapter(SketchingRootContext.class, this);
		sketchContext.init(getDiagram(input));
	}

	public Control createPartControl(Composite parent) {
		Control control = primCreateControl(parent);
		// The sketch viewer's control is recorded as this context's own control.
		setControl(control);
		return control;
	}

	/**
	 * Makes the control of the screen's viewer.
	 */
	protected Control primCreateControl(Composite parent) {
		return sketchContext.createPartControl(parent);
	}
}
