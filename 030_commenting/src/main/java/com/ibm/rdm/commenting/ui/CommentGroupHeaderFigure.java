package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.model.CommentGroup;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;

/**
 * The header of a comment group: an arrow that shows whether the group is open, the group's icon
 * and its name with the number of comments shown (see {@link CommentGroup.CommentHeader}).
 */
public class CommentGroupHeaderFigure extends GradientHeaderFigure {

	private static final Color CLR_BORDER = new Color(null, 224, 224, 224);
	private static final Color CLR_ARROW = new Color(null, 160, 160, 160);

	private final CommentGroup.CommentHeader header;
	private final Label label;
	private boolean selected;
	private boolean expanded;

	public CommentGroupHeaderFigure(CommentGroup.CommentHeader header, ResourceManager resourceManager) {
		this.header = header;
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		setLayoutManager(layout);
		// The 14 px left margin keeps the label clear of the arrow. The arrow is drawn from r.x +
		// 4 to at most r.x + 11.
		setBorder(new MarginBorder(3, 14, 3, 4));
		label = new Label();
		label.setLabelAlignment(PositionConstants.LEFT);
		ImageDescriptor icon = header.getIcon();
		if (icon != null) {
			// The image comes from resourceManager, which owns it and disposes of it.
			label.setIcon(resourceManager.createImage(icon));
		}
		add(label);
		updateLabel();
	}

	/**
	 * Shows the group's current name and counts.
	 */
	public void updateLabel() {
		// The text is read from the header on each call, so call this again after the group's
		// counts change.
		label.setText(header.getDisplayName());
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		repaint();
	}

	void setExpanded(boolean expanded) {
		this.expanded = expanded;
		repaint();
	}

	@Override
	protected void paintFigure(Graphics g) {
		// When selected, a flat selection fill replaces the gradient painted by the superclass.
		if (selected) {
			g.setBackgroundColor(CommentFigure.CLR_SELECTED_BG);
			g.fillRectangle(getBounds());
		} else {
			super.paintFigure(g);
		}
		Rectangle r = getBounds();
		g.setForegroundColor(CLR_BORDER);
		// The line is drawn at bottom() - 1 because bottom() lies just outside the bounds.
		g.drawLine(r.x, r.bottom() - 1, r.right(), r.bottom() - 1);
		// The arrow points down while the group is open and right while it is closed.
		g.setBackgroundColor(CLR_ARROW);
		int x = r.x + 4;
		int y = r.y + r.height / 2;
		if (expanded) {
			// The open arrow is a down triangle 7 px wide and 4 px high. The closed arrow is a
			// right triangle 4 px wide and 8 px high. Both are centred on the middle of the
			// header.
			g.fillPolygon(new int[] { x, y - 2, x + 7, y - 2, x + 3, y + 2 });
		} else {
			g.fillPolygon(new int[] { x + 1, y - 4, x + 5, y, x + 1, y + 4 });
		}
	}
}
