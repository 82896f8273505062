/*
 * Stacks child figures with a ToolbarLayout and, unless shouldPaintSeparator returns false, draws
 * a one-pixel line under every child but the last. It does this by adding a bottom border to the
 * preceding child on each insert and stripping the outer border from the new last child after each
 * removal.
 */
package com.ibm.rdm.ui.figures;

import com.ibm.rdm.ui.gef.figures.OneLineBorder;

import java.util.List;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class GroupDescriptionFigure extends Figure
{
	private ResourceManager resourceManager;
	private Color color;
	
	public GroupDescriptionFigure(ResourceManager resourceManager)
	{
		this.resourceManager = resourceManager;
		setLayoutManager(new ToolbarLayout());
	}
	
	/**
	 * Caches only the first color it creates and returns that same color on every later call,
	 * whatever RGB is passed.
	 */
	protected Color getColor(RGB rgb)
	{
		if (color == null)
		{
			color = resourceManager.createColor(rgb);
		}
		return color;
	}
	
	public void add(IFigure figure, Object constraint, int index)
	{
		if (shouldPaintSeparator())
		{
			int actualIndex = index;
			// An index of -1 means append; with three children, actualIndex becomes 3 and the
			// child at index 2 gets the separator.
			if (index == -1)
			{
				actualIndex = getChildren().size();
			}
			if (actualIndex != 0)
			{
				IFigure previousChild = (IFigure)getChildren().get(actualIndex - 1);
				Border existingBorder = previousChild.getBorder();
				Border newBorder = new OneLineBorder(getColor(GroupFigure.CONTENT_SEPARATOR_COLOR), 1, PositionConstants.BOTTOM);
				if (existingBorder == null)
				{
					previousChild.setBorder(newBorder);
				}
				else
				{
					// The new line wraps outside the existing border, which remove relies on when
					// it unwraps a CompoundBorder back to its inner border.
					previousChild.setBorder(new CompoundBorder(newBorder, existingBorder));
				}
			}
		}
		super.add(figure, constraint, index);
	}
	
	public void remove(IFigure figure)
	{
		super.remove(figure);
		if (shouldPaintSeparator())
		{
			List children = getChildren();
			if (!children.isEmpty())
			{
				IFigure lastChild = (IFigure)children.get(children.size() - 1);
				Border existingBorder = lastChild.getBorder();
				if (existingBorder instanceof CompoundBorder)
				{
					lastChild.setBorder(((CompoundBorder)existingBorder).getInnerBorder());
				}
				else
				{
					lastChild.setBorder(null);
				}
			}
		}
	}
	
	protected boolean shouldPaintSeparator()
	{
		return true;
	}
}
