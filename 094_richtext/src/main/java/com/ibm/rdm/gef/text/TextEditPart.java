package com.ibm.rdm.gef.text;

import com.ibm.rdm.draw2d.text.CaretInfo;

import org.eclipse.gef.GraphicalEditPart;

/**
 * An edit part of a text viewer. Leaves hold text and place the caret; containers pass caret
 * searches on to their children and parent.
 */
public interface TextEditPart extends GraphicalEditPart {

	boolean acceptsCaret();

	/**
	 * The caret at the offset, on the trailing side of the character before it when trailing, in
	 * absolute coordinates.
	 */
	CaretInfo getCaretPlacement(int offset, boolean trailing);

	/**
	 * Valid offsets run from 0 to this length, both included.
	 */
	int getLength();

	/**
	 * Looks for the caret location the request asks for and stores it in the result.
	 */
	void getTextLocation(CaretRequest search, SearchResult result);

	/**
	 * Shows the offsets from start to end as selected; -1 for both clears the selection.
	 */
	void setSelection(int start, int end);

	/**
	 * The part of the nearest enclosing block.
	 */
	TextEditPart getContainingBlock();

	/**
	 * Null past the last leaf; the walks in SelectionRange stop on that.
	 */
	TextEditPart getFollowingLeafNode(boolean includeSelf, boolean isCrossBlock);

	/**
	 * Null before the first leaf.
	 */
	TextEditPart getPrecedingLeafNode(boolean includeSelf, boolean isCrossBlock);

	boolean isReadOnly();
}
