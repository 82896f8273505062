/*
 * A requirements flavour of the project dashboard artifacts page. It narrows the default query to
 * the requirement MIME type and supplies requirement-specific edit parts, header figure and list
 * controls. It also supplies its own preference and memento keys, so that its sort, group, display
 * and column choices are stored apart from other tabs. After each query, primProcessResults fills
 * a requirement type property on each entry from the page's attribute groups. Column layouts are
 * saved and restored through a memento, and restoring runs in a fixed order that ends by
 * reapplying the list columns.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.QueryNamespace;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.properties.RequirementProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.dashboard.common.ArtifactsPageFilterCriteria;
import com.ibm.rdm.ui.explorer.dashboard.common.RequirementsArtifactListControlsPart;
import com.ibm.rdm.ui.explorer.dashboard.common.RequirementsEntryDetailsPart;
import com.ibm.rdm.ui.explorer.dashboard.common.RequirementsEntryHeaderFigure;
import com.ibm.rdm.ui.explorer.dashboard.common.RequirementsEntryPart;
import com.ibm.rdm.ui.explorer.dashboard.common.RequirementsEntryThumbnailPart;
import com.ibm.rdm.ui.explorer.model.SavedFilter;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.editparts.EntryDetailsPart;
import com.ibm.rdm.ui.search.editparts.EntryPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;
import com.ibm.rdm.ui.search.figures.EntryHeaderFigure;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ProjectHomePageRequirementsPage extends ProjectHomePageArtifactsPage {

	/** 
	 * Memento key for custom view customizations (project dashboard requirements list)
	 */
	private static final String MEM_VIEW_CUSTOMIZATIONS = "prtViewCust"; //$NON-NLS-1$

	/**
	 * Key used by preference store to save the sort by option
	 */
	private static final String PREF_SORTBY = "requirementsTabSortBy"; //$NON-NLS-1$
	
	/**
	 * Key used by preference store to save the group by option
	 */
	private static final String PREF_GROUPBY = "requirementsTabGroupBy"; //$NON-NLS-1$
	
	/**
	 * Key used by preference store to save the display by option
	 */
	private static final String PREF_DISPLAY_MODE = "requirementsTabDisplayMode"; //$NON-NLS-1$
	
	/**
	 * Memento key used to save the attribute list selection
	 */
	private static final String MEM_ATTR_SELECTION = "requirementsTabAttributeSelection"; //$NON-NLS-1$
	
	/**
	 * Memento key used to save the tag list selection
	 */
	private static final String MEM_TAG_SELECTION = "requirementsTabTagSelection"; //$NON-NLS-1$
	
	/**
	 * Extra columns offered in the list controls, keyed by column identifier with their display
	 * labels; filled in the constructor and pushed to the controls figure on every refresh.
	 */
	private Map<ColumnIdentifier,String> customColumns = new HashMap<ColumnIdentifier,String>();
	
	/**
	 * The memento key for storing user selections in the requirements list (list mode).  
	 * 
	 */
	private static final String DASHBOARD_LIST_REQ_COL_ELEM = "dashboardListRequirementColumn"; //$NON-NLS-1$
	
	/**
	 * The memento key for storing changes to the set of factory default columns.
	 */
	private static final String	DASHBOARD_LIST_REQ_DEFAULT_COL_ELEM = "dashboardListRequirementDefaultColumn"; //$NON-NLS-1$

	/**
	 * The memento key for storing user selections in the requirements list (thumbnail mode).  
	 * 
	 */
	private static final String DASHBOARD_THUMBNAILS_REQ_COL_ELEM = "dashboardThumbnailsRequirementColumn"; //$NON-NLS-1$

	public ProjectHomePageRequirementsPage(ProjectEditor projectEditor,  Project project) {
		super(projectEditor, project);

		// The first custom column has no namespace, while the requirement type column below is
		// qualified by the requirements query namespace.
		ColumnIdentifier colIdentifier = new ColumnIdentifier("managedRequirement", AttributeType.STRING); //$NON-NLS-1$
    	customColumns.put(colIdentifier, ExplorerMessages.ManagedRequirementLabel); 
    	colIdentifier = new ColumnIdentifier(QueryNamespace.REQ.getNamespaceUrl(), ArtifactControlListEvent.SortBy.requirementType.getFieldName(), AttributeType.STRING); 
    	customColumns.put(colIdentifier, RDMUISearchMessages.RequirementType);
    	
	}
	
	protected void addContextSensitiveHelp(Control control) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(control, RDMUIExplorerPlugin.PROJECT_DASHBOARD_REQUIREMENTS_CSH);
	}

	/**
	 * Keeps whatever the superclass default filter sets, then replaces the MIME type list so that
	 * only requirements are queried; always reports the filter as applied.
	 */
	protected boolean applyDefaultFilter(ArtifactsPageFilterCriteria criteria) {
		super.applyDefaultFilter(criteria);
		criteria.mimeTypes = Arrays.asList(new MimeType[] {
			MimeTypeRegistry.REQUIREMENT
		});
		return true;
	}
	
	protected void createFilterByFolderArea(Composite form, FormToolkit toolkit) {
		// folders are not shown in the project-level requirements view
	}

	protected String getSortByKey() {
		return PREF_SORTBY;
	}
	
	protected String getGroupByKey() {
		return PREF_GROUPBY;
	}
	
	protected String getDisplayModeKey() {
		return PREF_DISPLAY_MODE;
	}
	
	/**
	 * A null key means no folder selection is saved or restored for this page.
	 */
	protected String getFolderSelectionMemento() {
		// we're not using a folder viewer, so we return null
		return null;
	}
	
	protected String getAttributeFilterMemento() {
		return MEM_ATTR_SELECTION;
	}

	protected String getTagSelectionMemento() {
		return MEM_TAG_SELECTION;
	}
	
	protected EditPart createCreatePart(SimpleRootEditPart root, ResourceManager localResourceManager, FormColors formColors) {
		return new CreateRequirementPart(project, root, localResourceManager, formColors);
	}
	
	protected EditPart createEntryPart(Entry model, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache, 
			ArtifactControlListEvent.GroupBy groupBy, Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks) {
		EntryPart part = new RequirementsEntryPart(model, folderCache, tagCache, groupBy, filteredLinks);
		// Each entry part gets the page's attribute groups helper so it can resolve attribute
		// groups for the entry.
		part.setAttributeGroupsHelper(primGetAttributeGroupsHelper());
		return part;
	}
	
	protected EntryDetailsPart primCreateEntryDetailsPart(Entry model, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache, 
			ArtifactControlListEvent.GroupBy groupBy, Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks) {
		// The detail part is built from the thumbnail column set: its attribute column identifiers
		// and its visible attributes in display order.
		return new RequirementsEntryDetailsPart(model, folderCache, tagCache, groupBy, projectEditor, 
				dashboardThumnailsColumns.getAttributeColumnIdentifiers(true), dashboardThumnailsColumns.getVisibleAttributesInOrder(), 
				filteredLinks);
	}

	protected EditPart createArtifactListControlsPart(SimpleRootEditPart root, AbstractArtifactsPage artifactsPage, 
			ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy, ArtifactControlListEvent.DisplayMode currentDisplayMode, ResourceManager localResourceManager) {
		return new RequirementsArtifactListControlsPart(project, root, artifactsPage, sortBy, groupBy, 
				currentDisplayMode, localResourceManager);
	}
	
	protected EditPart createEntryThumbnailsPart(Entry model, ArtifactControlListEvent.GroupBy groupBy) {
		return new RequirementsEntryThumbnailPart(model, groupBy);
	}

	/**
	 * Only a count of exactly 1 picks the first message; 0 and every larger count get the second.
	 */
	protected String getShowingXofYMessage(int artifactsShown) {
		if (artifactsShown == 1) {
			return ExplorerMessages.ProjectEditor_40;
		} else {
			return ExplorerMessages.ProjectEditor_18;
		}
	}
	
	protected EntryHeaderFigure createEntryHeaderFigure(ArtifactControlListEvent.GroupBy groupBy, ArtifactListControlsFigure controlsFig, 
			ResourceManager resourceManager, Map<ColumnIdentifier,String> attributeDescriptors,  Map<ColumnIdentifier, DashboardColumn> calmDescriptors,
			Map<ColumnIdentifier,String> baseColumnDescriptors) {
		
		// The anonymous subclass exists so that the header figure's width adjustment is taken from
		// this page at each call, not fixed when the figure is built.
		EntryHeaderFigure ehf =  new RequirementsEntryHeaderFigure(groupBy, controlsFig,  resourceManager, 
				attributeDescriptors, calmDescriptors, baseColumnDescriptors) {

			@Override
			protected int doGetAvailableWidthAdjustment() {
				return ProjectHomePageRequirementsPage.this.getHeaderAvailableWidthAdjustment();
			}
		};
		
        ehf.setToolTip(new Label(ExplorerMessages.AbstractArtifactsPage_8));
        return ehf;
	}

	protected String getStatusMessage() {
		return ExplorerMessages.ProjectEditor_41;
	}
	
	protected boolean showTypeFilter() {
		return false;
	}
	
	public SavedFilter.SavedFilterType getSavedFiltersType() {
		return SavedFilter.SavedFilterType.Requirements;
	}
	
	// save view customizations
    public void saveColumnProperties(IMemento memento) {
    	
		// save changes to the default columns in the list (list mode)
		if(shouldPersistColumnProperties()) {
			// The list-mode columns are written only when shouldPersistColumnProperties allows it.
			// The thumbnail columns and the factory default list columns are written every time.
			dashboardListColumns.saveState(memento, DASHBOARD_LIST_REQ_COL_ELEM);
		}
		
		dashboardThumnailsColumns.saveState(memento, DASHBOARD_THUMBNAILS_REQ_COL_ELEM);
		factoryDefaultDashboardListColumns.saveState(memento, DASHBOARD_LIST_REQ_DEFAULT_COL_ELEM);
    }
    
    // restore view customizations
    public void restoreColumnProperties(IMemento memento) {
    	
		// The factory defaults are restored first, then the list and thumbnail columns, and only
		// then is the requirement type column added. The added column is therefore present even
		// when the memento held none.
		factoryDefaultDashboardListColumns.restoreState(memento, DASHBOARD_LIST_REQ_DEFAULT_COL_ELEM);
		
		// restore the dashboardListColumns
		// The restore call will replace all existing columns, so we don't need to clear them out first .
		dashboardListColumns.restoreState(memento, DASHBOARD_LIST_REQ_COL_ELEM);
		
		// restore the dashboardThumnailsColumns
		// The restore call will replace all existing columns, so we don't need to clear them out first .
		dashboardThumnailsColumns.restoreState(memento, DASHBOARD_THUMBNAILS_REQ_COL_ELEM);

		add2002ColumnsToList();

		// Pushes the restored and extended list columns into the visible dashboard list.
		applyColumnPropertiesChangesToDashboardList(dashboardListColumns);		
	}
	
	/**
	 * Adds to the columns the superclass adds, and only when the list already has columns. A
	 * requirement type column 100 wide is created only if none with that identifier exists, so
	 * repeated calls add no duplicate.
	 */
	protected void add2002ColumnsToList(){
		super.add2002ColumnsToList();
		if(dashboardListColumns.size() > 0){
			ColumnIdentifier reqType = new ColumnIdentifier(ArtifactControlListEvent.SortBy.requirementType.getFieldName(), ArtifactControlListEvent.SortBy.requirementType.getFieldType());
			DashboardColumn type = dashboardListColumns.getColumn(reqType);
			if(type == null){
				type = new DashboardColumn(reqType, RDMUISearchMessages.RequirementType, true);
				type.setWidth(100);
				dashboardListColumns.addColumn(type, false);
			}
		}
	}

    protected String primGetViewCustomizationsMemento(){
   	 return MEM_VIEW_CUSTOMIZATIONS;
   }

	/**
	 * The custom columns are set again after each superclass refresh so the controls figure keeps
	 * offering them.
	 */
	public void refresh() {
		super.refresh();
    	getArtifactListControlsFigure().setCustomColumns(customColumns);
	}
	
	@SuppressWarnings("unchecked")
	protected void primProcessResults(Results results){
		super.primProcessResults(results);
		
		List<Entry> entries = results.getEntries();
		Map<String, AttributeGroupStyle> groupsMap = new HashMap<String, AttributeGroupStyle>();
        for(Entry entry : entries){
        	
        	// Reset for every entry, so an entry whose key matches no group gets an empty type
        	// rather than the previous entry's name.
        	String value = "";
        	// Entries without an attribute groups property are left unchanged; no type property is
        	// set for them.
        	List properties = (List)entry.getProperty(ResourceProperties.ATTRIBUTE_GROUPS);
    		if(properties != null){
    			// Only the first group is used, and a non-String value is treated as the empty
    			// key.
    			Object groupKey = properties.get(0);
    			String key = "";
    			if(groupKey instanceof String){
    				key = (String)groupKey;
    			}
    			// A cache hit sets the type and moves to the next entry. Misses are not cached, so
    			// an unmatched key is scanned again each time it appears.
    			AttributeGroupStyle groupStyle = groupsMap.get(key);
    			if(groupStyle != null){
        			entry.setProperty(RequirementProperties.REQTYPE_PROPERTY, groupStyle.getDisplayName());
    				continue;
    			}
    			            		
        		// A linear scan that stops at the first group whose namespace equals the key; e.g.
        		// for three groups with the match in the second, the third is never checked.
        		for(AttributeGroupStyle group : attributeGroups){
        			if(key.equals(group.getNamespace()))
        			{
        				value = group.getDisplayName();
        				groupsMap.put(key, group);
            			break;
        			}
        		}
    			// Runs on a cache miss whether or not a group matched, so the property is set to
    			// either the display name or an empty string.
    			entry.setProperty(RequirementProperties.REQTYPE_PROPERTY, value);
    		}
        }
		
	}

}
