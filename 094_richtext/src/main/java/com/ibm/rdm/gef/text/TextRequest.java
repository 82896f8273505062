package com.ibm.rdm.gef.text;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;

/**
 * A request to change text at a selection range: typing, deleting, new lines and indentation. The
 * previous command is the appendable command a run of the same kind of edit goes on adding to.
 */
public class TextRequest extends Request {

	public static final String REQ_INSERT = "$insert text"; //$NON-NLS-1$

	/**
	 * Sent instead of REQ_INSERT while overwrite mode is on.
	 */
	public static final String REQ_OVERWRITE = "$overwrite text"; //$NON-NLS-1$

	/**
	 * Sent only for an empty range; a non-empty one goes as REQ_REMOVE_RANGE.
	 */
	public static final String REQ_BACKSPACE = "$backspace"; //$NON-NLS-1$

	/**
	 * Sent only for an empty range; a non-empty one goes as REQ_REMOVE_RANGE.
	 */
	public static final String REQ_DELETE = "$delete"; //$NON-NLS-1$

	public static final String REQ_NEWLINE = "$new line"; //$NON-NLS-1$

	/** A line break inside the block. */
	public static final String REQ_BREAK = "$line break"; //$NON-NLS-1$

	/**
	 * Also sent first when typing or a new line replaces a selection.
	 */
	public static final String REQ_REMOVE_RANGE = "$remove range"; //$NON-NLS-1$

	/**
	 * Sent by Tab when no table cell lies in that direction.
	 */
	public static final String REQ_INDENT = "$indent"; //$NON-NLS-1$

	public static final String REQ_OUTDENT = "$outdent"; //$NON-NLS-1$

	/**
	 * Lets edit policies change a selection range, kept in the extended data under
	 * {@link #DATA_SELECTION_RANGE}, before it is shown.
	 */
	public static final String REQ_ADJUST_SELECTION_RANGE = "$adjust selection range"; //$NON-NLS-1$

	/**
	 * Lets edit policies move the range where typing goes, kept in the extended data under
	 * {@link #DATA_SELECTION_RANGE_ANCHOR}.
	 */
	public static final String REQ_ADJUST_SELECTION_RANGE_ANCHOR = "$adjust selection range anchor"; //$NON-NLS-1$

	/**
	 * Key shared by the request and the policies answering it; the value is a SelectionRange.
	 */
	public static final String DATA_SELECTION_RANGE = "selection range"; //$NON-NLS-1$

	public static final String DATA_SELECTION_RANGE_ANCHOR = "selection range anchor"; //$NON-NLS-1$

	private final SelectionRange range;

	private final String text;

	/**
	 * Null starts a new run.
	 */
	private final Command previous;

	public TextRequest(Object type, SelectionRange range) {
		this(type, range, null, null);
	}

	public TextRequest(Object type, SelectionRange range, String text) {
		this(type, range, text, null);
	}

	public TextRequest(Object type, SelectionRange range, String text, Command previous) {
		super(type);
		this.range = range;
		this.text = text;
		this.previous = previous;
	}

	public SelectionRange getSelectionRange() {
		return range;
	}

	public String getText() {
		return text;
	}

	/**
	 * The appendable command of the run this request continues, or null.
	 */
	public Command getPreviousCommand() {
		return previous;
	}
}
