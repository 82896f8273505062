/*
 * Form entry that shows a string in a TextValue figure and edits it with a JFace text cell editor.
 * Releasing the mouse on the figure asks to start editing. The figure switches to EDITING when
 * editing starts and back to OVER when the editor is brought down, and subclasses turn the edited
 * string into a command.
 */
package com.ibm.rdm.ui.forms;

import com.ibm.rdm.ui.forms.figures.TextValue;

import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.viewers.TextCellEditor;

public abstract class TextCellEditorEntry extends CellEditorEntry<TextValue>
{
	TextValue textValue;
	
	protected TextCellEditorEntry(String labelKey) {
		super(labelKey, new TextCellEditor());
	}

	@Override
	protected void bringDown() {
		textValue.setState(TextValue.State.OVER);
		super.bringDown();
	}

	@Override
	protected Command createCommand(Object newValue) {
		// The text cell editor's value is a String, so the cast narrows it for the subclass hook.
		return createCommand((String) newValue);
	}

	protected abstract Command createCommand(String newValue);

	@Override
	protected TextValue createContent() {
		textValue = new TextValue();
		textValue.addMouseListener(new MouseListener.Stub()
		{
			public void mouseReleased(MouseEvent me)
			{
				requestStartEditing();
			}
		});
		
		textValue.setState(TextValue.State.OVER);
		return textValue;
	}

	@Override
	protected void initCellEditor() {
		// Seeds the editor with the figure's current text before it opens.
		getCellEditor().setValue(getContent().getValue());
	}

	@Override
	protected void startEditing() {
		textValue.setState(TextValue.State.EDITING);
		super.startEditing();
	}
}
