/*
 * Places a decoration figure at its preferred size so that it sits centred on the connection's
 * reference point. The inherited ConnectionLocator chooses that point from the alignment, and
 * getNewBounds applies the resulting location.
 */
package com.ibm.rdm.ui.gef.handles;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;

public class ConnectionDecorationLocator extends ConnectionLocator {
	
	public ConnectionDecorationLocator(Connection connection, int align) {
		super(connection, align);
	}

	public ConnectionDecorationLocator(Connection connection) {
		super(connection);
	}
	
	/**
	 * Centers the target on the reference point of the connection.
	 * 
	 * @see ConnectionLocator#relocate(IFigure)
	 */
	@Override
	public void relocate(IFigure target) {
		
		Dimension prefSize = target.getPreferredSize();
		Point center = getReferencePoint();
		// The reference point is converted into the target's coordinates before it is shifted back
		// by half the preferred size. For example, a 40x20 figure at reference (100,50) gets its
		// top-left corner at (80,40).
		target.translateToRelative(center);
		center.translate(-prefSize.width / 2, -prefSize.height / 2);
		target.setBounds(getNewBounds(prefSize, center));
		
	}

}
