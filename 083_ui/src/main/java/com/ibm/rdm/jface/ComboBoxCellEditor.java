package com.ibm.rdm.jface;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A read-only combo box cell editor that reports each selection as a value change, so listeners
 * follow the choice while the combo is still open. Its value is the selected index.
 */
public class ComboBoxCellEditor extends org.eclipse.jface.viewers.ComboBoxCellEditor {

	/**
	 * Creates the editor without a control and without items; the control is made by
	 * {@link #create(Composite)} and the items are set with {@link #setItems(String[])}.
	 */
	public ComboBoxCellEditor() {
		// The style must be set before create() builds the control, so the CCombo comes out
		// read-only.
		setStyle(SWT.READ_ONLY);
	}

	protected Control createControl(Composite parent) {
		Control control = super.createControl(parent);
		// Added after the superclass listener, which has already recorded the new index.
		((CCombo) control).addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// The editor is marked dirty before listeners hear of the change. Both validity
				// flags stay true, because any index picked from the list is valid.
				markDirty();
				valueChanged(true, true);
			}
		});
		return control;
	}
}
