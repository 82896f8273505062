/*
 * Prints a viewer's figure across as many printer pages as its bounds need. printPages takes fresh
 * printer graphics and scales them for the print mode in setupPrinterGraphicsFor. It then wraps
 * them in a map-mode graphics inside a rendered scaled graphics, so the mode's scale sits beneath
 * the wrapper. The two wrapper graphics are held in fields and disposed together, either when they
 * are replaced or in cleanup.
 */
package com.ibm.rdm.ba.ui.diagram.util;

import com.ibm.rdm.ba.infra.ui.editparts.DiagramRootEditPart;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.graphics.MapModeGraphics;
import com.ibm.rdm.ba.infra.ui.render.graphics.RenderedScaledGraphics;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.print.PrintGraphicalViewerOperation;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.widgets.Display;

public class BAPrintGraphicalViewerOperation extends
		PrintGraphicalViewerOperation {

	/**
	 * The outer wrapper that pages are painted on; it is non-null exactly when mapModeGraphics is,
	 * so the pair is always disposed together.
	 */
	Graphics renderedGraphics = null;
	
	Graphics mapModeGraphics = null;
	
	public BAPrintGraphicalViewerOperation(Printer p, GraphicalViewer viewer) {
		super(p, viewer);
	}
	
	/**
	 * Disposes any previous pair before wrapping the printer graphics again; in print mode 1 the
	 * wrapper is scaled by the viewer's current zoom, for example 1.5 at 150%.
	 */
	protected Graphics getFreshRenderedGraphics(Graphics fromPrinter) {
		if (null != renderedGraphics) {
			renderedGraphics.dispose();
			mapModeGraphics.dispose();
			renderedGraphics = null;
			mapModeGraphics = null;
		}
		mapModeGraphics = new MapModeGraphics(fromPrinter);
		renderedGraphics = new RenderedScaledGraphics(mapModeGraphics);
		
		// print mode 1: keep the viewer's zoom
		if (1 == getPrintMode())
			renderedGraphics.scale(getViewerZoom());

		return renderedGraphics;
	}
	
    protected void cleanup() {
        if (null != renderedGraphics) {
            renderedGraphics.dispose();
            mapModeGraphics.dispose();
            renderedGraphics = null;
            mapModeGraphics = null;
        }
        super.cleanup();
    }
	
	protected void printPages() {
		Graphics g = getFreshPrinterGraphics();
		IFigure fig = getPrintSource();
		setupPrinterGraphicsFor(g, fig);
		g = getFreshRenderedGraphics(g);
		Rectangle bounds = fig.getBounds();

		// Loop until all bounds are covered
		int indexX = bounds.x, indexY = bounds.y;
		
		Rectangle clip = new Rectangle();
		
		// Tiles the figure row by row: for each tile the graphics are translated so the tile's
		// corner lands at the page origin, and the page clip's size sets the step to the next
		// tile.
		for (; indexY < bounds.y + bounds.height; indexY += clip.height) {
			for (; indexX < bounds.x + bounds.width; indexX += clip.width) {
				g.pushState();
				getPrinter().startPage();
				// Align Graphics for next page
				g.translate(-indexX, -indexY);
				// Calculate the bounds covered by the current page
				g.getClip(clip);
				// Pinning the clip to the tile's corner keeps the clip in figure coordinates, and
				// its width and height become the loop increments.
				clip.setLocation(indexX, indexY);
				// Clip graphics
				g.clipRect(clip);
				fig.paint(g);
				getPrinter().endPage();
				
				// Undoes the translate and clip so every tile starts from the same base state.
				g.popState();
			}
			// Each row restarts at the left edge; the outer loop then advances by the last tile's
			// height.
			indexX = bounds.x;
		}		
	}
	
    protected void setupPrinterGraphicsFor(Graphics g, IFigure figure) {
        // Ratio of printer DPI to screen DPI, for example 600/96 = 6.25, which converts
        // screen-sized drawing into printer pixels.
        double pixelsPerPoint = ((double) getPrinter().getDPI().x) / Display.getCurrent().getDPI().x;

        double printerScale = HiMetricMapMode.INSTANCE.getScale();
        
        Rectangle printArea = getPrintRegion();
        // The print region is brought to screen units so it can be compared with the figure size
        // after the HiMetricMapMode scale.
        printArea.width = (int) (printArea.width / pixelsPerPoint);
        printArea.height = (int) (printArea.height / pixelsPerPoint);
        
		Rectangle figBounds = figure.getBounds();

		double figWidth = figBounds.width * printerScale;
        
		double figHeight = figBounds.height * printerScale;
        
		// Fit factors; for example, an area 800 wide and a figure 1600 scaled units wide give
		// scaleW = 0.5.
		double scaleW = printArea.width / figWidth;
		double scaleH = printArea.height / figHeight;
		// print modes: 2 fit page, 3 fit width, 4 fit height
		switch(getPrintMode()) {		
		// Any other mode, including 1, only converts DPI; mode 1 gets its zoom later in
		// getFreshRenderedGraphics.
		default:
			g.scale(pixelsPerPoint);
			break;
		case 2:
			// Fit page takes the smaller factor so that both width and height fit.
			g.scale(Math.min(scaleW, scaleH) * pixelsPerPoint);
			break;
		case 3:
			g.scale(scaleW * pixelsPerPoint);
			break;
		case 4:
			g.scale(scaleH * pixelsPerPoint);
			break;
		}
		g.setForegroundColor(figure.getForegroundColor());
		g.setBackgroundColor(figure.getBackgroundColor());
        g.setFont(figure.getFont());
	}
	
	/**
	 * Assumes the root edit part is a DiagramRootEditPart; any other type throws
	 * ClassCastException.
	 */
	protected double getViewerZoom() {
		DiagramRootEditPart root = (DiagramRootEditPart) getViewer().getRootEditPart();
		ZoomManager zoomMgr = root.getZoomManager();
		
		return zoomMgr.getZoom();
	}
}
