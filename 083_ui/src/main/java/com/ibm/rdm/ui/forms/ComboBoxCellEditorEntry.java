/*
 * Edits an Integer choice through a combo box cell editor shown over a TextValue figure. Releasing
 * the mouse on the figure requests editing. The figure is in the EDITING state while the combo is
 * up and in OVER otherwise.
 */
package com.ibm.rdm.ui.forms;

import com.ibm.rdm.jface.ComboBoxCellEditor;
import com.ibm.rdm.ui.forms.figures.TextValue;

import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.gef.commands.Command;

public abstract class ComboBoxCellEditorEntry extends CellEditorEntry<TextValue> {

	protected ComboBoxCellEditorEntry(String name) {
		super(name, new ComboBoxCellEditor());
	}
	
	/**
	 * Set only by createContent, which must run before startEditing or bringDown.
	 */
	TextValue textValue;

	protected void bringDown() {
		textValue.setState(TextValue.State.OVER);
		super.bringDown();
	}
	
	/**
	 * Builds the command from the current combo value before the base commit checks dirtiness and
	 * hands that command to the compound command.
	 */
	protected void commit() {
		handleValueChanged();
		
		super.commit();
	}
	
	/**
	 * Narrows the generic value to Integer for the typed overload.
	 */
	protected final Command createCommand(Object value) {
		return createCommand((Integer) value);
	}

	protected abstract Command createCommand(Integer value);
	
	protected TextValue createContent() {
		textValue = new TextValue();
		textValue.addMouseListener(new MouseListener.Stub() {
			public void mouseReleased(MouseEvent me) {
				requestStartEditing();
			}
		});
		textValue.setState(TextValue.State.OVER);
		textValue.setCursor(null);
		return textValue;
	}

	
	protected abstract Integer getSelectedValue();

	protected abstract String[] getValidValues();

	/**
	 * Items are set before the value so the selected value applies to the new list.
	 */
	protected void initCellEditor() {
		ComboBoxCellEditor ce = (ComboBoxCellEditor) getCellEditor();
		ce.setItems(getValidValues());
		ce.setValue(getSelectedValue());
	}
	
	protected void startEditing() {
		textValue.setState(TextValue.State.EDITING);
		super.startEditing();
	}
}
