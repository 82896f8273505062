/*
 * Base combo box entry for event trigger types that keeps the chosen index in
 * currentSelectedValue. When the editor holds a changed, non-null value, commit runs a
 * subclass-created command through the adapted command stack. Both commit and cancel then refresh
 * the display and close the editor.
 */
package com.ibm.rdm.ba.process.ui.diagram.properties;

import com.ibm.rdm.ui.forms.ComboBoxCellEditorEntry;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;

public abstract class TriggerTypeEntry extends ComboBoxCellEditorEntry {

	protected int currentSelectedValue;

	public TriggerTypeEntry(String name) {
		super(name);
		setTags(new String[] {"type"}); //$NON-NLS-1$
	}
	
	protected Integer getSelectedValue() {
		return currentSelectedValue;
	}
	
	protected void handleValueChanged() {
	}
	
	protected void commit() {
		if (getCellEditor().isDirty()) {
			Integer value = (Integer) getCellEditor().getValue();
			if (value != null) {
				// a negative value means no valid selection; keep the previous one
				currentSelectedValue = (value < 0 ? currentSelectedValue : value);
				Command command = createCommand(currentSelectedValue);
				CommandStack cs  = getAdapter(CommandStack.class);
				cs.execute(command);
			}
		}
		updatePresentation();
		bringDown();
	}

	protected void cancel() {
		updatePresentation();
		bringDown();
	}

}
