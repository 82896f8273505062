/*
 * Root editor context that owns one child context for the flow's viewer. initChildContexts creates
 * and adds that child, init reads the flow document from the loaded resource and hands its diagram
 * to the child, and createPartControl lets the child build the widget. The child field is set only
 * in initChildContexts, so init and primCreateControl need that call to have run first.
 */
package com.ibm.sid.ui.screenflow.contexts;

import com.ibm.rdm.ui.gef.contexts.RootContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.sid.model.flow.ScreenFlowDocument;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;

/**
 * The root context of the screen flow editor: it holds the context of the flow's viewer.
 */
public class RootScreenFlowContext extends RootContext {

	private ScreenFlowContext screenFlowContext;

	public RootScreenFlowContext(IEditorPart editor) {
		super(editor);
	}

	/**
	 * Makes the context of the flow's viewer.
	 */
	protected ScreenFlowContext getScreenFlowContext() {
		return new ScreenFlowContext();
	}

	protected void initChildContexts(EditModel input) {
		super.initChildContexts(input);
		add(screenFlowContext = getScreenFlowContext());
	}

	public void init(EditModel input) {
		super.init(input);
		if (getInput() == null)
			return;
		putAdapter(RootScreenFlowContext.class, this);
		// Assumes the resource's first root holds the ScreenFlowDocument as its first content. An
		// empty resource throws an index error here, and a different object there throws a class
		// cast error.
		ScreenFlowDocument document = (ScreenFlowDocument) input.getResource().getContents().get(0).eContents().get(0);
		screenFlowContext.init(document.getDiagram());
	}

	public Control createPartControl(Composite parent) {
		Control control = primCreateControl(parent);
		setControl(control);
		return control;
	}

	/**
	 * Returns the child's control as the whole editor control, and createPartControl records it
	 * with setControl.
	 */
	protected Control primCreateControl(Composite parent) {
		return screenFlowContext.createPartControl(parent);
	}
}
