package com.ibm.rdm.ui.forms;

import com.ibm.rdm.ui.forms.figures.SectionFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * A titled section with an icon; it is visible only while it has a visible
 * entry.
 */
public class Section extends Node {
	
	private final ImageDescriptor imageDesc;

	protected Section(String name, ImageDescriptor desc, String id) {
		super(name);
		imageDesc = desc;
	}

	protected IFigure getContentPane() {
		return getPresentation().getContents();
	}

	/**
	 * Hidden whenever no child would be visible, so empty sections do not show.
	 */
	protected boolean calculateVisibility() {
		if (super.calculateVisibility() && hasVisibleEntry())
			return true;

		return false;
	}

	protected boolean hasVisibleEntry() {
		for (Node child : getChildren())
			if (child.calculateVisibility())
				return true;

		return false;
	}

	protected IFigure createPresentation() {
		// Needs a ResourceManager adapter up the chain; the content must be set before the figure
		// is first requested.
		Image icon = getResources().createImage(imageDesc);
		return new SectionFigure(icon, getName(), getContent(), null);
	}

	public SectionFigure getPresentation() {
		return (SectionFigure) super.getPresentation();
	}

	protected Section getSection() {
		return this;
	}

	protected boolean isSelectable() {
		return false;
	}

	/**
	 * Reveals the header of this section.
	 */
	void reveal() {
		if (parent != null)
			parent.reveal(this, getPresentation().getHeader().getBounds().getCopy());
	}

	/**
	 * On entry, region is coordinates relative to our parent's client area; not
	 * our own client area.
	 */
	void reveal(Node child, Rectangle region) {
		// Moves the region up by the header height and grows it by the same amount, so revealing
		// an entry also shows the section header.
		int dy = getContentPane().getClientArea().y - getPresentation().getBounds().y;
		region.y -= dy;
		region.height += dy;
		super.reveal(child, region);
	}
}
