/*
 * Bundles MiniEdits into one undoable text command: execute applies them in the order appended,
 * redo reapplies them in that order, and undo rolls them back from last to first. canExecute
 * requires a non-empty list in which every edit can apply. The selection after execution is built
 * from the last edit's resulting range.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.ModelLocation;

import java.util.ArrayList;
import java.util.List;

/*
 * This is a subclass of AbstractTextCommand which provides functionality to deal
 * with mini-edits in a non-appending fashion.
 */
public class NonAppendingEditCommand extends AbstractTextCommand {
		
	protected List<MiniEdit> 	edits = new ArrayList<MiniEdit>();
	
	public NonAppendingEditCommand(String description) {
		super(description);
	}

	public void appendEdit(MiniEdit edit) {
		// Null edits are skipped, so the list never holds null.
		if (edit != null)
			edits.add(edit);
	}

	public boolean canExecute() {
		for (MiniEdit edit : edits) {
			if (!edit.canApply()) 
				return false;
		}
		// An empty command cannot execute, even though the loop above passes when there is nothing
		// to check.
		return !edits.isEmpty();
	}

	/**
	 * 
	 * @return true if the edit command contains steps to perform 
	 */
	public boolean doesContainEdits(){
		if (edits.size()!=0){
			return true;
		}
		return false;
	}
	public void execute() {
		for (MiniEdit edit : edits) {
			edit.apply();
		}
	}

	public SelectionRange getExecuteSelectionRange(GraphicalTextViewer viewer) {
		// Expects at least one edit, and only the last edit's range sets the selection. A missing
		// range end or edit part falls back to the undo selection.
		MiniEdit last = edits.get(edits.size()-1);
		Pair<ModelLocation,ModelLocation> range = last.getResultingRange();
		ModelLocation b = range.left;
		ModelLocation e = range.right;
		if (b == null || e == null)
			return getUndoSelectionRange(viewer);
		
		TextEditPart p1 = lookupModel(viewer, b.model);
		TextEditPart p2 = lookupModel(viewer, e.model);
		if (p1 == null || p2 == null)
			return getUndoSelectionRange(viewer);

		TextLocation begin = new TextLocation(p1, b.offset);
		TextLocation end = begin;
		if (b != e)
			end = new TextLocation(p2, e.offset);
			
		return new SelectionRange(begin, end, undoForward, undoTrailing);	
	}

	public void redo() {
		for (MiniEdit edit : edits) {
			edit.reapply();
		}
	}

	public void undo() {
		for (int i = edits.size()-1; i > -1; --i) {
			edits.get(i).rollback();
		}
	}
	
	public List<MiniEdit> getEdits() {
		return edits;
	}
}
