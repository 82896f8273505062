/*
 * Places only the first child of a container, centred in the client area at its preferred size,
 * and reports that child's preferred size as the container's own; other children are ignored.
 */
package com.ibm.rdm.ui.history;

import org.eclipse.draw2d.AbstractHintLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

public class CenterLayout extends AbstractHintLayout {

 
	@Override
	protected Dimension calculatePreferredSize(
			IFigure container, int hint, int hint2) {
		if (container.getChildren().size() == 0) 
			return new Dimension(0, 0);
		return ((Figure)container.getChildren().get(0)).getPreferredSize();
	}

	public void layout(IFigure container) {
		if (container.getChildren().size() == 0) 
			return;
		Figure child = (Figure) container.getChildren().get(0);
		
		Rectangle bounds = container.getClientArea().getCopy();
		int childWidth = child.getPreferredSize().width;
		int childHeight = child.getPreferredSize().height;
		
		// A client area smaller than the child in either direction collapses the child to an empty
		// rectangle rather than clipping it.
		if (bounds.height < childHeight || bounds.width < childWidth) {
			child.setBounds(new Rectangle(0, 0, 0, 0));
			return;
		}
		
		// Example: a 100x40 area at the origin and a 30x10 child give the location (35, 15).
		int childx = bounds.getCenter().x - childWidth/2;
		int childy = bounds.getCenter().y - childHeight/2;
		child.setBounds(new Rectangle(childx, childy, childWidth, childHeight));
	}



}
