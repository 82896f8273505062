package com.ibm.rdm.ui.tag.editparts;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * The canvas fills its grid cell in both directions. The viewport tracks both dimensions, so the
 * contents are sized to the visible area.
 */
public class TagSelectionViewer extends ScrollingGraphicalViewer{

	FigureCanvas canvas;

	public TagSelectionViewer(Composite parent) {
		canvas = (FigureCanvas) createControl(parent);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		canvas.setLayoutData(gd);
		canvas.getViewport().setContentsTracksHeight(true);//set the canvas viewport to track the height of the contents
		canvas.getViewport().setContentsTracksWidth(true);//set the canvas viewport to track the width of the contents
	}
	
	public void setCanvasLayout(GridData gd) {
		canvas.setLayoutData(gd);
	}

	public void setCanvasBorder(Border border) {
		canvas.setBorder(border);
	}

}
