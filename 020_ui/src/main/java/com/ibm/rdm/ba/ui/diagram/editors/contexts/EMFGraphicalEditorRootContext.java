/*
 * Root context for an EMF graphical editor, getting the edit domain and help id by looking up the
 * editor as an adapter.
 */
package com.ibm.rdm.ba.ui.diagram.editors.contexts;

import com.ibm.rdm.ba.ui.diagram.editors.EMFGraphicalEditor;
import com.ibm.rdm.ui.gef.contexts.RootContext;
import com.ibm.rdm.ui.gef.editmodel.EditModel;

import org.eclipse.gef.EditDomain;
import org.eclipse.swt.widgets.Control;

public class EMFGraphicalEditorRootContext extends RootContext {

	public EMFGraphicalEditorRootContext(EMFGraphicalEditor editor) {
		super(editor);
	}

	public void setContextControl(Control control) {
		super.setControl(control);
	}
	
	public void init(EditModel input) {
		super.init(input);
		// Base init must run first; then the editor's edit domain is registered as the EditDomain
		// adapter.
		putAdapter(EditDomain.class, findAdapter(EMFGraphicalEditor.class).getEditDomain());
	}

	protected String getHelpContextId() {
		return findAdapter(EMFGraphicalEditor.class).getHelpContextId();
	}

	protected Control getHelpControl() {
		return getControl();
	}
}
