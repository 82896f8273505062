/*
 * An editor whose root context is a RootScreenFlowContext created for it at construction. It uses
 * the sketching model manager's shared instance as its model manager.
 */
package com.ibm.sid.ui.screenflow;

import com.ibm.rdm.ui.gef.contexts.RootContextEditor;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;
import com.ibm.sid.ui.editmodel.SketchingModelManager;
import com.ibm.sid.ui.screenflow.contexts.RootScreenFlowContext;

/**
 * The editor of screen flows.
 */
public class ScreenFlowEditor extends RootContextEditor {

	public ScreenFlowEditor() {
		setRootContext(new RootScreenFlowContext(this));
	}

	protected ModelManager getModelManager() {
		return SketchingModelManager.eINSTANCE;
	}
}
