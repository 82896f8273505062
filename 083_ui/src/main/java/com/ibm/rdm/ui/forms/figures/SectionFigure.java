/*
 * Collapsible-looking section with a header row (optional image left, bold label centre, optional
 * value right) above a content group. When painting, it draws the content first and then the
 * header, sliding the header down so it stays at the top of the nearest Viewport while the section
 * scrolls past.
 */
package com.ibm.rdm.ui.forms.figures;

import com.ibm.rdm.draw2d.PatchedToolbarLayout;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;

public class SectionFigure extends Figure implements Selectable {
	protected IFigure content = new GroupFigure();
	protected IFigure head = new Figure();
	protected ImageFigure imageFigure;
	boolean isSelected;
	
	protected Label label = new Label();

	/**
	 * Sets no layout and adds neither head nor content as children.
	 */
	public SectionFigure() {
	}

	public SectionFigure(Image image, String text, String sectionId) {
		this(image, text, null, sectionId);
	}

	public SectionFigure(Image image, String text, IFigure value, String sectionId) {
		PatchedToolbarLayout toolbarLayout = new PatchedToolbarLayout();
		toolbarLayout.setSpacing(4);
		setLayoutManager(toolbarLayout);
		addLayoutListener(ParabolicAnimator.INSTANCE);

		// These replace the figures made by the field initializers.
		add(head = new Figure());
		add(content = new GroupFigure());
		content.setBorder(SkinResources.BORDER_SECTION_CONTENT);

		BorderLayout borderLayout = new BorderLayout();
		borderLayout.setHorizontalSpacing(6);
		head.setLayoutManager(borderLayout);
		setSectionColors();

		head.add(label, BorderLayout.CENTER);
		if(value != null) {
			head.add(value, BorderLayout.RIGHT);
		}

		if(image != null) {
			imageFigure = new ImageFigure(image);
			head.add(imageFigure, BorderLayout.LEFT);
		}

		configureLabel(text);
	}

	public IFigure getContents() {
		return content;
	}

	public IFigure getHeader() {
		return head;
	}

	protected void setSectionColors() {
		head.setForegroundColor(Resources.SECTION_TITLE);
		head.setBorder(SkinResources.BORDER_SECTION_HEADER);
	}

	protected void configureLabel(String text) {
		label.setText(text);
		label.setFont(Resources.BOLD);
		label.setTextAlignment(PositionConstants.LEFT);
		label.setTextPlacement(PositionConstants.NORTH);
		label.setLabelAlignment(PositionConstants.TOP);
	}

	protected Label getLabel() {
		return label;
	}

	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * Paints the content, then paints the header shifted down so that it stays
	 * visible at the top of the enclosing viewport while the section is scrolled.
	 */
	protected void paintChildren(Graphics graphics) {
		// The content is clipped to its own bounds; restoreState drops that clip before the header
		// is painted.
		graphics.clipRect(content.getBounds());
		content.paint(graphics);
		graphics.restoreState();
		// The header can slide down only until its bottom meets the section's bottom.
		int max = getBounds().height - head.getBounds().height;
		IFigure parent = getParent();
		// Walks up to the nearest Viewport ancestor, which must exist.
		while(!(parent instanceof Viewport)) {
			parent = parent.getParent();
		}

		Rectangle cropTo = ((Viewport)parent).getClientArea();
		// Example: viewport client y 300, head y 250, section height 200, head height 20. Then max
		// is 180 and dy is 50, so the header is drawn at the viewport's top. If dy is 0 or below,
		// no shift is applied.
		int dy = Math.min(max, cropTo.y - head.getBounds().y);
		if(dy > 0)
			graphics.translate(0, dy);

		graphics.pushState();
		head.paint(graphics);
		graphics.popState();
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
		repaint();
	}
}
