package com.ibm.rdm.gef.text;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.Request;

/**
 * Asks text edit parts where the caret goes. The type says how it moves, <code>where</code> is
 * where the search starts and the location is the reference point in absolute coordinates (for a
 * move by row or line, the caret's x position and baseline). A recursive request has been handed
 * down by a parent; one that goes "into" a part enters it from outside.
 */
public class CaretRequest extends Request {

	/** By one character or one item. */
	public static final String COLUMN = "column"; //$NON-NLS-1$

	/** To the nearest position on the next or previous line. */
	public static final String ROW = "row"; //$NON-NLS-1$

	/** To the start or end of the caret's line. */
	public static final String LINE_BOUNDARY = "line boundary"; //$NON-NLS-1$

	/** To the next or previous word boundary. */
	public static final String WORD_BOUNDARY = "word boundary"; //$NON-NLS-1$

	/** To the position nearest a point. */
	public static final String LOCATION = "location"; //$NON-NLS-1$

	/** To the start or end of the document. */
	public static final String DOCUMENT = "document"; //$NON-NLS-1$

	/** To the next or previous table cell. */
	public static final String TAB_BOUNDARY = "tab boundary"; //$NON-NLS-1$

	/**
	 * True to move toward the end of the document, false toward its start; the right, down and End
	 * keys set it.
	 */
	public boolean isForward;

	/**
	 * Set when entering a part from outside, as the word search of a double click does.
	 */
	public boolean isInto;

	public boolean isRecursive;

	/**
	 * Left null by a location search, which starts from the point instead.
	 */
	public TextLocation where;

	/**
	 * Absolute coordinates; left null by searches that start only from where, such as word and tab
	 * searches.
	 */
	private Point location;

	public Point getLocation() {
		return location;
	}

	public void setLocation(Point location) {
		this.location = location;
	}

	public void setRecursive(boolean value) {
		isRecursive = value;
	}

	/**
	 * Moves the start of the search to the given part and offset.
	 */
	public void setReferenceTextLocation(TextEditPart part, int offset) {
		where = new TextLocation(part, offset);
	}
}
