package com.ibm.rdm.ui.richtext.ex.image;

import com.ibm.rdm.integration.doors.image.ITableImageHandler;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;

import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

public class RichTextTableImageProvider extends ImageProvider implements ITableImageHandler 
{ 
	private String tableId;

	public GraphicalViewerHandle createViewerHandle() {
		return new RichTextGraphicalViewerHandle();
	}
	
	/**
	 * We need to resize the contents of the GraphicalViewer to the target width of the table, to 
	 * allow important resizes of the table to take effect at this point.  Therefore the table width
	 * is used as figure width.
	 */
	protected IFigure getFigure(GraphicalEditPart part) {
		final IFigure figure = part.getContentPane();
		Display.getDefault().syncExec(new Runnable() {
			public void run() 
			{ 
				Rectangle currentBounds = figure.getBounds();
				// Width is fixed at 700 while the current height is kept, so only the horizontal
				// layout is forced.
				figure.setBounds(new Rectangle( 0, 0, 700, currentBounds.height ));
				
				// validation is forced to make sure tables can be correctly resized.
				figure.getUpdateManager().performUpdate();
			}
		});
		
		// Get the table figure instead of the content pane
		Map<?, ?> registry = part.getViewer().getEditPartRegistry();
		// tableId must be set first by generateImageForTable; if no edit part is registered under
		// it, the cast below fails.
		Object part2 = registry.get(tableId);
		return ((GraphicalEditPart)part2).getFigure();
	}
	
	/**
	 * A copy is returned so that changes to the clip do not move the figure.
	 */
	protected Rectangle getClip(IFigure figure) {

		return figure.getBounds().getCopy();
	}	
	
	protected Color getBackgroundColor(Object model) {
		return ColorConstants.white;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.integration.doors.image.ITableImageHandler#generateImageForTable(org.eclipse.emf.common.util.URI, java.lang.String)
	 */
	public ImageData generateImageForTable(URI resourceUri, String objectID) {
		// Stored in a field because getFigure reads it during the render; concurrent calls on one
		// instance would overwrite each other.
		tableId = objectID;
		// Scaling is off so the table is rendered at full size.
		setScale(false);
		return generateFullsizeImageFor(resourceUri);

	}}
