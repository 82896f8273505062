package com.ibm.rdm.ui.forms;

import com.ibm.rdm.ui.forms.figures.PageFigure;

import org.eclipse.draw2d.Animation;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RangeModel;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.widgets.Event;

/**
 * Models a page in the page book.
 */
public class Page extends Node {
	
	/**
	 * Each page owns its own selection, so arrow keys stay within one page.
	 */
	private SelectionManager selection = new SelectionManager(this);

	public Page(String name) {
		super(name);
	}

	protected PageFigure createPresentation() {
		return new PageFigure(getName());
	}

	protected <T> T getAdapter(Class<T> adapterType) {
		if (adapterType == SelectionManager.class)
			return (T) selection;

		return super.getAdapter(adapterType);
	}

	protected IFigure getContentPane() {
		return getPresentation().getContents();
	}

	public PageFigure getPresentation() {
		return (PageFigure) super.getPresentation();
	}

	protected boolean hasVisibleEntry() {
		for (Node child : getChildren())
			if (child.calculateVisibility())
				return true;

		return false;
	}

	/**
	 * On entry, region is coordinates relative to our parent's client area; not
	 * our own client area.
	 */
	void reveal(Node child, Rectangle region) {
		Viewport viewport = getPresentation().getViewport();
		RangeModel rm = viewport.getVerticalRangeModel();

		int value = rm.getValue();
		// Converts the region into the scrolled contents' coordinates by adding the current scroll
		// offset.
		region.translate(0, value - viewport.getClientArea().y);

		// Scrolls up when the region's top is above the view. Otherwise it scrolls down only as
		// far as keeps the top in view, so a region taller than the view shows its top.
		int panUp = region.bottom() - (value + rm.getExtent());
		int panDown = rm.getValue() - region.y;

		if (panDown > 0)
			rm.setValue(value - panDown);
		else if (panUp > 0)
			rm.setValue(value + Math.min(panUp, -panDown));
	}

	/**
	 * Processes mouse wheel events by moving the selection to the next or
	 * previous entry, and consumes the event.
	 */
	void handleMouseWheel(Event event) {
		// Start animation
		Animation.markBegin();
		
		// Large wheel steps are divided by three. For example, a count of 3 moves one entry, 6
		// moves two, and 2 moves two.
		int count = Math.abs(event.count);
		if (count > 2)
			count /= 3;

		for (int i = 0; i < count; i++) {
			// A negative count moves to the next entry.
			if (event.count < 0)
				selection.selectNext();
			else
				selection.selectPrevous();
		}

		event.doit = false;

		// Run animation
		Animation.run(100);	
	}
}
