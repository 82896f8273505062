package com.ibm.rdm.ui.explorer.dashboard.common;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil.CalmFilter;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.ex.ExtendedTag;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.dialogs.ArtifactsListAttributesEditDialog;
import com.ibm.rdm.ui.explorer.dialogs.ArtifactsThumbnailsAttributesEditDialog;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;
import com.ibm.rdm.ui.explorer.model.DashboardFilter.DashboardFilterTypes;
import com.ibm.rdm.ui.explorer.model.SavedFilter;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionChangeListener;
import com.ibm.rdm.ui.search.composites.HighlightEntriesJob;
import com.ibm.rdm.ui.search.editparts.EntryDetailsPart;
import com.ibm.rdm.ui.search.editparts.EntryPart;
import com.ibm.rdm.ui.search.editparts.EntryThumbnailPart;
import com.ibm.rdm.ui.search.editparts.ResultsChildProvider;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.DisplayMode;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.HighlightMode;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.SortBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.Type;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;
import com.ibm.rdm.ui.search.utils.DashboardColumnList;
import com.ibm.rdm.ui.utils.EditorUtil;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings( {"restriction"})
abstract public class AbstractArtifactsPage implements
		ISelectionChangedListener, IArtifactListControlFigureListener,
		DisposeListener {

	List<FolderTag> selectFolders = new ArrayList<FolderTag>();
	protected List<Tag> selectTags = new ArrayList<Tag>();
	private Composite composite;
	protected List<FilterByAttribute> attributeFilters;
	protected boolean initialized;
	protected Composite artifactsComposite;
	protected boolean needRefreshOnInitialize = true;

	protected ResourceManager resourceManager;

	private int numArtifactsShown;

	protected FilterTagViewer tagViewer;

	protected GraphicalViewer artifactsViewer;

	protected FolderTreeViewer folderViewer;

	/**
	 * Saved filters
	 */
	protected FilterSavedFilterViewer savedFilterViewer;
	protected FilterDashboardFilterViewer dashboardFilterViewer;
	/**
	 * Columns and their properties for the dashboard list view.
	 */
	protected DashboardColumnList dashboardListColumns = new DashboardColumnList();

	/**
	 * Columns and their properties for the dashboard thumbnails view.
	 */
	protected DashboardColumnList dashboardThumnailsColumns = new DashboardColumnList();

	/**
	 * Cached tree selection.
	 */
	protected TreeItem[] cachedSelection = new TreeItem[0];

	protected SortBy sortBy = SortBy.name;

	protected GroupBy groupBy = GroupBy.noGroup;

	protected DisplayMode currentDisplayMode = DisplayMode.table;

	/**
	 * Cache of the saved filter for re-use.
	 */
	protected Map<String, SavedFilter> savedFilterCache = new HashMap<String, SavedFilter>();

	/**
	 * Cache of the folder tag for re-use.
	 */
	public Map<String, FolderTag> folderCache = new HashMap<String, FolderTag>();

	/**
	 * Cache of the tag for re-use.
	 */
	public Map<String, Tag> tagCache = new HashMap<String, Tag>();

	protected Map<CalmFilter, List<ClientLink>> filteredLinks = new HashMap<CalmFilter, List<ClientLink>>();


	protected interface IHighlightEntryConditionManager
	{
		HighlightEntriesJob.IHighlightEntryCondition getCondition();
		void setCondition(HighlightEntriesJob.IHighlightEntryCondition condition);
		HighlightEntriesJob.IHighlightEntryCondition createCondition();
	}
	private Map<HighlightMode, IHighlightEntryConditionManager> highlightManagers;
	private HighlightEntriesJob highlightEntriesJob = new HighlightEntriesJob();

	public void restoreState(SavedFilter savedFilter) {

		// Get flag
		enableRestoreMode();

		// Placeholder resource URI for reading the saved folders and tags
		URI dummyResource = getRandomResourceURI();
		// The URI only serves as a context for reading the folders and tags stored in the saved
		// filter; the restored lists replace the current selection outright.
		selectFolders = savedFilter.getFilterFolders(dummyResource);
		selectTags = savedFilter.getFilterTags(dummyResource);

		// Clear the tag selection when the saved filter has no tags
		if (selectTags.size() == 0) {
			tagViewer.clearSelection();
		}

		// Clear the attribute filters, then restore them from the saved filter
		for (FilterByAttribute attr : attributeFilters) {
			// Each attribute filter is cleared first so that values not present in the saved
			// filter do not survive the restore; the false argument is passed on to removeFilter
			// unchanged.
			attr.removeFilter(false);
			attr.restoreState(savedFilter);
		}

		sortBy = savedFilter.getSortBy();
		getArtifactListControlsFigure().setSortBy(sortBy);

		groupBy = savedFilter.getGroupBy();
		getArtifactListControlsFigure().setGroupBy(groupBy);

		currentDisplayMode = savedFilter.getDisplayMode();
		getArtifactListControlsFigure().setDisplayMode(currentDisplayMode);

		// A saved filter with null or empty columns still applies the current display mode's
		// columns with null, so the page falls back to whatever applyColumnPropertiesChanges does
		// for a missing list. Only the column list of the restored display mode is replaced; the
		// other mode keeps its current columns.
		if (savedFilter.getDashboardColumns() != null
				&& savedFilter.getDashboardColumns().size() > 0) {
			if (currentDisplayMode == DisplayMode.table) {
				dashboardListColumns = savedFilter.getDashboardColumns();
				applyColumnPropertiesChangesToDashboardList(dashboardListColumns);
			} else {
				dashboardThumnailsColumns = savedFilter.getDashboardColumns();
				applyColumnPropertiesChangesToDashboardThumbnails(dashboardThumnailsColumns);
			}
		} else {
			if (currentDisplayMode == DisplayMode.table) {
				applyColumnPropertiesChangesToDashboardList(null);
			} else {
				applyColumnPropertiesChangesToDashboardThumbnails(null);
			}
		}
		// The local viewer shadows the field; the cast assumes the folder viewer's contents are
		// always a FilterByFolderPart.
		FolderTreeViewer folderViewer = getFolderViewer();
		if (folderViewer != null) {
			FilterByFolderPart filterFolderPart = (FilterByFolderPart) folderViewer
					.getContents();
			filterFolderPart.setSelectedFolders(selectFolders);
			filterFolderPart.refresh();
		}
		// Filter sections are refreshed before the full refresh so that the reloaded artifacts use
		// the restored folders, tags and attributes.
		refreshFilterSections();
		refresh();
		disableRestoreMode();
	}

	public void handleEvent(ArtifactControlListEvent e) {
		// The viewer model may be raw Results or a ResultsChildProvider wrapping them; getResults
		// returns null for anything else, and then sorting or grouping cannot rebuild the
		// contents.
		Object model = artifactsViewer.getContents().getModel();
		if (Type.sort == e.type) {
			sortBy = (SortBy) e.args[0];
			Results results = getResults(model);
			if (results != null) {
				updateArtifactsViewerContents(groupAndSortResults(results));
				createAndScheduleHighlightEntriesJob();
			}
			resetSavedFiltersSelection();

		} else if (Type.group == e.type) {
			// Changing the grouping first makes both the type and last-modified-by columns visible
			// again, so a column hidden by an earlier grouping comes back before the factory
			// column properties are updated.
			groupBy = (GroupBy) e.args[0];
			updateColumnVisibility();
			updateFactoryColumnProperties();
			Results results = getResults(model);
			if (results != null) {
				updateArtifactsViewerContents(groupAndSortResults(results));
				createAndScheduleHighlightEntriesJob();
			}
			else {
				// With no results to regroup, only the header is updated, so the column headers
				// still follow the new grouping.
				updateHeaderContents();
			}
			resetSavedFiltersSelection();
		} else if (Type.groupAndSort == e.type) {
			// Unlike a plain group event, the combined group-and-sort event does not call
			// updateColumnVisibility.
			groupBy = (GroupBy) e.args[0];
			updateFactoryColumnProperties();
			sortBy = (SortBy) e.args[1];
			Results results = getResults(model);
			if (results != null) {
				updateArtifactsViewerContents(groupAndSortResults(results));
				createAndScheduleHighlightEntriesJob();
			}
			else {
				updateHeaderContents();
			}
			resetSavedFiltersSelection();
		} else if (Type.displayMode == e.type) {
			currentDisplayMode = (DisplayMode) e.args[0];
			// The edit part factory must be switched before the contents are reset, so the same
			// model is rebuilt as table rows or thumbnails for the new mode.
			updateArtifactsViewerEditPartFactory();
			updateArtifactsViewerContents(model);
			createAndScheduleHighlightEntriesJob();
			
			resetSavedFiltersSelection();

		} else if (Type.highlight == e.type) {
			// The args carry the highlight mode first and a Boolean on or off flag second. Any
			// existing condition for the mode is always removed before a new one is created, so
			// turning a mode on twice never stacks two conditions. The job is rescheduled in both
			// cases so that highlighting is recomputed after a condition is removed.
			IHighlightEntryConditionManager condManager = highlightManagers.get(e.args[0]);
			
			// sanity
			if (condManager != null)
			{
				HighlightEntriesJob.IHighlightEntryCondition cond = condManager.getCondition();
				if (cond != null)
				{
					highlightEntriesJob.removeHighLightCondition(cond);
					condManager.setCondition(null);
				}
				// Unboxing fails with an exception if the second argument is null.
				if ((Boolean)e.args[1]) {
					cond = condManager.createCondition();
					highlightEntriesJob.addHighlightCondition(cond);
				}
				highlightEntriesJob.schedule(artifactsViewer.getRootEditPart());
			}
		} else if (Type.customize == e.type) {
			runCustomizationDialog();
		} else if (Type.reporting == e.type) {
			runReporting();
		}
	}

	protected void runReporting() {

	}

	private Results getResults(Object model) {
		if (model instanceof Results) {
			return (Results) model;
		}
		if (model instanceof ResultsChildProvider) {
			return ((ResultsChildProvider) model).getResults();
		}

		return null;
	}

	private void createAndScheduleHighlightEntriesJob() {
		highlightEntriesJob.schedule(artifactsViewer.getRootEditPart());
	}

	protected String getSortByKey() {
		return "artifactTabSortBy";
	}

	protected String getGroupByKey() {
		return "artifactTabGroupBy";
	}

	protected String getDisplayModeKey() {
		return "artifactTabDisplayMode";
	}

	// The page initializes on first focus, and the shown artifact count is announced again on
	// every focus.
	public void setFocus() {
		initialize();
		composite.setFocus();
		artifactCountChanged(numArtifactsShown);
	}

	protected EditPart createEntryPart(Entry model,
			Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
			GroupBy groupBy,Map<CalmFilter, List<ClientLink>> filteredLinks) {
		EntryPart part =  new EntryPart(model, folderCache, tagCache, groupBy,filteredLinks);
		part.setAttributeGroupsHelper(primGetAttributeGroupsHelper());
		return part;
	}

	protected EditPart createEntryDetailsPart(Entry model,
			Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
			GroupBy groupBy,Map<CalmFilter, List<ClientLink>> filteredLinks) {
		EntryDetailsPart part =  primCreateEntryDetailsPart(model, folderCache, tagCache, groupBy,filteredLinks);
		part.setAttributeGroupsHelper(primGetAttributeGroupsHelper());
		return part;
	}

	protected abstract EntryDetailsPart primCreateEntryDetailsPart(Entry model,
			Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
			GroupBy groupBy,Map<CalmFilter, List<ClientLink>> filteredLinks);
	
	protected EditPart createEntryThumbnailsPart(Entry model,
			GroupBy groupBy) {
		
		return new EntryThumbnailPart(model, groupBy);
	}

	// This runs only once, on the first call. The viewport preferred size is set to the canvas's
	// current bounds before the first layout. The initial refresh can be suppressed by clearing
	// needRefreshOnInitialize.
	public void initialize() {
		if (!this.initialized) {
			this.initialized = true;
			if (artifactsViewer != null) {
				FigureCanvas c = (FigureCanvas) artifactsViewer.getControl();
				Rectangle r = c.getBounds();

				 c.getViewport().setPreferredSize(
						 new Dimension(r.width, r.height));
				 c.layout(true);
			}
			if (needRefreshOnInitialize) {
				refresh();
			}
		}
	}

	protected abstract void addContextSensitiveHelp(Control c);

	protected boolean applyDefaultFilter(ArtifactsPageFilterCriteria criteria) {
		return false;
	}

	protected Font getBoldFont() {
		return EditorUtil.createFont(composite.getFont(), resourceManager,
				SWT.NORMAL, SWT.BOLD);
	}

	public List<FolderTag> primGetSelectedFolders() {
		return selectFolders;
	}

	public TreeItem[] getCachedSelection() {
		return cachedSelection;
	}

	public void setCachedSelection(TreeItem[] selection) {
		this.cachedSelection = selection;
	}

	public FolderTreeViewer getFolderViewer() {
		return this.folderViewer;
	}

	public DashboardFilterViewer getDashboardFilterViewer() {
		return dashboardFilterViewer;
	}

	protected abstract Map<String, List<FolderTag>> primInitializeFolderTreeMap(
			Map<String, FolderTag> folders);

	protected abstract Map<String, ExtendedTag> primInitializePublicTagMap(
			Map<String, ExtendedTag> tags);

	protected abstract void primInitializePrivateTagMap(Map<String, Tag> tags);

	public abstract Project getProject();

	public abstract User[] getUsers();

	public abstract void addProjectSectionChangeListener(
			IProjectSectionChangeListener listener);

	public abstract void removeProjectSectionChangeListener(
			IProjectSectionChangeListener listener);

	/**
	 * @param filterName
	 * @return true if that saved filter is already defined
	 */
	public boolean savedFilterAlreadyDefined(String filterName) {
		// A cached entry with a null value counts as undefined.
		if (savedFilterCache.get(filterName) != null)
			return true;
		return false;
	}

	public void clearFilter(DashboardFilter filter) {
		resetSavedFiltersSelection();
		if (DashboardFilterTypes.Folder == filter.getDashboardFilterType()) {
			// Special handling for root node
			if ("root".equals(filter.getDashboardFilterValue())) {
				List<?> selectedParts = folderViewer.getSelectedEditParts();
				if (selectedParts != null) {
					for (Object selectedPart : selectedParts) {
						if (selectedPart instanceof FilterByFolderRootPart) {		
							folderViewer.deselect((EditPart) selectedPart);		
							break;
						}
					}
				}
				else {
					folderViewer.deselectAll();
				}
				
				folderViewer.fireSelectionChanged();
				return;
			}

			FilterByFolderPart filterByFolderPart = (FilterByFolderPart) folderViewer
					.getContents();
			List<FilterFolderAbstractPart> allChildren = filterByFolderPart
					.getAllChildren();

			// Folders and tags are matched by their URL string against the filter id; only the
			// first match is deselected, and an item without a URL never matches. If nothing
			// matches, no selection change is fired.
			for (FilterFolderAbstractPart child : allChildren) {
				if (child.getModel() instanceof FolderTag) {
					FolderTag folderTag = (FolderTag) child.getModel();

					URL url = folderTag.getURL();
					if (url != null && url.toString().equals(filter.getId())) {
						folderViewer.deselect(child);
						folderViewer.fireSelectionChanged();
						return;
					}
				}
			}
		} else if (DashboardFilterTypes.Tag == filter.getDashboardFilterType()) {
			FilterByTagContainerPart containerTagPart = (FilterByTagContainerPart) tagViewer
					.getContents();
			List<EditPart> children = containerTagPart.getChildren();
			for (Object tC : children) {
				if (tC instanceof FilterByTagPart) {
					List<EditPart> tagsCs = ((FilterByTagPart) tC)
							.getChildren();
					for (Object tagGC : tagsCs) {
						if (tagGC instanceof FilterTagPart) {
							FilterTagPart filterTagPart = (FilterTagPart) tagGC;
							Tag tag = filterTagPart.getModel();

							if (tag.getURL() != null
									&& tag.getURL().toString().equals(
											filter.getId())) {
								tagViewer.deselect(filterTagPart);
								tagViewer.fireSelectionChanged();
								return;
							}
						}
					}
				}
			}
		} else {
			// Filters that are neither folder nor tag filters go to every attribute filter, and
			// each one decides whether the filter is its own.
			for (FilterByAttribute attrFilter : attributeFilters) {
				attrFilter.clearFilter(filter);
			}
		}
	}

	public abstract SavedFilter.SavedFilterType getSavedFiltersType();

	// Set while a saved filter is being restored, so that resetSavedFiltersSelection does not clear the selection
	private boolean restoringMode = false;
	
	// Restore mode stays on from here until disableRestoreMode at the end of restoreState, so
	// every resetSavedFiltersSelection triggered by the restore steps returns early and the
	// restored saved filter stays selected in the dropdown. If a step throws before the end, the
	// flag is never cleared and later user changes will no longer clear the saved filter
	// selection.
	protected synchronized void enableRestoreMode()
	{
		restoringMode = true;
	}
	
	protected synchronized void disableRestoreMode()
	{
		restoringMode = false;
	}
	
	protected synchronized boolean isRestoring()
	{
		return restoringMode;
	}
	
	/**
	 * Clears the selection of Saved Filters from the dropdown list menu.
	 */
	public void resetSavedFiltersSelection() {
		// nothing to clear while a saved filter is being restored
		if (isRestoring())
			return;
		if (savedFilterViewer != null) {
			savedFilterViewer.clearSelection();
		}
	}

	// Only the type and last-modified-by groupings map to a column; any other grouping yields
	// null.
	private ColumnIdentifier getSkipColumnIdentifier(GroupBy groupBy) {
		switch (groupBy) {
		case type:
			return new ColumnIdentifier(SortBy.type.getFieldName(),
					AttributeType.STRING);
		case lastModifiedBy:
			return new ColumnIdentifier(
					SortBy.lastModifiedBy.getFieldName(),
					AttributeType.STRING);
		}
		return null;
	}

	private void updateColumnVisibility() {
		// Show the column that is not grouped by
		{
			DashboardColumn dashboardColumn = null;

			switch (groupBy) {
			case type:
				dashboardColumn = dashboardListColumns
						.getColumn(getSkipColumnIdentifier(GroupBy.lastModifiedBy));
				if (dashboardColumn != null)
					dashboardColumn.setVisible(true);
				break;
			case lastModifiedBy:
				dashboardColumn = dashboardListColumns
						.getColumn(getSkipColumnIdentifier(GroupBy.type));
				if (dashboardColumn != null)
					dashboardColumn.setVisible(true);
				break;
			default:
				dashboardColumn = dashboardListColumns
						.getColumn(getSkipColumnIdentifier(GroupBy.lastModifiedBy));
				if (dashboardColumn != null)
					dashboardColumn.setVisible(true);
				dashboardColumn = dashboardListColumns
						.getColumn(getSkipColumnIdentifier(GroupBy.type));
				if (dashboardColumn != null)
					dashboardColumn.setVisible(true);
				break;

			}
		}
	}
	public void runCustomizationDialog() {

		
		// wait for the metadata to load before bringing up the columns dialog
		boolean cancelled = false;
		// When metadata is still loading, a cancellable progress dialog polls every 250 ms until
		// loading ends. Cancelling skips the columns dialog. A failure inside the runnable is
		// swallowed, and the dialog still opens.
		if (isLoadingMetaData()) {
			ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getShell());
			
			try {
				progressMonitorDialog.run(true, true,
						new IRunnableWithProgress() {

							@Override
							public void run(IProgressMonitor monitor)
									throws InvocationTargetException,
									InterruptedException {
								// A total of -1 is the unknown amount of work, which gives an
								// indeterminate progress bar.
								monitor.beginTask(RDMUIMessages.Loading, -1);
								while (isLoadingMetaData()) {
									if (monitor.isCanceled())
										throw new InterruptedException();
									Thread.sleep(250);
								}
							}

						});
			} catch (InvocationTargetException e1) {
			} catch (InterruptedException e1) {
				cancelled = true;
			}
		}
		if (!cancelled) {
			
		if (currentDisplayMode == DisplayMode.table) {
			// The wait cursor covers only the construction of the dialog and is reset before the
			// dialog opens.
			artifactsComposite.getParent().setCursor(Cursors.WAIT);
			ArtifactsListAttributesEditDialog dlg = new ArtifactsListAttributesEditDialog(
					Display.getDefault().getActiveShell(), this,
					ExplorerMessages.AbstractArtifactsPage_6,
					getDashboardListColumns());
			artifactsComposite.getParent().setCursor(Cursors.ARROW);
			
			// Column changes are applied only when the user confirms with OK and the dialog
			// reports a change.
			if (dlg.open() == Window.OK && dlg.arePropertiesUpdated()) {
				applyColumnPropertiesChangesToDashboardList(dlg
						.getModifiedColumnList());
				refreshArtifactsListVisual();
			}
		} else {
			artifactsComposite.getParent().setCursor(Cursors.WAIT);
			ArtifactsThumbnailsAttributesEditDialog dlg = new ArtifactsThumbnailsAttributesEditDialog(
					Display.getDefault().getActiveShell(), this,
					ExplorerMessages.AbstractArtifactsPage_6,
					getDashboardThumbnailsColumns());
			artifactsComposite.getParent().setCursor(Cursors.ARROW);
			if (dlg.open() == Window.OK && dlg.arePropertiesUpdated()) {
				applyColumnPropertiesChangesToDashboardThumbnails(dlg
						.getModifiedColumnList());
				refreshArtifactsListVisual();
			}

		}
	}
	}



}
