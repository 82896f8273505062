package com.ibm.rdm.gef.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.tools.SimpleDragTracker;

/**
 * Places the caret where the mouse is pressed and selects from there to where it is dragged; with
 * shift pressed the current selection is extended instead, and a double click selects a word.
 * Before it is shown, each range is offered to the edit policies to adjust (for example to whole
 * table cells).
 */
public class SelectionRangeDragTracker extends SimpleDragTracker {

	/**
	 * Used as the search start when no text part lies under the mouse.
	 */
	private final TextEditPart textSource;

	/** The end of the range that stays where it is while dragging. */
	private TextLocation anchor;

	public SelectionRangeDragTracker(TextEditPart part) {
		textSource = part;
	}

	protected String getCommandName() {
		return "Selection Range Drag"; //$NON-NLS-1$
	}

	protected GraphicalTextViewer getTextualViewer() {
		EditPartViewer viewer = getCurrentViewer();
		return viewer instanceof GraphicalTextViewer ? (GraphicalTextViewer) viewer : null;
	}

	/**
	 * The text location nearest the mouse, searched from the text part under it.
	 */
	protected SearchResult findLocation() {
		// Only text parts are hit, so the search starts from the innermost text part at the point.
		EditPart part = getCurrentViewer().findObjectAtExcluding(getLocation(),
				Collections.EMPTY_LIST, new EditPartViewer.Conditional() {
					public boolean evaluate(EditPart editpart) {
						return editpart instanceof TextEditPart;
					}
				});
		TextEditPart target = part instanceof TextEditPart ? (TextEditPart) part : textSource;
		CaretRequest search = new CaretRequest();
		search.setType(CaretRequest.LOCATION);
		search.setLocation(getLocation());
		search.isForward = true;
		SearchResult result = new SearchResult();
		target.getTextLocation(search, result);
		// Null when no part found a location, so callers leave the selection alone.
		return result.location == null ? null : result;
	}

	/**
	 * True when the first location comes before the second one; equal locations count as before.
	 */
	protected boolean isLessThan(TextLocation one, TextLocation two) {
		// Equal counts as before, so select builds a forward, empty range when the mouse comes
		// back to the anchor.
		return one.equals(two) || TextTool.isBefore(one, two);
	}

	protected boolean handleButtonDown(int button) {
		GraphicalTextViewer viewer = getTextualViewer();
		// Other buttons and non-text viewers end the drag at once.
		if (button != 1 || viewer == null) {
			setState(STATE_INVALID);
			handleInvalidInput();
			return true;
		}
		// Only the first press of a drag places the anchor.
		if (stateTransition(STATE_INITIAL, STATE_DRAG)) {
			SearchResult result = findLocation();
			// No location under the mouse: the anchor is not set here and the selection stays.
			if (result == null)
				return true;
			SelectionRange current = viewer.getSelectionRange();
			if (getCurrentInput().isShiftKeyDown() && current != null) {
				// Shift keeps the fixed end of the current selection: the begin of a forward
				// range, the end of a backward one.
				anchor = current.isForward ? current.begin : current.end;
				select(result.location, result.trailing);
			} else {
				anchor = result.location;
				// A plain click collapses the selection to the point, forward, on the side the
				// search gave.
				viewer.setSelectionRange(new SelectionRange(anchor, anchor, true, result.trailing));
			}
		}
		return true;
	}

	protected boolean handleDragInProgress() {
		// anchor is null when the press found no location.
		if (anchor != null && isInState(STATE_DRAG_IN_PROGRESS)) {
			SearchResult result = findLocation();
			if (result != null)
				select(result.location, result.trailing);
		}
		return true;
	}

	protected boolean handleDoubleClick(int button) {
		GraphicalTextViewer viewer = getTextualViewer();
		SearchResult result = findLocation();
		if (button != 1 || viewer == null || result == null)
			return true;
		// Searches outward from the click; a side with no boundary stays at the clicked location.
		TextLocation begin = findWordBoundary(result.location, false);
		TextLocation end = findWordBoundary(result.location, true);
		// A drag after the double click extends from the word's start.
		anchor = begin;
		show(new SelectionRange(begin, end, true, false));
		return true;
	}

	private TextLocation findWordBoundary(TextLocation from, boolean forward) {
		CaretRequest search = new CaretRequest();
		search.setType(CaretRequest.WORD_BOUNDARY);
		search.isInto = true;
		search.isForward = forward;
		search.where = from;
		SearchResult result = new SearchResult();
		from.part.getTextLocation(search, result);
		return result.location == null ? from : result.location;
	}

	private void select(TextLocation caret, boolean trailing) {
		// Anchor first gives a forward range with the caret at the mouse; otherwise the range runs
		// backward with the caret at its begin.
		if (isLessThan(anchor, caret))
			show(new SelectionRange(anchor, caret, true, trailing));
		else
			show(new SelectionRange(caret, anchor, false, trailing));
	}

	/**
	 * Offers the range to the edit policies of the parts holding its ends and shows the result.
	 */
	private void show(SelectionRange range) {
		Request request = new Request(TextRequest.REQ_ADJUST_SELECTION_RANGE);
		request.getExtendedData().put(TextRequest.DATA_SELECTION_RANGE, range);
		List<EditPart> asked = new ArrayList<EditPart>();
		// Both ends and all their ancestors are asked, so a policy anywhere above either end can
		// adjust the range.
		for (EditPart start : new EditPart[] { range.begin.part, range.end.part }) {
			for (EditPart part = start; part != null; part = part.getParent()) {
				EditPart target = part.getTargetEditPart(request);
				// Each target is asked once, even when both ends reach it.
				if (target != null && !asked.contains(target)) {
					asked.add(target);
					// The command is not used; a policy adjusts by replacing the range in the
					// extended data.
					target.getCommand(request);
				}
			}
		}
		SelectionRange adjusted = (SelectionRange) request.getExtendedData().get(
				TextRequest.DATA_SELECTION_RANGE);
		// A policy that removes the range gets the unadjusted range shown.
		getTextualViewer().setSelectionRange(adjusted == null ? range : adjusted);
	}
}
