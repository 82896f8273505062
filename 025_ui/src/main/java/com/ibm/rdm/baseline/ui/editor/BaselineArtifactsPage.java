/*
 * Adapts the shared artifacts page to list one baseline's artifacts. Folder, public tag, attribute
 * group, style and resource queries all pass the baseline URL, so they read the baseline rather
 * than the project's current state. Saved filters, dashboard filters, private tags,
 * project-section listeners and column persistence are left as no-ops. The superclass drives the
 * page through the prim* hooks. The hooks share the baseline field, which refresh re-reads from
 * the editor, and baselineStatus, which is set while folders are initialized and read when the
 * warning message is built.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.baseline.ui.Activator;
import com.ibm.rdm.baseline.ui.Icons;
import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil.CalmFilter;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.ex.ExtendedTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.actions.ActionFactory;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.dashboard.common.ArtifactsPageFilterCriteria;
import com.ibm.rdm.ui.explorer.dashboard.common.CustomSectionContainer;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterByAttribute;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterByAttributeValue;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterByFolderInput;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterByFolderPart;
import com.ibm.rdm.ui.explorer.model.SavedFilter;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionChangeListener;
import com.ibm.rdm.ui.search.actions.ArtifactListActionUtil;
import com.ibm.rdm.ui.search.editparts.EntryDetailsPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.AttributeGroupsHelper;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;
import com.ibm.rdm.ui.search.utils.DashboardColumnList;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.FormColors;

public class BaselineArtifactsPage extends AbstractArtifactsPage implements
		ArtifactListActionUtil.ActionFilter {

	/**
	 * accept answers true only for these three IDs. The page passes itself as the ActionFilter
	 * when it creates the artifact viewer actions.
	 */
	private static final Set<String> ALLOWED_ACTION_IDS = new HashSet<String>();
	static {
		ALLOWED_ACTION_IDS.addAll(Arrays.asList(new String[] {
				"rdm.ui.projectdashborad.open", //$NON-NLS-1$
				"rdm.explorer.copy.link", //$NON-NLS-1$
				"EmailLink" })); //$NON-NLS-1$
	}

	/**
	 * Key returned by primGetViewCustomizationsMemento for this page's view customizations.
	 */
	private static final String MEM_VIEW_CUSTOMIZATIONS = "batViewCust"; //$NON-NLS-1$
	/**
	 * Exact, case-sensitive lookup by action ID; a null ID returns false, because the set holds no
	 * null.
	 */
	public boolean accept(ActionFactory actionFactory) {
		return ALLOWED_ACTION_IDS.contains(actionFactory.getID());
	}
	
	protected BaselineEditor baselineEditor;
	/**
	 * Captured in the constructor and replaced from the editor on each refresh, so every
	 * baseline-scoped query follows the editor's current baseline.
	 */
	protected BaselineModel baseline;
	/**
	 * Cached by getRootFolder on first use and never cleared, not even on refresh.
	 */
	private FolderTag rootFolder;
	/**
	 * Rebuilt from scratch on every getProjectAttributeColumns call; the field only holds the last
	 * result.
	 */
	private DashboardColumnList projectAttributeColumns;
	
	/**
	 * Cached style lookups go to the baseline's copy of the attribute group style, not the
	 * project's current one. The baseline field is read at call time, so lookups follow a
	 * refreshed baseline.
	 */
	private AttributeGroupsHelper attributeGroupsHelper = new AttributeGroupsHelper() {
		@Override
		public AttributeGroupStyle getCachedStyle(
				String namespaceURI, Project project) throws IOException {
			return AttributeGroupStyleQueryManager.getInstance().getCachedStyleInBaseline(namespaceURI, project.getJFSProject(), 
					baseline.getUrl());
		}
		
	};
	/**
	 * Set only in primInitializeFolderTreeMap; until then it is null and no in-progress warning is
	 * shown.
	 */
	private BaselineUtil.Status baselineStatus;
	
	public BaselineArtifactsPage(BaselineEditor baselineEditor, ResourceManager resourceManager) {
		super(resourceManager);
		this.baselineEditor = baselineEditor;
		this.baseline = baselineEditor.getBaseline();
	}
	
	@Override
	protected EditPart primCreateTableEditPart(Object input,
			ArtifactControlListEvent.GroupBy currentGroupBy, String statusMessage) {
		// Any input other than a BaselineModel yields null. The two thumbnail factories below
		// follow the same rule, although the thumbnail-list part takes statusMessage before
		// groupBy.
		if (input instanceof BaselineModel) {
			return new BaselineArtifactsTablePart((BaselineModel) input, currentGroupBy, statusMessage);
		}
		return null;
	}

	@Override
	protected EditPart primCreateThumbnailListEditPart(Object input,
			ArtifactControlListEvent.GroupBy currentGroupBy, String statusMessage) {
		if (input instanceof BaselineModel) {
			return new BaselineArtifactsThumbnailListPart((BaselineModel) input, statusMessage, currentGroupBy);
		}
		return null;
	}

	@Override
	protected EditPart primCreateThumbnailsEditPart(Object input,
			ArtifactControlListEvent.GroupBy currentGroupBy, String statusMessage,
			Control filterByValue) {
		if (input instanceof BaselineModel) {
			return new BaselineArtifactsThumbnailsPart((BaselineModel) input,
					statusMessage, currentGroupBy, filterByValue);
		}
		return null;
	}

	@Override
	protected void primArtifactCountChanged(int count) {
		// The editor shows the formatted text. MessageFormat renders the int through the locale's
		// number format wherever the pattern has a plain {0}, so 1234 appears as "1,234" in an
		// English locale.
		baselineEditor.updateArtifactCount(getShowingXofYMessage(count));
	}
	
	protected String getShowingXofYMessage(int count) {
		return MessageFormat.format(ExplorerMessages.ProjectEditor_16,
				count);
	}

	@Override
	protected EditDomain primCreateEditDomain() {
		// The edit domain is bound to the editor, so viewers on this page share the editor's
		// domain.
		return new DefaultEditDomain(baselineEditor);
	}

	@Override
	protected EntryDetailsPart primCreateEntryDetailsPart(Entry entry,
			Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
			ArtifactControlListEvent.GroupBy groupBy,
			Map<CalmFilter, List<ClientLink>> filteredLinks) {
		return new EntryDetailsPart(entry, folderCache, tagCache, groupBy, null, null, filteredLinks);
	}
	

	@Override
	protected FilterTagViewer primCreateFilterTagViewer(Composite filterByTagGroup) {
		return new FilterTagViewer(null, baselineEditor, filterByTagGroup);
	}

	@Override
	protected Shell primGetShell() {
		return baselineEditor.getSite().getShell();
	}

	@Override
	protected IWorkbenchPart primGetWorkbenchPart() {
		return baselineEditor;
	}

	@Override
	protected Map<String, List<FolderTag>> primInitializeFolderTreeMap(
			Map<String, FolderTag> newFolderMap) {
		// Side effect kept here: the baseline status is sampled once per folder initialization and
		// later decides primGetWarningMessage.
		baselineStatus = BaselineUtil.getBaselineStatus(baseline);
		// The caller's map is filled in place with the baseline's folders. The returned
		// parent-to-child map is then derived from that same map.
		newFolderMap.putAll(FolderUtil.getFoldersInBaseline(baseline.getProject(), baseline.getUrl()));
		return FolderUtil.getParentToChildFolderMap(baseline.getProject(),
				newFolderMap);
	}

	@Override
	protected Map<String, ExtendedTag> primInitializePublicTagMap(
			Map<String, ExtendedTag> newTagMap) {
		// The same map instance the caller passed is filled and returned.
		newTagMap.putAll(TagUtil.getInstance().getPublicTagsMapInBaseline(baseline.getProject(), baseline.getUrl()));
		return newTagMap;
	}

	/**
	 * Private tags are not loaded for baselines, so the caller's map stays as given.
	 */
	@Override
	protected void primInitializePrivateTagMap(Map<String, Tag> privateTagMap) {
	}

	@Override
	public User[] getUsers() {
		// Users come from the live project looked up by the baseline's project, not from the
		// baseline.
		return ProjectUtil.getInstance().getProject(baseline.getProject()).getUsers();
	}

	@Override
	public void addProjectSectionChangeListener(
			IProjectSectionChangeListener listener) {
		
	}

	@Override
	public void removeProjectSectionChangeListener(
			IProjectSectionChangeListener listener) {
		
	}

	@Override
	protected EditPart createArtifactListControlsPart(
			SimpleRootEditPart rootEditPart,
			AbstractArtifactsPage artifactsPage, ArtifactControlListEvent.SortBy sortBy,
			ArtifactControlListEvent.GroupBy groupBy, ArtifactControlListEvent.DisplayMode displayMode,
			ResourceManager resourceManager) {
		// The page itself is passed as the listener, so control changes in the list header come
		// back to it.
		return new BaselineArtifactListControlsPart(baseline, rootEditPart, artifactsPage, sortBy, groupBy, displayMode, resourceManager);
	}

	@Override
	protected void primInitializeArtifactsViewerContents() {
		// The baseline model is the viewer input, which the prim*EditPart factories above check
		// for.
		updateArtifactsViewerContents(baseline);
	}

	@Override
	protected EditPart createCreatePart(SimpleRootEditPart root,
			ResourceManager resourceManager, FormColors formColors) {
		// An empty figure with no edit policies, so the create area shows nothing for a baseline.
		return new AbstractGraphicalEditPart() {
			@Override
			protected IFigure createFigure() {
				return new Figure();
			}

			@Override
			protected void createEditPolicies() {
			}
		
		};
	}

	protected FilterByFolderPart primCreateFilterByFolderPart() {
		// The folder filter tree is rooted at the project's root folder. It is labelled with the
		// project name and shows the baseline icon.
		return new FilterByFolderPart(new FilterByFolderInput() {
			public Object getAdapter(Class adapter) {
				return null;
			}

			public String getRootText() {
				return baseline.getProject().getName();
			}

			public String getURL() {
				return getRootFolder().getURL().toString();
			}

			public ImageDescriptor getImage() {
				return (Icons.BASELINE);
			}
		});
	}
	
	/**
	 * Resolved from the project, not the baseline, and only on the first call.
	 */
	protected FolderTag getRootFolder() {
		if (rootFolder == null) {
			rootFolder = FolderUtil.getRootProjectFolder(baseline.getProject());
		}
		return rootFolder;
	}
	
	protected Results primCalculateResults(ArtifactsPageFilterCriteria data) {
		// Runs the criteria against the baseline URL in the baseline's repository.
		Results resultSet = ResourceQueryUtil.getInstance().getResourcesInBaseline(baseline.getRepository(), data.toResourceQueryCriteria(), 
				baseline.getUrl(), 
				false, new Query[1]);

		//replace each entry's url with one carrying the revision and the baseline query
		for(Entry resultsEntry : resultSet.getEntries())
		{
			// URI.create throws IllegalArgumentException if the built string is not valid URI
			// syntax, which aborts the whole result calculation.
			resultsEntry.setProperty( ResourceProperties.URL, 
				URI.create( BaselineUtil.getUrlWithRevisionAndBaselineQuery(resultsEntry, baseline.getBaselineEntry()) ), 
				true );
		}
		return resultSet;
	}
	
	protected String getStatusMessage() {
		return Messages.LoadingBaselineArtifacts;
	}

	@Override
	protected boolean filterRequired() {
		// Always requires a filter, so the page does not list artifacts without criteria.
		return true;
	}

	@Override
	protected void primCreateArtifactsViewerActions(GraphicalViewer artifactsViewer,
			ActionRegistry actionRegistry) {
		// The page acts as the ActionFilter, so accept prunes the created actions to
		// ALLOWED_ACTION_IDS.
		ArtifactListActionUtil.createActions(primGetWorkbenchPart(), artifactsViewer, actionRegistry, getSelectionActions(), this);
	}

	@Override
	protected void primHandleNoSelectedFoldersOrTags(ArtifactsPageFilterCriteria criteria) {
		
		//nothing selected, so filter by the baseline project
		criteria.jfsProjects = Arrays.asList( new com.ibm.rdm.client.api.Project[] { this.baseline.getProject() });
	}

	
	//When the root folder is selected, add the root folder and the baseline project
	@Override
	protected boolean primHandleRootProjectIsSelected(ArtifactsPageFilterCriteria criteria) {
		
		// A list that is already present keeps its entries; the root folder URL is appended to it.
		if (criteria.folderUrls == null) {
			criteria.folderUrls = new ArrayList<String>();
		}
		
		//add the root folder url
		criteria.folderUrls.add(getRootFolder().getURL().toString());

		//make sure the project is in the criteria
		if (criteria.jfsProjects == null) {
			criteria.jfsProjects = new ArrayList<com.ibm.rdm.client.api.Project>();
		}
		com.ibm.rdm.client.api.Project proj = this.baseline.getProject();
		// The contains check keeps the project from appearing twice when it is already in the
		// criteria.
		if (!criteria.jfsProjects.contains(proj)) {
			criteria.jfsProjects.add(proj);
		}
		// Returns true unconditionally, reporting that the root selection was handled.
		return true;
	}
	
	protected void primProcessResults(Results results)
	{
		// The superclass processing runs first; style loading below only follows it.
		super.primProcessResults(results);
		
		
		//load each entry's attribute group styles from the baseline
		for(Entry entry : results.getEntries())
		{
			// Entries without an attribute group list yield null here and are skipped by the check
			// below.
			List<String> groupsNamespaceURIs = entry
					.getProperty(ResourceProperties.ATTRIBUTE_GROUPS);
			com.ibm.rdm.client.api.Project project = baseline.getProject();
			if (groupsNamespaceURIs != null && project != null) {
				for (String namespace : groupsNamespaceURIs) {
					try
					{
						// The returned style is discarded here. An IOException for one namespace
						// is ignored and the loop moves on to the next.
						AttributeGroupStyleQueryManager.getInstance().getStyleInBaseline(namespace, project, baseline.getUrl());
					}
					catch(IOException ex) {}				
				}
			}

		}

	}

	@Override
	public void saveSavedFilter(SavedFilter f, boolean isPublicFilter) throws Exception {
		
	}

	@Override
	public void loadSavedFilter(String url) {
		
	}
	
	@Override
	protected org.eclipse.emf.common.util.URI getRandomResourceURI() {
		return null;
	}
	
	@Override
	protected void addContextSensitiveHelp(Control employeeNumberText) {
		// The help context ID is the plug-in ID with ".projsnap0100" appended; the control passed
		// in is the one that gets it.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(employeeNumberText, Activator.getPluginId() + ".projsnap0100"); //$NON-NLS-1$		
	}

	@Override
	protected FilterSavedFilterViewer primCreateSavedFilterViewer(
			Composite composite) {
		return null;
	}

	@Override
	protected void primInitializeSavedFilterMap(
			Map<String, SavedFilter> newFilterMap) {
		
	}

	@Override
	protected void createFilterBySavedFilterArea(Composite composite) {
		
	}

	@Override
	public void deleteSavedFilter(String filterName) {
		
	}

	@Override
	public void renameSavedFilter(String url, String newName) {
		
	}

	@Override
	protected String getSavedFilterURL(String filterName, String filterOwner)
			throws IOException {
		return null;
	}

	@Override
	protected FilterDashboardFilterViewer primCreateDashboardFilterViewer(
			Composite composite) {
		return null;
	}

	@Override
	protected void createFilterByDashboardFilterArea(Composite composite) {
		
	}

	@Override
	public SavedFilter.SavedFilterType getSavedFiltersType() {
		// Marks the saved filters of this page as the Baseline type.
		return SavedFilter.SavedFilterType.Baseline;
	}

	@Override
	public void refresh() {
		// Re-read before delegating, so any hook the superclass calls during refresh sees the
		// editor's current baseline.
		baseline = baselineEditor.getBaseline();
		super.refresh();
	}
	
	@Override
	public void refresh(boolean forceRefresh, long lastRefreshTime) {
		// Same re-read as refresh(), for the forced and time-stamped variant.
		baseline = baselineEditor.getBaseline();
		super.refresh(forceRefresh, lastRefreshTime);
	}
	
	@Override
	public void saveColumnProperties(IMemento memento) {
	}

	@Override
	public void restoreColumnProperties(IMemento memento) {
	}
	
	protected DashboardColumnList getProjectAttributeColumns()
	{
			
		// A new list each call; attribute groups are fetched again through primGetAttributeGroups.
		projectAttributeColumns = new DashboardColumnList();
		
		//one column per attribute, headed "group:attribute"
		for (AttributeGroupStyle groupStyle : primGetAttributeGroups()) {
			for (AttributeStyle attrStyle : groupStyle.getAttributeStyles()) {
				// For group "Risk" with attribute "Level" the header is "Risk:Level". The column
				// is keyed by group namespace, attribute ID and type, marked as an attribute, and
				// given a width of 100.
				String header = groupStyle.getDisplayName().concat(":").concat(attrStyle.getDisplayName()); //$NON-NLS-1$ 
				DashboardColumn column = new DashboardColumn(
						new ColumnIdentifier(groupStyle.getNamespace(),attrStyle.getId(), attrStyle.getType()),  header, false);
				column.setAttribute(true);
				column.setWidth(100);
				projectAttributeColumns.addColumn(column, false);				
			}
		}
		return projectAttributeColumns;
	}

	public String[] getProjectAttributeGroupNames()
	{
		// Names follow primGetAttributeGroups order; no groups gives an empty array.
		List<AttributeGroupStyle> groups = this.primGetAttributeGroups();
		List<String> groupNames = new ArrayList<String>(groups.size());
		for(AttributeGroupStyle group : groups)
		{
			groupNames.add( group.getDisplayName() );
		}
		return groupNames.toArray( new String[0] );
	}

	@Override
	protected WarningMessage primGetWarningMessage(Results results) {
		// Writing CREATING first keeps the comparison valid while baselineStatus is still null.
		if (BaselineUtil.Status.CREATING == baselineStatus) {
			return WarningMessage.create(Messages.BaselineArtifactsPage_inProgress, 
					new SelectionListener[] { new SelectionListener() {
							public void widgetDefaultSelected(SelectionEvent e) {
							}
							public void widgetSelected(SelectionEvent e) {
								// Clicking the warning link asks the editor to reload its
								// contents, so the user can check whether creation has finished.
								baselineEditor.refreshContents();
							}
						}
					});
		}
		
		// In every other status the superclass decides the warning.
		return super.primGetWarningMessage(results);
	}

	public com.ibm.rdm.client.api.Project getProject() {
		return baseline.getProject();
	}
	
	protected FilterByAttribute createFilterByValueArea(
			CustomSectionContainer container, Image image,
			String intelligentSuggestions) {
			// The value filter is offered the baseline's attribute groups, fetched when the area
			// is created.
			return new FilterByAttributeValue(container, image, intelligentSuggestions, this, this.primGetAttributeGroups());
	}
	
	protected List<AttributeGroupStyle> primGetAttributeGroups() {
		// Looks up the client Project by the baseline project's URL, then asks for the groups as
		// they were in the baseline. The query runs on every call.
		Project jfsProject = ProjectUtil.getInstance()
				.getProject(getProject().getUrl());
		return AttributeUtil.getInstance().getAttributeGroupsInBaseline(jfsProject, baseline.getUrl());
	}
	
	protected AttributeGroupsHelper primGetAttributeGroupsHelper()
	{
		return attributeGroupsHelper;
	}
	
	protected String primGetViewCustomizationsMemento()
	{
		return MEM_VIEW_CUSTOMIZATIONS;
	}


}
