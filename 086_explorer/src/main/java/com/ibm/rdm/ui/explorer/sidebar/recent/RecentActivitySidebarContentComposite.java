/*
 * Abstract sidebar content that shows a project's recent activity in a GEF
 * ScrollingGraphicalViewer, grouped by time frame under a subclass-supplied SortByDateEditPart
 * created for a ResultSet model. The project comes from the section's adapters at initialization,
 * createContents builds and configures the viewer, and fillToolBar adds expand, collapse, refresh
 * and optional filter items. The section title carries a count kept in totalChildren. populateView
 * sets it to -1 to show the loading text, readFinished resets it to 0 on the display thread, and
 * childAdded and childRemoved step it while ignoring placeholder loading figures.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent;

import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.query.XQuery;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.dashboard.common.FeedReadListener;
import com.ibm.rdm.ui.explorer.sidebar.recent.editparts.RecentActivityGroupEditPart;
import com.ibm.rdm.ui.explorer.sidebar.recent.editparts.SortByDateEditPart;
import com.ibm.rdm.ui.explorer.sidebar.recent.figures.RecentActivityEntryFigure;
import com.ibm.rdm.ui.figures.GroupFigureListener;
import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;
import com.ibm.rdm.ui.widget.SidebarContentComposite;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Common composite for the basic recent activity sections. Each specific one
 * needs to provide a sort by date editpart
 * 
 *
 */
public abstract class RecentActivitySidebarContentComposite extends SidebarContentComposite implements GroupFigureListener, FeedReadListener<Object> {
	protected ScrollingGraphicalViewer viewer;
	protected XQuery query; 
	protected Project project;
	protected ToolItem refreshToolItem;
	/**
	 * Time frames of the groups that were collapsed when populateView last ran; refresh clears the
	 * list.
	 */
	protected List<RecentActivityUtil.RecentActivityTimeFrame> collapsedGroups;
	protected FigureCanvas canvas;
	/**
	 * Entry count shown in the title, where -1 marks the loading state.
	 */
	private int totalChildren;

	public RecentActivitySidebarContentComposite(Composite parent,
			SidebarSection section) {
		super(parent, section);
		// Called here, after super returns, so field initializers such as
		// groupByTimeEditPartFactory have already run before any initialization work uses them.
		initialize();
	}

	@Override
	protected void initialize() {
		// The project is looked up before the inherited initialization, so it is already set if
		// that work calls back into this class.
		this.project = getSection().findAdapter(Project.class);
		super.initialize();
	}
	
	public void reloadContents() {
		refresh();
	}

	protected void refresh() {
		super.refresh();
		if ( viewer.getContents() != null ) {
			collapsedGroups = new ArrayList<RecentActivityUtil.RecentActivityTimeFrame>();
			// Requires at least one child, because get(0) on an empty list throws
			// IndexOutOfBoundsException. Only the first group is forced open, and the others keep
			// their state.
			List children = ((SortByDateEditPart)viewer.getContents()).getChildren();
			// expand the first group
			((RecentActivityGroupEditPart)children.get(0)).setGroupVisibility(true);
		}
	}

	protected void populateView() {		
		if ( viewer.getContents() != null ) {
			collapsedGroups = new ArrayList<RecentActivityUtil.RecentActivityTimeFrame>();
			List children = ((SortByDateEditPart)viewer.getContents()).getChildren();
			// The null check tolerates a contents part with no children list, and non-group
			// children are skipped.
			for (int i = 0; children != null && i < children.size(); i++) {
				if (children.get(i) instanceof RecentActivityGroupEditPart) {
					RecentActivityGroupEditPart group = (RecentActivityGroupEditPart) children.get(i);
					if (!group.getGroupVisibility()) {
						collapsedGroups.add(group.getRecentActivityTimeFrame());
					}
				}
			}
		}
		layout(this);
		// -1 switches the title to the loading text until readFinished sets a real count.
		this.updateCount(-1);
	}
	
	protected void createContents(Composite contentComposite) {
		viewer = new ScrollingGraphicalViewer();
		// Set layout data
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewer.createControl(contentComposite).setLayoutData(layoutData);
		configureViewer();
	}
	
	public void configureViewer() {
		viewer.getControl().setBackground(ColorConstants.listBackground);
		canvas = (FigureCanvas) viewer.getControl();
		// Routes canvas painting through a CustomGraphicsSource bound to this canvas.
		canvas.getLightweightSystem().getUpdateManager()
		     .setGraphicsSource(new CustomGraphicsSource(canvas));
		viewer.setRootEditPart(createRootEditPart());
		viewer.setSelectionManager(createSelectionManager());
		canvas.getViewport().setContentsTracksHeight(true);
		EditDomain domain = new EditDomain();
		viewer.setEditDomain(domain);
		// getEditPartFactory is overridable; by default it returns the ResultSet factory below.
		viewer.setEditPartFactory(getEditPartFactory());
		canvas.getViewport().setContentsTracksHeight(true);
		// Tracking both dimensions makes the contents take the viewport's size, so the figure
		// fills the visible area.
		canvas.getViewport().setContentsTracksWidth(true);
	}
	
	protected RootEditPart createRootEditPart () {
		return new SimpleRootEditPart();
	}
	
	protected SelectionManager createSelectionManager () {
		return new SingleSelectionManager();
	}
	
	protected EditPartFactory getEditPartFactory() {
		return groupByTimeEditPartFactory;
	}
	
	protected void fillToolBar(ToolBar sideBarToolBar) {
		// Subclasses opt into the filter item by overriding isFilterAllowed, which returns false
		// here.
		if ( isFilterAllowed()) {
			createFilterToolItem(sideBarToolBar, null, ExplorerMessages.RecentActivitySidebarContentComposite_1);
			addSeparator(sideBarToolBar);
		}
		createExpandToolItem(sideBarToolBar, null, null);		
		createCollapseToolItem(sideBarToolBar, null, null);		
		addSeparator(sideBarToolBar);
		// Kept in a protected field so subclasses can reach the refresh item after the toolbar is
		// built.
		this.refreshToolItem = createRefreshToolItem(sideBarToolBar, null, ExplorerMessages.UserDashboardHeaderEditPart_2);
	}
	
	protected ToolItem createExpandToolItem(ToolBar toolBar, ImageDescriptor imageDescriptor,
			String toolTip) {
		Image toolImage = null;
		// A null descriptor falls back to the EXPAND_ALL icon and a null tooltip to the default
		// expand message; the collapse item follows the same pattern.
		if (imageDescriptor == null) {
			ImageDescriptor desc = Icons.EXPAND_ALL;
			toolImage = createImage(desc);
		}
		else
			toolImage = createImage(imageDescriptor);
		ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
		toolItem.setImage(toolImage);
		if (toolTip != null)
			toolItem.setToolTipText(toolTip);
		else
			toolItem.setToolTipText(ExplorerMessages.RecentActivitySidebarContentComposite_2);
		toolItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				expandAll();
			}
		});
		return toolItem;
	}
	
	protected ToolItem createCollapseToolItem(ToolBar toolBar, ImageDescriptor imageDescriptor,
			String toolTip) {
		Image toolImage = null;
		if (imageDescriptor == null) {
			ImageDescriptor desc = Icons.COLLAPSE_ALL;
			toolImage = createImage(desc);
		}
		else
			toolImage = createImage(imageDescriptor);
		ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
		toolItem.setImage(toolImage);
		if (toolTip != null)
			toolItem.setToolTipText(toolTip);
		else
			toolItem.setToolTipText(ExplorerMessages.RecentActivitySidebarContentComposite_3);
		toolItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				collapseAll();
			}
		});
		return toolItem;
	}
	
	protected abstract void expandAll();
	
	protected abstract void collapseAll();
	
	/**
	 * The collapsed title reuses the section text, which updateCount keeps showing either the
	 * count or the loading text.
	 */
	protected String getCollapsedTitle() {
		return getSection().getText();
	}

	/** 
	 * Give the viewer an edit part factory so it can create edit parts
	 */
	private EditPartFactory groupByTimeEditPartFactory = new EditPartFactory() {
		public EditPart createEditPart(EditPart context, Object model) {
			// Only a ResultSet model gets an edit part, the subclass's SortByDateEditPart, and any
			// other model gets null.
			if ( model instanceof ResultSet ) {						
				return doGetSortByDateEditPart();
			} 
			else {
				return null;
			}
		}
	};
	
	/**
	 * Keeps at most one edit part selected. Appending first deselects everything, a structured
	 * selection of several elements is cut to its first element, and any other selection type is
	 * ignored.
	 */
	protected static class SingleSelectionManager extends SelectionManager {	    
	    public SingleSelectionManager() {
			super();
		}

		@Override
		public void appendSelection(EditPart editpart) {
			deselectAll();
			super.appendSelection(editpart);
		}

		@Override
		public void setSelection(ISelection newSelection) {
			if (!(newSelection instanceof IStructuredSelection))
				return;
			IStructuredSelection structuredSelection = (IStructuredSelection) newSelection;
			if (structuredSelection.size() > 1)
				structuredSelection = new StructuredSelection(structuredSelection.getFirstElement());
			super.setSelection(structuredSelection);
		}
	}
	
	protected boolean isFilterAllowed() {
		return false;
	}
	
	protected abstract SortByDateEditPart doGetSortByDateEditPart ();
	
	public void readFinished(List<Object> results) {		
		// asyncExec moves the title change onto the display thread, because SWT widgets may only
		// be touched there and the read may finish on a job thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				updateCount(0);
			}
		});
	}
	
	protected void updateCount(int newChildCount) {
		totalChildren = newChildCount;
		String text;
		if (-1 == totalChildren) {
			text = getSectionNameLoading();
		}
		else {
		    // Integer.toString keeps the number unformatted, whereas passing the int straight to
		    // MessageFormat would insert grouping, giving 1,234 instead of 1234 in an English
		    // locale.
		    text = MessageFormat.format(getSectionNameWithCount(), Integer.toString(totalChildren));
		}
		this.getSection().setText(text);
	}
	
	protected abstract String getSectionNameLoading();
	
	protected abstract String getSectionNameWithCount();
		
	public void groupCollapsed() {
		// Collapsing or expanding a group changes its height, so the composite is laid out again.
		layout(this);
	}

	public void groupExpanded() {
		layout(this);
	}

	public void childAdded(Object child) {
		// Loading placeholders are not counted: with 3 entries, a real entry makes 4 while a
		// placeholder leaves 3. Layout runs either way so the canvas resizes.
		if ( !isLoadingFigure(child) ) {
			this.updateCount(totalChildren+1);
		}
		layout(this);
	}

	public void childRemoved(Object child) {
		if ( !isLoadingFigure(child) ) {
			this.updateCount(totalChildren - 1);
		}
		layout(this);
	}
	
	private boolean isLoadingFigure(Object child) {
		// An entry figure with no extended resource is treated as a loading placeholder.
		if ((child instanceof RecentActivityEntryFigure) && (((RecentActivityEntryFigure) child).getExtendedResource() == null) ) {
			return true;
		}
		return false;
	}
}
