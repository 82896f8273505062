/*
 * Places a message figure's parent on a connection so that the image child inside the figure sits
 * centered on the point the inherited locator picks.
 */
package com.ibm.rdm.ba.process.ui.diagram.figures;

import com.ibm.rdm.ui.gef.handles.ConnectionDecorationLocator;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.Point;

/**
 * A message decorator locator. 
 */
public class MessageLocator extends ConnectionDecorationLocator {
		
	public MessageLocator(Connection connection, int align) {
		super(connection, align);
	}

	public MessageLocator(Connection connection) {
		super(connection);
	}
	
	public void relocate(IFigure target) 
	{		
		// getCopy matters because Point.translate changes the point it is called on.
		Point referencePoint = getLocation(getConnection().getPoints()).getCopy();
		
		Point translatedReference = null;
		for (Object o : target.getChildren())
		{
			IFigure child = (IFigure) o;
			if(child instanceof ImageFigure)
			{
				Point childFigureCenter = child.getBounds().getCenter();
				
				// Example: reference (200,100), target 40x30 centered at (120,115), image centered
				// at (110,115): the deltas are 10 and 0, giving (190,85).
				int childVsMessageCentersDeltaX = target.getBounds().getCenter().x - childFigureCenter.x;
				int childVsMessageCentersDeltaY = target.getBounds().getCenter().y - childFigureCenter.y;
				
				//respect center alignement of the 2 bounds
				
				translatedReference = referencePoint.translate(
						(-target.getSize().width/2 + childVsMessageCentersDeltaX), 
						(-target.getSize().height/2 + childVsMessageCentersDeltaY)
				);
				break;
			}
		}
		
		target.getParent().setLocation(translatedReference);
	}


}
