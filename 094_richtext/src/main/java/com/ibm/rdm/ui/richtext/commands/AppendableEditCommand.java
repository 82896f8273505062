package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.gef.text.AppendableCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * An edit command that takes further edits after it has been executed, such as the key strokes of
 * a run of typing. Appended edits wait until the command is executed, or, once it has been, until
 * {@link #executePending()} applies them; undo then reverts all of them in one step.
 */
public class AppendableEditCommand extends NonAppendingEditCommand implements AppendableCommand {

	/** Edits appended and not yet applied. */
	private List<MiniEdit> pending = new ArrayList<MiniEdit>();

	public AppendableEditCommand(String description) {
		super(description);
	}

	public void appendEdit(MiniEdit edit) {
		if (edit != null)
			pending.add(edit);
	}

	public boolean canExecute() {
		// With nothing pending, the base command decides from its own edits.
		if (pending.isEmpty())
			return super.canExecute();
		return canExecutePending();
	}

	public boolean canExecutePending() {
		if (pending.isEmpty())
			return false;
		// A single pending edit that cannot apply blocks the whole batch.
		for (MiniEdit edit : pending) {
			if (!edit.canApply())
				return false;
		}
		return true;
	}

	public boolean doesContainEdits() {
		return super.doesContainEdits() || !pending.isEmpty();
	}

	public void execute() {
		executePending();
	}

	public void executePending() {
		// Copying and clearing first means that edits appended while these apply wait for the next
		// call, instead of changing the list being walked.
		List<MiniEdit> toApply = new ArrayList<MiniEdit>(pending);
		pending.clear();
		for (MiniEdit edit : toApply) {
			edit.apply();
			// Applied edits join those that undo reverts in one step.
			edits.add(edit);
		}
	}
}
