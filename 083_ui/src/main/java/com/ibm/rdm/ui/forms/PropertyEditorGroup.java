/*
 * Group that answers SelectionManager with its own manager and Composite with the given SWT
 * composite, so descendants resolve both here before the inherited lookup runs.
 */
package com.ibm.rdm.ui.forms;

import org.eclipse.swt.widgets.Composite;

public class PropertyEditorGroup extends Group {
	
	private SelectionManager selection = new SelectionManager(this);
	
	private Composite composite;
	
	public PropertyEditorGroup(Composite composite){
		this.composite = composite;
	}
	
	@Override
	public <T> T getAdapter(Class<T> adapterType) {
		if (adapterType == Composite.class)
			return (T) composite;
		
		if (adapterType == SelectionManager.class)
			return (T) selection;

		return super.getAdapter(adapterType);
	}
}
