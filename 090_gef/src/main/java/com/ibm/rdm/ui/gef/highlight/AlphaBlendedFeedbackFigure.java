/*
 * Draws a filled polygon as feedback over a reference figure, filling at alpha 60 so the figure
 * below stays visible. Its shape and place come from a Locator that runs when the figure is
 * validated. A listener on the reference figure's ancestors revalidates it whenever they move, so
 * the feedback follows the figure. That listener is attached in addNotify and detached in
 * removeNotify, so it is active only while this figure is in a figure tree.
 */
package com.ibm.rdm.ui.gef.highlight;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.Polygon;
import org.eclipse.draw2d.geometry.Insets;

public class AlphaBlendedFeedbackFigure extends Polygon {

	protected IFigure referenceFigure;

	protected Locator locator;
	protected AncestorListener revalidateListener;
	protected Insets insets = null;
	
	/**
	 * Line width saved when the outline is switched off, and put back when it is switched on
	 * again.
	 */
	protected int cachedLineWidth;
	
	public AlphaBlendedFeedbackFigure(IFigure referenceFigure) {
		assert referenceFigure != null;
		this.referenceFigure = referenceFigure;
		setLineStyle(Graphics.LINE_SOLID);
		setLineWidth(2);
		setOpaque(false);
		setFill(true);
		setTolerance(3);
	}
	
	@Override
	public void setOutline(boolean b) {
		super.setOutline(b);
		if (b) {
			setLineWidth(cachedLineWidth);
		} else {
			cachedLineWidth = getLineWidth();
			setLineWidth(0);
		}
	}
	
	public Locator getLocator() {
		return locator;
	}

	public void setLocator(Locator locator) {
		// Identity comparison: passing the same locator does not revalidate, but any other
		// instance does.
		boolean locatorChanged = this.locator != locator;
		this.locator = locator;
		if (locatorChanged) {
			revalidate();
		}
	}

	public IFigure getReferenceFigure() {
		return referenceFigure;
	}

	@Override
	protected void fillShape(Graphics graphics) {
		// The caller's alpha is restored afterwards, so outline drawing and later painting on the
		// same Graphics are not blended.
		int alpha = graphics.getAlpha();
		graphics.setAlpha(60);
		super.fillShape(graphics);
		graphics.setAlpha(alpha);
	}
	
	@Override
	public void addNotify() {
		super.addNotify();
		// Created once and reused, so removeNotify detaches the same instance that was attached.
		if (revalidateListener == null) {
			revalidateListener = new AncestorListener.Stub() {
				public void ancestorMoved(IFigure ancestor) {
					revalidate();
				}
			};
		}
		referenceFigure.addAncestorListener(revalidateListener);
		revalidate();
	}

	@Override
	public void removeNotify() {
		if (revalidateListener != null) {
			referenceFigure.removeAncestorListener(revalidateListener);
		}
		super.removeNotify();
	}

	@Override
	public void validate() {
		if (isValid()) {
			return;
		}
		// Marked valid first, so later validate calls return early until revalidate is called. The
		// locator must be set by now, because it is called without a null check.
		setValid(true);
		
		locator.relocate(this);
	}

	@Override
	public Insets getInsets() {
		return insets == null ? NO_INSETS : insets;
	}

	public void setInsets(Insets insets) {
		// Same identity rule as setLocator: an equal but distinct Insets object still revalidates.
		boolean insetsChanged = this.insets != insets;
		this.insets = insets;
		if (insetsChanged) {
			revalidate();
		}
	}
}
