package com.ibm.rdm.draw2d.text;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Inline content that may span several lines, such as a styled run holding text flows. For each
 * line it touches it has one {@link LineBox} holding the boxes of its children on that line.
 */
public class InlineFlow extends FlowFigure {

	/** One box per line, in line order. */
	final List<FlowBox> fragments = new ArrayList<FlowBox>();

	/** The line box being filled while this flow is laid out. */
	LineBox currentLine;

	public List getFragments() {
		return fragments;
	}

	public boolean containsPoint(int x, int y) {
		for (FlowBox box : fragments) {
			if (box.containsPoint(x, y))
				return true;
		}
		return false;
	}

	void layoutInline(LineContext context) {
		// Boxes from the previous layout are dropped. LineContext adds one LineBox for each line
		// the children reach.
		fragments.clear();
		context.beginInline(this);
		FlowBorder border = getFlowBorder();
		// The left margin is a blank box ahead of the first child, so it lands on the first line
		// only.
		if (border != null && border.getLeftMargin() > 0)
			context.add(new ContentBox(border.getLeftMargin(), 0, 0));
		List children = getChildren();
		for (int i = 0; i < children.size(); i++) {
			IFigure child = (IFigure) children.get(i);
			// Invisible children take no room on the lines.
			if (child instanceof FlowFigure && child.isVisible())
				((FlowFigure) child).layoutInline(context);
		}
		if (border != null && border.getRightMargin() > 0)
			context.add(new ContentBox(border.getRightMargin(), 0, 0));
		context.endInline(this);
	}

	void commitBounds() {
		List children = getChildren();
		// Children are committed first; this flow's bounds are then the union of its line boxes.
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof FlowFigure)
				((FlowFigure) children.get(i)).commitBounds();
		}
		Rectangle rect = union(fragments);
		// With no boxes the flow keeps its location with a zero size.
		setBounds(rect == null ? new Rectangle(getBounds().x, getBounds().y, 0, 0) : rect);
	}

	protected void paintBorder(Graphics graphics) {
		if (getFlowBorder() != null)
			paintFlowBorder(graphics, fragments);
		else
			super.paintBorder(graphics);
	}
}
