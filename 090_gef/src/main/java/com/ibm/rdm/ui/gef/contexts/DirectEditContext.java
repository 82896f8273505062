/*
 * Short-lived context around a cell editor: activate attaches it to a parent, maps the editor's
 * control for focus tracking and activates it; deactivate undoes those steps.
 */
package com.ibm.rdm.ui.gef.contexts;

import org.eclipse.jface.viewers.CellEditor;

public class DirectEditContext extends ControlContext<CellEditor> {
	
	private static final String CONTEXT_DIRECT_EDIT = "sid.context.directEdit";
	private CellEditor cellEditor;
	
	public void activate(UIContext parent) {
		parent.add(this);
		putControl(cellEditor.getControl(), this);
		activate();
	}
	
	public void deactivate() {
		// Skipped when already disabled, but the parent link and control mapping are removed
		// either way.
		if (isEnabled()) {
			super.deactivate();
		}
		getParent().remove(this);
		removeControl(cellEditor.getControl());
	}
	
	public <T> T findAdapter(Class<T> aAdapter) {
		if (aAdapter == CellEditor.class) {
			return (T)cellEditor;
		}
		else {
			return super.findAdapter(aAdapter);
		}
	}
	
	public String getContextId() {
		return CONTEXT_DIRECT_EDIT;
	}
	
	public void init(CellEditor input) {
		super.init(input);
		// Set before the service is installed, so findAdapter can hand the editor to it.
		this.cellEditor = input;
		DirectEditActionService actionService = new DirectEditActionService();
		installService(ActionService.class, actionService);
	}
}
