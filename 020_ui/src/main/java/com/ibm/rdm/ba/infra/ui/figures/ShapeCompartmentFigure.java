/*
 * Builds a compartment that stacks a title pane above a scroll pane, inside a one-pixel line
 * border, with ConstrainedToolbarLayout stretching both children to the full width. The scroll
 * pane shows a freeform layer laid out by FreeFormLayoutEx through a FreeformViewport, so the
 * figures added to the content pane can extend the scrollable area. The title's visibility is
 * controlled only through the text pane, which also decides whether the title counts toward the
 * minimum size.
 */
package com.ibm.rdm.ba.infra.ui.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformViewport;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * The figure of a compartment holding shapes: an optional title above a scroll pane whose freeform
 * contents pane holds the shapes' figures, placed by their bounds.
 */
public class ShapeCompartmentFigure extends NodeFigure {

	private final Figure textPane;

	private final WrapLabel titleLabel;

	private final ScrollPane scrollPane;

	private final FreeformLayer contentPane;

	public ShapeCompartmentFigure(String title) {
		ConstrainedToolbarLayout layout = new ConstrainedToolbarLayout();
		layout.setStretchMinorAxis(true);
		setLayoutManager(layout);
		setBorder(new LineBorder(1));

		textPane = new Figure();
		textPane.setLayoutManager(new ToolbarLayout());
		// A null title becomes empty label text and starts the pane hidden; a later setTitle does
		// not show it, so setTitleVisibility must be called as well.
		titleLabel = new WrapLabel(title == null ? "" : title); //$NON-NLS-1$
		textPane.add(titleLabel);
		textPane.setVisible(title != null);
		add(textPane);

		scrollPane = new ScrollPane();
		scrollPane.setViewport(new FreeformViewport());
		contentPane = new FreeformLayer();
		contentPane.setLayoutManager(new FreeFormLayoutEx());
		scrollPane.setContents(contentPane);
		add(scrollPane);
		// Of the two children, only the scroll pane gets a constraint, the value 1.0.
		layout.setConstraint(scrollPane, Double.valueOf(1.0));
	}

	public ShapeCompartmentFigure() {
		this(null);
	}

	/**
	 * The figure holding the shapes' figures.
	 */
	public IFigure getContentPane() {
		return contentPane;
	}

	public ScrollPane getScrollPane() {
		return scrollPane;
	}

	/**
	 * The figure holding the title.
	 */
	public IFigure getTextPane() {
		return textPane;
	}

	public WrapLabel getTitleLabel() {
		return titleLabel;
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public void setTitleVisibility(boolean visible) {
		textPane.setVisible(visible);
		// Hiding or showing the title changes both the layout and the minimum size, so the
		// compartment must be laid out again.
		revalidate();
	}

	public boolean isTitleVisible() {
		return textPane.isVisible();
	}

	@Override
	public Dimension getMinimumSize(int wHint, int hHint) {
		// A minimum size set explicitly on the figure takes precedence over the computed one.
		if (minSize != null) {
			return minSize;
		}
		// The minimum counts only the border insets plus the visible title's height, never the
		// scroll pane: with LineBorder(1) it is 2 by 2 plus the title's height.
		Dimension size = new Dimension(getInsets().getWidth(), getInsets().getHeight());
		if (textPane.isVisible()) {
			size.expand(0, textPane.getPreferredSize(wHint, -1).height);
		}
		return size;
	}
}
