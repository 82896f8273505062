/*
 * Find action tied to a diagram editor; run is overridden with an empty body, so running it does
 * nothing.
 */
package com.ibm.rdm.ba.ui.diagram.actions;

import com.ibm.rdm.ba.ui.diagram.editors.BaseDiagramEditor;
import com.ibm.rdm.ui.actions.FindAction;

public class FindElementAction extends FindAction{

	private BaseDiagramEditor part;

	public FindElementAction(BaseDiagramEditor part) {
		this.part = part;
	}

	@Override
	public void run() {
	}
}
