package com.ibm.rdm.ui.history;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.ScrollPaneLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/*
 * OverlayScrollPaneLayout: modelled after the "ScrollPaneLayout", the purpose of this class is to
 * place the viewport of a ScrollPane directly on top of the horizontal scrollbar.
 * 
 * See below for info on how they are implemented.
 * 	ScrollBar.java: layout()
 * 	ScrollPane.java: layout()
 */
public class OverlayScrollPaneLayout extends ScrollPaneLayout {

	@Override
	protected Dimension calculatePreferredSize(IFigure container, int wHint,
			int hHint) {
		return ((ScrollPane) container).getViewport().getPreferredSize(wHint, hHint);
	}
	
	@Override
	public void layout(IFigure parent) {
		// The viewport and horizontal scrollbar get the same bounds so the viewport sits directly
		// over the scrollbar.
		ScrollPane scrollpane = (ScrollPane)parent;
		Rectangle clientArea = scrollpane.getClientArea().getCopy();
		// vertically center the area on the first child's preferred height
		if (parent.getChildren().size() != 0){
			Figure child = (Figure) parent.getChildren().get(0);
			// Moves the area's top to the centre minus half the child height; the height is not
			// reduced, so the area can extend below the client area.
			clientArea.setLocation(clientArea.getLocation().x, clientArea.getCenter().y - child.getPreferredSize().height/2);
		}
		scrollpane.getHorizontalScrollBar().setBounds(clientArea);
		scrollpane.getViewport().setBounds(clientArea);
	}

}
