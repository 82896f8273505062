/*
 * Turns a leaf of the rich-text model into a TextFlow figure and answers caret-navigation queries
 * for it. getTextLocation routes each CaretRequest by type to a search method. Each search either
 * fills the SearchResult from offsets inside this leaf or hands the request to the parent part.
 * Recursive searches read and update result.proximity and result.bestMatchFound, so successive
 * calls across leaves share that state. Word searches run one static BreakIterator over the text
 * of the containing block and map offsets between leaf and block coordinates.
 */
package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.icu.text.BreakIterator;
import com.ibm.rdm.draw2d.text.CaretInfo;
import com.ibm.rdm.draw2d.text.FlowBorder;
import com.ibm.rdm.draw2d.text.TextFlow;
import com.ibm.rdm.gef.text.CaretRequest;
import com.ibm.rdm.gef.text.SearchResult;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;

public abstract class AbstractFlowLeafPart<TEObject extends FlowLeaf> extends
		FlowTypePart<TEObject> {

	public AbstractFlowLeafPart(EObject model) {
		super(model);
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		refreshVisuals(getFigure(), (FlowLeaf)getModel());
		// The border is replaced only when the debug state disagrees with whether a border is
		// present, so an existing debug border is kept rather than recreated on every refresh.
		boolean debug = inDebugMode();
		if (debug && getFigure().getBorder() == null)
			getFigure().setBorder(createDebugBorder());
		else if (!debug && getFigure().getBorder() != null)
			getFigure().setBorder(null);
	}
	
	public static void refreshVisuals(TextFlow figure, FlowLeaf model) {
		figure.setText(model.getText());
	}

	/**
	 * Subclasses supply the border shown while inDebugMode() is true.
	 */
	protected abstract FlowBorder createDebugBorder();

	protected IFigure createFigure() {
		return createFig();
	}

	protected static TextFlow createFig() {
		return new TextFlow();
	}

	/**
	 * At the ends of the leaf the caller's trailing flag is overridden: offset 0 is always leading
	 * and offset getLength() is always trailing. A trailing caret is then asked of the figure as
	 * the trailing edge of the previous character, so with length 5, offset 5 becomes figure
	 * offset 4 with trailing true.
	 */
	public CaretInfo getCaretPlacement(int offset, boolean trailing) {
		if (offset == 0)
			trailing = false;
		else if (offset == getLength())
			trailing = true;
		if (trailing)
			offset--;
		return getFigure().getCaretPlacement(offset, trailing);
	}

	@Override
	public TextFlow getFigure() {
		return (TextFlow)super.getFigure();
	}

	@Override
	public FlowTypePart getParent() {
		return (FlowTypePart)super.getParent();
	}

	/**
	 * Request types not matched below fall through to the parent part.
	 */
	public void getTextLocation(CaretRequest search, SearchResult result) {
		if (search.getType() == CaretRequest.LINE_BOUNDARY)
			searchLineBoundary(search, result);
		else if (search.getType() == CaretRequest.COLUMN)
			searchColumn(search, result);
		else if (search.getType() == CaretRequest.ROW)
			searchRow(search, result);
		else if (search.getType() == CaretRequest.WORD_BOUNDARY)
			searchWordBoundary(search, result);
		else if (search.getType() == CaretRequest.LOCATION)
			searchLocation(search, result);
		else if (search.getType() == CaretRequest.TAB_BOUNDARY)
			searchTabBoundary(search, result);
		else
			getParent().getTextLocation(search, result);
	}

	/**
	 * Moves the caret one visible position. A recursive request with isInto takes the figure's
	 * visible offset relative to -1, and its trailing flag is the opposite of the direction. A
	 * recursive request without isInto moves one position in from the leaf's edge, and an empty
	 * leaf leaves the result untouched. A non-recursive request steps inside the leaf unless the
	 * caret is already at the edge in the direction of travel, where the parent takes over.
	 */
	protected void searchColumn(CaretRequest search, SearchResult result) {
		TextFlow flow = getFigure();
		result.trailing = search.isForward;
		if (search.isRecursive) {
			if (search.isInto) {
				result.trailing = !search.isForward;
				if (search.isForward)
					result.location = new TextLocation(this, flow
							.getNextVisibleOffset(-1));
				else
					result.location = new TextLocation(this, flow
							.getPreviousVisibleOffset(-1));
				result.bestMatchFound = true;
			} else {
				if (getLength() > 0) {
					if (search.isForward)
						result.location = new TextLocation(this, flow
								.getNextVisibleOffset(0));
					else
						result.location = new TextLocation(this, flow
								.getPreviousVisibleOffset(flow
										.getPreviousVisibleOffset(-1)));
					result.bestMatchFound = true;
				}
			}
			return;
		} else if (search.isForward && search.where.offset < getLength()) {
			result.location = new TextLocation(this, flow
					.getNextVisibleOffset(search.where.offset));
			result.bestMatchFound = true;
			return;
		} else if (!search.isForward && search.where.offset > 0) {
			result.location = new TextLocation(this, flow
					.getPreviousVisibleOffset(search.where.offset));
			result.bestMatchFound = true;
			return;
		} else
			getParent().getTextLocation(search, result);
	}

	/**
	 * Only recursive requests are answered here. The search point is converted to figure-relative
	 * coordinates before the line at its y is queried. Forward takes the last offset on that line
	 * plus one, so the caret sits after the final character. A value of -1 means the figure
	 * reported no offset for that line, and the result is left as it was.
	 */
	protected void searchLineBoundary(CaretRequest search, SearchResult result) {
		if (search.isRecursive) {
			Point where = search.getLocation().getCopy();
			TextFlow flow = getFigure();
			flow.translateToRelative(where);
			result.trailing = search.isForward;
			int offset;
			if (search.isForward) {
				offset = flow.getLastOffsetForLine(where.y);
				if (offset != -1)
					offset++;
			} else
				offset = flow.getFirstOffsetForLine(where.y);
			if (offset != -1)
				result.location = new TextLocation(this, offset);
		} else
			getParent().getTextLocation(search, result);
	}

	protected void searchLocation(CaretRequest search, SearchResult result) {
		Point pt = search.getLocation().getCopy();
		getFigure().translateToRelative(pt);
		// The search stops without a lookup when a candidate already exists, this figure is
		// vertically farther from the point than that candidate, and the figure extends beyond the
		// point in the search direction.
		if (result.location != null
				&& vDistanceBetween(getFigure().getBounds(), pt.y) > result.proximity.height
				&& ((search.isForward && getFigure().getBounds().bottom() > pt.y) || 
						(!search.isForward && getFigure().getBounds().y < pt.y))) {
			result.bestMatchFound = true;
			return;
		}
		int[] trailing = new int[1];
		// getOffset reports the side of the hit character in trailing[0]; adding it turns a
		// trailing hit on character n into caret offset n+1. The hit counts as exact only when
		// proximity is zero in both width and height after the call.
		int offset = getFigure().getOffset(pt, trailing, result.proximity)
				+ trailing[0];
		if (offset != -1) {
			result.trailing = trailing[0] == 1;
			result.location = new TextLocation(this, offset);
			result.bestMatchFound = result.proximity.width == 0
					&& result.proximity.height == 0;
			if (result.bestMatchFound)
				return;
		}
		// Without an exact hit, a non-recursive request moves its reference to this leaf's end
		// (forward) or start (backward) and asks the parent.
		if (!search.isRecursive) {
			search.setReferenceTextLocation(this,
					search.isForward ? getLength() : 0);
			getParent().getTextLocation(search, result);
		}
	}

	/**
	 * Answers recursive requests only. It finds the next offset in the search direction and scores
	 * it by vertical distance from the caret baseline to the request location, then by horizontal
	 * distance. A candidate farther away vertically than the best so far ends the search. A
	 * candidate that is vertically closer, or equally close and horizontally nearer, replaces the
	 * best and lowers proximity for later candidates.
	 */
	protected void searchRow(CaretRequest search, SearchResult result) {
		if (search.isRecursive) {
			Point where = search.getLocation().getCopy();
			TextFlow flow = getFigure();
			flow.translateToRelative(where);
			int[] trailing = new int[1];
			int offset = flow.getNextOffset(where, search.isForward, trailing)
					+ trailing[0];
			if (offset != -1) {
				CaretInfo info = getCaretPlacement(offset, trailing[0] == 1);
				int vDistance = Math.abs(info.getBaseline()
						- search.getLocation().y);
				if (vDistance > result.proximity.height)
					result.bestMatchFound = true;
				else {
					int hDistance = Math.abs(info.getX()
							- search.getLocation().x);
					if (vDistance < result.proximity.height
							|| (vDistance == result.proximity.height && hDistance < result.proximity.width)) {
						result.trailing = trailing[0] == 1;
						result.location = new TextLocation(this, offset);
						result.proximity.width = hDistance;
						result.proximity.height = vDistance;
					}
				}
			}
		} else
			getParent().getTextLocation(search, result);
	}

	/**
	 * Recursive requests return with the result unchanged.
	 */
	protected void searchTabBoundary(CaretRequest search, SearchResult result) {
		if (!search.isRecursive)
			getParent().getTextLocation(search, result);
	}

	/**
	 * Shared by all instances and created on first use; setText is called on every search, so it
	 * always holds the current block's text.
	 */
	protected static BreakIterator wordIterator = null;

	protected void searchWordBoundary(CaretRequest search, SearchResult result) {
		// When the caret steps into this leaf from a neighbour, it lands on the start (forward,
		// leading) or the end (backward, trailing) without using the break iterator. Requests
		// aimed at another part are ignored.
		if (search.isInto && (search.getType() != CaretRequest.WORD_BOUNDARY || search.isRecursive)) {
			result.bestMatchFound = true;
			if (search.isForward) {
				result.trailing = false;
				result.location = new TextLocation(this, 0);
			} else {
				result.trailing = true;
				result.location = new TextLocation(this, ((FlowType)getModel())
						.getTextLength());
			}
			return;
		} else if (search.where.part != this)
			return;
		FlowContainer block = ((FlowType) getModel()).getContainingBlock();
		// blockLength is one less than the block's text length, and only that many characters are
		// read into the iterator's text.
		int blockLength = block.getTextLength() - 1;
		StringBuilder builder = new StringBuilder();
		block.getText(builder, 0, blockLength);
		if (wordIterator == null)
			wordIterator = BreakIterator.getWordInstance();
		String text = builder.toString();
		wordIterator.setText(text);
		// Converts the leaf-local caret offset to an offset within the block text.
		int offset = makeRelative(search.where.offset, (FlowType) getModel(),
				block);
		if (search.isInto && wordIterator.isBoundary(offset)) {
			result.bestMatchFound = true;
			result.location = search.where;
			result.trailing = !search.isForward;
			return;
		}
		// Steps one boundary at a time; unless isInto is set, boundaries that land on whitespace
		// are skipped. In "ab  cd", going forward from 0 first reaches 2 (a space), so it
		// continues and stops at 4.
		do {
			offset = search.isForward ? following(wordIterator, offset,
					blockLength) : preceding(wordIterator, offset, blockLength);
		} while (offset > 0 && offset < blockLength && !search.isInto
				&& Character.isWhitespace(text.charAt(offset)));
		// The block offset is mapped back to a model object and an offset within it, and that
		// object's edit part is looked up in the viewer's registry.
		if (offset != -1) {
			ModelLocation loc = block.mapToModel(offset, offset < blockLength);
			result.bestMatchFound = true;
			result.location = new TextLocation((TextEditPart) getViewer().getEditPartRegistry().get(loc.model), loc.offset);
			result.trailing = false;
		} else if (!search.isRecursive)
			getParent().getTextLocation(search, result);
	}

	@Override
	public void setSelection(int start, int end) {
		// An empty range is passed on as -1, -1.
		if (start == end)
			start = end = -1;
		super.setSelection(start, end);
	}

	/**
	 * Returns zero when y lies within the rectangle's vertical span. For a rectangle with y=10 and
	 * height 20, both y=5 and y=35 give 5.
	 */
	private int vDistanceBetween(Rectangle rect, int y) {
		if (y < rect.y)
			return rect.y - y;
		return Math.max(0, y - rect.bottom());
	}

	/**
	 * Returns -1 at the text end, meaning there is no further boundary.
	 */
	protected static int following(BreakIterator itr, int offset, int textSize) {
		if (offset == textSize)
			return -1;
		return itr.following(offset);
	}

	/**
	 * Walks up from the leaf, adding at each level the lengths of the siblings before the current
	 * node. The loop stops at the ancestor's parent, so siblings directly inside the block are
	 * counted too. For a block with children A (4 chars) and B, offset 2 in B gives 6. The model
	 * must be a descendant of the ancestor.
	 */
	protected static int makeRelative(int offset, FlowType model,
			FlowContainer ancestor) {
		ancestor = ancestor.getParent();
		FlowContainer parent = model.getParent();
		while (parent != ancestor) {
			for (FlowType child : parent.getChildren()) {
				if (child == model)
					break;
				offset += child.getTextLength();
			}
			model = parent;
			parent = model.getParent();
		}
		return offset;
	}

	/**
	 * At the text end, moves to the last boundary and returns the one before it.
	 */
	protected static int preceding(BreakIterator itr, int offset, int textSize) {
		if (offset == textSize) {
			itr.last();
			return itr.previous();
		} else
			return itr.preceding(offset);
	}

}
