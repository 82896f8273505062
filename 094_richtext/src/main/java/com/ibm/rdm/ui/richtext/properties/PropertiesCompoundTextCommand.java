/*
 * Compound properties command that also reports text selection ranges, so executing, undoing or
 * redoing it restores a selection. Execute and redo both resolve to the undo range, taken from the
 * first contained command cast to AbstractTextCommand, or from the viewer's current selection when
 * the compound is empty.
 */
package com.ibm.rdm.ui.richtext.properties;

import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextCommand;
import com.ibm.rdm.ui.forms.PropertiesCompoundCommand;
import com.ibm.rdm.ui.richtext.commands.AbstractTextCommand;

import java.util.List;

public class PropertiesCompoundTextCommand extends PropertiesCompoundCommand
		implements TextCommand {

	public PropertiesCompoundTextCommand(boolean editable) {
		super(editable);
	}

	public SelectionRange getExecuteSelectionRange(GraphicalTextViewer viewer) {
		return getUndoSelectionRange(viewer);
	}

	public SelectionRange getRedoSelectionRange(GraphicalTextViewer viewer) {
		return getExecuteSelectionRange(viewer);
	}

	public SelectionRange getUndoSelectionRange(GraphicalTextViewer viewer) {
		List commands = getCommands();
		if (commands.size() == 0)
			return viewer.getSelectionRange();
		return ((AbstractTextCommand) commands.get(0))
				.getUndoSelectionRange(viewer);
	}

}
