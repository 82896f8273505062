package com.ibm.rdm.gef.text;

/**
 * A command that knows which selection range a text viewer shows after it is executed, undone or
 * redone.
 */
public interface TextCommand {

	/**
	 * Null keeps the viewer's current selection.
	 */
	SelectionRange getExecuteSelectionRange(GraphicalTextViewer viewer);

	SelectionRange getRedoSelectionRange(GraphicalTextViewer viewer);

	SelectionRange getUndoSelectionRange(GraphicalTextViewer viewer);
}
