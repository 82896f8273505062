/*
 * Collections tab of the project dashboard, built on the artifacts page. Its default filter keeps
 * only collection mime types, and it has no folder or type filter. It supplies its own preference,
 * memento and column element names so its sort, grouping, display mode, filters and columns are
 * stored under collection-specific keys. It also creates a collection-creation part and restores
 * saved collection filters into the controls and column layouts.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.dashboard.common.ArtifactsPageFilterCriteria;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterByAttribute;
import com.ibm.rdm.ui.explorer.model.SavedFilter;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;
import com.ibm.rdm.ui.search.figures.EntryHeaderFigure;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.draw2d.Label;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ProjectHomePageCollectionsPage extends ProjectHomePageArtifactsPage {
	
	@Override
	protected void addContextSensitiveHelp (Control control) {
		// Binds the control to the collections dashboard help context.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(control, RDMUIExplorerPlugin.PROJECT_DASHBOARD_COLLECTIONS_CSH);

	}
	/**
	 * These names locate this tab's stored settings; renaming any of them makes earlier stored
	 * values unreadable.
	 */
	private static final String MEM_VIEW_CUSTOMIZATIONS = "pctViewCust";
	
	private static final String PREF_SORTBY = "collectionsTabSortBy";
	private static final String PREF_GROUPBY = "collectionsTabGroupBy";
	private static final String PREF_DISPLAY_MODE = "collectionsTabDisplayMode";
	private static final String MEM_ATTR_SELECTION = "collectionsTabAttributeSelection";
	private static final String MEM_TAG_SELECTION = "collectionsTabTagSelection";
	
	private static final String DASHBOARD_LIST_COLL_COL_ELEM = "dashboardListCollectionColumn";
	private static final String DASHBOARD_LIST_COLL_DEFAULT_COL_ELEM = "dashboardListCollectionDefaultColumn";
	private static final String DASHBOARD_THUMBNAILS_COLL_COL_ELEM = "dashboardThumbnailsCollectionColumn";


	public ProjectHomePageCollectionsPage(ProjectEditor projectEditor, Project project) {
		super(projectEditor, project);
	}
	
	@Override
	protected boolean applyDefaultFilter(ArtifactsPageFilterCriteria filterCriteria) {
		// The superclass defaults are applied first, then the mime types are overwritten with the
		// collection type alone. The result is true whatever the superclass returned.
		super.applyDefaultFilter(filterCriteria);
		// limit to just collections
		filterCriteria.mimeTypes = Arrays.asList(MimeTypeRegistry.COLLECTION);
		return true;
	}

	@Override
	protected void createFilterByFolderArea(Composite form, FormToolkit toolkit) {
		// collections are not filtered by folder
	}
	
	@Override
	protected String getSortByKey() {
		return PREF_SORTBY;
	}
	
	@Override
	protected String getGroupByKey() {
		return PREF_GROUPBY;
	}
	
	@Override
	protected String getDisplayModeKey() {
		return PREF_DISPLAY_MODE;
	}

	@Override
	protected String getFolderSelectionMemento() {
		// no folder selections mementos
		return null;
	}
	
	@Override
	protected String getAttributeFilterMemento() {
		return MEM_ATTR_SELECTION;
	}
	
	@Override
	protected String getTagSelectionMemento() {
		return MEM_TAG_SELECTION;
	}
	
	@Override
	protected EditPart createCreatePart(SimpleRootEditPart root, ResourceManager localResManager, FormColors formColors) {
		
		return new CreateCollectionPart(project, root, localResManager, formColors);
	}



	/**
	 * Chooses the singular message only for exactly one artifact. For example, 1 gives
	 * ProjectEditor_55, while 0 or 5 give ProjectEditor_56.
	 */
	protected String getShowingXofYMessage(int artifactsShown) {
		if (artifactsShown ==1)
			return ExplorerMessages.ProjectEditor_55;
		else
			return ExplorerMessages.ProjectEditor_56;
	}
	
	protected EntryHeaderFigure createEntryHeaderFigure(ArtifactControlListEvent.GroupBy groupBy, ArtifactListControlsFigure controlsFig, ResourceManager rManager, 
			Map<ColumnIdentifier, String> attributeDescriptors, Map<ColumnIdentifier, DashboardColumn> calmDescriptors,
			Map<ColumnIdentifier, String> baseColumnDescriptors) {

		// Builds the standard header figure and only adds a tooltip.
		EntryHeaderFigure ehf = super.createEntryHeaderFigure(groupBy, controlsFig,  rManager, attributeDescriptors, calmDescriptors, baseColumnDescriptors );
		ehf.setToolTip(new Label(ExplorerMessages.AbstractArtifactsPage_8));
		return ehf;

	}

	@Override
	protected String getStatusMessage() {
		return ExplorerMessages.ProjectEditor_57;
	}


	@Override
	protected boolean showTypeFilter() {
		// no type filter for collections
		return false;
	}
	
	@Override
	public void saveColumnProperties(IMemento memento) {
		// List columns are saved only when column persistence is on. Thumbnail columns and
		// factory-default list columns are always saved.
		if ( shouldPersistColumnProperties()){
			dashboardListColumns.saveState(memento, DASHBOARD_LIST_COLL_COL_ELEM);
		}
		dashboardThumnailsColumns.saveState(memento, DASHBOARD_THUMBNAILS_COLL_COL_ELEM);
		factoryDefaultDashboardListColumns.saveState(memento, DASHBOARD_LIST_COLL_DEFAULT_COL_ELEM);
	}
	
	@Override
	public void restoreColumnProperties(IMemento memento) {
		// Factory defaults are restored before the user's list columns. add2002ColumnsToList runs
		// after the list is restored and before the list columns are applied.
		factoryDefaultDashboardListColumns.restoreState(memento, DASHBOARD_LIST_COLL_DEFAULT_COL_ELEM);
		dashboardListColumns.restoreState(memento, DASHBOARD_LIST_COLL_COL_ELEM);		
		dashboardThumnailsColumns.restoreState(memento, DASHBOARD_THUMBNAILS_COLL_COL_ELEM);
		super.add2002ColumnsToList();
		applyColumnPropertiesChangesToDashboardList(dashboardListColumns);
	}
	
	@Override
	public void restoreState(SavedFilter savedFilter) {
		// Restore mode spans every step below and is turned off only after the final refresh.
		enableRestoreMode();
		URI randomResourceURI = getRandomResourceURI(); 

		selectTags = savedFilter.getFilterTags(randomResourceURI);
		// An empty saved tag set clears the tag viewer's selection.
		if(selectTags.size() == 0)
			tagViewer.clearSelection();

		for(FilterByAttribute attr : attributeFilters) {
			// Each attribute filter is cleared before the saved filter's state is loaded into it.
			attr.removeFilter(true);
			attr.restoreState(savedFilter);
		}

		sortBy = savedFilter.getSortBy();
		getArtifactListControlsFigure().setSortBy(sortBy );

		groupBy = savedFilter.getGroupBy();
		getArtifactListControlsFigure().setGroupBy(groupBy);		

		currentDisplayMode = savedFilter.getDisplayMode();
		getArtifactListControlsFigure().setDisplayMode(currentDisplayMode);

		// Saved columns replace the current layout only when present and non-empty. For example, a
		// filter with three columns in table mode replaces the list columns, while any other
		// display mode replaces the thumbnail columns.
		if(savedFilter.getDashboardColumns() != null && savedFilter.getDashboardColumns().size() > 0) { 
			if (currentDisplayMode == ArtifactControlListEvent.DisplayMode.table) {
				dashboardListColumns = savedFilter.getDashboardColumns();
				applyColumnPropertiesChangesToDashboardList(dashboardListColumns);
			} else {
				dashboardThumnailsColumns = savedFilter.getDashboardColumns();
				applyColumnPropertiesChangesToDashboardThumbnails(dashboardThumnailsColumns);
			}
		}
		
		refreshFilterSections();
		refresh();
		disableRestoreMode();
	}

	@Override
	public SavedFilter.SavedFilterType getSavedFiltersType() {
		// Marks saved filters from this page as collection filters.
		return SavedFilter.SavedFilterType.Collections;
	}
	
	@Override
	protected String primGetViewCustomizationsMemento() {
		// Key under which this tab's view customizations are stored.
		return MEM_VIEW_CUSTOMIZATIONS;
	}

}
