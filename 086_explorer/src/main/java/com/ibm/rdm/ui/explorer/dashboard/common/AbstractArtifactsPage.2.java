package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.projectdashboard.ColumnsHeaderContextMenuProvider;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Page showing artifacts next to a filter sidebar. The sidebar has a handle
 * that collapses or expands it and can be dragged to resize it; the page also
 * holds the artifact list controls and the header and artifacts areas.
 */
public abstract class AbstractArtifactsPage implements
		ISelectionChangedListener, 
		IArtifactListControlFigureListener,
		DisposeListener {

	public static Color CLR_BG = ColorConstants.white;
	private FormColors formColors;
	private Composite createButtonComposite;
	protected PaintListener paintGradientListener = new PaintGradientListener();
	public static final Color FILTER_BACKGROUND;
	protected GraphicalViewer artifactListControlsViewer;
	protected FilterTagViewer tagViewer;
	protected GraphicalViewer artifactsHeaderViewer;
	protected GraphicalViewer artifactsViewer;
	protected FolderTreeViewer folderViewer;
	protected FilterSavedFilterViewer savedFilterViewer;
	protected FilterDashboardFilterViewer dashboardFilterViewer;
	
	protected Label collapseLabel;
	protected Image collapse;
	protected Image collapseBkgd;
	protected Image collapseHover;
	public Image collapseHoverBkgd;
	protected Image expand;
	protected Image expandHover;
	protected Image expandBkgd;
	protected Image expandHoverBkgd;

	/**
	 * Mouse state on the sidebar handle: whether the button is down, the x
	 * where it went down and how far it has been dragged since.
	 */
	private static class FilterSectionMouseInfo {
		boolean mouseDown;
		int x;
		int drag;
		private FilterSectionMouseInfo(boolean b, int x, int drag) {
			this.mouseDown = b;
			this.x = x;
			this.drag = drag;
		}
		
		/**
		 * A press starts with drag 0, so a release without movement counts as a click.
		 */
		static FilterSectionMouseInfo mouseDown(MouseEvent e) {
			return new FilterSectionMouseInfo(true, e.x, 0);
		}
		
		static FilterSectionMouseInfo mouseUp(MouseEvent e) {
			return new FilterSectionMouseInfo(false, e.x, 0);
		}
		
		/**
		 * A drag keeps the button down and keeps the x where it was first pressed.
		 */
		static FilterSectionMouseInfo mouseDragged(int x, int dragAmount) {
			return new FilterSectionMouseInfo(true, x, dragAmount);
		}
		
		static FilterSectionMouseInfo initial() {
			return new FilterSectionMouseInfo(false, -1, 0);
		}
	}
	/**
	 * Starts with no button down and x at -1 until the first press on the handle.
	 */
	FilterSectionMouseInfo filterSectionMouseInfo = FilterSectionMouseInfo.initial();
	
	protected ScrolledForm form;
	
	protected Composite artifactsMessageComposite;
	protected Composite snapshotInfoComposite;
	protected Composite artifactsHeaderComposite;
	protected Composite artifactsComposite;
	protected ResourceManager resourceManager;
	/**
	 * -1 means no width has been dragged yet.
	 */
	int userSpecifiedFilterPaneWidth = -1;
	
	protected void createControl(Composite parent) {
		FormLayout layout = new FormLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		parent.setLayout(layout);
		parent.setBackground(FILTER_BACKGROUND);
		
		formColors = new FormColors(Display.getDefault());
		
		FormToolkit toolkit = new FormToolkit(formColors);

		createButtonComposite = setCreateContents(parent);
		
		artifactListControlsViewer = new ScrollingGraphicalViewer();
		Composite artifactListControlsComposite = new Composite(parent, SWT.NONE);
		artifactListControlsComposite.addPaintListener(paintGradientListener);
		artifactListControlsComposite.setLayout(new GridLayout(1, true));
		Control figureCanvas = artifactListControlsViewer.createControl(artifactListControlsComposite);
		GridData gd = new GridData(SWT.LEFT, SWT.FILL, false, true);
		figureCanvas.setLayoutData(gd);
		
		Composite filler = new Composite(parent, SWT.NONE);
		filler.addPaintListener(paintGradientListener);
		
		form = toolkit.createScrolledForm(parent);
		GridLayout grid = new GridLayout(1, true);
		grid.horizontalSpacing = 0;
		grid.marginHeight = 0;
		grid.marginWidth = 0;
		grid.verticalSpacing = 13;
		form.setExpandHorizontal(true);
		form.setExpandVertical(true);
		form.getBody().setLayout(grid);
		form.getBody().setBackground(FILTER_BACKGROUND);
		form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Resizing the sidebar refreshes the filter sections so they match its new size.
		form.addControlListener(new ControlAdapter() {
			
			public void controlResized(ControlEvent e) {
				refreshFilterSections();
			}
			
		});

		createFilterByDashboardFilterArea(form.getBody());
		createFilterBySavedFilterArea(form.getBody());
		createFilterByTagArea(form.getBody());
		createFilterByAttributeArea(form.getBody());
		createFilterByFolderArea(form.getBody(), toolkit);
		
		// resourceManager must be set before createControl runs; the handle images come from it.
		collapse = resourceManager.createImage(Icons.FILTER_SIDEBAR_COLLAPSE);
		collapseBkgd = resourceManager.createImage(Icons.FILTER_SIDEBAR_COLLAPSE_BKGD);
		collapseHover = resourceManager.createImage(Icons.FILTER_SIDEBAR_COLLAPSE_HOVER);
		expandBkgd = resourceManager.createImage(Icons.FILTER_SIDEBAR_EXPAND_BKGD);
		expandHoverBkgd = resourceManager.createImage(Icons.FILTER_SIDEBAR_EXPAND_HOVER_BKGD);
		expand = resourceManager.createImage(Icons.FILTER_SIDEBAR_EXPAND);
		expandHover = resourceManager.createImage(Icons.FILTER_SIDEBAR_EXPAND_HOVER);

		collapseLabel = new Label(parent, SWT.RIGHT);
		collapseLabel.setImage(collapse);
		collapseLabel.setBackgroundImage(collapseBkgd);
		collapseLabel.setToolTipText(ExplorerMessages.ProjectEditor_37);
		collapseLabel.setCursor(Cursors.SIZEW);
		
		collapseLabel.addMouseListener(new MouseAdapter() {
			
			
			public void mouseDown(MouseEvent e) {
				filterSectionMouseInfo = FilterSectionMouseInfo.mouseDown(e);
			}
			
			public void mouseUp(MouseEvent e) {
				FormData fData = (FormData)form.getLayoutData();
				if (form.isVisible()) {
					// a click that ended a drag does not toggle the sidebar
					if (filterSectionMouseInfo.drag != 0) {
						filterSectionMouseInfo = FilterSectionMouseInfo.mouseUp(e);
						return;
					}
					collapseLabel.setImage(expandHover);
					collapseLabel.setBackgroundImage(expandHoverBkgd);
					// Collapsing attaches the right edge at 0%, giving the form zero width, so the
					// handle and the areas attached to it move to the left edge.
					fData.right = new FormAttachment(0);
					collapseLabel.setCursor(Cursors.HAND);
				} else {
					collapseLabel.setImage(collapseHover);
					collapseLabel.setBackgroundImage(collapseBkgd);
					// Expanding rebuilds the right edge and width, so a width set by dragging can
					// come back.
					configureFilterPaneLayoutData(fData);
					collapseLabel.setCursor(Cursors.SIZEW);
				}
				form.setLayoutData(fData);
				
				try {
					// The form's parent, the header composite's parent and its parent are laid out
					// in that order, so the new sidebar width reaches the header and the artifacts
					// list.
					form.getParent().layout(true);
					artifactsHeaderComposite.getParent().pack(false);
					artifactsHeaderComposite.getParent().getParent().layout(true);
				} finally {
					form.getParent().setRedraw(true);
				}
				// Visibility flips after the layout, so the branch above tests the state from
				// before the click.
				form.setVisible(!form.isVisible());
				// Set after the toggle so the handle shows its hover background while the pointer
				// is still on it.
				collapseLabel.setBackgroundImage(collapseHoverBkgd);
				filterSectionMouseInfo = FilterSectionMouseInfo.mouseUp(e);
			}
		});
		
		collapseLabel.addMouseTrackListener(new MouseTrackListener() {

			public void mouseEnter(MouseEvent e) {
				if (form.isVisible()) {
					collapseLabel.setImage(collapseHover);
					collapseLabel.setBackgroundImage(collapseBkgd);
				} else {
					collapseLabel.setImage(expandHover);
					collapseLabel.setBackgroundImage(expandHoverBkgd);
				}
			}

			public void mouseExit(MouseEvent e) {
				if (form.isVisible()) {
					collapseLabel.setImage(collapse);
					collapseLabel.setBackgroundImage(collapseBkgd);
				} else {
					collapseLabel.setImage(expand);
					collapseLabel.setBackgroundImage(expandBkgd);
				}
				// Leaving the handle drops the press state, so a drag that leaves the handle ends
				// there and a release afterwards is not taken as part of it.
				filterSectionMouseInfo = FilterSectionMouseInfo.initial();
			}

			public void mouseHover(MouseEvent e) {
				if (form.isVisible()) {
					collapseLabel.setToolTipText(ExplorerMessages.ProjectEditor_37);
				} else {
					collapseLabel.setToolTipText(ExplorerMessages.ProjectEditor_38);
				}
			}
			
		});
		
		collapseLabel.addMouseMoveListener(new MouseMoveListener() {

			public void mouseMove(MouseEvent e) {
				if (form.isVisible() && filterSectionMouseInfo.mouseDown) {
					FormData fData = (FormData)form.getLayoutData();
					int formWidth = fData.width;
					// Snap the width down to a multiple of 5, then hold it at 252 or more.
					// Example: width 300 dragged by 13 gives 313, snapped to 310.
					int newWidth = formWidth + (e.x - filterSectionMouseInfo.x);
					newWidth -= newWidth % 5;
					// 252 is also the default width given to the create button area.
					newWidth = Math.max(newWidth, 252);
					// only update the form if its size has changed
					boolean canExpand = newWidth != formWidth;
					// only expand if it grows or stays at or above the lower bound (252)
					canExpand = canExpand && (newWidth > formWidth || newWidth >= 252);
					// only grow if the artifacts view is wider than 20
					canExpand = canExpand && (newWidth < formWidth || artifactsViewer.getControl().getBounds().width > 20);
					if (canExpand) {
						// Clearing the right attachment lets the explicit width decide the sidebar
						// size. A collapse may have left a right attachment.
						fData.right = null;
						fData.width = newWidth;
						form.setLayoutData(fData);
						
						// disable redraw on the top form while it resizes
						form.getParent().getParent().setRedraw(false);
						// The layout calls below can reset the sidebar's vertical scroll, so the
						// position is saved first and put back after the layout.
						int scrollPosition = form.getVerticalBar().getSelection();
						try {
							form.getParent().layout(true);
							artifactsHeaderComposite.getParent().pack(false);
							artifactsHeaderComposite.getParent().getParent().layout(true);
							form.getVerticalBar().setSelection(scrollPosition);
						} finally {
							form.getParent().getParent().setRedraw(true);
						}
						// Keep the dragged width so that expanding the sidebar later can restore
						// it.
						userSpecifiedFilterPaneWidth = newWidth;
					}
			
					// The drag is measured from the press x and never reset while the button stays
					// down, so mouseUp sees a nonzero drag and skips the toggle.
					filterSectionMouseInfo = FilterSectionMouseInfo.mouseDragged(filterSectionMouseInfo.x, (e.x - filterSectionMouseInfo.x));
				}
			}
		});
		
		
		initializeArtifactListControlsViewer();
		
		snapshotInfoComposite = createSnapshotInfoComposite(parent);
	
		artifactsMessageComposite = createArtifactsMessageComposite(parent, SWT.NONE);		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 10;
		artifactsMessageComposite.setLayout(gridLayout);
		artifactsMessageComposite.setVisible(false);

		artifactsHeaderComposite = new Composite(parent, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 10;
		artifactsHeaderComposite.setBackground(CLR_BG);
		artifactsHeaderComposite.setLayout(gridLayout);
		artifactsHeaderViewer = new ScrollingGraphicalViewer();
		final FigureCanvas headerCanvas = (FigureCanvas)artifactsHeaderViewer.createControl(artifactsHeaderComposite);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		headerCanvas.setLayoutData(gd);
		// The viewport follows the canvas size in both directions, so the header figure always
		// fills the visible area.
		headerCanvas.getViewport().setContentsTracksHeight(true);
		headerCanvas.getViewport().setContentsTracksWidth(true);
		// The header has no scroll bars of its own and only follows the artifacts canvas
		// horizontally.
		headerCanvas.setVerticalScrollBarVisibility(FigureCanvas.NEVER);
		headerCanvas.setHorizontalScrollBarVisibility(FigureCanvas.NEVER);
		updateHeaderContents(false);
		artifactsHeaderViewer.setContextMenu(new ColumnsHeaderContextMenuProvider(artifactsHeaderViewer, this));

		
		artifactsComposite = new Composite(parent, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		// This changes the sidebar body layout "grid", not "gridLayout"; the artifacts layout
		// keeps its defaults.
		grid.marginHeight = 10;
		grid.marginWidth = 0;
		artifactsComposite.setBackground(CLR_BG);
		artifactsComposite.setLayout(gridLayout);
		artifactsViewer = new ScrollingGraphicalViewer();
		final FigureCanvas artifactsCanvas = (FigureCanvas)artifactsViewer.createControl(artifactsComposite);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		artifactsCanvas.setLayoutData(gd);
		artifactsCanvas.getViewport().setContentsTracksHeight(true);
		artifactsCanvas.getViewport().setContentsTracksWidth(true);
		
		// relayout the header when the artifacts' vertical scroll bar appears or disappears
		Listener layoutHeaderListener = new Listener() {

			public void handleEvent(Event event) {
				// Assumes the header viewer has contents with an edit part by the time the scroll
				// bar shows or hides.
				IFigure figure = ((GraphicalEditPart)artifactsHeaderViewer.getContents()).getFigure();
				LayoutManager layoutManager = figure.getLayoutManager();
				layoutManager.invalidate();
				layoutManager.layout(figure);
			}
			
		};
		artifactsCanvas.getVerticalBar().addListener(SWT.Show, layoutHeaderListener);
		artifactsCanvas.getVerticalBar().addListener(SWT.Hide, layoutHeaderListener);
		
		// keep header and artifacts scrolled to the same x
		artifactsCanvas.setHorizontalScrollBarVisibility(FigureCanvas.AUTOMATIC);
		artifactsCanvas.getHorizontalBar().addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				// Each canvas copies the other's x when it scrolls, so header columns stay over
				// their artifact columns.
				Point location = artifactsCanvas.getViewport().getViewLocation();
				headerCanvas.scrollToX(location.x);
			}
			
		});
		
		headerCanvas.getHorizontalBar().addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				Point location = headerCanvas.getViewport().getViewLocation();
				artifactsCanvas.scrollToX(location.x);
			}
			
		});
		
		
		initializeCreateViewer(toolkit.getColors());
		// These viewers exist only if the matching filter area created them, so each one is set up
		// only when not null.
		if (dashboardFilterViewer != null) {
			initializeDashboardFilterViewer();
		}
		if (savedFilterViewer != null) {
			initializeSavedFilterViewer();
		}
		if (tagViewer != null) {
			initializeTagViewer();
		}
		if (folderViewer != null) {
			initializeFolderViewer();
		}
		// The filler fills the gap between the create button area and the list controls on the top
		// row.
		FormData fData = new FormData();
		fData.left = new FormAttachment(createButtonComposite, 0, SWT.RIGHT);
		fData.right = new FormAttachment(artifactListControlsComposite, 0, SWT.LEFT);
		fData.top = new FormAttachment(0);
		// Its bottom matches the create button area, so the top row is one height.
		fData.bottom = new FormAttachment(createButtonComposite, 0, SWT.BOTTOM);
		filler.setLayoutData(fData);
		fData = new FormData();
		setCreateButtonCompositeWidth(fData);
		fData.height = 36;
		fData.left = new FormAttachment(0);
		fData.top = new FormAttachment(0);
		createButtonComposite.setLayoutData(fData);
		fData = new FormData();
		// The list controls sit at the right edge with their own natural width.
		fData.right = new FormAttachment(100);
		fData.top = new FormAttachment(0);
		artifactListControlsComposite.setLayoutData(fData);

		
		fData = new FormData();
		fData.top = new FormAttachment(createButtonComposite, 0, SWT.BOTTOM);
		fData.bottom = new FormAttachment(100);
		fData.left = new FormAttachment(0);
		// The sidebar gets its right edge or width from the subclass hook, as when it is expanded
		// again.
		configureFilterPaneLayoutData(fData);
		form.setLayoutData(fData);
		
		
		fData = new FormData();
		fData.top = new FormAttachment(createButtonComposite, 0, SWT.BOTTOM);
		fData.bottom = new FormAttachment(100);
		// The handle sits right of the sidebar, so everything attached to the handle moves when
		// the sidebar resizes or collapses.
		fData.left = new FormAttachment(form, 0, SWT.RIGHT);
		collapseLabel.setLayoutData(fData);
		
		if(snapshotInfoComposite != null) {
			fData = new FormData();
			fData.left = new FormAttachment(collapseLabel, 5, SWT.RIGHT);
			fData.right = new FormAttachment(100, -5);
			fData.top = new FormAttachment(createButtonComposite, 10, SWT.BOTTOM);
			snapshotInfoComposite.setLayoutData(fData);
		}
		
		fData = new FormData();
		fData.left = new FormAttachment(collapseLabel, 0, SWT.RIGHT);
		fData.right = new FormAttachment(100);
		fData.top = new FormAttachment(createButtonComposite, 0, SWT.BOTTOM);
		artifactsMessageComposite.setLayoutData(fData);
		
		fData = new FormData();
		fData.left = new FormAttachment(collapseLabel, 0, SWT.RIGHT);
		fData.right = new FormAttachment(100);
		if(snapshotInfoComposite != null) {
			// With a snapshot area the header sits under it; without one it sits under the create
			// button row.
			fData.top = new FormAttachment(snapshotInfoComposite, 0, SWT.BOTTOM);
			snapshotInfoComposite.getParent().setBackground(ColorConstants.white);
		} else {
			fData.top = new FormAttachment(createButtonComposite, 0, SWT.BOTTOM);
		}
		artifactsHeaderComposite.setLayoutData(fData);

		fData = new FormData();
		fData.left = new FormAttachment(collapseLabel, 0, SWT.RIGHT);
		fData.right = new FormAttachment(100);
		fData.top = new FormAttachment(artifactsHeaderComposite, 0, SWT.BOTTOM);
		// The artifacts area fills from under the header down to the bottom of the page.
		fData.bottom = new FormAttachment(100);
		artifactsComposite.setLayoutData(fData);
		
		initializeArtifactsViewer();

	}

	/**
	 * Returns null by default, so no snapshot area is made and the header sits right under the top
	 * row.
	 */
	protected Composite createSnapshotInfoComposite(Composite parent) {
		return null;
	}

	/**
	 * Subclasses may change this width; the sidebar drag limit of 252 stays fixed.
	 */
	protected void setCreateButtonCompositeWidth(FormData data) {
		data.width = 252;
	}

}
