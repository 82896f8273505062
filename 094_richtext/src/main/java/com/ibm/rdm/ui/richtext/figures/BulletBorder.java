/*
 * Flow border that indents a list item by forty pixels per nesting level and paints a bullet in
 * that indent, lined up with the item's first text. The baseline comes from the first non-block
 * descendant, found by a depth-first search through nested block flows. The bullet shape repeats
 * every four levels.
 */
package com.ibm.rdm.ui.richtext.figures;

import com.ibm.rdm.draw2d.text.AbstractFlowBorder;
import com.ibm.rdm.draw2d.text.BlockFlow;
import com.ibm.rdm.draw2d.text.FlowAdapter;
import com.ibm.rdm.draw2d.text.FlowBox;
import com.ibm.rdm.draw2d.text.FlowFigure;
import com.ibm.rdm.draw2d.text.InlineFlow;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

public class BulletBorder extends AbstractFlowBorder 
{

	protected int nestingLevel;
	protected Insets insets;
	
	public BulletBorder(int nestingLevel)
	{
		this.nestingLevel = nestingLevel;
		this.insets = new Insets(0, 40 * nestingLevel, 0, 0);
	}
	
	/**
	 * Searches depth-first: block children are searched recursively and the first child that is
	 * not a block flow is returned, or null when there is none.
	 */
	protected FlowFigure findInlineFigure(FlowFigure fig)
	{
		List children = fig.getChildren();
		if( children.isEmpty() )
		{
			return null;
		}
		for( int i = 0; i < children.size(); i++)
		{
			FlowFigure child = (FlowFigure)children.get(i);
			if( child instanceof BlockFlow )
			{
				child = findInlineFigure(child);
				if( child != null ) return child;
			}
			else
			{
				return child;
			}
		}
		return null;
	}
	
	protected int getBaseline(FlowFigure figure)
	{
		IFigure childFigure = findInlineFigure(figure);
		if( childFigure instanceof FlowAdapter )
		{
			return ((FlowAdapter)childFigure).getBaseline();
		}
		if( childFigure instanceof InlineFlow )
		{
			return ((FlowBox)((InlineFlow)childFigure).getFragments().get(0)).getBaseline();
		}
		// Reached for any other figure type, including the null result when the item has no
		// non-block descendant.
		throw new RuntimeException("Unexpected figure");
	}
	
	public Insets getInsets(IFigure figure) {
		return insets;
	}
	
	public void paint(FlowFigure figure, Graphics graphics, Rectangle where,
			int sides, FlowBox flowBox) 
	{
		Rectangle rect = getPaintRectangle(figure, IFigure.NO_INSETS);
		// Places the bullet 20 pixels left of the indent edge; for example, level 2 starts it at x
		// + 60 inside an 80-pixel indent.
		rect.x += (nestingLevel * 40) - 20;
		rect.width = 6;
		rect.height = 6;
		
		// even nesting levels use a slightly smaller bullet
		if( nestingLevel % 2 == 0 )
		{
			rect.width--;
			rect.height--;
			rect.y--;
		}
		
		// Puts the bullet's bottom one pixel above the baseline offset; for example, a baseline of
		// 12 and a 6-pixel bullet add 5 to y.
		rect.y += (getBaseline(figure) - rect.height) - 1;
		graphics.setBackgroundColor(ColorConstants.black);
		graphics.setForegroundColor(ColorConstants.black);
		graphics.setAntialias(SWT.ON);
		
		// Levels map to shapes as 1 filled circle, 2 outlined circle, 3 filled square and 0
		// (levels 4, 8, ...) outlined square.
		int level = nestingLevel % 4;
		if( level == 1 )
		{
			graphics.fillOval(rect);
		}
		else if( level == 2 )
		{
			graphics.drawOval(rect);
		}
		else if( level == 3 )
		{
			graphics.fillRectangle(rect);
		}
		else
		{
			graphics.drawRectangle(rect);
		}
		graphics.setAntialias(SWT.OFF);
	}
}
