/*
 * Builds a header strip that hosts a GEF viewer showing the artifact list controls and paints a
 * vertical white-to-beige gradient with two border lines along its bottom. The constructor stores
 * the sort, group and display settings and the resource manager, creates the viewer's canvas in
 * the layout, and then configures the viewer, whose contents part is built from those settings. A
 * paint listener redraws the background on each repaint. getControlsFigure gives callers the
 * figure of that contents part.
 */
package com.ibm.rdm.ui.search.composites;

import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;
import com.ibm.rdm.ui.search.editparts.ArtifactListControlsPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;
import com.ibm.rdm.ui.search.views.OperationHistoryCommandStack;
import com.ibm.rdm.ui.search.views.SearchView;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class QueryResultsHeaderComposite extends Composite  {
	
	//Gradient to use when painting the header area	
	protected static RGB HEADER_GRADIENT_BOTTOM = new RGB(0xF6,0xF5,0xED);
	
	//The grey line at the bottom of the header area
	protected static RGB HEADER_BOTTOM_LINE = new RGB(222,222,221);


	
	private SearchView searchBrowserView;
	private ScrollingGraphicalViewer artifactListControlsViewer;

	/**
	 * Final and fixed at construction; they are handed to the contents part in
	 * configureArtifactListControlsViewer, so later changes to the header's settings need a new
	 * contents part.
	 */
	private final ArtifactControlListEvent.SortBy sortBy;
	private final ArtifactControlListEvent.GroupBy groupBy;
	private final ArtifactControlListEvent.DisplayMode displayMode;
	private final ResourceManager localResourceManager;

	public QueryResultsHeaderComposite(Composite parent, int style, SearchView browserView, ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy, ArtifactControlListEvent.DisplayMode displayMode, ResourceManager rManager) {
		super(parent, style);
		this.searchBrowserView = browserView;
		this.sortBy = sortBy;
		this.groupBy = groupBy;
		this.displayMode = displayMode;
		this.localResourceManager = rManager;
		
		// Two unequal columns; the viewer canvas created below becomes the first cell.
		GridLayout layout = new GridLayout(2,false); 
		setLayout(layout);
		
		artifactListControlsViewer = new ScrollingGraphicalViewer();
		Control artifactListCompositeViewer = artifactListControlsViewer.createControl(this);

		// END alignment on both axes pins the canvas to the right and bottom of its cell, and it
		// grabs spare horizontal space without growing vertically.
		GridData artifactListCompositeViewerData = new GridData(SWT.END, SWT.END, true, false);
		artifactListCompositeViewer.setLayoutData(artifactListCompositeViewerData);
		// Must run after createControl, because configuration casts the viewer's control to a
		// FigureCanvas.
		configureArtifactListControlsViewer();
		
		//Listener used to draw the gradient filled background and the grey line at the
		//bottom of the header area
		addPaintListener(new PaintListener() {
			
			@Override
			public void paintControl(PaintEvent e) {
				// The widget is this composite, so the whole header area is painted.
				Control canvas = (Control) e.widget;
				Point size = canvas.getSize();
				
				// The gradient is filled first so the two border lines are drawn on top of it.
				fillGradient(e, size);
				e.gc.setLineWidth(1);
				
				e.gc.setForeground(ColorConstants.white);
				// Two one-pixel lines on the last two rows; for a height of 30 the white line is
				// at y 28 and the grey line at y 29.
				e.gc.drawLine(0, size.y - 2, size.x, size.y - 2); //Draw white line at bottom of header area
				e.gc.setForeground(localResourceManager.createColor(HEADER_BOTTOM_LINE));
				e.gc.drawLine(0, size.y - 1, size.x, size.y - 1); //Draw grey line at bottom of header area
			}
		});
	}
	

	/*
	 * Fill the Header area with a gradient of WHITE to HEADER_GRADIENT_BOTTOM
	 */
	protected void fillGradient(PaintEvent e, Point size) {
		e.gc.setForeground(ColorConstants.white);
		e.gc.setBackground(localResourceManager.createColor(HEADER_GRADIENT_BOTTOM));
		// The vertical flag runs the gradient from the foreground colour (white) at the top to the
		// background colour at the bottom.
		e.gc.fillGradientRectangle(0, 0, size.x, size.y, true);
	}
	
	/**
	 * Configure the artifactListControlsViewer with its graphics source, the
	 * artifact list controls contents and an edit domain.
	 *
	 */
	public void configureArtifactListControlsViewer() {
		
		// The cast depends on ScrollingGraphicalViewer having created a FigureCanvas as its
		// control.
		FigureCanvas fc = (FigureCanvas)artifactListControlsViewer.getControl();
		fc.getLightweightSystem().getUpdateManager().setGraphicsSource(new CustomGraphicsSource(fc));
				
        SimpleRootEditPart root = new SimpleRootEditPart();
        // The root is installed and linked to the viewer before setContents, so the contents part
        // is added under a root that already knows its viewer.
        artifactListControlsViewer.setRootEditPart(root);
        root.setViewer(artifactListControlsViewer);
        artifactListControlsViewer.setContents(new ArtifactListControlsPart(null, root, searchBrowserView, sortBy, groupBy, displayMode, localResourceManager, false));

		// Stretches the contents to the viewport's height, so the controls figure fills the canvas
		// vertically.
		fc.getViewport().setContentsTracksHeight(true);

		// Gives the viewer an edit domain whose command stack is an OperationHistoryCommandStack.
		EditDomain domain = new EditDomain();
		domain.setCommandStack(new OperationHistoryCommandStack());
		artifactListControlsViewer.setEditDomain(domain);
	}


	public ArtifactListControlsFigure getControlsFigure() {
		// The contents part is the ArtifactListControlsPart set during configuration; the cast
		// assumes its figure is an ArtifactListControlsFigure.
		return (ArtifactListControlsFigure) ((GraphicalEditPart)artifactListControlsViewer.getContents()).getFigure();
	}
	
	
	public void widgetDefaultSelected(SelectionEvent e) {
		
	}
	

}
