/*
 * Draws a glow of nested rounded rectangles in graded colours around the area its locator gives
 * it. The insets reserve room for the rings. validate asks the locator for new bounds before
 * normal validation, so a locator must be set before the figure is first validated.
 */
package com.ibm.rdm.ba.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class HaloFigure extends Figure {
	
	/**
	 * Scratch rectangle shared by every instance; paintFigure resets it from the figure's bounds
	 * before each use.
	 */
	protected static PrecisionRectangle RECT = new PrecisionRectangle();

	public static Color HALO1 = new Color(null,255,251,245);
	public static Color HALO2 = new Color(null,253,247,230);
	public static Color HALO3 = new Color(null,254,241,214);
	public static Color HALO4 = new Color(null,253,236,197);
	public static Color HALO5 = new Color(null,253,230,182);

	
	public static Color [] gradient = new Color[]{HALO1, HALO2, HALO3, HALO4, HALO5};
	
	/**
	 * As this figure is also not scaled, adjust based on MM scale
 	 * @see HiMetricMapMode.getScale()
 	 */
	public static double scale = 1.0/HiMetricMapMode.INSTANCE.getScale();
	
	/**
	 * The (int) cast applies to scale alone, so scale is truncated before the integer halving. For
	 * example, a scale of 3.7 gives 3 / 2 = 1, times 5 colours, for insets of 5 on every side.
	 */
	public static Insets insets = new Insets((int)scale/2 * gradient.length);
	
	public static Dimension STD_CORNER_SIZE = new Dimension(HiMetricMapMode.INSTANCE.DPtoLP(25), HiMetricMapMode.INSTANCE.DPtoLP(25));
	public static Dimension NO_CORNER_SIZE = new Dimension(0,0);
	
	private final Dimension cornerRadius;
	
	private Locator locator;	
	
	@Override
	public Insets getInsets() {
		return insets;
	}
	
	public Locator getLocator() {
		return locator;
	}
	
	public void setLocator( Locator locator ) {
		// Only a different locator triggers revalidate, which leads validate to relocate the
		// figure.
		boolean locatorChanged = this.locator != locator;
		this.locator = locator;
		if (locatorChanged) {
			revalidate();
		}
	}

	public Dimension getCornerRadius(){
		return cornerRadius;
	}
	
	public HaloFigure() {
		this(STD_CORNER_SIZE);
	}	
	
	public HaloFigure( Dimension cornerRadius ) {
		this.cornerRadius = cornerRadius;
		initialize();
	}
	
	//hook	
	protected void initialize() {
		
	}

    public void paintFigure(Graphics g) {	    
	    Rectangle rect = getBounds();
		RECT.preciseX = rect.x;
		RECT.preciseY = rect.y;
		RECT.preciseWidth = rect.width;
		RECT.preciseHeight = rect.height;
		RECT.updateInts();
		// The first shrink moves inward by half the rings' total width; each ring afterwards
		// shrinks the rectangle by a further scale/2 per side.
		shrink(RECT, scale/2.0 * gradient.length/2.0, scale/2.0 * gradient.length/2.0);
		// Draws gradient.length - 1 rings, outermost first. i runs from 4 down to 1, giving line
		// widths 4 to 1 with colours gradient[1] to gradient[4].
		for (int i=gradient.length-1;i>0;i--){
			g.setLineWidth(i);
			Color gColor = gradient[gradient.length-i];
			g.setForegroundColor(gColor);
			g.drawRoundRectangle(RECT, getCornerRadius().width, getCornerRadius().height);
			shrink(RECT, scale/2.0, scale/2.0);
		}	    	    
	}

	/**
	 * Shrinks the rectangle by the given precise amounts on each side.
	 */
	protected static void shrink(PrecisionRectangle r, double h, double v) {
		// updateInts brings the integer fields back in step with the precise ones after every
		// change.
		r.preciseX += h;
		r.preciseWidth -= h * 2;
		r.preciseY += v;
		r.preciseHeight -= v * 2;
		r.updateInts();
	}
    
    public void validate() {
		if (isValid()) {
			return;
		}
		// Bounds come from the locator only while the figure is invalid, and getLocator() must be
		// non-null then.
		getLocator().relocate(this);
		super.validate();
    }
   
}
