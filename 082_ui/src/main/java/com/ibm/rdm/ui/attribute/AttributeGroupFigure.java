/*
 * A GroupFigure whose two hooks are overridden: it paints no separator and draws its header label
 * in black. The header name and resource manager go straight to the superclass.
 */
package com.ibm.rdm.ui.attribute;

import com.ibm.rdm.ui.figures.GroupFigure;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;

/**
 * Groups attributes under a named header,
 * drawn without a separator.
 */
public class AttributeGroupFigure extends GroupFigure
{
	
	public AttributeGroupFigure(String headerName, ResourceManager manager)
	{
		super(headerName, manager);
	}

	protected boolean shouldPaintSeparator()
	{
		return false;
	}
	
	protected Color doGetHeaderLabelColor()
	{		
		return ColorConstants.black;
	}
}
