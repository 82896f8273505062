package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.model.CommentGroup;
import com.ibm.rdm.draw2d.PatchedToolbarLayout;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.jface.resource.ResourceManager;

/**
 * A comment group in the comments sidebar: a header and, below it, the comments of the group,
 * shown only while the group is expanded.
 */
public class CommentGroupFigure extends Figure {

	private final CommentGroupHeaderFigure headerFigure;
	private final IFigure descriptionFigure;
	private boolean selected;

	public CommentGroupFigure(CommentGroup.CommentHeader header, ResourceManager resourceManager) {
		// The header and the comment list are stacked vertically, each stretched to the full
		// width.
		PatchedToolbarLayout layout = new PatchedToolbarLayout();
		layout.setVertical(true);
		layout.setSpacing(0);
		layout.setStretchMinorAxis(true);
		setLayoutManager(layout);
		setOpaque(false);

		headerFigure = new CommentGroupHeaderFigure(header, resourceManager);
		add(headerFigure);

		descriptionFigure = new Figure();
		PatchedToolbarLayout descriptionLayout = new PatchedToolbarLayout();
		descriptionLayout.setVertical(true);
		descriptionLayout.setSpacing(0);
		descriptionLayout.setStretchMinorAxis(true);
		descriptionFigure.setLayoutManager(descriptionLayout);
		// The comments are indented 4 px from the left edge of the group.
		descriptionFigure.setBorder(new MarginBorder(0, 4, 0, 0));
		// A group starts closed.
		descriptionFigure.setVisible(false);
		add(descriptionFigure);
	}

	public CommentGroupHeaderFigure getHeaderFigure() {
		return headerFigure;
	}

	/**
	 * The figure that holds the comments of the group.
	 */
	public IFigure getDescriptionFigure() {
		return descriptionFigure;
	}

	/**
	 * Expanding and collapsing only change visibility: the comment figures stay in place while
	 * hidden.
	 */
	public void expand() {
		descriptionFigure.setVisible(true);
		headerFigure.setExpanded(true);
	}

	public void collapse() {
		descriptionFigure.setVisible(false);
		headerFigure.setExpanded(false);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		// The flag is stored and the figure repainted; nothing else changes.
		this.selected = selected;
		repaint();
	}
}
