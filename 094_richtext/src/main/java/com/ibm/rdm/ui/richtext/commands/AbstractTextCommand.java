package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextCommand;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;

import org.eclipse.gef.commands.Command;

/**
 * Abstract command implementation that attempts to remember undo selection as
 * well as execution selection based on what the model looked like before
 * a structural change is made.  Updates to the model will often lose
 * context often resulting in invalid SelectionRange.
 */
public class AbstractTextCommand extends Command implements TextCommand {
	
	/** 
	 * location of beginning of selection to recreate
	 * after undo.  The model and offset are cached
	 * rather than the edit part since they are
	 * recreated on updates and won't match.
	 */
	private ModelLocation undoBegin;
	
	/** 
	 * location of end selection to recreate
	 * after undo. The model and offset are cached
	 * rather than the edit part since they are
	 * recreated on updates and won't match.
	 */
	private ModelLocation undoEnd;
	
	
	/** whether the trailing of the undo selection should be set */
	protected boolean undoTrailing;
	
	/** whether the undo selection is a forward selection */
	protected boolean undoForward;

	protected AbstractTextCommand(String label) {
		super(label);
	}

	/**
	 * @see TextCommand#getExecuteSelectionRange(GraphicalTextViewer)
	 */
	public SelectionRange getExecuteSelectionRange(GraphicalTextViewer viewer) {
		// Execution reuses the undo selection, so after execute the selection is rebuilt from the
		// remembered model locations.
		return getUndoSelectionRange(viewer);
	}

	/**
	 * @see TextCommand#getRedoSelectionRange(GraphicalTextViewer)
	 */
	public SelectionRange getRedoSelectionRange(GraphicalTextViewer viewer) {
		return getExecuteSelectionRange(viewer);
	}
	
	/**
	 * @see TextCommand#getUndoSelectionRange(GraphicalTextViewer)
	 */
	public SelectionRange getUndoSelectionRange(GraphicalTextViewer viewer) {
		// lookup edit parts based on models in registry
		TextEditPart begin = lookupModel(viewer, undoBegin.model);
		// Edit parts are looked up again because they are recreated after model changes. If either
		// model has no part, null is returned instead of a range.
		TextEditPart end = lookupModel(viewer, undoEnd.model);
		SelectionRange range = null;
		if (begin != null && end != null) {
			range = new SelectionRange(
					new TextLocation(begin, undoBegin.offset),
					new TextLocation(end, undoEnd.offset), 
					undoForward, 
					undoTrailing );	
		}
		return range;
	}
	
	public void setUndoLocation(ModelLocation begin, ModelLocation end, boolean isForward,
			boolean trailing) {
		undoBegin = begin;
		undoEnd = end;
		undoForward = isForward;
		undoTrailing = trailing;
	}

	/**
	 * sets the undo range
	 */
	public void setUndoRange(SelectionRange range) {
		// convert the edit parts to models and store undoBegin/End
		undoBegin = new ModelLocation((FlowType)range.begin.part.getModel(), range.begin.offset);
		undoEnd = new ModelLocation((FlowType)range.end.part.getModel(), range.end.offset);
		undoForward = range.isForward;
		undoTrailing = range.trailing;
		// For an empty range both ends are made the same location, taken from the active end.
		if (range.isEmpty()) {
			// normalize undoEnd and undoBegin
			if (range.isForward)
				undoBegin = undoEnd;
			else
				undoEnd = undoBegin;
		}
	}
	
	/**
	 * look up the edit part of the model in the viewer
	 */
	protected static TextEditPart lookupModel(GraphicalTextViewer viewer, Object model) {
		// This returns null when the model has no registered edit part.
		return (TextEditPart)viewer.getEditPartRegistry().get(model);
	}

}
