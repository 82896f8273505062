/*
 * Scroll pane layout that gives the horizontal scroll bar and the viewport one shared rectangle,
 * so the bar is drawn over the content, and sizes the pane by its viewport alone.
 */
package com.ibm.rdm.ui.versioning;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.ScrollPaneLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 *  Places the horizontal scroll bar over the viewport, both sharing the same bounds,
 *  vertically positioned around the first child's preferred height.
 */
public class OverlayScrollPaneLayout extends ScrollPaneLayout
{

	@Override
	@SuppressWarnings("unchecked")
    protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint)
	{
		// The viewport's preferred size is returned as is, with no room added for the scroll bar
		// or the pane's insets.
		return ((ScrollPane)container).getViewport().getPreferredSize(wHint, hHint);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void layout(IFigure parent)
	{
		ScrollPane scrollpane = (ScrollPane)parent;
		Rectangle clientArea = scrollpane.getClientArea().getCopy();
		if ( parent.getChildren().size() != 0 )
		{		
	        Figure child = (Figure)parent.getChildren().get(0);
	        // Only the top edge moves and the height is kept: with client area top 0, height 100
	        // and a first child 40 high, y becomes 50 - 20 = 30 and the rectangle runs to 130.
	        clientArea.setLocation(clientArea.getLocation().x, clientArea.getCenter().y - child.getPreferredSize().height/2);			
		}

		scrollpane.getHorizontalScrollBar().setBounds(clientArea);
		scrollpane.getViewport().setBounds(clientArea);
	}
}
