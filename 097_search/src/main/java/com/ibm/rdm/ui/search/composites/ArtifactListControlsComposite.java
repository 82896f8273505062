/*
 * Hosts a GEF graphical viewer that shows an ArtifactListControlsPart, which reports user choices
 * to the given listener. The constructor stores the sort, group and display settings, creates the
 * viewer's control inside this composite, and then configures it. configureViewer must run after
 * createControl because it casts the viewer's control to a FigureCanvas.
 */
package com.ibm.rdm.ui.search.composites;

import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;
import com.ibm.rdm.ui.search.editparts.ArtifactListControlsPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;
import com.ibm.rdm.ui.search.views.OperationHistoryCommandStack;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ArtifactListControlsComposite extends Composite{
	private ScrollingGraphicalViewer viewer;
	private IArtifactListControlFigureListener listener;
	private ArtifactControlListEvent.SortBy sortBy;
	private ArtifactControlListEvent.GroupBy groupBy;
	private ArtifactControlListEvent.DisplayMode displayMode;
	private ResourceManager resourceManager;


	public ArtifactListControlsComposite(Composite parent, int style,
			IArtifactListControlFigureListener listener, ArtifactControlListEvent.SortBy sortbBy, ArtifactControlListEvent.GroupBy groupBy,
			ArtifactControlListEvent.DisplayMode displayMode, ResourceManager resourceManager) {
		
		super(parent, style);
		setLayout(new FillLayout());
		// In a parent grid layout, the composite is aligned to the end horizontally, fills
		// vertically, and grabs extra space in both directions.
		this.setLayoutData(new GridData(SWT.END, SWT.FILL, true, true));
		this.listener = listener;
		this.sortBy = sortbBy;
		this.groupBy = groupBy;
		this.displayMode = displayMode;
		this.resourceManager = resourceManager;

		viewer = new ScrollingGraphicalViewer();
		viewer.createControl(this);
		
		configureViewer();

	}

	public void configureViewer() {
		FigureCanvas canvas = (FigureCanvas) viewer.getControl();
		// The canvas's update manager paints through a CustomGraphicsSource instead of its default
		// graphics source.
		canvas.getLightweightSystem()
				.getUpdateManager()
				.setGraphicsSource(new CustomGraphicsSource(canvas));

		// The root edit part is set before the contents, so the contents part has a root to attach
		// to.
		SimpleRootEditPart root = new SimpleRootEditPart();
		viewer.setRootEditPart(root);
		root.setViewer(viewer);
		viewer.setContents(new ArtifactListControlsPart(null, root, listener,
				sortBy, groupBy, displayMode, resourceManager, false));
		// The contents follow the viewport's height, so the controls resize vertically with the
		// canvas.
		canvas.getViewport().setContentsTracksHeight(true);

		// The viewer gets its own edit domain backed by an OperationHistoryCommandStack for any
		// commands its parts run.
		EditDomain domain = new EditDomain();
		CommandStack commandStack = new OperationHistoryCommandStack();
		domain.setCommandStack(commandStack);
		viewer.setEditDomain(domain);
	}

}
