/*
 * Shows one repository project as an editor made of a header viewer, a flyout sidebar and a tab
 * folder with artifacts, requirements, collections and management pages. Opening runs setInput,
 * which hands the URL to InitializeProjectPageRunnable; its run() resolves the project, either
 * directly or from a folder URL, fills its caches and creates the three artifact pages.
 * createPartControl then builds the widgets around those pages and restores per-project tab and
 * filter state from an XML file that dispose writes back. While open, the editor takes repository
 * change events, patches list entries in place through EntryByUrlUpdater subclasses and schedules
 * page refreshes on the UI thread. Saved-filter requests are forwarded to whichever page hosts the
 * filter.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.client.api.util.AuthenticationException;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.platform.ui.sidebar.FlyoutSidebarComposite;
import com.ibm.rdm.platform.ui.sidebar.SidebarContext;
import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.listener.PropertyChangeEvent;
import com.ibm.rdm.repository.client.listener.QueuedBatchResourceEvent;
import com.ibm.rdm.repository.client.listener.RenameEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.FolderEvent;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.tag.util.TagEvent;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.ISavedFilterHandler;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.UserImageFetcher;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.dashboard.common.DashboardConstants;
import com.ibm.rdm.ui.explorer.dashboard.common.EntryByUrlUpdater;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterByFolderPart;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterFolderPart;
import com.ibm.rdm.ui.explorer.dashboard.common.IArtifactListUpdater;
import com.ibm.rdm.ui.explorer.dashboard.common.MultiEntryUpdater;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionChangeListener;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionProvider;
import com.ibm.rdm.ui.explorer.sidebar.recent.RecentArtifactsSidebarSection;
import com.ibm.rdm.ui.explorer.sidebar.recent.RecentCommentsSidebarSection;
import com.ibm.rdm.ui.explorer.sidebar.recent.RecentRequirementsSidebarSection;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.header.HeaderContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editor.MultiViewerSelectionProvider;
import com.ibm.rdm.ui.header.CustomRootEditPart;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionFailedDialog;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionRunner;
import com.ibm.rdm.ui.gef.utils.RepositoryRunnerCacher;
import com.ibm.rdm.ui.presentations.widgets.ReqComposerCTabItem;
import com.ibm.rdm.ui.presentations.widgets.ReqComposerSimpleCTabFolder;
import com.ibm.rdm.ui.presentations.widgets.ReqComposerSimpleCTabItem;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;
import com.ibm.rdm.ui.sidebar.OverviewSection;
import com.ibm.rdm.ui.sidebar.legacy.EditorDelegatingSidebarContext;
import com.ibm.rdm.ui.utils.PathEditorInput;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.gef.ui.parts.SelectionSynchronizer;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IShowEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.part.EditorPart;

/**
 * Project dashboard editor.
 * 
 * The page is broken down into:
 * 
 * Header: the project header viewer.
 * 
 * Sidebar: Overview, contributed sections, Recent Comments, Recent Artifacts,
 * Recent Requirements
 * 
 * Tabs: Artifacts, Requirements, Collections and Management.
 * 
 */
public class ProjectEditor extends EditorPart implements
		ResourceChangeListener, IShowEditorInput, ISelectionProvider, IProjectSectionChangeListener, ISavedFilterHandler {

	public static final String ID = "com.ibm.rdm.ui.explorer.ProjectEditor";

	public static final String ACTION_REGISTRY = "actionRegistry";

	/**
	 * Root element name of the memento that saveDashboardState creates.
	 */
	private static final String TAG_PROJECT_DASHBOARD_ROOT = "dashboardState";

	/**
	 * Memento key for the selected tab index; restoreDashboardState falls back to the artifacts
	 * tab when the saved index no longer selects anything.
	 */
	private static final String TAG_SELECTED_TAB = "selectedTab";

	private ActionRegistry actionRegistry;

	/**
	 * Set inside InitializeProjectPageRunnable.run() and null until then, which is why
	 * saveDashboardState checks it before building the state file name.
	 */
	private Project project;

	private ResourceManager localResourceManager;

	private Image projectImage;

	private ReqComposerSimpleCTabFolder tabFolder;

	private ReqComposerSimpleCTabItem artifactsTabItem;

	private ReqComposerSimpleCTabItem requirementsTabItem;

	private ReqComposerSimpleCTabItem collectionsTabItem;

	private ReqComposerSimpleCTabItem managementTabItem;

	private SelectionSynchronizer synchronizer;

	private MultiViewerSelectionProvider artifactsSelectionProvider;

	private GraphicalViewer headerViewer;

	private FlyoutSidebarComposite sidebarComposite;

	private SidebarContext sbContext;

	private AbstractArtifactsPage artifactsPage;

	private ProjectHomePageRequirementsPage requirementsPage;

	private ProjectHomePageCollectionsPage collectionsPage;

	private ManagementComposite managementComposite;

	private OverviewSection overviewSection;

	private Label tabFolderTopRightLabel;

	/**
	 * Set by InitializeProjectPageRunnable.handleException and cleared at the end of a successful
	 * run(); while true, createPartControl closes the editor instead of building widgets.
	 */
	public boolean needToClose = false;

	/**
	 * Set first in dispose so that change events arriving later are dropped by both
	 * repositoryChanged overloads.
	 */
	private boolean isDisposed = false;

	// tab to select on opening; set when the editor is opened on a folder
	public AbstractArtifactsPage showByDefaultTab;

	private RecentCommentsSidebarSection recentCommentsSidebarSection;

	private RecentArtifactsSidebarSection recentArtifactsSidebarSection;

	private RecentRequirementsSidebarSection recentRequirementsSidebarSection;

	/**
	 * Filled lazily by getProjectSectionProviders and then reused, so the extension registry is
	 * read only once per editor.
	 */
	private List<IProjectSectionProvider> projectSectionProviders;

	/**
	 * Resources are loaded in the constructor because setInput, which runs during init, already
	 * uses projectImage as the title image.
	 */
	public ProjectEditor() {
		loadResources();
	}

	private void loadResources() {
		// Images created through this manager are released together when dispose calls
		// localResourceManager.dispose(), so projectImage needs no separate disposal.
		localResourceManager = new LocalResourceManager(JFaceResources
				.getResources());
		projectImage = localResourceManager.createImage(Icons.PROJECT_FOLDER_HEADER_ICON);
	}

	/**
	 * The name joins the repository name and the project's encoded name, each passed through
	 * encodeNonAlpha, inside the plug-in state location. A repository named "srv-1" with encoded
	 * project name "Demo Proj" gives srv_1Demo_Proj.xml. project must already be resolved.
	 */
	private File getStateFile() {
		StringBuffer sb = new StringBuffer();
		sb.append(encodeNonAlpha(project.getRepository().getName()));
		sb.append(encodeNonAlpha(project.getEncodedName()));
		sb.append(".xml"); //$NON-NLS-1$
		return RDMUIExplorerPlugin.getDefault().getStateLocation().append(
				sb.toString()).toFile();
	}

	/**
	 * Replaces each character that is not a letter or digit with an underscore and keeps the
	 * length, so "a.b c" becomes "a_b_c". Character.isLetterOrDigit is Unicode-aware, so non-ASCII
	 * letters are kept.
	 */
	private String encodeNonAlpha(String name) {
		StringBuffer sb = new StringBuffer();
		for (char ch : name.toCharArray()) {
			if (Character.isLetterOrDigit(ch))
				sb.append(ch);
			else
				sb.append("_");
		}
		return sb.toString();
	}

	/**
	 * All three pages write their filter state and column properties into one shared memento,
	 * followed by the selected tab index. The file is written only once a project is known,
	 * because getStateFile needs it. A failed write is logged, and the state is then lost without
	 * interrupting disposal.
	 */
	private void saveDashboardState() {
		XMLMemento memento = XMLMemento.createWriteRoot(TAG_PROJECT_DASHBOARD_ROOT);

		if( artifactsPage != null ) {
			artifactsPage.saveState( memento );
			artifactsPage.saveColumnProperties( memento );
		}
		if( requirementsPage != null ) {
			requirementsPage.saveState( memento );
			requirementsPage.saveColumnProperties( memento );
		}
		if( collectionsPage != null ) {
			collectionsPage.saveState( memento );
			collectionsPage.saveColumnProperties( memento );
		}
		if (tabFolder != null) {
			memento.putInteger(TAG_SELECTED_TAB, tabFolder.getSelectionIndex());
		}

		if (project != null) {
			File file = getStateFile();
			try {
				
				FileOutputStream stream = new FileOutputStream(file);
				// Written as UTF-8 to match the UTF-8 reader in restoreDashboardState.
				OutputStreamWriter writer = new OutputStreamWriter(stream, "utf-8"); //$NON-NLS-1$
				memento.save(writer);
				writer.close();
			} catch (IOException e) {
				RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
			}
		}
	}
	
	/**
	 * Goes straight to the page that asked, with no check that it is one of this editor's pages,
	 * unlike the delete, rename and lookup methods below.
	 */
	public void loadSavedFilterAndUpdateDashboard(final String savedFilterName, final AbstractArtifactsPage hostPage) {
		hostPage.loadSavedFilter(savedFilterName);
	}

	/**
	 * Sends the delete to whichever of the three pages equals hostPage, checking artifactsPage
	 * first, so all three pages must exist. When no page matches, nothing is deleted.
	 */
	public void deleteSavedFilterAndUpdateSavedFilterViewer(final String savedFilterName, final AbstractArtifactsPage hostPage){
		if (artifactsPage.equals(hostPage))
			artifactsPage.deleteSavedFilter(savedFilterName);
		else if (requirementsPage.equals(hostPage))
			requirementsPage.deleteSavedFilter(savedFilterName);
		else if (collectionsPage.equals(hostPage))
			collectionsPage.deleteSavedFilter(savedFilterName);
	}

	/**
	 * Uses the same dispatch as the delete: the rename goes to the matching page and is dropped
	 * when no page matches.
	 */
	public void renameSavedFilter(final String savedFilterName, final String newSavedFilterName, final AbstractArtifactsPage hostPage) {
		if (artifactsPage.equals(hostPage))
			artifactsPage.renameSavedFilter(savedFilterName, newSavedFilterName);
		else if (requirementsPage.equals(hostPage))
			requirementsPage.renameSavedFilter(savedFilterName, newSavedFilterName);
		else if (collectionsPage.equals(hostPage))
			collectionsPage.renameSavedFilter(savedFilterName, newSavedFilterName);
	}

	/**
	 * Returns false when hostPage matches none of the three pages, so an unknown host reports
	 * every name as free.
	 */
	public boolean savedFilterAlreadyDefined(final String savedFilterName, final AbstractArtifactsPage hostPage) {
		boolean isDefined = false;
		if (artifactsPage.equals(hostPage))
			isDefined = artifactsPage.savedFilterAlreadyDefined(savedFilterName);
		else if (requirementsPage.equals(hostPage))
			isDefined = requirementsPage.savedFilterAlreadyDefined(savedFilterName);
		else if (collectionsPage.equals(hostPage))
			isDefined = collectionsPage.savedFilterAlreadyDefined(savedFilterName);	
		return isDefined;
	}

	/**
	 * Must run after all tab items exist, because it selects them. With a state file, each page
	 * restores its state and columns, and then a tab is chosen. A folder-opened editor
	 * (showByDefaultTab set) gets that page's tab; otherwise the saved index is used. Without a
	 * file, the artifacts tab is selected. Any exception while reading is logged and leaves the
	 * selection as it stood at that point.
	 */
	private void restoreDashboardState() {
		File stateFile = getStateFile();
		if (stateFile.exists()) {
			try {
					FileInputStream input = new FileInputStream(stateFile);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(input, "utf-8")); //$NON-NLS-1$
					IMemento memento = XMLMemento.createReadRoot(reader);
					artifactsPage.restoreState(memento);
					artifactsPage.restoreColumnProperties( memento );
					requirementsPage.restoreState(memento);
					requirementsPage.restoreColumnProperties( memento );
					collectionsPage.restoreState(memento);
					collectionsPage.restoreColumnProperties( memento );
					if (showByDefaultTab == null) {
						Integer selectedTab = memento.getInteger(TAG_SELECTED_TAB);
						// A missing or negative index falls back to the artifacts tab.
						// CTabFolder.setSelection(int) ignores an index outside the tab range, so
						// a saved index past the last of the four tabs can leave
						// getSelectionIndex() at -1, which is caught just below.
						if (selectedTab != null && selectedTab >= 0) {
							tabFolder.setSelection(selectedTab);
							if (-1 == tabFolder.getSelectionIndex()) {
								// the restore tab not available anymore
								tabFolder.setSelection(artifactsTabItem);
							} else {
								// Scrolls the tab row so the restored tab is visible when not all
								// tabs fit.
								tabFolder.showSelection();
							}
						} else {
							tabFolder.setSelection(artifactsTabItem);
						}
					} else if (artifactsPage == showByDefaultTab) {
						tabFolder.setSelection(artifactsTabItem);
					} else if (requirementsPage == showByDefaultTab) {
						tabFolder.setSelection(requirementsTabItem);
					} else if (collectionsPage == showByDefaultTab) {
						tabFolder.setSelection(collectionsTabItem);
					}
					reader.close();
			} catch (Exception e) {
				RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
			}
		} else {
			tabFolder.setSelection(artifactsTabItem);
			// seed the artifacts page dashboard only if not already restored
			if (artifactsPage.primGetSelectedFolders().isEmpty()) {
				// The list is already non-empty when run() added the folder the editor was opened
				// on, so a folder target is never joined by this null entry.
				artifactsPage.primGetSelectedFolders().add(null);
			}
		}
	}

	/**
	 * Marks the editor disposed before anything else, so late change events are ignored. It then
	 * saves dashboard state, unregisters from the change notifier and frees the image resources
	 * and the sidebar context.
	 */
	@Override
	public void dispose() {
		isDisposed = true;
		//save the dashboard state
		saveDashboardState();
		super.dispose();
		ResourceChangeNotifier.getInstance().removeListener(this);
		localResourceManager.dispose();
		if (sbContext != null)
			sbContext.dispose();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {

	}

	/**
	 * Narrows the input type. The folder branch of run() always sets a PathEditorInput, while the
	 * project branch keeps the input it was given, which must then be a PathEditorInput or this
	 * cast fails.
	 */
	@Override
	public PathEditorInput getEditorInput() {
		return (PathEditorInput) super.getEditorInput();
	}

	public Project getProject() {
		return project;
	}

	/**
	 * Registers for repository change events before the input is resolved. Site selection is then
	 * routed through this editor, whose getSelection always reports the editor itself.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		ResourceChangeNotifier notifier = ResourceChangeNotifier.getInstance();
		notifier.addListener(this);
		setSite(site);
		setInput(input);
		getSite().setSelectionProvider(this);
	}

	/**
	 * The input must be a URIEditorInput. Its URI becomes a URL, and project resolution is handed
	 * to InitializeProjectPageRunnable through RepositoryConnectionRunner. The part's input is set
	 * inside that runnable through superSetInput, and for a folder URL it is replaced by the
	 * project's input. A malformed URL is only logged, leaving project and the pages unset. The
	 * title image is set in either case.
	 */
	@Override
	protected void setInput(IEditorInput input) {
		URI uri = ((URIEditorInput) input).getURI();
		String uriStr = uri.toString();
		URL url;
		try {
			url = new URL(uriStr);
			RepositoryConnectionRunner.execute(
					ExplorerMessages.ProjectEditor_58,
					new InitializeProjectPageRunnable(url, input));
		} catch (MalformedURLException e) {
			RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
		}
		setTitleImage(projectImage);
	}

	// gives the runnable access to super.setInput()
	private void superSetInput(final IEditorInput input) {
		super.setInput(input);		
	}
	
	/**
	 * The false argument closes the editor without a save prompt.
	 */
	public void closeEditor() {
		getEditorSite().getPage().closeEditor(this, false);
	}
	
	/**
	 * Called when this open editor is asked to show another input. A project URL needs no action.
	 * Any other URL is loaded as a folder, added to the artifacts page's selected folders and put
	 * on the artifacts tab, and the filter tree is seeded before the tree itself is updated.
	 */
	public void showEditorInput( IEditorInput editorInput ) {
		URI uri = ((URIEditorInput) editorInput).getURI();
		String uriStr = uri.toString()     ;
		URL    url;
		try {
			url = new URL( uriStr );
			Repository repository = RepositoryList.getInstance().findRepositoryForResource( url );
			if (repository.isProjectURL( url )) {
				// show the dashboard 
				return;
			}
			// otherwise, assume it's a folder within a project dashboard
			FolderTag folder = new FolderTag( url );
			folder.fetchProperties2(null,  new QueryProperty[0]);
			artifactsPage.primGetSelectedFolders().add( folder );
			tabFolder.setSelection( artifactsTabItem );
			artifactsPage.seedFilterByFolderPart();

			// select folder in the tree and open artifacts
			final FilterByFolderPart filterFolderPart = (FilterByFolderPart)artifactsPage.getFolderViewer().getContents();
			// Deferred with asyncExec so the tree work runs on the UI thread after this call
			// returns. The tree selection is copied into the page's cached selection before the
			// artifact list reloads.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					filterFolderPart.refreshExpansion(); // else can't select it
					filterFolderPart.refreshSelection(); // selects it in the tree
					artifactsPage.setCachedSelection(((Tree)filterFolderPart.getWidget()).getSelection());
					artifactsPage.reloadArtifactsList();
				}
			});
		}
		catch (MalformedURLException e) {
			RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);			
		}
	}
	
	/**
	 * Sections are added in a fixed order: overview, then contributed sections in registry order,
	 * then recent comments, artifacts and requirements. This must run before the
	 * FlyoutSidebarComposite is built, because that composite is given sbContext.
	 */
	protected void createSidebar() {
		sbContext = new EditorDelegatingSidebarContext( this ); 
		sbContext.add( createOverviewSection() );

		// load all contributed sidebar sections
		List<SidebarSection> sections = loadContributedSidebarSections();
		for (int i = 0; i < sections.size(); i++) {
			sbContext.add(sections.get(i));
		}
		
		recentCommentsSidebarSection = new RecentCommentsSidebarSection();
		recentArtifactsSidebarSection = new RecentArtifactsSidebarSection();
		recentRequirementsSidebarSection = new RecentRequirementsSidebarSection();
		sbContext.add( recentCommentsSidebarSection );
		sbContext.add( recentArtifactsSidebarSection );
		sbContext.add( recentRequirementsSidebarSection );
	}

	/**
	 * Reads this plug-in's projectSidebarSectionProvider extension point and instantiates the
	 * class attribute of each sidebarSection element; other element names are ignored. An element
	 * whose class cannot be created is logged and left out, so the list can be shorter than the
	 * registry.
	 */
	private List<SidebarSection> loadContributedSidebarSections() {
		List<SidebarSection> sections = new ArrayList<SidebarSection>();
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		IConfigurationElement[] extensions = reg
				.getConfigurationElementsFor(RDMUIExplorerPlugin.getPluginId(),
						"projectSidebarSectionProvider"); //$NON-NLS-1$
		for (int i = 0; i < extensions.length; i++) {
			IConfigurationElement element = extensions[i];
			String name = element.getName();
			if (name.equals("sidebarSection")) { //$NON-NLS-1$
				try {
					SidebarSection section = (SidebarSection) element
							.createExecutableExtension("class"); //$NON-NLS-1$
					sections.add(section);
				} catch (CoreException e) {
					RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
				}
			}
		}
		return sections;
	}
	
	/**
	 * Placeholders are set without a UI refresh because the section's control does not exist yet.
	 * The cast requires ProjectOverviewSection to also be a UIContext.
	 */
	private UIContext createOverviewSection() {
		overviewSection = new ProjectOverviewSection(UserImageFetcher.INSTANCE);
		setOverviewNameValueExtensions(false);
		return (UIContext) overviewSection;
	}
	
	/**
	 * Shows one placeholder pair per provider property name at once. It then fetches the real
	 * values in a background job started after 200 ms, which keeps the providers' queries off the
	 * UI thread. The result is posted back with asyncExec, and only while the overview control
	 * exists and is not disposed; otherwise it is dropped.
	 */
	private void setOverviewNameValueExtensions(boolean refreshUI){
		// set the 'Loading...' messages immediately and run a job to fetch the name/value pairs
		overviewSection.setNameValueExtensions(getOverviewSectionNameValueExtensionsLoading(), refreshUI);
		Job job = new Job("Get OverviewSection Extensions"){
			protected IStatus run(IProgressMonitor monitor) {
				final List<String[]> overviewSectionNameValueExtensions = getOverviewSectionNameValueExtensions();
				// only update the section if its control still exists
				if (overviewSection.getControl() != null && !overviewSection.getControl().isDisposed()) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							overviewSection.setNameValueExtensions(overviewSectionNameValueExtensions, true);
						}
					});	
				}
				return Status.OK_STATUS;
			}};
		job.schedule(200);
	}
	
	/**
	 * Empties the pairs and refreshes first, so stale values disappear before the placeholders and
	 * then the fetched values appear.
	 */
	private void refreshOverviewSection() {
		overviewSection.setNameValueExtensions(Collections.<String[]>emptyList(), true);
		overviewSection.refresh();
		setOverviewNameValueExtensions(true);
	}
	
	/**
	 * Gets "Loading..." messages for the name-value pairs returned by any registered IProjectSectionProviders.
	 */
	private List<String[]> getOverviewSectionNameValueExtensionsLoading() {
		// A provider naming the properties Owner and Size yields [Owner, Loading] and [Size,
		// Loading], where Loading is the localized message.
		List<String[]> nameValueExtensions = new ArrayList<String[]>();
		for(IProjectSectionProvider provider : getProjectSectionProviders()){
			for (String label : provider.getOverviewSidebarPropertyNames(project)) {
				nameValueExtensions.add(new String[]{label, RDMUIMessages.Loading});
			}	
		}
		return nameValueExtensions;
	}
	
	/**
	 * Concatenates every provider's pairs in provider order. It runs inside the job started by
	 * setOverviewNameValueExtensions, off the UI thread.
	 */
	private List<String[]> getOverviewSectionNameValueExtensions(){
		List<String[]> nameValueExtensions = new ArrayList<String[]>();
		for(IProjectSectionProvider provider : getProjectSectionProviders()){
			nameValueExtensions.addAll(provider.getOverviewSidebarProperties(project));	
		}
		return nameValueExtensions;
	}

	/**
	 * On first use, instantiates the class of every element of the project section provider
	 * extension point. An element whose class cannot be created is skipped, and the list is kept
	 * for later calls.
	 */
	private List<IProjectSectionProvider> getProjectSectionProviders(){
		if (projectSectionProviders == null){
			projectSectionProviders = new ArrayList<IProjectSectionProvider>();
			IExtensionRegistry reg = Platform.getExtensionRegistry(); 		
			IConfigurationElement extensions[] = reg.getConfigurationElementsFor("com.ibm.rdm.ui.explorer.projectSectionProvider"); //$NON-NLS-1$
			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement element = extensions[i];			
				try {
					IProjectSectionProvider provider = ((IProjectSectionProvider)element.createExecutableExtension("class")); //$NON-NLS-1$
					projectSectionProviders.add(provider);
				} catch (CoreException e) {
					
				}
			}
		}
		return projectSectionProviders;
	}
	
	/**
	 * Used when the input does not exist. A four-column grid holds a label, a read-only text with
	 * the input path spanning two columns, and a second label, so 1 + 2 + 1 fills the row.
	 */
	protected void createErrorPartControl(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(4, false);
		c.setLayout(layout);
		GridData data = new GridData();
		Label label = new Label(c, SWT.NONE);
		label.setLayoutData(data);
		label.setText(ExplorerMessages.ProjectEditor_6);		

		Text resourceURI = new Text(c, SWT.NONE);
		data = new GridData();
		data.horizontalSpan = 2;
		resourceURI.setLayoutData(data);
		resourceURI.setText(getEditorInput().getPath().toString());
		resourceURI.setEditable(false);

		label = new Label(c, SWT.NONE);
		label.setText(ExplorerMessages.ProjectEditor_7);
		label.setLayoutData(new GridData());
	}

	/**
	 * Builds the header, then the sidebar and tab folder, then the four tab items whose pages
	 * run() created. State is restored only after that, because restoreDashboardState selects tab
	 * items. After a failed load the editor closes, and for a missing input the error controls are
	 * shown. In both cases tabFolder stays null, which setFocus checks.
	 */
	@Override
	public void createPartControl(Composite parent) {

		if( needToClose ) {
			closeEditor();
			return;
		}
		/*
		 * Check that the underlying editor input actually exists
		 */
		if( !getEditorInput().exists() ) {
			createErrorPartControl(parent);
			return;
		}
		
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		parent.setLayout(layout);
		
		Composite header = new Composite( parent, SWT.NONE );
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		header.setLayout( layout );
		// The header grabs horizontal space only, keeping its natural height while the detail area
		// below takes the remaining height.
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false);
		header.setLayoutData(gd);
		
		headerViewer = new ScrollingGraphicalViewer();
		headerViewer.setRootEditPart( new CustomRootEditPart() );
		
		FigureCanvas canvas = (FigureCanvas)headerViewer.createControl(header);
		canvas.setScrollBarVisibility(FigureCanvas.NEVER);
		gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		canvas.setLayoutData(gd);
		initializeHeaderViewer();

		Composite detail = new Composite(parent, SWT.NONE);
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		detail.setLayout(layout);
		gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		detail.setLayoutData(gd);
		
		createSidebar();
		sidebarComposite = new FlyoutSidebarComposite(detail, sbContext, RDMUIExplorerPlugin.getDefault().getPluginPreferences());
		
		Composite contentsComposite = new Composite(sidebarComposite, SWT.NONE);
		FillLayout fillLayout = new FillLayout();
		fillLayout.marginHeight = 0;
		fillLayout.marginWidth = 0;
		contentsComposite.setLayout(fillLayout);
		gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		contentsComposite.setLayoutData(gd);
		contentsComposite.setBackground( AbstractArtifactsPage.CLR_BG );
		sidebarComposite.setGraphicalControl(contentsComposite);
		sidebarComposite.applyStatePreference();
		sidebarComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		tabFolder = new ReqComposerSimpleCTabFolder(contentsComposite, SWT.TOP);
		tabFolder.setTabHeight(22);
		tabFolder.setForeground( ColorConstants.darkGray );
		tabFolder.setBackground( ReqComposerCTabItem.projectEditorSelectedBackground );
		tabFolder.setSelectionForeground( ColorConstants.darkGray );
		// SWT takes one fewer percent than colors: the selected tab shades from
		// DASHBOARD_TAB_GRADIENT_TOP to CLR_BG over the top 15 percent, then stays CLR_BG down to
		// 100 percent, drawn vertically.
		Color[] colors = new Color[] { DashboardConstants.DASHBOARD_TAB_GRADIENT_TOP, AbstractArtifactsPage.CLR_BG, AbstractArtifactsPage.CLR_BG };
		int[] percents = new int[] { 15, 100 };
		tabFolder.setSelectionBackground(colors, percents, true);
		Label spacer = new Label( tabFolder, SWT.NONE );
		tabFolder.setTopLeft( spacer, SWT.LEFT );

		// Each tab switch goes through setFocus, which hides the count label and focuses the newly
		// selected page.
		tabFolder.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				setFocus();
			}
		});

		createArtifactsTabItem();
		createRequirementsTabItem();
		createCollectionsTabItem();
		createManagementTabItem();
		restoreDashboardState();				
		tabFolder.setTopRight(createTabFolderTopRight(), SWT.FILL );
		setFocus();
		
	}

	/**
	 * A FormLayout pins the refresh toolbar to the right and bottom edges. It places the count
	 * label 5 pixels left of the toolbar and 4 pixels above the bottom edge. The label is kept in
	 * tabFolderTopRightLabel for updateArtifactCount.
	 */
	private Control createTabFolderTopRight() {
		Composite result = new Composite(tabFolder, SWT.NONE);
		result.setLayout(new FormLayout());
		result.setBackground(ReqComposerCTabItem.projectEditorSelectedBackground);
		ToolBarManager toolBarManager = new ToolBarManager();
		tabFolderTopRightLabel = new Label(result, SWT.CENTER);
		tabFolderTopRightLabel.setForeground( ColorConstants.darkGray );
		tabFolderTopRightLabel.setBackground( ReqComposerCTabItem.projectEditorSelectedBackground );
		
		toolBarManager.add(new RefreshProjectAction(this));
		ToolBar toolbar = toolBarManager.createControl(result);
		toolbar.setBackground(ReqComposerCTabItem.projectEditorSelectedBackground);
		FormData fData = new FormData();
		fData.right = new FormAttachment(toolbar, -5);
		fData.bottom = new FormAttachment(100,-4);
		tabFolderTopRightLabel.setLayoutData(fData);	
		fData = new FormData();
		fData.right = new FormAttachment(100);
		fData.bottom = new FormAttachment(100);
		toolbar.setLayoutData(fData);
		return result;
		
		
	}
	/**
	 * A null text hides the label. Otherwise redraw is suspended while visibility and text change,
	 * and the parent is laid out again with its cache flushed, so the label is resized to the new
	 * text.
	 */
	void setTabFolderTopRightLabelText(String text ) {
		if( text == null ) {
			tabFolderTopRightLabel.setVisible(false);
		} else {
			tabFolderTopRightLabel.setRedraw( false );
			tabFolderTopRightLabel.setVisible(true);
			tabFolderTopRightLabel.setText( text );
			tabFolderTopRightLabel.setRedraw( true );
			tabFolderTopRightLabel.getParent().layout(true);
		}
	}

	/**
	 * artifactsPage must already exist, because this tab only wraps the composite the page
	 * creates; the page itself is created in run().
	 */
	protected void createArtifactsTabItem() {
		artifactsTabItem = new ReqComposerSimpleCTabItem(tabFolder, SWT.NONE);
		artifactsTabItem.setText(ExplorerMessages.ProjectEditor_8);
		artifactsTabItem.setControl(artifactsPage.createComposite(tabFolder));
	}

	
	/**
	 * Same precondition as the artifacts tab: requirementsPage must have been created by run().
	 */
	protected void createRequirementsTabItem() {
		requirementsTabItem = new ReqComposerSimpleCTabItem(tabFolder, SWT.NONE);
		requirementsTabItem.setText(ExplorerMessages.ProjectEditor_17);
		requirementsTabItem.setControl(requirementsPage.createComposite(tabFolder));
	}		
	
	protected void createCollectionsTabItem() {
		collectionsTabItem = new ReqComposerSimpleCTabItem(tabFolder, SWT.NONE);
		collectionsTabItem.setText(ExplorerMessages.ProjectEditor_54);
		collectionsTabItem.setControl(collectionsPage.createComposite(tabFolder));
	}		

	/**
	 * Unlike the other tabs, the management composite is created here from the project and this
	 * editor; managementSectionChanged later reads its providers.
	 */
	protected void createManagementTabItem() {
		managementTabItem = new ReqComposerSimpleCTabItem(tabFolder, SWT.NONE);
		managementTabItem.setText(ExplorerMessages.ProjectEditor_13);
		managementComposite = new ManagementComposite(tabFolder, project, this);
		managementTabItem.setControl(managementComposite);
	}
	
	protected SelectionSynchronizer getSelectionSynchronizer() {
		if (synchronizer == null)
			synchronizer = new SelectionSynchronizer();
		return synchronizer;
	}

	/**
	 * The viewer receives a HeaderContext and this editor as properties before its contents are
	 * set. The header edit part is built from project, which must already be resolved.
	 */
	protected void initializeHeaderViewer() {
		headerViewer.setProperty(UIContext.class.getName(), new HeaderContext());
		headerViewer.setProperty(IEditorPart.class.getName(), this);		
		headerViewer.setContents(new ProjectHeaderEditPart(project));
		DefaultEditDomain domain = new DefaultEditDomain(this);
		headerViewer.setEditDomain(domain);
	}

	protected MultiViewerSelectionProvider getArtifactsSelectionProvider() {
		if (artifactsSelectionProvider == null)
			artifactsSelectionProvider = new MultiViewerSelectionProvider();
		return artifactsSelectionProvider;
	}

	/**
	 * The Project, Resource and URL answers all come from getProject(), and a new Resource is made
	 * on every call. FolderTag is answered only while the artifacts tab is selected and at least
	 * one folder is selected; it returns the first folder's model. Every other request falls
	 * through to the default.
	 */
	@Override
	public Object getAdapter(Class type) {
		if (type == IPreferenceStore.class) 
			return RDMSearchUIPlugin.getDefault().getPreferenceStore();
		if (type == Project.class)
			return getProject();
		if (type == Resource.class)
			return Factory.createResource(getProject().getURL());
		if (type == URL.class)
			return getProject().getURL();
		if (type == ActionRegistry.class)
			return getActionRegistry();
		if (type == FolderTag.class && artifactsTabItem == tabFolder.getSelection()) {
			ArrayList<FilterFolderPart> selectedFolders = artifactsPage.getSelectedFolders();
			if (selectedFolders != null && !selectedFolders.isEmpty()) {
				return selectedFolders.get(0).getModel();
			}
		}			
		return super.getAdapter(type);
	}

	protected ActionRegistry getActionRegistry() {
		if (actionRegistry == null)
			actionRegistry = new ActionRegistry();
		return actionRegistry;
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * Always false. With the empty doSave and doSaveAs, and isSaveAsAllowed returning false, the
	 * editor has nothing to save.
	 */
	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * tabFolder is null when createPartControl returned early, after a failed load or for a
	 * missing input. The count label is hidden first, and then focus goes to the page of the
	 * selected tab.
	 */
	@Override
	public void setFocus() {
		if (tabFolder == null)
			return;

		setTabFolderTopRightLabelText( null );
		if (tabFolder.getSelection() == artifactsTabItem) {
			setArtifactsTabFocus();
		}
		else if (tabFolder.getSelection() == requirementsTabItem) {
			setRequirementsTabFocus();
		}
		else if (tabFolder.getSelection() == collectionsTabItem) {
			setCollectionsTabFocus();
		}
		else if (tabFolder.getSelection() == managementTabItem) {
			setManagementTabFocus();
		}
	}

	/**
	 * Does nothing when the label was never created or is disposed. A count of exactly 1 shows
	 * message unchanged. Any other count, 0 included, is substituted through MessageFormat, so
	 * "{0} artifacts" with 12 becomes "12 artifacts".
	 */
	public void updateArtifactCount( String message, int artifactsShown ) {
		if(tabFolderTopRightLabel != null && ! tabFolderTopRightLabel.isDisposed())
		{
			if( artifactsShown == 1 ) {
				setTabFolderTopRightLabelText( message );
			} else {
				setTabFolderTopRightLabelText( MessageFormat.format( message, artifactsShown ));
			}
		}
	}

	protected void setRequirementsTabFocus() {
		requirementsPage.setFocus();
	}
	
	protected void setCollectionsTabFocus() {
		collectionsPage.setFocus();
	}
	
	protected void setManagementTabFocus() {
		if (managementComposite != null)
			managementComposite.setFocus();
	}

	protected void setArtifactsTabFocus() {
		artifactsPage.setFocus();
	}
	
	/**
	 * Refreshes only the page of the selected tab and leaves the hidden tabs alone; the overview
	 * sidebar values are reloaded every time.
	 */
	public void refreshCurrentTab() {
		if (artifactsTabItem == tabFolder.getSelection()) {
			artifactsPage.refresh();
		}
		else if (requirementsTabItem == tabFolder.getSelection()) {
			requirementsPage.refresh();
		}
		else if (collectionsTabItem == tabFolder.getSelection()) {
			collectionsPage.refresh();
		}
		else if (managementTabItem == tabFolder.getSelection()) {
			managementComposite.refresh();
		}
		refreshOverviewSection();
	}
	
	public GraphicalViewer getArtifactsViewer() {
		return artifactsPage.getArtifactsViewer();
	}
	
	private boolean isValidResourceChangeURL( ResourceEvent event, Repository repo ) {
		
		// tag and folder events are always accepted
		if( event instanceof TagEvent || event instanceof FolderEvent) {
			return true;
		}
		
		if( 2 == event.eventType && MimeTypeRegistry.ATTRIBUTEGROUPSTYLE.getMimeType().equals(event.contentType) ) {
			return true;
		}

		return event.url.toString().toLowerCase().startsWith(repo.getCommentsCollectionUrl().toString().toLowerCase());
	}
	
	protected void commentChanged() {
	}
	
	/**
	 * Rejects events for another project by exact, case-sensitive name comparison; a null event
	 * project name is rejected too. A matching event passes if isValidResourceChangeURL accepts it
	 * or its type is 0, 1, 2, 3 or 7; every other type is dropped.
	 */
	private boolean eventIsRelevant( ResourceEvent event, Repository repository ) {
		
		if( repository == null && !project.getRepository().equals(repository))
		{
			return false;
		}
		
		String projectName = event.projectName;
		
		if ( !project.getName().equals(projectName)) {
			return false;
		}
		
		if( isValidResourceChangeURL(event, repository) )
		{
			return true;
		}
		
		if (event.eventType == 2 ||
				event.eventType == 1 ||
				event.eventType == 0 ||
				event.eventType == 3 ||
				event.eventType == 7)
			return true;
		
		return false;
	}

	/**
	 * A single event is wrapped in a one-element list so it follows the batch path.
	 * calculateRefreshment schedules page refreshes, and refreshLocally patches list entries in
	 * place.
	 */
	public void repositoryChanged( ResourceEvent event ) {
		if (isDisposed)
			return;

		// find out which repository was used
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(event.url);
		calculateRefreshment(repository, Arrays.asList(new ResourceEvent[] { event }));
		refreshLocally(event);
	}
	
	/**
	 * The repository is looked up once from the batch's own URL and used for every event in it.
	 */
	public void repositoryChanged( QueuedBatchResourceEvent event ) {
		if (isDisposed)
			return;
		
		// find out which repository was used
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(event.url);
		calculateRefreshment(repository, event.events);
		refreshLocally(event.events.toArray(new ResourceEvent[event.events.size()]));
	}
	
	/**
	 * Builds one updater per event and offers it to all three pages, each of which applies it to
	 * its own entries. Events that map to no updater are skipped.
	 */
	private void refreshLocally(ResourceEvent... events) {
		for (ResourceEvent event : events) {
			IArtifactListUpdater updater = getArtifactListUpdater(event);
			if (updater != null) {
				artifactsPage.accept(updater);
				requirementsPage.accept(updater);
				collectionsPage.accept(updater);
			}
		}
	}

	/**
	 * A rename yields a rename updater, plus a modified updater when the event carries a date. Tag
	 * events of types 5 and 6 yield one add or remove updater per tagged resource, and other tag
	 * event types yield none. A property change yields one updater for all its changed properties.
	 */
	private IArtifactListUpdater getArtifactListUpdater(ResourceEvent event) {
		IArtifactListUpdater updater = null;
		
		if (event instanceof RenameEvent) {
			MultiEntryUpdater multiUpdater = new MultiEntryUpdater();
			multiUpdater.addEntryUpdater(new RenameEntryUpdater(event.url.toString(), ((RenameEvent) event).getName()));
			// The modifier recorded is the user named by the project repository's login, looked up
			// through ProjectUtil, not a user taken from the event.
			if (event.date != null)
				multiUpdater.addEntryUpdater(new ModifiedEntryUpdater(event.url.toString(), event.date, ProjectUtil.getInstance().getUser(project.getJFSProject(), project.getJFSProject().getRepository().getUserName())));
			updater = multiUpdater;
		} else if (event instanceof TagEvent) {
			TagEvent tagEvent = (TagEvent) event;
			MultiEntryUpdater multiUpdater = new MultiEntryUpdater();
			switch (event.eventType) {
				case 5: { // tags added
					for (URL url : tagEvent.getResources()) {
						multiUpdater.addEntryUpdater(new AddTagsEntryUpdater(url.toString(), tagEvent.getTags()));
					}	
					updater = multiUpdater;
					break;
				}
				case 6 : { // tags removed
					for (URL url : tagEvent.getResources()) {
						multiUpdater.addEntryUpdater(new RemoveTagsEntryUpdater(url.toString(), tagEvent.getTags()));
					}
					updater = multiUpdater;
					break;
				}
			}
		} else if (event instanceof PropertyChangeEvent) {
			PropertyChangeEvent propertyChangeEvent = (PropertyChangeEvent) event;
			updater = new PropertyChangeEntryUpdater(event.url.toString(), propertyChangeEvent.getProperties(), propertyChangeEvent.getValues());
		} else if (ResourceEvent.class.getName().equals(event.getClass().getName())) {
				// Reached only when the event's class is exactly ResourceEvent, because class
				// names are compared, so subclasses get no updater here. Type 0 marks the entry
				// modified by the current repository user, and type 1 removes it from the list.
				switch (event.eventType) {
					case 0 : {
						updater = new ModifiedEntryUpdater(event.url.toString(), event.date, ProjectUtil.getInstance().getUser(project.getJFSProject(), project.getJFSProject().getRepository().getUserName()));
						break;
					}
					case 1 : {
						updater = new DeleteEntryUpdater(event.url.toString());
						break;
					}
				}
		}
		
		return updater;
	}

	/**
	 * Folds all events into flags and then into one refresh request. Classification takes the
	 * first match. A resource URL comes first, and requirement or collection MIME types also flag
	 * their page. Then a comments URL, then a folder event, where type 7 flags the artifact list
	 * and any other type the folder tree. Last comes a tag event: types other than 5 and 6 flag
	 * the tag section, and every tag event flags requirements and collections.
	 */
	private void calculateRefreshment(Repository repository, List<ResourceEvent> events) {
		
		List<AbstractArtifactsPage.Section> sections = new ArrayList<AbstractArtifactsPage.Section>();

		boolean resourceChanged = false;
		boolean tagChanged = false;
		boolean folderChanged = false;
		boolean commentChanged = false;
		boolean containedResources = false;
		boolean collectionsRefresh = false;
		boolean requirementsRefresh = false;
		
		for(ResourceEvent subEvent:events)
		{
			// For event batching to work correctly, it is necessary to check all Resources in the ResourceEvents,
			// So don't break out of the loop unless you're sure that all of the sub-events have been processed
			if (resourceChanged && tagChanged && folderChanged && commentChanged) {
				break;
			}
			if( !eventIsRelevant( subEvent, repository) )
			{
				continue;
			}
			
			if (repository.isResourceURL(subEvent.url)) {
				resourceChanged = true;
				if (MimeTypeRegistry.REQUIREMENT.getMimeType().equals(subEvent.contentType))
				{
					requirementsRefresh = true;
				}
				else if (MimeTypeRegistry.COLLECTION.getMimeType().equals(subEvent.contentType))
				{
					collectionsRefresh = true;
				}
			}
			else if (subEvent.url.toString().startsWith(repository.getCommentsCollectionUrl().toString())) {
				commentChanged = true;
			}
			else if (subEvent instanceof FolderEvent) {
				if (subEvent.eventType == 7)
				{
					containedResources = true;	
				}
				else
				{
					folderChanged = true;
				}
			}
			else if (subEvent instanceof TagEvent) {
				if (subEvent.eventType != 5 && subEvent.eventType != 6) {
					tagChanged = true;  					
				}
				// any tag changes have the potential to affect requirements and collections
				requirementsRefresh = true;
				collectionsRefresh = true;
			}
		}
		// Sections are added in the order TAG, FOLDER, ARTIFACTS. For a relevant requirement
		// change plus a type-5 tag event, no section is added, but requirementsRefresh and
		// collectionsRefresh are both true, so all three pages refresh with an empty section list.
		if (commentChanged)
			commentChanged();
		if (tagChanged)
			sections.add(AbstractArtifactsPage.Section.TAG);
		if (folderChanged)
			sections.add(AbstractArtifactsPage.Section.FOLDER);
		if (containedResources)
			sections.add(AbstractArtifactsPage.Section.ARTIFACTS);
		updatePages(sections, requirementsRefresh, collectionsRefresh);
	}

	/**
	 * Runs on the UI thread through asyncExec. The artifacts page is refreshed on every call, the
	 * other two only when flagged. The first argument is true only for the page whose tab is
	 * selected when the runnable runs, and each page gets its own copy of the section array.
	 */
	protected void updatePages( final List<AbstractArtifactsPage.Section> sections, final boolean reqPage, final boolean colPage) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				artifactsPage.refresh(
						artifactsTabItem == tabFolder.getSelection(),
						100L,
						sections.toArray(new AbstractArtifactsPage.Section[sections.size()]));						
				if (reqPage) {
					requirementsPage.refresh(
							requirementsTabItem == tabFolder.getSelection(),
							100L,
							sections.toArray(new AbstractArtifactsPage.Section[sections.size()]));
				}
				if (colPage) {
					collectionsPage.refresh(
							collectionsTabItem == tabFolder.getSelection(),
							100L,
							sections.toArray(new AbstractArtifactsPage.Section[sections.size()]));
				}
			}
		});
	}
	
	public boolean canProcessQueuedEvents() {
		return true;
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
	}

	/**
	 * Always a selection holding only this editor. Listener registration and setSelection are
	 * ignored, so selection listeners are never notified.
	 */
	public ISelection getSelection() {
		return new StructuredSelection(this);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
	}

	public void setSelection(ISelection selection) {
	}
	
	/**
	 * Ignores the user list and the flag and reloads all overview values.
	 */
	public void overviewInputChanged(List<User> users, boolean deleteUser) {
		refreshOverviewSection();
	}

	public ResourceManager getLocalResourceManager() {
		return localResourceManager;
	}
	
	/**
	 * Maps the changed section to a provider class and refreshes the management providers whose
	 * class equals it exactly, so subclasses do not match. Sections other than attributes, users
	 * and templates do nothing.
	 */
	public void managementSectionChanged(com.ibm.rdm.ui.explorer.projectsection.IProjectSectionChangeListener.Sections section) {
		Class type = null;
		if (section == IProjectSectionChangeListener.Sections.ATTRIBUTES)
			type = AttributeGroupSection.class;
		else if (section == IProjectSectionChangeListener.Sections.USERS)
			type = UsersSection.class;
		else if (section == IProjectSectionChangeListener.Sections.TEMPLATES)
			type = TemplateSection.class;
		if (type == null)
			return;
		for (IProjectSectionProvider provider : managementComposite.providers) {
			if (provider.getClass() == type)
				provider.refresh();
		}
	}

	/**
	 * The entry's list of tag URLs is copied, with a missing list read as empty, passed to
	 * doUpdateTags, and the result is written back. Subclasses therefore edit a fresh list, not
	 * the entry's own.
	 */
	private static abstract class TagEntryUpdater extends EntryByUrlUpdater {
	
		private List<Tag> tags;
		
		public TagEntryUpdater(String url, List<Tag> tags) {
			super(url);
			this.tags = tags;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected boolean doAcceptEntry(Entry entry) {
			List<String> currentTags = entry.getProperty(ResourceProperties.TAGS);
			if (currentTags == null) {
				currentTags = new ArrayList<String>();
			}
			entry.setProperty(ResourceProperties.TAGS, doUpdateTags(new ArrayList(currentTags), tags), true);
			return true;
		}

		protected abstract List<String> doUpdateTags(List<String> currentTags, List<Tag> tag);

	}

	/**
	 * Appends each event tag's URL string with no duplicate check, so a tag already on the entry
	 * is listed twice.
	 */
	private static class AddTagsEntryUpdater extends TagEntryUpdater {

		public AddTagsEntryUpdater(String url, List<Tag> tags) {
			super(url, tags);
		}

		@Override
		protected List<String> doUpdateTags(List<String> currentTags, List<Tag> eventTags) {
			for (Tag tag : eventTags) {
				currentTags.add(tag.getURL().toString());
			}
			return currentTags;
		}
		
	}
	
	/**
	 * List.remove(Object) drops only the first matching URL string and ignores tags the entry does
	 * not have.
	 */
	private static class RemoveTagsEntryUpdater extends TagEntryUpdater {

		public RemoveTagsEntryUpdater(String url, List<Tag> tags) {
			super(url, tags);
		}

		@Override
		protected List<String> doUpdateTags(List<String> currentTags, List<Tag> eventTags) {
			for (Tag tag : eventTags) {
				currentTags.remove(tag.getURL().toString());
			}
			return currentTags;
		}
		
	}
	
	/**
	 * Sets properties[i] to values[i] pairwise; values must be at least as long as properties, or
	 * the loop throws ArrayIndexOutOfBoundsException.
	 */
	private static class PropertyChangeEntryUpdater extends EntryByUrlUpdater {
		
		private QueryProperty[] properties;

		private Object[] values;

		public PropertyChangeEntryUpdater(String url, QueryProperty[] properties, Object[] values) {
			super(url);
			this.properties = properties;
			this.values = values;
		}

		@Override
		protected boolean doAcceptEntry(Entry entry) {
			for (int i = 0; i < properties.length; i++)
				entry.setProperty(properties[i], values[i], true);
			return true;
		}

	}

	/**
	 * Removes the matching entry from the list itself. acceptEntryList records that list and
	 * returns false, and doAcceptEntry depends on it having been recorded first, since entryList
	 * is null otherwise.
	 */
	private static class DeleteEntryUpdater extends EntryByUrlUpdater {
		
		private List<Entry> entryList;

		public DeleteEntryUpdater(String url) {
			super(url);
		}
		
		@Override
		public boolean acceptEntryList(List<Entry> entryList) {
			this.entryList = entryList;
			return false;
		}

		@Override
		protected boolean doAcceptEntry(Entry entry) {
		    entryList.remove(entry);
			return true;
		}
		
	}

	/**
	 * Both last-modified fields take the date and user fixed at construction.
	 */
	private static class ModifiedEntryUpdater extends EntryByUrlUpdater {

		private Date modifiedDate;
		private com.ibm.rdm.client.api.User user;

		public ModifiedEntryUpdater(String url, Date modifiedDate, com.ibm.rdm.client.api.User user) {
			super(url);
			this.modifiedDate = modifiedDate;
			this.user = user;
		}

		@Override
		protected boolean doAcceptEntry(Entry entry) {
			entry.setProperty(ResourceProperties.LAST_MODIFIED, modifiedDate, true);
			entry.setProperty(ResourceProperties.LAST_MODIFIED_BY, user, true);
			return true;
		}

	}

	private static class RenameEntryUpdater extends EntryByUrlUpdater {

		private String newName;

		public RenameEntryUpdater(String url, String newName) {
			super(url);
			this.newName = newName;
		}

		@Override
		protected boolean doAcceptEntry(Entry entry) {
			entry.setProperty(ResourceProperties.NAME, newName, true);
			return true;
		}

	}
	
	/**
	 * Resolves the project for the URL given to setInput, sets the part's input and name, fills
	 * the project caches and creates the three artifact pages. handleException sets needToClose,
	 * which makes createPartControl close the editor.
	 */
	private class InitializeProjectPageRunnable extends RepositoryConnectionRunner.RepositoryRunnable.Stub<Object> {
		private URL url;
		private IEditorInput input;
		public InitializeProjectPageRunnable(URL url, IEditorInput input) {
			this.url = url;
			this.input = input;
		}
		@Override
		public Repository doGetRepository() {
			return RepositoryList.getInstance().findRepositoryForResource( url );
		}
		
		@Override
		public void handleException(Exception e){
			needToClose= true;
		}

		@Override
		public Object run() throws Exception {
			FolderTag folder = null;
			Repository repository = getRepository();
			// A project URL keeps the given input. If Factory.createProject returns null, the
			// repository is reset and asked again, and a second null aborts with an exception.
			if (repository.isProjectURL(url)) {
				// it's a project
				superSetInput( input );
				project = Factory.createProject(url);
				if (project == null) {
					// reset so the resource cache is not used
					repository.reset();
					project = repository.getProjectFromProjectURL(url);
				}
				if (project == null) {
					throw new RuntimeException(ExplorerMessages.ProjectEditor_59);
				}
				setPartName(project.getName());
			}
			else {
				// Any other URL is read as a folder. The project is created from the folder's
				// project name, and the editor input is replaced by a PathEditorInput for the
				// project URL, so the input names the project while the folder becomes the
				// selected filter.
				folder = new FolderTag( url );
				folder.fetchProperties2(null, new QueryProperty[0]);
				String projectName = folder.getProjectName();
				// force the project to be created, as opposed to letting the factory select the type based on the url
				project = Factory.createProject(repository, projectName);
				URI uri = URI.createURI(project.getURL().toString(), true);
				superSetInput(new PathEditorInput(uri));
				setPartName(projectName);
			}
			// Loads permissions, users and every contributed cache. A failure is rethrown as a
			// RuntimeException whose message depends on the cause. AuthenticationException gives
			// the invalid-credentials message, IOException gives the connection message, and
			// anything else gives the role-initialization message carrying the original text.
			try {
				project.getPermissions(); // initialize project
				// initialize the users, which queries the server
				project.getUsers();
                // initialize all caches
                for (RepositoryRunnerCacher contributedCacher :
                                RepositoryConnectionRunner.getRepositoryRunnerCachers()) {
                    contributedCacher.populateCache(repository,  
                            project);
                }
			} catch (Exception e) {
				if (e.getCause() instanceof AuthenticationException) {
					throw new RuntimeException(NLS.bind(Messages.RepositoryConnectionRunner_Invalid_User_Pass, null)); 
				}else if( e.getCause() instanceof IOException) {
					throw new RuntimeException(NLS.bind(Messages.RepositoryConnectionRunner_connectionTimeout_unknownHost, null));
				} else {
					throw new RuntimeException(NLS.bind(Messages.RepositoryConnectionRunner_exceptionInitializingRoles, e.getMessage(), e));
				}
			}
			FolderUtil.getRootProjectFolderWithException(project); // initialize sub-root folders
			// Pages are created only when missing, so a repeated run keeps the existing pages and
			// their state.
			if (artifactsPage == null)
				artifactsPage = new ProjectHomePageArtifactsPage(ProjectEditor.this, project);
			if (requirementsPage == null)
				requirementsPage = new ProjectHomePageRequirementsPage(ProjectEditor.this, project);
			if (collectionsPage == null)
				collectionsPage = new ProjectHomePageCollectionsPage(ProjectEditor.this, project);
				
			// The folder is preselected on the artifacts page. Because showByDefaultTab points
			// there, restoreDashboardState picks the artifacts tab, and the list is no longer
			// empty for its null seed.
			if (folder != null) {
				artifactsPage.primGetSelectedFolders().add(folder);
				// the tab is selected later, once the UI is created
				showByDefaultTab = artifactsPage;
			}
			// Cleared only after every step above has succeeded.
			needToClose = false;
			return null;
		}
		/**
		 * Adds one option to the connection-failed dialog, which closes all editors.
		 */
		@Override
		public RepositoryConnectionFailedDialog.OptionalAction[] getOptionalActions() {
			return new RepositoryConnectionFailedDialog.OptionalAction[]{RepositoryConnectionFailedDialog.createCloseAllEditorsAction(ProjectEditor.this)};
		}
		
		
			
	}
}
