/*
 * Base for a sidebar section whose contents come from a background query and are shown in a GEF
 * viewer. populateView shows a loading message and schedules the subclass's GetChildrenJob, whose
 * result comes back through queryFinished. That method keeps the full list in allResults and, on
 * the display thread, filters it with doShouldDisplayResult, sorts and groups it with the current
 * sorter and grouper, and sets it as the viewer contents. It then rewrites the section title with
 * the counts. A sort or grouping change redoes this from the kept list, and a matching repository
 * event triggers a refresh.
 */
package com.ibm.rdm.ui.explorer.sidebar.result;

import com.ibm.rdm.commenting.ui.Icons;
import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.listener.QueuedBatchResourceEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.sidebar.recent.figures.RecentActivityEntryFigure;
import com.ibm.rdm.ui.figures.GroupFigure;
import com.ibm.rdm.ui.figures.GroupFigureListener;
import com.ibm.rdm.ui.gef.figures.CustomGraphicsSource;
import com.ibm.rdm.ui.search.editparts.ArtifactListEditPart;
import com.ibm.rdm.ui.search.editparts.GroupPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.utils.GroupAndSortMenu;
import com.ibm.rdm.ui.utils.MessageEditPart;
import com.ibm.rdm.ui.widget.SidebarContentComposite;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public abstract class JobSidebarContentComposite<T> extends SidebarContentComposite implements GroupFigureListener, ResourceChangeListener, GroupAndSortMenu.GroupOrSortChangeListener {

	/**
	 * Concrete wrapper that lets the edit part factory recognise the query list and hand it to
	 * ArtifactListEditPart.
	 */
	protected class GenericChildrenResults extends ChildrenResults<T> {
		protected GenericChildrenResults(List<T> children) {
			super(children);
		}
	}

	/**
	 * Subclasses that return true from isGroupAndSortAllowed must override this to return the
	 * support object, since initialize reads the default sorter and grouper from it.
	 */
	protected GroupAndSortSupport doGetGroupAndSortSupport() {
		return null;
	}

	/**
	 * Supplies the choices offered in the group and sort menu, the initial selections, and the
	 * icon and label providers used for group headers.
	 */
	protected interface GroupAndSortSupport {
		public abstract GroupAndSortMenu.Sorter getDefaultSorter();

		public abstract GroupAndSortMenu.Grouper getDefaultGrouper();

		public abstract GroupAndSortMenu.Sorter[] getSorts();

		public abstract GroupAndSortMenu.Grouper[] getGroups();

		public abstract GroupPart.IconProvider getIconProviderForGroup();

		public abstract GroupPart.LabelProvider getLabelProviderForGroup();
	}


	protected GroupPart.IconProvider iconProviderForGroup;
	protected GroupPart.LabelProvider labelProviderForGroup;
	protected GroupAndSortSupport groupAndSortSupport;
	protected GroupAndSortMenu groupAndSortMenu;
	protected ScrollingGraphicalViewer viewer;
	protected Project project;
	protected ToolItem refreshToolItem;
	protected FigureCanvas canvas;
	/**
	 * Last total passed to updateCount, where -1 means the query is still loading.
	 */
	private int totalChildren;
	protected SidebarSection sidebarSection;

	protected ToolItem sortToolItem;
	private ToolItem expandAllToolItem;
	private ToolItem collapseAllToolItem;

	protected GroupAndSortMenu.Sorter sorter;
	protected GroupAndSortMenu.Grouper grouper;
	/**
	 * Unfiltered results of the latest finished query, kept so a sort or grouping change can be
	 * redisplayed without querying again.
	 */
	private GenericChildrenResults allResults;


	/**
	 * @param parent
	 *            the parent control
	 */
	public JobSidebarContentComposite(Composite parent, SidebarSection section) {
		super(parent, section);
		sidebarSection = section;
	}

	@Override
	protected void initialize() {
		project = getSection().findAdapter(Project.class);
		// Registration is paired with the dispose listener below, so the notifier stops calling
		// this composite once its widget is gone.
		ResourceChangeNotifier.getInstance().addListener(this);
		super.initialize();
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				ResourceChangeNotifier.getInstance().removeListener(JobSidebarContentComposite.this);
			}
		});
		// The menu is installed on sortToolItem, so createGroupAndSortItems must already have
		// created that item; fillToolBar does this when the same flag is true.
		if (isGroupAndSortAllowed()) {
			groupAndSortSupport = doGetGroupAndSortSupport();
			sorter = groupAndSortSupport.getDefaultSorter();
			grouper = groupAndSortSupport.getDefaultGrouper();
			groupAndSortMenu = new GroupAndSortMenu(groupAndSortSupport.getSorts(), sorter, groupAndSortSupport.getGroups(), grouper);
			groupAndSortMenu.install(sortToolItem, sideBarToolBar);
			groupAndSortMenu.addChangeListener(this);
			iconProviderForGroup = groupAndSortSupport.getIconProviderForGroup();
			labelProviderForGroup = groupAndSortSupport.getLabelProviderForGroup();
		}
		// Expand and collapse start enabled only if a default grouper was set.
		updateToolItemEnablement();
	}

	public void reloadContents() {
		refresh();
	}

	@Override
	protected void refresh() {
		super.refresh();
	}

	protected void populateView() {
		// The factory turns this string model into a MessageEditPart, so the loading text stays
		// visible until queryFinished replaces it.
		viewer.setContents(ExplorerMessages.Loading_Message);
		GetChildrenJob<T> query = doCreateQuery(); 
		// The job runs in the background after a 100 millisecond delay and delivers its list
		// through queryFinished.
		query.schedule(100L);
		layout(this);
		// Passing -1 switches the section title to its loading text.
		updateCount(-1);
	}

	protected abstract GetChildrenJob<T> doCreateQuery();
	
	@Override
	protected void createContents(Composite contentComposite) {

		viewer = new ScrollingGraphicalViewer();
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewer.createControl(contentComposite).setLayoutData(layoutData);

		configureViewer();

	}

	public void configureViewer() {
		viewer.getControl().setBackground(ColorConstants.listBackground);

		canvas = (FigureCanvas) viewer.getControl();
		canvas.getLightweightSystem().getUpdateManager().setGraphicsSource(new CustomGraphicsSource(canvas));

		// hook up our root edit part
		RootEditPart rootEditPart = createRootEditPart();
		viewer.setRootEditPart(rootEditPart);

		// only one selection at a time is allowed
		SelectionManager selectionManager = createSelectionManager();
		viewer.setSelectionManager(selectionManager);

		canvas.getViewport().setContentsTracksHeight(true);

		// The factory must be in place before any setContents call, because populateView and
		// queryFinished rely on it to build parts.
		EditDomain editDomain = new EditDomain();
		viewer.setEditDomain(editDomain);
		viewer.setEditPartFactory(getEditPartFactory());
		canvas.getViewport().setContentsTracksHeight(true);
		canvas.getViewport().setContentsTracksWidth(true);
	}

	protected RootEditPart createRootEditPart() {
		return new SimpleRootEditPart();
	}

	protected SelectionManager createSelectionManager() {
		return new SingleSelectionManager();
	}

	protected EditPartFactory getEditPartFactory() {
		return new EditPartFactory() {
			public EditPart createEditPart(EditPart context, Object modelElement) {
				// Strings become message parts and the base result wrapper becomes an ungrouped
				// artifact list. Every other model is left to doCreateEditPart.
				if (modelElement instanceof String) {
					MessageEditPart editPart = new MessageEditPart((String)modelElement);
					editPart.setAlignment(1);
					return editPart;
				} else if (modelElement instanceof JobSidebarContentComposite.GenericChildrenResults) {
					return new ArtifactListEditPart((GenericChildrenResults)modelElement, ArtifactControlListEvent.GroupBy.noGroup);
				} else {
					return doCreateEditPart(modelElement);
				}
			}
		};
	}

	protected EditPart doCreateEditPart(Object modelElement) {
		// Fallback for model objects that no branch recognises; subclasses override it to add
		// their own types.
		return new MessageEditPart("Unknown!");
	}


	/**
	 * Builds the toolbar in a fixed order: subclass items first, then sort with expand and
	 * collapse, then filter, and refresh last, with each block after a separator.
	 */
	protected void fillToolBar(ToolBar sideBarToolBar) {
		doAddToolItems(sideBarToolBar);

		if (isGroupAndSortAllowed()) {
			createGroupAndSortItems(sideBarToolBar, true);
		}
		if (isFilterAllowed()) {
			addSeparator(sideBarToolBar);
			createFilterToolItem(sideBarToolBar, null, ExplorerMessages.RecentActivitySidebarContentComposite_1);
		}		
		
		createRefreshToolItem();

	}

	protected void createRefreshToolItem() {
		addSeparator(sideBarToolBar);
		refreshToolItem = createRefreshToolItem(sideBarToolBar, null, ExplorerMessages.UserDashboardHeaderEditPart_2);
	}

	protected void createGroupAndSortItems(ToolBar sideBarToolBar, boolean addExpandCollapseToolItems) {
		createGroupAndSortItems(sideBarToolBar, Icons.SORT, addExpandCollapseToolItems);
	}

	/**
	 * The expand and collapse items are kept in fields so that updateToolItemEnablement can enable
	 * them only while a grouper is active.
	 */
	protected void createGroupAndSortItems(ToolBar sideBarToolBar, ImageDescriptor sortToolItemImage, boolean addExpandCollapseToolItems) {
		addSeparator(this.sideBarToolBar);
		sortToolItem = new ToolItem(sideBarToolBar, SWT.DROP_DOWN);

		sortToolItem.setImage(createImage(sortToolItemImage));
		sortToolItem.setToolTipText(doGetTooltipForSort());

		if (addExpandCollapseToolItems) {

			addSeparator(sideBarToolBar);

			expandAllToolItem = new ToolItem(sideBarToolBar, SWT.PUSH);
			expandAllToolItem.setImage(createImage(com.ibm.rdm.ui.Icons.EXPAND_ALL));
			expandAllToolItem.setToolTipText(ExplorerMessages.RecentActivitySidebarContentComposite_2);
			expandAllToolItem.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					setGroupsExpanded(true);
				}

			});

			collapseAllToolItem = new ToolItem(sideBarToolBar, SWT.PUSH);
			collapseAllToolItem.setImage(createImage(com.ibm.rdm.ui.Icons.COLLAPSE_ALL));
			collapseAllToolItem.setToolTipText(ExplorerMessages.RecentActivitySidebarContentComposite_3);
			collapseAllToolItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}

				public void widgetSelected(SelectionEvent e) {
					setGroupsExpanded(false);
				}

			});
		}
	}

	/**
	 * Walks two levels below the root, the top content part and its children, and toggles the
	 * content of each GroupPart's figure. Groups nested deeper are not reached.
	 */
	@SuppressWarnings("unchecked")
	private void setGroupsExpanded(boolean expand) {
		RootEditPart rootEditPart = viewer.getRootEditPart();

		for (Object object : rootEditPart.getChildren()) {
			for (Object object2 : ((EditPart) object).getChildren()) {
				if (object2 instanceof GroupPart) {
					((GroupFigure) ((AbstractGraphicalEditPart) object2).getFigure()).setGroupContentVisibility(expand);
				}
			}
		}

	}

	protected String doGetTooltipForSort() {
		return null;
	}

	protected void doAddToolItems(ToolBar sideBarToolBar) {
	}

	protected String getCollapsedTitle() {
		return null;
	}

	protected boolean isGroupAndSortAllowed() {
		return false;
	}

	protected boolean isFilterAllowed() {
		return false;
	}

	protected void updateCount(int newChildCount) {
		updateCount(newChildCount, -1);
	}
	
	/**
	 * A total of -1 shows the loading text. If the showing count is known and differs from the
	 * total, the filtered format is used with showing first, so 4 of 10 passes "4" and "10".
	 * Otherwise the total format gets "10". Counts go in as strings so MessageFormat adds no digit
	 * grouping.
	 */
	protected void updateCount(int newTotalChildCount, int newShowingChildCount) {
		totalChildren = newTotalChildCount;
		String text;
		if (-1 == totalChildren)
			text = getSectionNameLoading();
		else {
			if ((-1 != newShowingChildCount) && (newShowingChildCount != totalChildren)) {
				text = MessageFormat.format(getSectionNameWithFilteredCount(), new Object[] { Integer.toString(newShowingChildCount), Integer.toString(totalChildren) }); 
			}
			else
				text = MessageFormat.format(getSectionNameWithTotalCount(), new Object[] { Integer.toString(totalChildren) });
		}
		getSection().setText(text);
	}
	
	/**
	 * Group and child changes alter the figure's size, so the composite is laid out again.
	 */
	public void groupCollapsed() {
		layout(this);
	}

	public void groupExpanded() {
		layout(this);
	}

	public void childAdded(Object obj) {
		layout(this);
	}

	public void childRemoved(Object obj) {
		layout(this);
	}

	/**
	 * A recent-activity figure without an extended resource counts as still loading.
	 */
	private boolean isLoadingFigure(Object obj) {
		if (obj instanceof RecentActivityEntryFigure)
			if (((RecentActivityEntryFigure)obj).getExtendedResource() == null)
				return true;

		return false;
	}

	/**
	 * Called from the query job's thread. The results are stored at once, but filtering, sorting
	 * and the viewer update are posted to the display thread, and they are skipped if the viewer
	 * control is already gone. The title compares the unfiltered size with the filtered size.
	 */
	public void queryFinished(final GenericChildrenResults results) {
		allResults = results;
		if (viewer != null && viewer.getControl() != null && !viewer.getControl().isDisposed()) {
			viewer.getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					GenericChildrenResults processedResults = filterResults(results);
					viewer.setContents(groupAndSortResults(processedResults));
					updateCount(results.getChildren().size(), processedResults.getChildren().size());
				}
			});
		}
		
	}

	/**
	 * Redisplays the kept results with the current filter, sort and grouping without querying
	 * again. Before any query has finished it only updates tool item enablement.
	 */
	protected void refreshContents() {
		if (allResults != null) {
			GenericChildrenResults processedResults = filterResults(allResults);
			viewer.setContents(groupAndSortResults(processedResults)); 
			updateCount(allResults.getChildren().size(), processedResults.getChildren().size());
		}
		updateToolItemEnablement();
	}

	/**
	 * Copies the results that doShouldDisplayResult accepts into a new list, so an empty input
	 * gives an empty wrapper.
	 */
	private GenericChildrenResults filterResults(GenericChildrenResults results) {
		List<T> list = new ArrayList<T>();
		for (T result : results.getChildren()) {
			if (doShouldDisplayResult(result))
				list.add(result);
		}
		return new GenericChildrenResults(list);
	}


	protected boolean doShouldDisplayResult(T result) {
		return true;
	}

	private void updateToolItemEnablement() {
		if (expandAllToolItem != null)
			expandAllToolItem.setEnabled(grouper != null);
		if (collapseAllToolItem != null)
			collapseAllToolItem.setEnabled(grouper != null);
	}

	/**
	 * Sorts the children in place, then lets the grouper regroup the wrapper using the same
	 * sorter. Each step is skipped while its object is null, so with neither set the input comes
	 * back unchanged.
	 */
	protected GenericChildrenResults groupAndSortResults(GenericChildrenResults processedResults) {
		if (sorter != null) 
			sorter.sort(processedResults.getChildren());
		if (grouper != null)
			grouper.group(processedResults, sorter);
		
		return processedResults;
	}

	/**
	 * Background job that runs the subclass query and feeds the resulting list back to the
	 * composite it was created for.
	 */
	public static abstract class GetChildrenJob<T> extends Job {
		private JobSidebarContentComposite<T> composite;
		private JobSidebarContentComposite<T>.GenericChildrenResults results;

		public GetChildrenJob(JobSidebarContentComposite<T> composite, String name) {
			super(name);
			this.composite = composite;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// The inner wrapper class needs an enclosing composite instance, hence the qualified
			// new.
			results = composite.new GenericChildrenResults(doRun(monitor));
			composite.queryFinished(results);
			// Reports OK with an empty message once queryFinished has been called.
			return new Status(Status.OK, RDMUIExplorerPlugin.getPluginId(), "");
		}

		public JobSidebarContentComposite<T>.GenericChildrenResults getResults() {
			return results;
		}
		
		protected abstract List<T> doRun(IProgressMonitor monitor); 
	}


	/**
	 * Batched events are ignored, and canProcessQueuedEvents returns false for this listener.
	 */
	public void repositoryChanged(QueuedBatchResourceEvent event) {
	}

	/**
	 * Refreshes only when the event's content type equals the MIME type from
	 * getContentTypeForRefresh, so the default null never refreshes. The refresh is posted to the
	 * viewer's display thread.
	 */
	public void repositoryChanged(ResourceEvent event) {
		MimeType types = getContentTypeForRefresh();
		if (types != null) {
			if (types.getMimeType().equals(event.contentType)) {
				Display display = viewer.getControl().getDisplay();
				if (display != null) {
					display.asyncExec(new Runnable() {
						public void run() {
							refresh();
						}
					});
				}
			}
		}		
	}

	protected MimeType getContentTypeForRefresh() {
		return null;
	}

	public boolean canProcessQueuedEvents() {
		return false;
	}



	/**
	 * Keeps at most one edit part selected.
	 */
	protected static class SingleSelectionManager extends SelectionManager {
		public SingleSelectionManager() {
			super();
		}

		@Override
		public void appendSelection(EditPart editpart) {
			// Clearing first makes appending replace the selection rather than extend it.
			deselectAll();
			super.appendSelection(editpart);
		}

		@Override
		public void setSelection(ISelection newSelection) {
			// Non-structured selections are ignored, and a selection with several elements is cut
			// down to its first element.
			if (!(newSelection instanceof IStructuredSelection))
				return;
			IStructuredSelection sSelection = (IStructuredSelection) newSelection;
			if (sSelection.size() > 1) {
				sSelection = new StructuredSelection(sSelection.getFirstElement());
			}
			super.setSelection(sSelection);
		}
	}


	protected abstract String getSectionNameLoading();
	protected abstract String getSectionNameWithTotalCount();
	protected abstract String getSectionNameWithFilteredCount();




	/**
	 * Called by the group and sort menu. The new choices are applied to the kept results, and
	 * expand and collapse follow whether a grouper is now set.
	 */
	public void groupOrSortChanged(GroupAndSortMenu.Sorter newSort, GroupAndSortMenu.Grouper newGroup) {
		sorter = newSort;
		grouper = newGroup;
		refreshContents();
	}

}
