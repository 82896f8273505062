/*
 * A root context for an external editor: after the standard initialization, it registers the
 * editor's own GEF EditDomain as the EditDomain adapter.
 */
package com.ibm.rdm.ui.external.header;

import com.ibm.rdm.ui.external.editors.IRDMExternalEditor;
import com.ibm.rdm.ui.gef.contexts.RootContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;

import org.eclipse.gef.EditDomain;
import org.eclipse.swt.widgets.Control;

public class ExternalEditorRootContext extends RootContext {

	public ExternalEditorRootContext(IRDMExternalEditor editor) {
		super(editor);
	}
	
	/**
	 * Exposes the superclass control setter so the editor can supply its control.
	 */
	public void setContextControl(Control control) {
		super.setControl(control);
	}

	@Override
	public void init(EditModel input) {
		super.init(input);
		// expose the external editor's own edit domain
		putAdapter(EditDomain.class, ((IRDMExternalEditor) getEditor()).getEditDomain());
	}

	@Override
	public void activate() {
		super.activate();
	}
	
}
