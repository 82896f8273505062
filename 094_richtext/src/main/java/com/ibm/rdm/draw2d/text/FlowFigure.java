package com.ibm.rdm.draw2d.text;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

/**
 * A figure placed by the flow layout of its page: blocks are stacked top to bottom and inline
 * content is broken into lines. Blocks and tables give their children coordinates relative to
 * their client area; inline figures share the coordinates of their block. The bounds of every
 * flow figure are set by the enclosing {@link FlowPage}, so they do not lay themselves out.
 */
public abstract class FlowFigure extends Figure {

	/** Start of the selected range, or -1 when nothing is selected. */
	protected int selectionStart = -1;

	/**
	 * End of the selected range; TextFlow treats it as exclusive. It only has meaning while
	 * selectionStart is not -1.
	 */
	protected int selectionEnd = -1;

	private List<PaintListener> paintListeners;

	public void addPaintListener(PaintListener listener) {
		if (paintListeners == null)
			paintListeners = new ArrayList<PaintListener>();
		paintListeners.add(listener);
		repaint();
	}

	public void removePaintListener(PaintListener listener) {
		if (paintListeners != null && paintListeners.remove(listener))
			repaint();
	}

	public void paint(Graphics graphics) {
		super.paint(graphics);
		if (paintListeners != null) {
			// Iterates over a copy, so a listener may add or remove listeners while it is called.
			for (PaintListener listener : new ArrayList<PaintListener>(paintListeners)) {
				// Each listener gets its own graphics state, so changes it makes do not reach the
				// next listener.
				graphics.pushState();
				try {
					listener.post(this, graphics);
				} finally {
					graphics.popState();
				}
			}
		}
	}

	/**
	 * Sets the selected range of offsets; -1 for the start means no selection.
	 */
	public void setSelection(int start, int end) {
		if (start == selectionStart && end == selectionEnd)
			return;
		selectionStart = start;
		selectionEnd = end;
		repaint();
	}

	public boolean isSelected() {
		return selectionStart != -1;
	}

	protected void paintSelection(Graphics graphics) {
	}

	/**
	 * Moves or resizes without moving the children: the flow layout places every figure itself.
	 */
	public void setBounds(Rectangle rect) {
		// Unchanged bounds return early, so there is no erase, no event and no repaint.
		if (bounds.equals(rect))
			return;
		boolean moved = bounds.x != rect.x || bounds.y != rect.y;
		// The old area is erased before the bounds change; the repaint below covers the new area.
		erase();
		bounds.setBounds(rect);
		fireFigureMoved();
		// Children of a coordinate system are placed relative to its origin, so only a move
		// changes their position; a resize alone does not.
		if (moved && isCoordinateSystem())
			fireCoordinateSystemChanged();
		repaint();
	}

	/**
	 * Flow figures are placed by their page; only figures that hold ordinary children use a layout
	 * manager.
	 */
	protected void layout() {
		if (usesLayoutManager())
			super.layout();
	}

	/**
	 * Subclasses return true to have layout() run their layout manager, as FlowTable does.
	 */
	boolean usesLayoutManager() {
		return false;
	}

	/**
	 * Whether this figure is stacked as a block instead of flowing inside lines.
	 */
	boolean isBlock() {
		return false;
	}

	/**
	 * Lays this figure out as a block at the given position and width, in the coordinates of its
	 * parent, and returns the width it needed.
	 */
	int layoutBlock(int x, int y, int width) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Adds this figure's content to the lines of the given context.
	 */
	void layoutInline(LineContext context) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Sets the bounds of inline figures from their boxes once all lines are closed.
	 */
	void commitBounds() {
	}

	FlowBorder getFlowBorder() {
		return getBorder() instanceof FlowBorder ? (FlowBorder) getBorder() : null;
	}

	/**
	 * Paints the flow border once for every box, telling which box starts and which ends this
	 * figure.
	 */
	void paintFlowBorder(Graphics graphics, List<? extends FlowBox> boxes) {
		// Only called when getFlowBorder() is not null, as InlineFlow.paintBorder checks.
		FlowBorder border = getFlowBorder();
		for (int i = 0; i < boxes.size(); i++) {
			FlowBox box = boxes.get(i);
			// For example, three boxes get LEFT, 0 and RIGHT; a single box gets LEFT | RIGHT.
			int sides = (i == 0 ? SWT.LEFT : 0) | (i == boxes.size() - 1 ? SWT.RIGHT : 0);
			Rectangle where = box.toRectangle();
			graphics.pushState();
			try {
				// AbstractFlowBorder is also handed the box itself.
				if (border instanceof AbstractFlowBorder)
					((AbstractFlowBorder) border).paint(this, graphics, where, sides, box);
				else
					border.paint(this, graphics, where, sides);
			} finally {
				graphics.popState();
			}
		}
	}

	/**
	 * Returns null for an empty list. Callers then keep their location with a zero size.
	 */
	static Rectangle union(List<? extends FlowBox> boxes) {
		Rectangle result = null;
		for (FlowBox box : boxes) {
			if (result == null)
				result = box.toRectangle();
			else
				result.union(box.toRectangle());
		}
		return result;
	}
}
