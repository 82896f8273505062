/*
 * Draws a soft glow of five nested rounded outlines around a reference rectangle, fading from the
 * palest colour on the outside to the deepest on the inside. The constructor sizes the figure from
 * the reference. Each paint first moves the figure so it starts 5 device pixels up and to the left
 * of the reference. It then strokes one ring for each inset of 1 to 5 device pixels, with every
 * pixel amount converted to logical units through HiMetricMapMode.
 */
package com.ibm.rdm.ba.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class RectangularHaloFigure extends Figure
{

	//Halo colors       
	public static Color HALO1 = new Color(null, 255, 251, 245);
	public static Color HALO2 = new Color(null, 253, 247, 230);
	public static Color HALO3 = new Color(null, 254, 241, 214);
	public static Color HALO4 = new Color(null, 253, 236, 197);
	public static Color HALO5 = new Color(null, 253, 230, 182);
	
	/**
	 * Corner radii for the constructor: the first gives a rounded halo, and the zero size gives
	 * square corners.
	 */
	public static Dimension STD_CORNER_SIZE = new Dimension(HiMetricMapMode.INSTANCE.DPtoLP(25), HiMetricMapMode.INSTANCE.DPtoLP(5)); 
	public static Dimension NO_CORNER_SIZE = new Dimension(0,0);
	
	private Rectangle reference;
	public Rectangle getReference()
	{
		return reference;
	}

	private Dimension cornerRadius;
	public Dimension getCornerRadius()
	{
		return cornerRadius;
	}

	public RectangularHaloFigure(Rectangle reference, Dimension cornerRadius)
	{
		this.reference = reference;
		this.cornerRadius = cornerRadius;
		// Width and height each grow by 11 device pixels, so with the 5-pixel shift applied in
		// paint the rings reach past the reference on every side.
		setBounds(reference.getCopy().resize(HiMetricMapMode.INSTANCE.DPtoLP(11), HiMetricMapMode.INSTANCE.DPtoLP(11)));
	}

	
	/**
	 * Insets a copy of r by reSize device pixels on each side, leaving r unchanged. With a unit of
	 * 10, (0,0,100,50) becomes (10,10,80,30).
	 */
	public static Rectangle getResizedRectangle(Rectangle r, int reSize)
	{
		Rectangle resized = r.getCopy();

		int unit = HiMetricMapMode.INSTANCE.DPtoLP(reSize);
		resized.translate(unit, unit);
		resized.resize(2 * (-unit), 2 * (-unit));

		return resized;
	}

	@Override
	public void paint(Graphics g)
	{
		// The state is saved so that the foreground colours set below are undone by popState at
		// the end.
		g.pushState();

		// The location is rebuilt on every paint so the halo follows the reference. The point is
		// mapped from this figure's coordinates to the parent's and is set only when it changes.
		Point newLocation = new Point(reference.getTopLeft().x - HiMetricMapMode.INSTANCE.DPtoLP(5), reference.getTopLeft().y - HiMetricMapMode.INSTANCE.DPtoLP(5));
		translateToAbsolute(newLocation);
		getParent().translateToRelative(newLocation);
		if (!getLocation().equals(newLocation))
			setLocation(newLocation);

		g.setForegroundColor(HALO1);
		g.drawRoundRectangle(getResizedRectangle(getBounds(), 1), cornerRadius.width, cornerRadius.height);

		g.setForegroundColor(HALO2);
		g.drawRoundRectangle(getResizedRectangle(getBounds(), 2), cornerRadius.width, cornerRadius.height);

		g.setForegroundColor(HALO3);
		g.drawRoundRectangle(getResizedRectangle(getBounds(), 3), cornerRadius.width, cornerRadius.height);

		g.setForegroundColor(HALO4);
		g.drawRoundRectangle(getResizedRectangle(getBounds(), 4), cornerRadius.width, cornerRadius.height);

		g.setForegroundColor(HALO5);
		g.drawRoundRectangle(getResizedRectangle(getBounds(), 5), cornerRadius.width, cornerRadius.height);

		g.popState();
	}


}
