package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.TextRun;

/**
 * Types text into a text run at an offset, inserting it or, in overwrite mode, replacing as many
 * characters as it has. The caret ends after the typed text.
 */
public class ChangeString extends MiniEdit {

	private TextRun run;
	private String text;
	private int offset;
	private boolean overwrite;
	/** The characters an overwrite replaced. */
	private String replaced;

	public ChangeString(TextRun run, String text, int offset, boolean overwrite) {
		this.run = run;
		this.text = text;
		this.offset = offset;
		this.overwrite = overwrite;
	}

	public boolean canApply() {
		// An offset equal to the size is allowed and types at the end of the run.
		return text != null && offset >= 0 && offset <= run.size();
	}

	public void apply() {
		if (overwrite) {
			// A run with null text is treated as empty.
			String current = run.getText() == null ? "" : run.getText(); //$NON-NLS-1$
			// Only the characters that are there are saved. With offset 3, 4 typed characters and
			// a run of 5, 2 are saved.
			replaced = current.substring(offset, Math.min(offset + text.length(), current.length()));
			run.overwriteText(text, offset);
		} else {
			run.insertText(text, offset);
		}
		resultingLocation = new ModelLocation(run, offset + text.length());
	}

	public void rollback() {
		// All typed characters are removed first, then the overwritten ones are put back at the
		// same offset.
		run.removeRange(offset, text.length());
		if (overwrite)
			run.insertText(replaced, offset);
	}
}
