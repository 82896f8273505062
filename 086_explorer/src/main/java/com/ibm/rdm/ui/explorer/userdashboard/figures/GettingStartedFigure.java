/*
 * Stacks the getting-started page from top to bottom with no gaps: a header figure, the middle
 * tile, the row of three links, and a closing image. The add order sets the vertical order, since
 * the toolbar layout is vertical by default.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboard;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Composite;

public class GettingStartedFigure extends Figure {

	public GettingStartedFigure(ResourceManager resourceManager, Composite parentComposite, UserDashboard dashboard) {
		ToolbarLayout layout = new ToolbarLayout();
		layout.setSpacing(0);
		setLayoutManager(layout);
		
		IFigure top = new GettingStartedTopFigure(resourceManager);
		add(top);

		
		IFigure midTile = new GettingStartedMidddleFigure(resourceManager, parentComposite, dashboard);
		add(midTile);
		
		IFigure links = new GettingStartedLinkFigure(resourceManager, parentComposite, dashboard);
		add(links);
		

		IFigure bottom = new ImageFigure(resourceManager.createImage(Icons.GS_BOTTOM_DLG));
		add(bottom);
				
	}

}
