/*
 * Draws a tag's name as a label, dark blue for public tags and dark green for any other scope,
 * with a dotted underline painted under the text.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.tag.Tag;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.FontMetrics;

public class TagFigure extends Label
{
	public TagFigure(Tag tag, ResourceManager resourceManager) 
	{
		super(tag.getName());
		if (Tag.Scope.PUBLIC == tag.getScope())
		{
			setForegroundColor(resourceManager.createColor(ColorConstants.darkBlue.getRGB()));
		}
		else
		{
			setForegroundColor(resourceManager.createColor(ColorConstants.darkGreen.getRGB()));
		}
	}
	
	@Override
	protected void paintFigure(Graphics g)
	{
		super.paintFigure(g);
        if( getText().length() > 0) {
            Point offset = getTextBounds().getLocation();
            Dimension d = getSubStringTextSize();
            FontMetrics fm = FigureUtilities.getFontMetrics(getFont());
            // The dots sit one pixel below the text top plus font height minus leading; for height
            // 16 and leading 3 that is 14 pixels below the top.
            offset.y += fm.getHeight() - fm.getLeading() +1;
            // A dot on every second pixel across the width of the shown, possibly shortened, text;
            // a width of 9 gives dots at 0, 2, 4, 6 and 8.
            for (int  i= 0; i < d.width; i+=2) {
                g.drawPoint(offset.x + i,offset.y);
            }
        }
	}
}
