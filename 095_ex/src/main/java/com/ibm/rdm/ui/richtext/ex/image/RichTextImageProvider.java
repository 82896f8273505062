/*
 * Supplies the base image provider with a rich text viewer handle and returns the viewer's content
 * pane, sized to a fixed area, as the figure to draw.
 */
package com.ibm.rdm.ui.richtext.ex.image;

import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.widgets.Display;

public class RichTextImageProvider extends ImageProvider {

	public GraphicalViewerHandle createViewerHandle() {
		return new RichTextGraphicalViewerHandle();
	}
	
	protected IFigure getFigure(GraphicalEditPart part) {
		final IFigure figure = part.getContentPane();
		// The bounds are set on the display thread through syncExec, which blocks until the size
		// is applied.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				figure.setBounds(new Rectangle(0, 0, 500, 1000));
			}
		});

		
		return figure;
	}

	
}
