package com.ibm.rdm.ui.explorer.dashboard.common;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.CalmUtil;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.ui.dnd.TagResourceDropTargetListener;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.actions.EditAttributesAction;
import com.ibm.rdm.ui.explorer.actions.ToggleColumnVisibilityAction;
import com.ibm.rdm.ui.explorer.editparts.DashboardFilterListContainerPart;
import com.ibm.rdm.ui.explorer.editparts.SavedFilterListContainerPart;
import com.ibm.rdm.ui.gef.editor.CustomGraphicalKeyHandler;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.TagResourceArrayDropTargetListener;
import com.ibm.rdm.ui.search.actions.ArtifactListActionUtil;
import com.ibm.rdm.ui.search.editparts.ResultsChildProvider;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;
import com.ibm.rdm.ui.search.utils.DashboardColumnList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.FormColors;

@SuppressWarnings({ "unchecked", "restriction" })
public abstract class AbstractArtifactsPage  implements ISelectionChangedListener, IArtifactListControlFigureListener, DisposeListener {
	public static Color CLR_BG = ColorConstants.white;

	protected void addCalmColumns() {
		/* Add the implemented by and validated by columns */
		ColumnIdentifier implementedByColumnId = new ColumnIdentifier(
				CalmMessages.Implemented_By, AttributeType.STRING);
		ColumnIdentifier validatedByColumnId = new ColumnIdentifier(
				CalmMessages.Validated_By, AttributeType.STRING);
		// Order slot for the first link column. The Validated By column goes right after
		// Implemented By when that column exists, otherwise it also takes slot 1.
		int insertIndex = 1;
		DashboardColumn implementedColumn = dashboardListColumns
				.getColumn(implementedByColumnId);
		// The Implemented By column is added only while the project has links of that type. A
		// saved column list without such links loses the column instead.
		if (CalmUtil.getInstance().hasLinksForType(getProject(),
				OSLCLinkType.ImplementedBy)) {
			if (implementedColumn == null) {
				implementedColumn = new DashboardColumn(implementedByColumnId,
						CalmMessages.Implemented_By);
				implementedColumn
						.setCalmType(OSLCLinkType.ImplementedBy.toString());
				implementedColumn.setWidth(250);
				implementedColumn.setOrderNo(insertIndex);
				dashboardListColumns.addColumn(implementedColumn, false);
				// move the new column until it sits at the insert index
				while (implementedColumn.getOrderNo() != insertIndex) {
					if (implementedColumn.getOrderNo() > insertIndex)
						dashboardListColumns
								.moveToBeginning(implementedColumn
										.getOrderNo());
					else
						dashboardListColumns.moveToEnd(implementedColumn
								.getOrderNo());
				}
			}
			// An existing Implemented By column keeps its place, and Validated By follows it. For
			// example, Implemented By at order 3 puts Validated By at 4.
			insertIndex = implementedColumn.getOrderNo() + 1;
		} else if (implementedColumn != null) {
			// The column is removed straight from the list, so the list properties are applied
			// again and the visual refreshed to drop it from the display.
			dashboardListColumns.getColumns().remove(implementedColumn);
			applyColumnPropertiesChangesToDashboardList(dashboardListColumns);
			refreshArtifactsListVisual();
		}

		DashboardColumn validatedColumn = dashboardListColumns
				.getColumn(validatedByColumnId);
		if (CalmUtil.getInstance().hasLinksForType(getProject(),
				OSLCLinkType.ValidatedBy)) {
			if (validatedColumn == null) {
				validatedColumn = new DashboardColumn(validatedByColumnId,
						CalmMessages.Validated_By);
				validatedColumn
						.setCalmType(OSLCLinkType.ValidatedBy.toString());
				validatedColumn.setWidth(250);
				dashboardListColumns.addColumn(validatedColumn, false);
				// Same positioning as for Implemented By. No order number is set before adding, so
				// the loop alone brings the column to insertIndex.
				while (validatedColumn.getOrderNo() != insertIndex) {
					if (validatedColumn.getOrderNo() > insertIndex)
						dashboardListColumns.moveToBeginning(validatedColumn
								.getOrderNo());
					else
						dashboardListColumns.moveToEnd(validatedColumn
								.getOrderNo());
				}
			}
		} else if (validatedColumn != null) {
			dashboardListColumns.getColumns().remove(validatedColumn);
			applyColumnPropertiesChangesToDashboardList(dashboardListColumns);
			refreshArtifactsListVisual();
		}
	}

	protected abstract DashboardColumnList getProjectAttributeColumns();

	/**
	 * Return an array containing the names of the project attribute groups
	 * for this dashboard page/dialog
	 * @return an array of the group names
	 */
	public abstract String[] getProjectAttributeGroupNames();

	protected abstract void primInitializeArtifactsViewerContents();

	/*
	 * Status message shown while executing
	 */
	private String statusMessage = getStatusMessage();

	private LoadArtifactsListJob loadArtifactsListJob;

	public static final Color FILTER_BACKGROUND;

	protected GraphicalViewer createViewer;      // create a new artifact
	protected GraphicalViewer artifactListControlsViewer; // controls above the artifact list (sort, group, display mode)
	protected FilterTagViewer tagViewer;		// viewer for "filter by tags" panel

	protected GraphicalViewer artifactsViewer;   // viewer for artifacts list
	protected FolderTreeViewer folderViewer;			// viewer for "filter by folder" panel
	protected FilterSavedFilterViewer savedFilterViewer;
	protected FilterDashboardFilterViewer dashboardFilterViewer;

	protected DashboardColumnList dashboardListColumns = new DashboardColumnList();
	// defaults for the artifact list controls
	protected ArtifactControlListEvent.SortBy sortBy = ArtifactControlListEvent.SortBy.name;
	protected ArtifactControlListEvent.GroupBy groupBy = ArtifactControlListEvent.GroupBy.noGroup;
	protected ArtifactControlListEvent.DisplayMode currentDisplayMode = ArtifactControlListEvent.DisplayMode.table;

	private KeyHandler artifactsHandler;

	protected List<FilterByAttribute> attributeFilters;

	private ActionRegistry actionRegistry;

	protected void initializeTagViewer() {
		tagViewer.getControl().setBackground(CLR_BG);
		tagViewer.setProperty(IWorkbenchPart.class.toString(), this);
		tagViewer.addSelectionChangedListener(this);
		FilterByTagContainerPart part = new FilterByTagContainerPart();
		tagViewer.setContents(part);
		tagViewer.addDropTargetListener(new TagResourceDropTargetListener(tagViewer));
		tagViewer.addDropTargetListener(new TagResourceArrayDropTargetListener(tagViewer));
	}

	protected void initializeSavedFilterViewer() {
		savedFilterViewer.getControl().setBackground(CLR_BG);
		savedFilterViewer.setProperty(IWorkbenchPart.class.toString(), this);
		savedFilterViewer.addSelectionChangedListener(this);
		SavedFilterListContainerPart part = new SavedFilterListContainerPart();
		savedFilterViewer.setContents(part);

	}

	protected void initializeDashboardFilterViewer() {
		dashboardFilterViewer.getControl().setBackground(FILTER_BACKGROUND);
		dashboardFilterViewer.setProperty(IWorkbenchPart.class.toString(), this);
		dashboardFilterViewer.addSelectionChangedListener(this);
		DashboardFilterListContainerPart part = new DashboardFilterListContainerPart();
		dashboardFilterViewer.setContents(part);
	}

	protected abstract EditDomain primCreateEditDomain();

	protected void initializeCreateViewer(FormColors formColors) {
		SimpleRootEditPart rootPart = new SimpleRootEditPart();
		createViewer.setRootEditPart(rootPart);
		rootPart.setViewer(createViewer);
		createViewer.setContents(createCreatePart(rootPart, resourceManager, formColors));

		EditDomain domain = primCreateEditDomain();
		createViewer.setEditDomain(domain);
	}

	protected abstract EditPart createCreatePart(SimpleRootEditPart rootPart, ResourceManager resourceManager, FormColors formColors);

	protected void initializeArtifactListControlsViewer() {
		SimpleRootEditPart rootPart = new SimpleRootEditPart();
		artifactListControlsViewer.setRootEditPart(rootPart);
		rootPart.setViewer(artifactListControlsViewer);
		artifactListControlsViewer.setContents(createArtifactListControlsPart(rootPart, this, sortBy, groupBy, currentDisplayMode, resourceManager));

		EditDomain domain = primCreateEditDomain();
		artifactListControlsViewer.setEditDomain(domain);
	}

	protected abstract EditPart createArtifactListControlsPart(SimpleRootEditPart rootPart, AbstractArtifactsPage page, ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy, ArtifactControlListEvent.DisplayMode currentDisplayMode, ResourceManager resourceManager);

	protected void initializeFolderViewer() {
		primInitializeFolderViewer();

		FilterByFolderPart part = primCreateFilterByFolderPart();
		folderViewer.setContents(part);
		folderViewer.addSelectionChangedListener(this);
		// The folder viewer gets its own fresh EditDomain rather than the one from
		// primCreateEditDomain.
		EditDomain editDomain = new EditDomain();
		editDomain.addViewer(folderViewer);
	}

	protected abstract FilterByFolderPart primCreateFilterByFolderPart();

	protected void primInitializeFolderViewer() {
	}

	protected abstract IWorkbenchPart primGetWorkbenchPart();

	public void reloadArtifactsList() {
		ArrayList<FilterFolderPart> selectedFolders = getSelectedFolders();
		ArrayList<FilterTagPart> selectedTags = getSelectedTags();

		// A load still running for the previous selection is cancelled so its results do not
		// follow the new ones.
		if (loadArtifactsListJob != null) {
			loadArtifactsListJob.cancel();
		}

		ArtifactsPageFilterCriteria filterCriteria = null;
		boolean filterApplied = false;
		// Null, not an empty list, is how getSelectedFolders and getSelectedTags report "no
		// filter". Both null means an unfiltered criteria that subclasses may adjust.
		if (selectedFolders == null && selectedTags == null) {
			filterCriteria = new ArtifactsPageFilterCriteria();
			primHandleNoSelectedFoldersOrTags(filterCriteria);
		}
		else if (selectedFolders == null) {
			filterApplied = true;
			// need to show all artifacts tagged with the selected tags
			filterCriteria = getAllTaggedArtifactsFor(selectedTags);
		}
		else if (selectedTags == null) {
			filterApplied = true;
			// need to show all artifacts in the selected folders
			filterCriteria = getAllFolderArtifactsFor(selectedFolders);
		}
		else {
			filterApplied = true;
			filterCriteria = getAllTaggedFolderArtifactsFor(selectedFolders, selectedTags);
		}

		// Handle default filter
		filterApplied = applyDefaultFilter(filterCriteria) || filterApplied;
		// Handle attribute filter
		for (FilterByAttribute filter : attributeFilters) {
			// Each attribute filter is applied in turn, and its call stays on the left for the
			// same reason. Any one filter that reports it applied marks the whole criteria as
			// filtered.
			filterApplied = filter.applyFilter(filterCriteria) || filterApplied;
		}

		if (rootProjectSelected()) {
			filterApplied = primHandleRootProjectIsSelected(filterCriteria) || filterApplied;
		}

		//
		// If the page was configured with a default project, then only allow artifacts
		// from that project to show up in the list
		//
		Project extProps = getProject();
		if (extProps != null) {
			// A configured project replaces whatever project list the filters above set, so the
			// list holds only that one project.
			filterCriteria.projects = Arrays.asList(new com.ibm.rdm.repository.client.Project[] {ProjectUtil.getInstance().getProject(extProps)});
		}

		// when a filter is required but none is applied, show a message instead of loading the list
		clearMessage();
		// On pages that require a filter, nothing is loaded until one applies. The count is
		// reported as 0 and the prompt message becomes the status instead of a job being
		// scheduled.
		if (filterRequired() && !filterApplied) {
			statusMessage = ExplorerMessages.ProjectEditor_25;
			artifactCountChanged(0);
		}
		else {
			statusMessage = getStatusMessage();
			loadArtifactsListJob = new LoadArtifactsListJob(filterCriteria);
			loadArtifactsListJob.schedule();
		}

		// This runs whether or not a job was scheduled, so the viewer and filter panels reflect
		// the new selection at once.
		primInitializeArtifactsViewerContents();
		refreshFilterSections();
		refreshAppliedFilters();
	}

	public void refreshArtifactsListVisual() {
		Results results = getResults(artifactsViewer.getContents().getModel());
		if (results != null) {
			updateArtifactsViewerContents(groupAndSortResults(results));
		}
		else {
			updateHeaderContents();
		}
	}

	protected void primHandleNoSelectedFoldersOrTags(ArtifactsPageFilterCriteria filterCriteria) {
		// Nothing to do
	}

	protected boolean primHandleRootProjectIsSelected(ArtifactsPageFilterCriteria filterCriteria) {
		return false;
	}

	protected abstract boolean filterRequired();
	
	private int numArtifactsShown;    // count of artifacts shown in the artifact list

	private void artifactCountChanged(int numArtifactsShown) {
		this.numArtifactsShown = numArtifactsShown;
		primArtifactCountChanged(numArtifactsShown);
	}
	
	protected abstract void primArtifactCountChanged(int count);

	public void selectionChanged(SelectionChangedEvent event) {
		// A folder selection moves focus back to the folder contents before reloading. Artifact
		// selections only update the actions that depend on the selection.
		if (event.getSource() == folderViewer) {
			folderViewer.setFocus(folderViewer.getContents());
			reloadArtifactsList();
		}
		else if (event.getSource() == artifactsViewer) {
			updateActions(selectionActions);
		}
		// see if the saved filter should be highlighted again
		else if (event.getSource() == tagViewer) {
			// A tag change may no longer match a saved filter, so that selection is reset before
			// the reload.
			resetSavedFiltersSelection();
			reloadArtifactsList();
		}
	}

	protected ActionRegistry getActionRegistry() {
		if (actionRegistry == null) {
			actionRegistry = new ActionRegistry();
		}
		return actionRegistry;
	}

	private List selectionActions = new ArrayList();
	protected void createArtifactsViewerActions() {
		primCreateArtifactsViewerActions(artifactsViewer, getActionRegistry());
	}
	
	protected void primCreateArtifactsViewerActions(GraphicalViewer artifactsViewer, ActionRegistry registry) {
		IWorkbenchPart part = primGetWorkbenchPart();
		ArtifactListActionUtil.createActions(part, artifactsViewer, registry, getSelectionActions());
		
		// add the Edit Attributes Action
		IAction editAttributesAction = new EditAttributesAction(part, artifactsViewer, this);
		getActionRegistry().registerAction(editAttributesAction);
		// This id is added to the selection actions so the Edit Attributes action is updated on
		// artifact selection changes.
		getSelectionActions().add("rdm.ui.attribute.editAttributes");
	}
	protected KeyHandler getArtifactsKeyHandler() {
		// Created lazily once the artifacts viewer exists. Before that this returns null.
		if (artifactsHandler == null && artifactsViewer != null) {
			artifactsHandler = new CustomGraphicalKeyHandler(artifactsViewer);
		}
		return artifactsHandler;
	}

	public List<IAction> getColumnVisibilityActions() {
		ArrayList<IAction> columnActionRegistry = new ArrayList<IAction>();
		// The return value is ignored, and the loop reads the dashboardListColumns field directly.
		// Each column gets its own toggle action, labelled with the column name.
		getDashboardListColumns();
		for(DashboardColumn column : dashboardListColumns.getColumns()) {

			IAction action = new ToggleColumnVisibilityAction(primGetWorkbenchPart(), column, this);
			action.setText(column.getName());
			columnActionRegistry.add(action);
		}
		return columnActionRegistry;
	}

	protected Composite artifactsHeaderComposite;
	protected Composite artifactsComposite;
	protected ResourceManager resourceManager; 
	protected void updateArtifactsViewerContents(Object contents) {
		updateArtifactsViewerContents(contents, null);
	}
	
	protected void updateArtifactsViewerContents(Object contents, ArtifactsPageFilterCriteria criteria) {
		if (contents instanceof ResultsChildProvider) {
			contents =((ResultsChildProvider)contents).getResults();
		}
		if (contents instanceof Results) {
			Results result = (Results) contents;
			// The count is reported before empty results are swapped for the text message, so
			// listeners still see 0.
			artifactCountChanged(result.getEntries().size());
			if (result.getEntries().isEmpty()) {
				contents = RDMUISearchMessages.NoResults;
			}
		}
		// Only remote CALM filters force their link column visible. Columns that are already
		// visible are left alone, and list properties are applied at most once after the loop.
		if (criteria != null && criteria.calmFilters != null){
			boolean updateColumns = false;
			DashboardColumnList columns = getDashboardListColumns();
			for (Iterator iterator = criteria.calmFilters.iterator(); iterator.hasNext();) {
				CalmLinkUtil.CalmFilter calmFilter = (CalmLinkUtil.CalmFilter) iterator.next();
				String columnName = null;
				// Link types other than these two leave columnName null, and the lookup then uses
				// a null name.
				switch(calmFilter.getOSLCLinkType()) {
				case ImplementedBy:
					columnName = CalmMessages.Implemented_By;
					break;
				case ValidatedBy:
					columnName = CalmMessages.Validated_By;
					break;
				default:
					break;
				}
				
				ColumnIdentifier columnId = new ColumnIdentifier(
						columnName, AttributeType.STRING);
				DashboardColumn calmColumn = columns.getColumn(columnId);
				
				// show the column of a remote CALM filter
				if (!calmFilter.isLocal() && calmColumn != null){
					if (calmColumn.isVisible() == false){
						calmColumn.setVisible(true);
						updateColumns = true;
					}
				}
			}
			if(updateColumns)
				applyColumnPropertiesChangesToDashboardList(columns);
		}
		artifactsViewer.setContents(contents);
		updateHeaderContents();
	}

	/**
	 * Update the edit part factory being used by the artifacts viewer according
	 * to the current display mode 
	 */
	private void updateArtifactsViewerEditPartFactory() {
		FormData headerLData = (FormData) this.artifactsHeaderComposite.getLayoutData();
		FormData artifactListLData = (FormData) this.artifactsComposite.getLayoutData();

		// display artifacts as a table. The column headers
		// should appear when in this mode.
		if (ArtifactControlListEvent.DisplayMode.table == currentDisplayMode) {
			artifactsHeaderComposite.setVisible(true);
			artifactListLData.top = new FormAttachment(this.artifactsHeaderComposite);
			artifactsViewer.setEditPartFactory(listFactory);
		}
		// display artifacts as a thumbnail list.
		// The column headers should NOT show in this mode.
		else if (ArtifactControlListEvent.DisplayMode.thumbnailList == currentDisplayMode) {
			artifactsHeaderComposite.setVisible(false);
			artifactListLData.top = headerLData.top;
			artifactsViewer.setEditPartFactory(new ArtifactListThumbnailListTableEditPartFactory());
		}
		// display artifacts as thumbnails.
		// The column headers should NOT show in this mode.
		else if (ArtifactControlListEvent.DisplayMode.thumnails == currentDisplayMode) {
			artifactsHeaderComposite.setVisible(false);
			artifactListLData.top = headerLData.top;
			artifactsViewer.setEditPartFactory(new ArtifactListThumbnailsPartFactory());
		}

		// The layout data changed on children of the grandparent, so that composite is laid out
		// again with changed set to true.
		this.artifactsHeaderComposite.getParent().getParent().layout(true /* changed */);
	}

	private ArtifactListTableEditPartFactory listFactory = new ArtifactListTableEditPartFactory();

	public GraphicalViewer getArtifactsViewer() {
		return artifactsViewer;
	}

	public ArrayList<FilterFolderPart> getSelectedFolders() {
		if (folderViewer==null) return null;
		StructuredSelection sel = (StructuredSelection)folderViewer.getSelection();
		// An empty selection, or one holding only the folder container itself, means no folder
		// filter and yields null.
		if (sel.size()==0) {
			return null;
		}
		else if (sel.size()==1) {
			AbstractEditPart part = (AbstractEditPart)sel.getFirstElement();
			if (part instanceof FilterByFolderPart) {
				return null;
			}
		}
		List selectedItems = sel.toList();

		// keep only folders whose parent is not selected as well
		List result = new ArrayList();
		for (Iterator selIter = selectedItems.iterator(); selIter.hasNext();) {
			Object next = selIter.next();
			if (next instanceof FilterFolderPart) {
				FilterFolderPart folderPart = (FilterFolderPart) next;
				if (!folderPart.isParentSelected(selectedItems)) {
					result.add(next);
				}
			}				
		}
		// Nothing left after filtering also counts as no folder filter, so callers never receive
		// an empty list from here.
		if (result.isEmpty()) {
			return null;
		}
		ArrayList<FilterFolderPart> ret = new ArrayList<FilterFolderPart>(result.size());
		ret.addAll(result);
		return ret;
	}

	protected boolean rootProjectSelected() {
		if (folderViewer==null) {
			return false;
		}
		StructuredSelection sel = (StructuredSelection)folderViewer.getSelection();
		if (sel.size()==0) {
			return false;
		}
		List selectedItems = sel.toList();

		for (Iterator selIter = selectedItems.iterator(); selIter.hasNext();) {
			Object next = selIter.next();
			// True as soon as any selected item is the root part, even when folders are selected
			// alongside it.
			if (next instanceof FilterByFolderRootPart) {
				return true;
			}
		}
		return false;
	}

	protected ArrayList<FilterTagPart> getSelectedTags() {
		if (tagViewer==null) return null;
		StructuredSelection sel = (StructuredSelection)tagViewer.getSelection();
		// Null for no selection or for only the tag container. A multi-item selection with no tag
		// parts still returns an empty list.
		if (sel.size()==0) {
			return null;
		}
		else if (sel.size()==1) {
			AbstractEditPart part = (AbstractEditPart)sel.getFirstElement();
			if (part instanceof FilterByTagContainerPart) {
				return null;
			}
		}
		List selectedItems = sel.toList();
		ArrayList<FilterTagPart> ret = new ArrayList<FilterTagPart>(selectedItems.size());
		for (Object part : selectedItems) {
			if (part instanceof FilterTagPart) {
				FilterTagPart tagPart = (FilterTagPart) part;
				ret.add(tagPart);
			}
		}
		return ret;		
	}
	private Label tagsStatusLabel;
	private Label savedFilterStatusLabel;
	public void setTagStatus(String message) {
		// The label may already be disposed when a late status update arrives, so disposal is
		// checked first.
		if(!tagsStatusLabel.isDisposed())
			tagsStatusLabel.setText(message);
	}
	public void setSavedFilterStatus(String message) {
		if(!savedFilterStatusLabel.isDisposed())
			savedFilterStatusLabel.setText(message);
	}
}
