package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.TextRun;

/**
 * Removes the characters from start up to end of a text run; the caret ends at start.
 */
public class RemoveText extends MiniEdit {

	private TextRun run;
	private int start;
	private int end;
	private String removed;

	public RemoveText(TextRun run, int start, int end) {
		this.run = run;
		this.start = start;
		this.end = end;
	}

	public boolean canApply() {
		// A start equal to end is a valid empty removal.
		return start >= 0 && start <= end && end <= run.size();
	}

	public void apply() {
		// The removed characters are kept so that rollback can put them back at start.
		removed = run.removeRange(start, end - start);
		resultingLocation = new ModelLocation(run, start);
	}

	public void rollback() {
		run.insertText(removed, start);
	}
}
