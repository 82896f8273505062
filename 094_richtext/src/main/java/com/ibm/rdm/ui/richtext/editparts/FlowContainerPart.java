package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.draw2d.text.BlockFlow;
import com.ibm.rdm.draw2d.text.CaretInfo;
import com.ibm.rdm.draw2d.text.FlowTable;
import com.ibm.rdm.gef.text.CaretRequest;
import com.ibm.rdm.gef.text.SearchResult;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.richtext.model.FlowContainer;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;

/**
 * Edit part of a container in the rich-text model. Caret searches coming from a child go on
 * through the following (or preceding) children and, when they find nothing, on to the parent;
 * searches coming from the parent go through the children. Leaving a block means the next block is
 * entered from outside.
 */
public abstract class FlowContainerPart<TEObject extends FlowContainer> extends FlowTypePart<TEObject> {

	/**
	 * The model is handed to the superclass as it is; the type parameter is not checked against it
	 * here.
	 */
	public FlowContainerPart(EObject model) {
		super(model);
	}

	/**
	 * The model's own list of children, so a child added to it is added to the model.
	 */
	protected List getModelChildren() {
		// This is the model's live list, not a copy, so any change made through it changes the
		// model.
		return getModel().getChildren();
	}

	/**
	 * The caret before (offset 0) or after the container's figure, in absolute coordinates.
	 */
	public CaretInfo getCaretPlacement(int offset, boolean trailing) {
		Rectangle r = getFigure().getBounds().getCopy();
		// Offset 0 places the caret at the left edge. Any other offset, including one past the
		// length, places it at the right edge.
		CaretInfo info = new CaretInfo(offset == 0 ? r.x : r.right(), r.y, r.height, 0);
		getFigure().translateToAbsolute(info);
		return info;
	}

	/**
	 * The parent, when it is a text edit part.
	 */
	protected TextEditPart getTextParent() {
		return getParent() instanceof TextEditPart ? (TextEditPart) getParent() : null;
	}

	/**
	 * True when this container is laid out as a block rather than inside lines.
	 */
	protected boolean isBlock() {
		IFigure figure = getFigure();
		return figure instanceof BlockFlow || figure instanceof FlowTable;
	}

	/**
	 * Any other request type goes up to the parent only when a child sent it. If the parent sent
	 * it, it finds nothing here.
	 */
	public void getTextLocation(CaretRequest search, SearchResult result) {
		Object type = search.getType();
		if (type == CaretRequest.LOCATION)
			searchLocation(search, result);
		else if (type == CaretRequest.ROW)
			searchRow(search, result);
		else if (type == CaretRequest.LINE_BOUNDARY)
			searchLineBoundary(search, result);
		else if (type == CaretRequest.COLUMN || type == CaretRequest.WORD_BOUNDARY)
			searchSequence(search, result);
		else if (!search.isRecursive)
			passToParent(search, result);
	}

	/**
	 * Hands a search that left this container on to the parent, with this container as where it
	 * starts: its end going forward, its start going back.
	 */
	protected void passToParent(CaretRequest search, SearchResult result) {
		TextEditPart parent = getTextParent();
		// With no text parent the search ends here, and result keeps whatever the children put in
		// it.
		if (parent == null)
			return;
		// The parent sees the search as starting just past this container: at getLength() going
		// forward, at 0 going back.
		search.setReferenceTextLocation(this, search.isForward ? getLength() : 0);
		parent.getTextLocation(search, result);
	}

	/**
	 * Index of the child the search comes from, or -1.
	 */
	private int indexOfSource(CaretRequest search) {
		if (search.where == null)
			return -1;
		// This is also -1 when where names a part that is not a direct child, such as this
		// container itself.
		return getChildren().indexOf(search.where.part);
	}

	/**
	 * Searches the children one after the other, from the one after the search's source or, for a
	 * search from the parent, from the first (last going back) child, until one finds the best
	 * location.
	 */
	protected boolean searchChildren(CaretRequest search, SearchResult result, int from) {
		List children = getChildren();
		int step = search.isForward ? 1 : -1;
		boolean wasRecursive = search.isRecursive;
		// While children are searched, they see the search as coming from their parent, so they
		// look inside themselves instead of passing it back up. The finally block restores the
		// flag before passToParent runs, and also when a child throws.
		search.setRecursive(true);
		try {
			// from may be -1 or children.size(), for example when the source is the last child
			// going forward, or when there are no children going back. The loop is then skipped.
			for (int i = from; i >= 0 && i < children.size(); i += step) {
				Object child = children.get(i);
				if (child instanceof TextEditPart) {
					((TextEditPart) child).getTextLocation(search, result);
					if (result.bestMatchFound)
						return true;
				}
			}
		} finally {
			search.setRecursive(wasRecursive);
		}
		return false;
	}

	private int firstIndex(CaretRequest search) {
		return search.isForward ? 0 : getChildren().size() - 1;
	}

	/**
	 * Moves by character or word: the next child that takes the caret gets it; past the last child
	 * the search leaves this container, and when it leaves a block it enters the next one.
	 */
	protected void searchSequence(CaretRequest search, SearchResult result) {
		int from;
		if (search.isRecursive)
			from = firstIndex(search);
		else {
			int source = indexOfSource(search);
			// Starting at the source's neighbour skips the child that sent the search, since that
			// child has already looked inside itself.
			from = source == -1 ? firstIndex(search) : source + (search.isForward ? 1 : -1);
		}
		// A search that came from the parent stops here whether or not it found anything; the
		// parent then moves on to its next child.
		if (searchChildren(search, result, from) || search.isRecursive)
			return;
		if (isBlock())
			search.isInto = true;
		passToParent(search, result);
	}

	/**
	 * Moves to the next or previous line: from a child, the source child itself and the ones after
	 * it are searched, then the parent's following children; the nearest line and the nearest x on
	 * it win.
	 */
	protected void searchRow(CaretRequest search, SearchResult result) {
		int from;
		if (search.isRecursive)
			from = firstIndex(search);
		else {
			int source = indexOfSource(search);
			// The source child is searched again here, unlike in searchSequence, so from is never
			// out of range when a source exists.
			from = source == -1 ? firstIndex(search) : source;
		}
		if (searchChildren(search, result, from) || search.isRecursive)
			return;
		passToParent(search, result);
	}

	/**
	 * Goes to the start or end of the caret's line: every child is asked, in the direction of the
	 * move, so the last one on the line gives the end and the first one the start. Lines do not
	 * cross blocks, so a block does not pass the search on.
	 */
	protected void searchLineBoundary(CaretRequest search, SearchResult result) {
		// An inline container does not search a search that comes from a child. Its line siblings
		// are reached through the parent.
		if (!search.isRecursive && !isBlock()) {
			passToParent(search, result);
			return;
		}
		// A block searches every child, whichever side the search comes from, and never hands it
		// on.
		searchChildren(search, result, firstIndex(search));
	}

	/**
	 * Finds the location nearest a point among all children; when none is found a search that did
	 * not come from the parent goes on to the parent.
	 */
	protected void searchLocation(CaretRequest search, SearchResult result) {
		boolean forward = search.isForward;
		// A point search always goes through the children first to last. The caller's direction is
		// restored before the search can reach the parent.
		search.isForward = true;
		boolean found = searchChildren(search, result, 0);
		search.isForward = forward;
		// A non-null result.location means some child found a candidate that is not the best
		// match; that still ends the search here.
		if (found || search.isRecursive || result.location != null)
			return;
		passToParent(search, result);
	}
}
