/*
 * Presents a picker for an existing repository resource: a lazily loaded tree of repository,
 * projects, folders and resources, plus a search field whose matches appear in a popup. Tree
 * levels are fetched by background Eclipse jobs, and their results are applied on the UI thread
 * through Display.asyncExec once every enabled kind of query (folders, resources) has answered.
 * Choosing a search hit or a default URI builds a chain of folder nodes in the shared
 * expandSegments list, and the nodes are then expanded one after another until the target node can
 * be selected. The panel counts as complete only when the single selected node is a resource, and
 * folder data loaded per project is shared between the tree and the search popup.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.impl.ResourceImpl;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.ExtendedEntry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.repository.client.utils.RepositoryUtil.RepositoryUser;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil.ResourceQueryCriteria;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionFailedDialog;
import com.ibm.rdm.ui.repository.RepositoryControl;
import com.ibm.rdm.ui.repository.RepositoryControlEvent;
import com.ibm.rdm.ui.repository.RepositoryControlListener;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.utils.SearchUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Also listens to the search popup so that an entry picked there is turned into a tree selection
 * through searchEntrySelected.
 */
public class ExistingResourcePanel extends Panel implements SearchResultsManager.SearchSelectionListener {

	/**
	 * Preference key under which rememberProject stores a project URL string and from which
	 * loadSavedProject reads it back.
	 */
	private static final String SAVED_PROJECT_PREF = "SavedProject";
	/** time (ms) to delay the query after keys pressed in the search field **/
	private static final int QUERY_DELAY_ON_KEY_PRESSED = 500;
	
	/**
	 * Label shown by ResourceNode.getLabel when the wrapped resource has no name; the field is
	 * public and not final, so other code can replace it.
	 */
	public static String LABEL_NAME_UNKNOWN = "?";
	
	/** Comparator ordering tree nodes by their short label **/
	Comparator<TreeNode> treeNodeComparator =
		new Comparator<TreeNode>()
	{
		// A new default-locale Collator is fetched on every comparison; createChildren uses this
		// comparator to order the children it builds before the viewer comparator reorders them.
		public int compare( TreeNode arg0, TreeNode arg1 )
		{
			return Collator.getInstance().compare( arg0.getShortLabel(), arg1.getShortLabel() );
		}
	};
	
	/**
	 * The only property name for which the tree label provider reports that a label must be
	 * refreshed.
	 */
	protected static final String labelProperty = "com.rdm.ui.labelProperty";

	protected Label statusLabel;
	protected Text searchText;
	protected Composite resourceNameLabelComposite;
	protected CLabel resourceNameLabel;
	protected String resourceName;
	protected RepositoryControl repositoryControl;
	protected TreeViewer repositoryTreeViewer;
	/**
	 * Tracks the Ctrl key through a key listener on the tree, because selection events do not
	 * carry modifier state; treeSelectionChanged reads it to let a second Ctrl-click clear the
	 * selection.
	 */
	protected boolean ctrlPressed = false;
	/**
	 * Holds at most one node, since treeSelectionChanged clears it before adding the first
	 * selected element; getSelectedURI, isComplete and getNearestSelectedFolder all read index 0.
	 */
	protected ArrayList<TreeNode> selectedNodes = new ArrayList<TreeNode>();
	/**
	 * URIs to select once the tree's first level has loaded (see
	 * RepositoryNode.populateProjectResults and ProjectNode.populateResults); only the first is
	 * used by selectURI.
	 */
	protected ArrayList<URI> defaultSelectedURIs = new ArrayList<URI>();
	/**
	 * Compared by createChildren against child URLs after any trailing slash has been removed, so
	 * the URLs stored here must have no trailing slash to match.
	 */
	protected ArrayList<URL> hiddenURLs  = new ArrayList<URL>();
	/**
	 * Project read from preferences at construction; it is selected after the project list loads
	 * when no default URIs were given.
	 */
	protected Project lastProject;
	/** repository currently shown */
	protected Repository currentRepository;
	/**
	 * Cached result of getRepositoryUser; updateRepository resets it to null so the next call
	 * reloads it for the new repository.
	 */
	protected RepositoryUtil.RepositoryUser repositoryUser;
	/** Project selected for exclusive viewing*/
	protected Project currentProject;
	/** true if projects are to be displayed */
	protected boolean showProjects = true;
	/** true if resources are to be displayed */
	protected boolean showResources = true;
	/** true if tags are to be displayed */
	protected boolean showTags = true; 
	/** used for filtering out MIME types. Mutually exclusive with excludeTypes. */
	protected List<MimeType> includeTypes = null;
	/** used for filtering out MIME types. Mutually exclusive with includeTypes. */
	protected List<MimeType> excludeTypes = null;
	/** contains the Strings that correspond to excluded Mime Type Strings */
	protected List<String> excludeContentTypes = null;
	/** resource URLs left out of the tree */
	protected List<URL> excludeURLs = null;
	/** resource to select - available only during expansion*/
	protected TreeNode selectNode;
	/** folder nodes still to be expanded on the way to the node to select */
	protected ArrayList<FolderNode> expandSegments;
	/**
	 * Created on the first search results in showSearchResults and disposed and set to null when
	 * an entry is chosen, so a later search builds a new popup.
	 */
	protected SearchResultsManager searchPopupManager;
	/**
	 * Starts true; runSearchQuery sets it false and cancelSearch sets it true again, and
	 * queryListener checks it on the UI thread so results that arrive after a cancel are dropped.
	 */
	protected boolean searchCanceled = true;
	/**
	 * Input of the tree viewer: a RepositoryNode normally, or a ProjectNode when projects are
	 * hidden and a current project is set.
	 */
	protected FolderNode treeRoot;
	/**
	 * Filled by updateFolderMap with one folder map per project, keyed by the name after the last
	 * '/' of the project area; getParentToChildFolderMap reads it by encoded project name and
	 * fetches again on a miss.
	 */
	protected Map<String, Map<String,FolderTag>> folderMapByProjectName = new HashMap<String, Map<String,FolderTag>>();
	
	/**
	 * One job instance serves every search; scheduling cancels a pending run first, so quick
	 * typing restarts the delay instead of queuing several queries.
	 */
	private GetExtendedResourcesJob getExtendedResourcesJob = new GetExtendedResourcesJob();

	
	/**
	 * Created on the first non-empty search and reset to null on a repository change so that the
	 * criteria are rebuilt for the new repository.
	 */
	protected ISearchQuery searchQuery = null;
	protected ResourceQueryUtil.ResourceQueryCriteria searchQueryCriteria = null;
	

	/**
	 * Callback for search completion; matchFromId is an entry found by treating the search text as
	 * a resource id and is null when there is none.
	 */
	protected interface QueryListener {
		public void queryFinished(Entry matchFromId, Results searchResults);
		/**
		 * Bridges the library's single-argument query callback to this interface by passing null
		 * for the id match.
		 */
		public static class QueryListenerAdapter implements com.ibm.rdm.repository.client.query.model.QueryListener {
			private QueryListener queryListener;
			
			public QueryListenerAdapter(QueryListener queryListener) {
				this.queryListener = queryListener;
			}
			
			public void queryFinished(Results searchResults) {
				queryListener.queryFinished(null, searchResults);
			}
		}
	}
	
	protected interface ISearchQuery {

		void addQueryListener(QueryListener queryListener);

		void removeQueryListener(QueryListener queryListener);

		void schedule();
	}
	
	/**
	 * Search backed by GetExtendedResourcesJob: listeners are kept on that shared job and
	 * scheduling waits QUERY_DELAY_ON_KEY_PRESSED. For example, typing three characters within 500
	 * ms cancels the first two pending runs, so only the last text is queried, provided the job
	 * had not already started.
	 */
	private class GetExtendedResourcesSearchQuery implements ISearchQuery {

		public void addQueryListener(QueryListener queryListener) {
			getExtendedResourcesJob.listeners.add(queryListener);
		}
		
		public void removeQueryListener(QueryListener queryListener) {
			getExtendedResourcesJob.listeners.remove(queryListener);
		}
		
		public void schedule() {
			getExtendedResourcesJob.cancel();
			getExtendedResourcesJob.schedule(QUERY_DELAY_ON_KEY_PRESSED);
		}

	}

	/**
	 * Search backed by a prepared library Query; listeners are wrapped in QueryListenerAdapter, so
	 * callers receive no id match.
	 */
	protected static class QueryBasedSearchQuery implements ISearchQuery {
		private Query query;

		public QueryBasedSearchQuery(Query query) {
			this.query = query;
		}

		public void addQueryListener(QueryListener queryListener) {
			query.addQueryListener(new QueryListener.QueryListenerAdapter(queryListener));
		}

		public void removeQueryListener(QueryListener queryListener) {
			query.removeQueryListener(new QueryListener.QueryListenerAdapter(queryListener));
		}

		public void schedule() {
			query.schedule();
		}
	}
	
	/**
	 * Project MIME type; createChildren lets it and the folder TAG type pass any include filter,
	 * and setExcludeMimeTypes asserts it is never excluded so projects stay visible.
	 */
	private static final MimeType PROJECT_TYPE = MimeTypeRegistry.PROJECT;
	/**MIME type used for folder tags*/
	protected static final String TAG = "application/x-com.ibm.rdm.folders+xml";
	/**MIME type used for projects*/
	protected static final String PROJECT = PROJECT_TYPE.getMimeType();

	/**
	 * Called on the job's thread, so the work moves to the UI thread; searchCanceled is checked
	 * there, at run time, so a cancel that lands between job completion and the UI callback still
	 * drops the results.
	 */
	protected QueryListener queryListener = new QueryListener() {
		public void queryFinished(final Entry matchFromId, final Results searchResults) {
			Display d = PlatformUI.getWorkbench().getDisplay();
			
			d.asyncExec(new Runnable() {

				public void run() {
					if (!searchCanceled) {
						showSearchResults(matchFromId, searchResults.getEntries());
						setStatus("");
						getExtendedResourcesJob.cancel();
					}
				}
			});
		}
	};

	/**
	 * Folder URL string to FolderTag for every project of the user; it doubles as the lock held by
	 * updateFolderMap, is read by getFolderTagHierarchy and is handed to the search popup.
	 */
	private Map<String, FolderTag> folderMap = new HashMap<String, FolderTag>();

	/**
	 * Hook giving the entry class requested by ChildJobForResources when listing a folder's
	 * resources.
	 */
	protected Class<? extends Entry> getEntryType() {
		return Entry.class;
	}
	
	/**
	 * System job, so it is not shown in the progress views; it runs the name search and notifies
	 * listeners registered through GetExtendedResourcesSearchQuery.
	 */
	private class GetExtendedResourcesJob extends Job {
		
		private List<QueryListener> listeners = new ArrayList<QueryListener>();

		public GetExtendedResourcesJob() {
			super("ExistingResourcePanel.GetExtendedResourcesJob");
			setSystem(true);
		}

		/**
		 * Shows the searching status on the UI thread, then looks for an id match before running
		 * the name query; searchQueryCriteria must already be set, which runSearchQuery does
		 * before scheduling.
		 */
		protected IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor) {
			Display d = PlatformUI.getWorkbench().getDisplay();
			if (d != null) {
				d.asyncExec(new Runnable() {

					public void run() {
					if (getShell() != null && !getShell().isDisposed()) {
						setStatus(RDMUIMessages.ExistingResourcePanel_searching);
					}
					}
				});
			}
			Results resourceResults=null;
			// Taking and releasing the folderMap lock makes this run wait until any
			// updateFolderMap job still filling the map has finished.
			synchronized (folderMap) {
			}
			Entry matchFromId = null;
			// If the search text is recognised as a resource id, a HEAD request checks the
			// resource URL; only an HTTP 200 leads to a fetch, and the entry is kept only when
			// acceptResultsFromArtifactIdMatch passes. An IOException leaves matchFromId null, and
			// the name query still runs.
			String potentialArtifactId = SearchUtil.getResourceId(searchQueryCriteria.getNameParameter());
			if (potentialArtifactId!=null) {
				String urlString = currentRepository.getJFSRepository().getResourcesUrl().toString() + "/" + potentialArtifactId;
				try {
					RestResponse response = RRCRestClient.INSTANCE.performHead(currentRepository.getJFSRepository(), urlString);
					if(HttpURLConnection.HTTP_OK == response.getResponseCode()) { 
						Entry fetch = FetchProperties.fetch(currentRepository.getJFSRepository(), urlString); 
						if (acceptResultsFromArtifactIdMatch(fetch)) {
							matchFromId = fetch;
						}
					}
				} catch (IOException e) {
				}
			}
				resourceResults=ResourceQueryUtil.getInstance().getResources(currentRepository.getJFSRepository(), searchQueryCriteria, false,new Query[1]);
			
			// Listeners are called on this job thread with both the id match and the name results;
			// the job reports OK in every case.
			for (QueryListener listener : listeners) {
				listener.queryFinished(matchFromId, resourceResults);
			}
			return new Status(Status.OK, "com.ibm.rdm.ui", null);
		}
	}

	/**
	 * Synchronized because it is called from the UI thread and from the updateFolderMap job; the
	 * user is loaded once per repository and an IOException reaches the caller with the cache
	 * still null.
	 */
	public synchronized RepositoryUser getRepositoryUser() throws IOException {
		if(repositoryUser == null) {
			repositoryUser = RepositoryUtil.getInstance().getUserWithException(currentRepository, currentRepository.getUserId());
		}
		return repositoryUser;
	}

	
	/**
	 * excludeURLs is created and the saved project loaded before the controls are built; the tree
	 * gets no input until performInitialResize calls initializeValues.
	 */
	public ExistingResourcePanel(Composite parent, int style) {
		super(parent, style);
		excludeURLs=new ArrayList<URL>();
		loadSavedProject();
		createControl();
	}

	/**
	 * Applies the search filters to an id match: excluded MIME types, then included MIME types,
	 * then the current project name. For example, with included types [text] an image entry
	 * returns false, and with current project Alpha an entry from Beta returns false.
	 */
	public boolean acceptResultsFromArtifactIdMatch(Entry entry) {
		if (searchQueryCriteria.getExcludedMimeTypes() != null
				&& searchQueryCriteria.getExcludedMimeTypes().contains(entry.getMimeType())) {
			return false;
		} else if (searchQueryCriteria.getMimeTypes() != null 
				&& !searchQueryCriteria.getMimeTypes().contains(entry.getMimeType())) {
			return false;
		} else if (currentProject != null && ! currentProject.getName().equals(entry.getProjectName())) {
			return false;
		}
		return true;
	}

	/**
	 * False while no popup exists; otherwise asks the popup whether it is visible.
	 */
	protected boolean searchResultsShowing() {
		if (searchPopupManager == null) {
			return false;
		} else {
			return searchPopupManager.resultsShowing();
		}
	}
	
	/**
	 * The listener is removed before it is added again, so repeated keystrokes never register it
	 * twice. Empty text cancels the search instead of querying.
	 */
	protected void runSearchQuery() {
		searchCanceled = false;
		if (searchQuery != null)
			searchQuery.removeQueryListener(queryListener);
		if (searchText.getText().length() == 0) {
			cancelSearch();
			return;
		} else {

			// The criteria are built once per searchQuery: extended entries, include types if set
			// or else exclude types, sorted by name. Only the name parameter changes on later
			// calls, and the same criteria object is read by the job thread.
			if (searchQuery == null) {
				searchQuery = new GetExtendedResourcesSearchQuery();
				searchQueryCriteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();

				searchQueryCriteria.setEntryType(ExtendedEntry.class);

				if (includeTypes != null || excludeTypes != null) {
					if (includeTypes != null) {
						searchQueryCriteria.setMimeTypes(convertMime(includeTypes));
					} else {
						searchQueryCriteria.setExcludedMimeTypes(convertMime(excludeTypes));
					}
				}
				List<QueryProperty> sorts = new ArrayList<QueryProperty>();
				sorts.add(ResourceProperties.NAME);
				searchQueryCriteria.setSorts(sorts);
				searchQueryCriteria.setUseGraphClause(true);
			}
			searchQueryCriteria.setNameParameter(searchText.getText());
			searchQuery.addQueryListener(queryListener);
			searchQuery.schedule();
		}
	}
	
	
	/**
	 * A repository change drops the search query so its criteria are rebuilt, reloads the tree for
	 * the new repository and reruns a visible search against it.
	 */
	protected void createRepositoryControl(Composite composite) {
		repositoryControl = new RepositoryControl(composite, SWT.NONE);
		GridData gridData = new GridData(SWT.BEGINNING, SWT.FILL, false, false);
		repositoryControl.setLayoutData(gridData);
		repositoryControl.addRepositoryControlListener(new RepositoryControlListener() {

			public void repositoryChanged(RepositoryControlEvent rcEvent) {
				searchQuery = null;
				currentRepository = repositoryControl.getActiveRepository();
				updateRepository(currentRepository);
				if (searchResultsShowing()) {
					runSearchQuery();
				}
				checkCompletion();
			}

		});
	}

	protected void createStatusLabel(Composite composite) {
		statusLabel = new Label(composite, SWT.RIGHT);
		GridData gridData = new GridData(SWT.FILL, 2, true, false);
		statusLabel.setLayoutData(gridData);
		statusLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
	}

	/**
	 * Every text change calls runSearchQuery, which is held back by the job delay. Return selects
	 * the first popup result, or starts a search when no popup is visible; Tab and Escape are
	 * taken over only while results show, and e.doit = false stops the default traversal.
	 */
	protected void createSearchField(Composite composite) {
		searchText = new CustomText(composite, SWT.SINGLE | SWT.BORDER, RDMUIMessages.ExistingResourcePanel_search);
		GridData gridData = new GridData(SWT.FILL, 3, true, false);
		gridData.horizontalSpan = 2;
		searchText.setLayoutData(gridData);
		searchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				runSearchQuery();
			}
		});

		searchText.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
					if (searchResultsShowing()) {
						List<Entry> results = searchPopupManager.getResults();
						if (results != null && !results.isEmpty()) {
							// The listener is detached and the popup disposed before selecting, so
							// a search finishing later cannot reopen results over the selection.
							URI uri = URI.createURI(results.get(0).getUrl().toString());
							searchQuery.removeQueryListener(queryListener);
							searchPopupManager.dispose();
							searchPopupManager = null;
							ArrayList<URI> uris = new ArrayList<URI>();
							uris.add(uri);
							selectURI(uris);
						}
					} else {
						runSearchQuery();
					}
				} else if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
					if (searchResultsShowing()) {
						e.doit = false;
						searchPopupManager.setFocus();
					}
				} else if (e.detail == SWT.TRAVERSE_ESCAPE) {
					if (searchResultsShowing()) {
						e.doit = false;
						cancelSearch();
					}
				}
			}

		});
		// Down arrow moves focus into a visible results popup instead of moving the caret.
		searchText.addKeyListener(new KeyListener() {

			public void keyReleased(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
				if (SWT.ARROW_DOWN == e.keyCode) {
					if (searchResultsShowing()) {
						e.doit = false;
						searchPopupManager.setFocus();
					}
				}
			}

		});
	}

	/**
	 * Alternative to createSearchField that filters the loaded tree locally instead of querying
	 * the server; an empty text removes all filters.
	 */
	protected void createFilterField(Composite composite) {
		searchText = new CustomText(composite, SWT.SINGLE | SWT.BORDER, RDMUIMessages.ExistingResourcePanel_search);
		GridData gridData = new GridData(SWT.FILL, 3, true, false);
		gridData.horizontalSpan = 2;
		searchText.setLayoutData(gridData);
		searchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (searchText.getText() != null && searchText.getText().length() > 0) {
					repositoryTreeViewer.setFilters(getFilters());
				} else {
					repositoryTreeViewer.setFilters(new ViewerFilter[] {});
				}
			}
		});
	}

	/**
	 * Subclasses can override to provide their own filters.
	 * @return the filters
	 */
	protected ViewerFilter[] getFilters() {
		// Default filter matches short labels against the search text, with '*' as a wildcard.
		return new ViewerFilter[] { new RepositoryTreeViewerNameFilter(searchText.getText()) };
	}

	protected void createRepositoryTreeViewer(Composite composite) {
		createRepositoryTreeViewerTitle(composite);
		// SWT.SINGLE limits the tree to one selected row, which matches selectedNodes holding at
		// most one node.
		repositoryTreeViewer = new TreeViewer(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE);
		configureTreeViewer();
	}

	/**
	 * Sets layout, providers and comparator, then adds the Ctrl tracking and the selection
	 * forwarding that treeSelectionChanged relies on.
	 */
	protected void configureTreeViewer() {
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 2;
		gridData.heightHint = 100;
		gridData.widthHint = 100;
		repositoryTreeViewer.getTree().setLayoutData(gridData);
		repositoryTreeViewer.setContentProvider(getTreeContentProvider());
		repositoryTreeViewer.setLabelProvider(getTreeLabelProvider());
		repositoryTreeViewer.setComparator(getTreeViewerComparator());

		// ctrl is not recorded in the selection event
		repositoryTreeViewer.getTree().addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CTRL) {
					ctrlPressed = true;
				}
			}

			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.CTRL) {
					ctrlPressed = false;
				}
			}

		});

		repositoryTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent e) {
				treeSelectionChanged(e);
			}
		});
	}

	/**
	 * Example: with document A selected, Ctrl-clicking A again finds A already in selectedNodes
	 * while ctrlPressed is true, so the tree is cleared and isComplete turns false. Any other
	 * change replaces the stored node, reveals it and gives the tree focus so arrow keys act on
	 * it.
	 */
	protected void treeSelectionChanged(SelectionChangedEvent e) {
		StructuredSelection selection = (StructuredSelection) e.getSelection();
		if (selectedNodes.contains(selection.getFirstElement()) && ctrlPressed) {
			repositoryTreeViewer.getTree().deselectAll();
			selectedNodes.clear();
		} else {
			selectedNodes.clear();

			if (selection.size() != 0) {
				selectedNodes.add((TreeNode) selection.getFirstElement());
			}

			if (!selectedNodes.isEmpty()) {
				// ensure the selection is being displayed in the table.
				repositoryTreeViewer.reveal(selectedNodes.get(0));
				// need to set the focus so the arrow keys work
				repositoryTreeViewer.getTree().setFocus();
			}
		}
		updateResourceName();
		checkCompletion();

	}

	/**
	 * Hook for subclasses to add a title above the tree; the default adds nothing.
	 */
	protected void createRepositoryTreeViewerTitle(Composite composite) {
	}

	/**
	 * Bordered strip with zero margins holding a CLabel that shows the full path and icon of the
	 * selection.
	 */
	protected void createSelectionLabel(Composite composite) {
		resourceNameLabelComposite = new Composite(composite, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan = 2;
		resourceNameLabelComposite.setLayoutData(gridData);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		resourceNameLabelComposite.setLayout(layout);

		resourceNameLabel = new CLabel(resourceNameLabelComposite, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		resourceNameLabel.setLayoutData(gridData);
	}

	/**
	 * Two-column grid; creation order sets the layout order: optional control (repository chooser
	 * by default) and status label share the first row, then the selection label, tree and search
	 * field each span both columns.
	 */
	protected void createControl() {
		GridLayout layout = new GridLayout(2, false);
		this.setLayout(layout);
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createOptionalControl(this);
		createStatusLabel(this);
		createSelectionLabel(this);
			createRepositoryTreeViewer(this);
			createSearchField(this);


	}


	/**
	 * Provides an extension mechanism for adding another component above all others.
	 * @param composite
	 */
	protected void createOptionalControl(Composite composite) {
		// Subclasses that override this without calling super leave repositoryControl null, which
		// initializeControls allows for.
		createRepositoryControl(composite);
	}

	/**
	 * Delegates to TreeNode; getElements returns the input's children, so the root node itself is
	 * never shown as a row.
	 */
	protected ITreeContentProvider getTreeContentProvider() {
		return new ITreeContentProvider() {
			public Object[] getChildren(Object parentElement) {
				TreeNode model = (TreeNode) parentElement;
				return model.getChildren();
			}

			public Object getParent(Object element) {
				TreeNode model = (TreeNode) element;
				return model.getParent();
			}

			public boolean hasChildren(Object element) {
				TreeNode model = (TreeNode) element;
				return model.hasChildren();
			}

			public Object[] getElements(Object inputElement) {
				return getChildren(inputElement);
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		};
	}

	protected ILabelProvider getTreeLabelProvider() {
		return new ILabelProvider() {

			public Image getImage(Object element) {
				TreeNode model = (TreeNode) element;
				return model.getImage();
			}

			public String getText(Object element) {
				TreeNode model = (TreeNode) element;
				return model.getLabel();
			}

			public void addListener(ILabelProviderListener listener) {
			}

			public void dispose() {
			}

			public boolean isLabelProperty(Object element, String property) {
				if (labelProperty.equals(property)) {
					return true;
				}

				return false;
			}

			public void removeListener(ILabelProviderListener listener) {
			}

		};
	}

	/**
	 * Null nodes sort after others; otherwise TreeNode.compareTo puts folder nodes before resource
	 * nodes and orders by collated label.
	 */
	protected ViewerComparator getTreeViewerComparator() {
		return new ViewerComparator() {

			@Override
			public int compare(Viewer testViewer, Object e1, Object e2) {
				TreeNode treeModel1 = (TreeNode) e1;
				TreeNode treeModel2 = (TreeNode) e2;

				if (treeModel1 == null) {
					return 1;
				}
				if (treeModel2 == null) {
					return -1;
				}
				return treeModel1.compareTo(treeModel2);
			}

		};
	}


	/**
	 * Only stores the repository; the tree is rebuilt when initializeValues or a repository change
	 * calls updateRepository.
	 */
	public void setRepository(Repository repository) {
		this.currentRepository = repository;
	}

	/**
	 * Pass a list of valid types to include. Cannot be used in conjunction with {@link #setExcludeMimeTypes(List)}.
	 * @param includeMimeTypes
	 */
	public void setIncludeMimeTypes(List<MimeType> includeMimeTypes) {
		// The list is copied, and the assert runs only with assertions enabled. It must be set
		// before the first search, because runSearchQuery reads the types only when it builds the
		// criteria.
		assert excludeTypes == null;
		this.includeTypes = new ArrayList<MimeType>(includeMimeTypes);
	}

	/**
	 * Pass a list of invalid types to exclude. Cannot be used in conjunction with {@link #setIncludeMimeTypes(List)}.
	 * @param excludeMimeTypes
	 */
	public void setExcludeMimeTypes(List<MimeType> excludeMimeTypes) {
		// Besides copying the MimeType list, this derives excludeContentTypes, the string form the
		// resource jobs compare entry MIME types against, in the same order as the input.
		assert includeTypes == null;
		assert !excludeMimeTypes.contains(PROJECT_TYPE);
		this.excludeTypes = new ArrayList<MimeType>(excludeMimeTypes);
		this.excludeContentTypes = new ArrayList<String>(excludeMimeTypes.size());
		Iterator<MimeType> iterator = excludeMimeTypes.iterator();
		while (iterator.hasNext()) {
			MimeType mimeType = iterator.next();
			excludeContentTypes.add(mimeType.getMimeType());
		}
	}

	/**
	 * @param repository
	 *            to update
	 */
	protected void updateRepository(Repository repository) {
		// The root is rebuilt only when none exists or it is a RepositoryNode for a repository
		// with a different name. With projects hidden and a current project set, a ProjectNode for
		// that project becomes the root; with projects hidden and no current project, the viewer
		// input is left unchanged.
		repositoryUser = null;
		if (treeRoot == null || ((treeRoot instanceof RepositoryNode) && !((RepositoryNode) treeRoot).getRepository().equals(repository))) {
			treeRoot = new RepositoryNode(repository);

			if (showProjects) {
				repositoryTreeViewer.setInput(treeRoot);
			} else if (currentProject != null) {
				treeRoot = new ProjectNode(null, currentProject.getURL(), "");
				repositoryTreeViewer.setInput(treeRoot);
			}
			// The old selection belongs to the previous tree, so it is cleared and the folder map
			// reloaded in the background for the new repository.
			selectedNodes.clear();
			updateResourceName();
			updateFolderMap(repository);
		}
	}
	
	private Map<String, List<FolderTag>> getParentToChildFolderMap(Project project) {
		// Uses the folders cached by updateFolderMap when present, otherwise fetches them for this
		// project, then groups them by parent.
		Map<String, FolderTag> folderMap = folderMapByProjectName.get(project.getEncodedName());
		if (folderMap == null) {
			folderMap = FolderUtil.getFolders(project);
		}
		return FolderUtil.getParentToChildFolderMap(project, folderMap);
	}
	
	protected void updateFolderMap(final Repository repository) {
		// Holds the folderMap lock for the whole load, so a search job waits for it. Project areas
		// are trimmed after the last '/', e.g. "projects/Alpha" becomes "Alpha". If the user
		// cannot be loaded, the error is logged and the map stays empty.
		Job job = new Job("ExistingResourcePanel.updateFolderMap") {
			protected IStatus run(IProgressMonitor monitor) {
				synchronized (folderMap) {
					folderMap.clear();
					RepositoryUser user = null;
					try {
						user = getRepositoryUser();
					} catch (IOException e) {
						RDMPlatform.log("com.ibm.rdm.ui", e);
					}
					if (user != null) {
						for (String projectName : user.getProjectAreas()) {
							int slashIndex = projectName.lastIndexOf('/');
							if (slashIndex != -1) {
								projectName = projectName.substring(slashIndex + 1);
							}
							Project project = repository.getProject(projectName);
							Map<String, FolderTag> folders = FolderUtil.getFolders(project);
							folderMapByProjectName.put(projectName, folders);
							folderMap.putAll(folders);
						}
					}
				}
				return new Status(IStatus.OK, "com.ibm.rdm.ui", null);
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	protected void setStatus(String status) {
		// Touches an SWT widget, so callers on background threads go through Display.asyncExec
		// first.
		statusLabel.setText(status);
	}

	public void setDefaultSelectedURI(URI uri) {
		// A null URI is ignored; otherwise it replaces the defaults and switches to the repository
		// that holds it.
		if (uri != null) {
			defaultSelectedURIs.clear();
			defaultSelectedURIs.add(uri);
			Repository selectedRepository = getRepositoryForSelectedURI(uri.toString());
			setRepository(selectedRepository);
		}
	}

	/**
	 * Derive repository from uri.
	 * @param uri the resource URI
	 * @return the repository holding the resource
	 */
	protected Repository getRepositoryForSelectedURI(String uri) {
		return RepositoryList.getInstance().findRepositoryForResource(uri);
	}

	public void setDefaultSelectedURIs(ArrayList<URI> uris) {
		// The defaults are replaced even for an empty list, but the repository changes only when
		// the first element is non-null.
		this.defaultSelectedURIs.clear();
		this.defaultSelectedURIs.addAll(uris);
		if (!uris.isEmpty() && uris.get(0) != null) {
			URI uri = uris.get(0);
			Repository selectedRepository = getRepositoryForSelectedURI(uri.toString());
			setRepository(selectedRepository);
		}
	}

	/**
	 * @return the current repository
	 */
	public Repository getRepository() {
		return currentRepository;
	}

	/**
	 * @return the URI of the selected node, or null if nothing is selected
	 */
	public URI getSelectedURI() {
		// Null when nothing is selected; getURI can also be null for nodes built without a URI.
		if (selectedNodes.isEmpty()) {
			return null;
		} else {
			return selectedNodes.get(0).getURI();
		}
	}

	/**
	 * Get a folder whether it's selected directly or via a descendant artifact selection.
	 * @return
	 */
	public FolderTag getNearestSelectedFolder() {
		// Only the direct parent is checked. ProjectNode and RepositoryNode extend FolderNode, so
		// selecting one returns its folder field, which can be null.
		if (selectedNodes.isEmpty()) {
			return null;
		} else {
			TreeNode selectedNode = selectedNodes.get(0);
			if (selectedNode instanceof FolderNode) {
				return ((FolderNode)selectedNode).folder;
			} else {
				if (selectedNode.parent != null && selectedNode.parent instanceof FolderNode) {
					return ((FolderNode)selectedNode.parent).folder;
				} else {
					return null;
				}
			}
		}
	}

	protected void updateResourceName() {
		// A selected QueryingNode placeholder returns early and keeps the previous name; an empty
		// selection sets "" and no image.
		StructuredSelection selection = (StructuredSelection) repositoryTreeViewer.getSelection();
		String text = "";
		Image image = null;

		if (!selection.isEmpty()) {
			TreeNode element = (TreeNode) selection.getFirstElement();
			if (element instanceof QueryingNode) {
				return;
			}
			text = element.getFullLabel();
			image = element.getImage();
		}

		this.resourceName = text;
		updateSelectionLabel(text, image);
	}

	protected void updateSelectionLabel(String text, Image image) {
		resourceNameLabel.setText(text);
		resourceNameLabel.setImage(image);
	}

	/**
	 * Get full path including filename of selection (should not include repository).
	 * 
	 * @return the full label of the selection
	 */
	public String getResourceName() {
		return resourceName;
	}

	/**
	 * Only a ResourceNode completes the panel; folders, projects, the repository and the loading
	 * placeholder do not.
	 */
	@Override
	public boolean isComplete() {
		if (selectedNodes.isEmpty()) {
			return false;
		} else {
			return selectedNodes.get(0) instanceof ResourceNode;
		}
	}

	protected void showSearchResults(Entry matchFromId, List<Entry> results) {
		// The popup is sized to the search field's width and shares folderMap;
		// takesFocusWhenVisible(false) keeps focus in the text field so typing can continue.
		if (searchPopupManager == null) {
			searchPopupManager = new SearchResultsManager(searchText.getSize().x, folderMap);
			searchPopupManager.addSearchSelectionListener(this);
			searchPopupManager.install(searchText);
			searchPopupManager.takesFocusWhenVisible(false);
		}
		searchPopupManager.setResults(matchFromId, results);
	}


	protected void initializeValues() {
		// Falls back to the default repository when none was set through setRepository or a
		// default URI.
		if (currentRepository == null) {
			currentRepository = RepositoryList.getInstance().getDefaultRepository();
		}
		updateRepository(currentRepository);
	}

	protected void initializeControls() {
		// repositoryControl is null when a subclass replaced createOptionalControl. With projects
		// hidden the project root is expanded two levels.
		if (repositoryControl != null) {
			repositoryControl.setSelectedRepository(currentRepository);
		}
		if (!showProjects) {
			expandTree(2);
		}

	}

	/**
	 * Values are set up first so the tree has input before initializeControls expands it.
	 */
	@Override
	protected void performInitialResize() {
		initializeValues();
		initializeControls();
		super.performInitialResize();
	}

	/**
	 * @see com.ibm.rdm.ui.widget.SearchResultsManager.SearchSelectionListener#searchEntrySelected(com.ibm.rdm.ui.widget.SearchResultsManager.SearchSelectionEvent)
	 */
	public void searchEntrySelected(SearchResultsManager.SearchSelectionEvent event) {
		// A real entry detaches the listener, closes the popup and starts the expand-and-select
		// walk for it; the popup's empty placeholder, or no entry, returns focus to the search
		// field.
		if (event.selectedEntry != null && event.selectedEntry != SearchResultsInformationControl.NULL_ENTRY) {
			URI uri = URI.createURI(event.selectedEntry.getUrl().toString());
			searchQuery.removeQueryListener(queryListener);
			searchPopupManager.dispose();
			searchPopupManager = null;
			selectResource(event.selectedEntry);
		}
		else {
			searchText.setFocus();
		}
	}

	public void cancelSearch() {
		// The pending job is cancelled and the listener removed so no further results are
		// delivered; the flag set at the end also drops any UI callback already queued.
		getExtendedResourcesJob.cancel();
		if (searchQuery != null) {
			searchQuery.removeQueryListener(queryListener);
		}
		setStatus("");
		if (searchPopupManager != null) {
			searchPopupManager.cancel();
		}
		searchCanceled = true;
	}

	/**
	 * Selects the URI by expanding all ancestor nodes.
	 * @param uris the URIs; only the first is selected
	 */
	protected void selectURI(ArrayList<URI> uris) {
		// Only the first URI is used; its entry is fetched from the current repository, and a URI
		// that is not a valid URL ends the call silently.
		if (uris == null || uris.isEmpty()) {
			return;
		}
		URI uri = uris.get(0);
		Entry resource = null;
		try {
			URL resourceUrl = new URL(uri.toString());
			resource = FetchProperties.fetch(getRepository().getJFSRepository(), resourceUrl.toString());
		} catch (MalformedURLException e) {
			return;
		}
		
		selectResource(resource);
	}

	/**
	 * Selects the node of the given project and expands it.
	 * @param project the project to select
	 */
	protected void selectProject(Project project) {
		// The ProjectNode is looked up among loaded descendants of treeRoot, matched by project
		// URL; a project not loaded yet is skipped.
		Repository repo = RepositoryList.getInstance().findRepositoryForJFSResourceUrl(project.getURL().toString());
		RepositoryNode repoNode = new RepositoryNode(repo);
		FolderNode tempNode = (FolderNode) treeRoot.find(new ProjectNode(repoNode, project.getURL(), ""));
		if (tempNode != null) {
			repositoryTreeViewer.setSelection(new StructuredSelection(tempNode), true);
			// With only this node in expandSegments, expansion of the project empties the list and
			// then selectNode is looked up under it.
			expandSegments = new ArrayList<FolderNode>();
			// must at least select a node that is queryable in order for the fetch
			// to take place
			expandSegments.add(tempNode);
			tempNode.scheduleExpandQuery();
		}
	}

	protected void selectResource(Entry resource) {
		// The walk starts at a RepositoryNode found below treeRoot or, failing that, at the
		// resource's ProjectNode; find checks descendants only, not treeRoot itself. A project
		// that is not loaded ends the call with the selecting status still shown.
		String projectName = resource.getProjectName();
		this.setStatus(RDMUIMessages.ExistingResourcePanel_selecting + resource.getShortName() + "...");
		Project project = Factory.createProject(getRepository(), projectName);
		expandSegments = new ArrayList<FolderNode>();
		List<FolderTag> folders = getFolderTagHierarchy(resource);

		RepositoryNode repoNode = new RepositoryNode(getRepository());
		
		FolderNode tempNode = (FolderNode) treeRoot.find(repoNode);
		FolderNode startingPoint = null;
		
		if (tempNode != null) {
			startingPoint = tempNode;
			expandSegments.add(tempNode);
		} else {
			tempNode = (FolderNode) treeRoot.find(new ProjectNode(repoNode, project.getURL(), ""));
			if (tempNode == null) {
				// could not find project for resource
				return;
			}
			startingPoint = tempNode;
			expandSegments.add(tempNode);
		}

		FolderNode node;

		// getFolderTagHierarchy lists folders innermost first, so iterating backwards adds them
		// outermost first. Example: a document in Root/A/B gives [B, A]; the loop appends A, then
		// B, each as a child of the previous node.
		for (int i = folders.size()-1; i > -1; --i) {
			node = new FolderNode(tempNode, folders.get(i));
			expandSegments.add(node);
			tempNode = node;
		}

		try {
			// The target node is built only for equality lookups; find later swaps it for the
			// matching node that actually sits in the tree.
			selectNode = new ResourceNode(tempNode, new ResourceImpl(new URL(resource.getProperty(ResourceProperties.URL).toString()), resource.getShortName()), "");
		} catch (MalformedURLException e) {
			RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
		}
		if (expandSegments.isEmpty()) {
			// select the top node if we've made it to the top and can't expand any lower
			repositoryTreeViewer.setSelection(new StructuredSelection(selectNode), true);
			setStatus("");

		} else {
			// Expansion starts at the starting point and continues through expandSegments() as
			// each level loads.
			startingPoint.scheduleExpandQuery();
		}
	}

	private List<FolderTag> getFolderTagHierarchy(Entry resource) {
		// Climbs parent links through folderMap from the resource's parent folder URL. A folder
		// with no parent (the top folder) or one missing from the map ends the climb and is left
		// out; an empty map gives an empty list.
		List<FolderTag> folders = new ArrayList<FolderTag>();
		String parent = resource.getProperty(ResourceProperties.PARENT_FOLDER);
		while (parent != null) {
			FolderTag folderTag = folderMap.get(parent);
			if (folderTag != null && folderTag.getParent() != null) {
				folders.add(folderTag);
				FolderTag parentFolderTag = folderTag.getParent();
				parent = parentFolderTag.getURL().toString();
			} else {
				parent = null;
			}
		}
		return folders;
	}


	/**
	 * @param project the project selected for exclusive viewing
	 */
	public void setProject(Project project) {
		currentProject = project;
	}

	/**
	 * @return the project selected for exclusive viewing
	 */
	public Project getCurrentProject() {
		return currentProject;
	}

	/**
	 * Expand the tree to a certain level of detail.
	 * 
	 * @param level
	 *            to expand to
	 */
	public void expandTree(int level) {
		repositoryTreeViewer.expandToLevel(level);
	}

	/**
	 * @param urls URLs to hide from the tree
	 */
	public void setHiddenUrls(ArrayList<URL> urls) {
		// Stores the caller's list itself rather than a copy; later changes to it affect children
		// created afterwards.
		this.hiddenURLs = urls;
	}

	/**
	 * @see org.eclipse.swt.widgets.Widget#dispose()
	 */
	public void dispose() {
		// Stops the pending search before the widget is disposed so no queued result touches
		// disposed controls.
		this.cancelSearch();
		super.dispose();
	}

	/**
	 * Save the project of the selected resource URI.
	 */
	public void rememberSelectedProject() {
		// Expects a selection: getSelectedURI must return non-null. Stores the selected resource's
		// project URL, and a URI that is not a valid URL is ignored.
		URI uri = this.getSelectedURI();
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(uri.toString());
		try {
			Project project = repo.getProjectFromResourceURL(new URL(uri.toString()));
			rememberProject(project.getJFSProject().getUrl());
		} catch (MalformedURLException e) {
			//do nothing
		}
	}

	/**
	 * Load the project last used by the wizard.
	 */
	protected void loadSavedProject() {
		// Any failure while resolving the saved project is swallowed and lastProject stays null.
		IPreferenceStore store = RDMUIPlugin.getDefault().getPreferenceStore();
		String savedProject = store.getString(SAVED_PROJECT_PREF);
		if (savedProject != null && savedProject.length() > 0) {
			try {
				lastProject = ProjectUtil.getInstance().getProject(savedProject);
			} catch (Throwable e) {
				//do nothing
			}
		}
	}

	/**
	 * Save a project to pre-populate the wizard fields.
	 * @param project
	 */
	protected void rememberProject(String project) {
		IPreferenceStore store = RDMUIPlugin.getDefault().getPreferenceStore();
		store.setValue(SAVED_PROJECT_PREF, project);
	}
	
	/**
	 * Keeps the input order; a null list gives null, an empty list an empty list.
	 */
	public static List<String> convertMime(List<MimeType> mimeTypes) {
		if(mimeTypes == null) {
			return null;
		}

		ArrayList<String> mimeStrings = new ArrayList<String>(mimeTypes.size());
		Iterator<MimeType> it = mimeTypes.iterator();
		for (int i = 0; i < mimeTypes.size(); i++) {
			mimeStrings.add(i, it.next().getMimeType());
		}
		return mimeStrings;
	}

	/**
	 * Indicates whether the resource represented by a given Entry should be
	 * included in the list of selectable items. Clients may override this method
	 * to provide "custom" logic in this regard. The default implementation
	 * returns true.
	 *
	 * @param entry -- Entry that indicates whether to keep
	 * @return boolean -- true if it should be kept, false otherwise
	 */
	protected boolean keepEntry(Entry entry) {
		return true;
	}

	/**
	 * Indicates whether the project represented by a given resource should be
	 * included in the list of selectable items. Clients may override this method
	 * to provide "custom" logic in this regard. The default implementation
	 * returns true.
	 *
	 * @param repository Resource -- Resource which represents the project
	 * @return boolean -- true if the project should be shown, false otherwise
	 */
	protected boolean doShowProject(Resource repository) {
		return true;
	}

	/**
	 * Node whose children load lazily: children stays null until loaded. Two flows fill it, child
	 * jobs when the user expands a node and expand jobs during programmatic selection, each
	 * running one job for folders and one for resources and merging results once every enabled
	 * kind has reported.
	 */
	protected class FolderNode extends TreeNode {
		
		protected Job childJobForTags;
		protected Job childJobForResources;
		
		protected Job expandJobForTags;
		protected Job expandJobForResources;

		/**
		 * Copied from the panel at construction, so later panel changes do not reach existing
		 * nodes; RepositoryNode overrides them.
		 */
		protected boolean showTags = true;
		protected boolean showResources = true;

		/**
		 * Number of job results received in the current child or expand round; compared with the
		 * number of enabled kinds.
		 */
		protected int childQueryCount = 0;
		protected int expandQueryCount = 0;
		protected ArrayList<ArrayList<Resource>> childResults = new ArrayList<ArrayList<Resource>>();
		protected ArrayList<ArrayList<Resource>> expandResults = new ArrayList<ArrayList<Resource>>();
		protected TreeNode[] children = null;
		protected FolderTag folder;
		protected Project project;

		/**
		 * Builds the node from a query entry, wrapping it as a FolderTag and resolving its project
		 * from the folder's repository and project name.
		 */
		protected FolderNode(TreeNode parent, Entry entry, String mimeType) {
			this(parent, entry.getUrl(), mimeType);
			this.folder = new FolderTag(entry);
			this.project = Factory.createProject(folder.getRepository(), folder.getProjectName());
		}
		
		/**
		 * This constructor copies the panel's show flags; the URI constructor below leaves the
		 * field defaults (true).
		 */
		protected FolderNode(TreeNode parent, URL url, String mimeType) {
			super(parent, url, mimeType);
			showTags = ExistingResourcePanel.this.showTags;
			showResources = ExistingResourcePanel.this.showResources;
		}

		protected FolderNode(TreeNode parent, URL url) {
			this(parent, url, null);
		}

		/**
		 * @param parent
		 */
		protected FolderNode(TreeNode parent, URI uri) {
			super(parent, uri);
		}

		protected FolderNode(TreeNode parent, FolderTag folder) {
			this(parent, folder.getURL(), TAG);
			this.folder = folder;
			this.project = Factory.createProject(folder.getRepository(), folder.getProjectName());
		}

		protected URI createURI(URL url) {
			String urlString = url.toString();
			if (urlString.endsWith("/")) {
				try {
					URL fixedURL = new URL(url.toString().substring(0, urlString.length()-1));
					urlString = fixedURL.toString(); 
				} catch (MalformedURLException e) {
					//do nothing
				}
			}
			return URI.createURI(urlString);
		}
		
		/**
		 * Adds the project name when the parent is exactly a ProjectNode. Example: project P,
		 * folders A and B, document d gives "P/A/B/d", since TreeNode.getFullLabel chains through
		 * plain FolderNode parents and this step adds "P/" at A.
		 */
		@Override
		protected String getFullLabel() {
			String fullLabel = super.getFullLabel();
			if (getParent() != null && getParent().getClass() == ProjectNode.class && showProjects) {
				fullLabel = getParent().getFullLabel() + "/" + fullLabel;
			}
			return fullLabel;
		}

		@Override
		protected TreeNode[] getChildren() {
			// The first request starts the load and shows a single loading placeholder;
			// populateResults later replaces it and refreshes this node.
			if (children == null) {
				scheduleChildQuery();
				return new QueryingNode[] { new QueryingNode(this) };
			} else {
				return children;
			}
		}

		/**
		 * With resources shown, an unloaded node always shows an expand arrow; with resources
		 * hidden, the load starts here so the refresh can remove the arrow from folders without
		 * subfolders. Once loaded, the arrow shows only for a non-empty child array.
		 */
		public boolean hasChildren() {
			
			if (children == null) {
				// return true always for resources, but query for children for expansion
				// of folders, to see if they have UNFILTERED children
				// since more and more resources will show unexpandable arrows
				// if you leave this as always true
				if (!showResources) {
					getChildren();
				}
				return true;
			} else if (children.length > 0) {
				if (children[0] instanceof QueryingNode) {
					// this should only happen if getChildren wasn't called
					return true;
				} else if (children.length > 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		public void showResources(boolean show) {
			showResources = show;
		}

		public void showFolders(boolean show) {
			showTags = show;
		}

		@Override
		protected boolean childrenRetrieved() {
			if (children != null) {
				return true;
			}
			return false;
		}

		@Override
		protected String getLabel() {
			return folder.getName();
		}

		/**
		 * A new Image is created from "folder.gif" next to this class on each call.
		 */
		@Override
		protected Image getImage() {
			Image image = null;
			ImageDescriptor imageDesc = null;
			imageDesc = ImageDescriptor.createFromFile(getClass(), "folder.gif");
			image = createImage(imageDesc);
			return image;
		}

		/**
		 * Look for the node within the tree.  
		 * @param node The node to find
		 * @return The found node, or null if the node is not found.
		 */
		protected TreeNode find(TreeNode node) {
			// Depth-first search of loaded children only, using TreeNode.equals (URI, or full
			// label without a URI); subtrees that have not loaded are not searched and give null.
			if (children == null) {
				return null;
			}
			
			for (int i = 0; i < children.length; i++) {
				TreeNode child = children[i];
				if (child.equals(node)) {
					return child;
				}
				
				if (child instanceof FolderNode) {
					FolderNode childFolder = (FolderNode) child;
					TreeNode found = childFolder.find(node);
					if (found != null) {
						return found;
					}
				}
			}
			return null;
		}

		protected void scheduleChildQuery() {
			// A job field stays set once created, so each kind of child job is scheduled at most
			// once per node.
			if (showTags && childJobForTags == null) {
				getChildJobForTags().schedule();
			}
			if (showResources && childJobForResources == null) {
				getChildJobForResources().schedule();
			}
		}

		protected Job getChildJobForTags() {
			// The project is resolved lazily from the folder, as the URL constructors leave it
			// unset.
			if (project == null) {
				project = Factory.createProject(folder.getRepository(), folder.getProjectName());
			}
			if (childJobForTags == null) {
				childJobForTags = new ChildJobForTags(project, folder);
			}
			return childJobForTags;
		}

		protected Job getChildJobForResources() {
			if (project == null) {
				project = Factory.createProject(folder.getRepository(), folder.getProjectName());
			}
			if (childJobForResources == null) {
				childJobForResources = new ChildJobForResources(project, folder);
			}
			return childJobForResources;
		}
		
		/**
		 * Allow repository node to override
		 * @param resources
		 */
		protected void populateChildren(ArrayList<Resource> resources) {
			// Runs on the UI thread once per finished child job. Example: with folders and
			// resources shown, queryTotal is 2; the first call stores its list and the second
			// builds the children; with only folders shown the first call builds them.
			int queryTotal = 0;
			if (showTags) {
				queryTotal++;
			}
			if (showResources) {
				queryTotal++;
			}
			childQueryCount++;
			childResults.add(resources);
			if (childQueryCount == queryTotal) {
				populateResults(childResults);
			}
		}

		protected void scheduleExpandQuery() {
			// The counter is reset for a new round. Nodes whose children are loaded skip the
			// queries and continue the path walk at once.
			expandQueryCount = 0;
			if (children == null) {
				if (showTags && expandJobForTags == null) {
					getExpandJobForTags().schedule();
				}
				if (showResources && expandJobForResources == null) {
					getExpandJobForResources().schedule();
				}
			} else {
				expandSegments();
			}
		}

		protected Job getExpandJobForTags() {
			if (project == null) {
				project = Factory.createProject(folder.getRepository(), folder.getProjectName());
			}
			if (expandJobForTags == null) {
				expandJobForTags = new ExpandJobForTags(project, folder);
			}
			return expandJobForTags;
		}

		protected Job getExpandJobForResources() {
			if (project == null) {
				project = Factory.createProject(folder.getRepository(), folder.getProjectName());
			}
			if (expandJobForResources == null) {
				expandJobForResources = new ExpandJobForResources(project, folder);
			}
			return expandJobForResources;
		}
		
		protected void expandSegments(ArrayList<Resource> results) {
			// Same counting as populateChildren; after the merge the walk moves on through
			// expandSegments().
			int queryTotal = 0;
			if (showTags) {
				queryTotal++;
			}
			if (showResources) {
				queryTotal++;
			}
			expandQueryCount++;
			expandResults.add(results);
			if (expandQueryCount == queryTotal) {
				populateResults(expandResults);
				expandSegments();
			}
		}

		/**
		 * The head of expandSegments is this node and is removed. An empty list means the target's
		 * folder is reached, so selectNode is replaced by the matching loaded descendant and
		 * selected. Otherwise the next segment is looked up under this node; a miss clears the
		 * status and abandons the walk by setting the list to null.
		 */
		protected void expandSegments() {
				repositoryTreeViewer.reveal(this);
				repositoryTreeViewer.expandToLevel(this, 1);
				// remove this one from list of remaining nodes to query
				if (expandSegments.size() > 0) {
					expandSegments.remove(0);
				}
				if (expandSegments.isEmpty()) {
					// select the node we were looking for
					selectNode = find(selectNode);
					if (selectNode != null) {
						repositoryTreeViewer.setSelection(new StructuredSelection(selectNode), true);
					}
					statusLabel.setText("");
				} else {
					// expand the next node
					FolderNode expandNode = (FolderNode) find(expandSegments.get(0));
					if (expandNode != null) {
						expandNode.scheduleExpandQuery();
					} else {
						statusLabel.setText("");
						expandSegments = null;
					}
				}
		}

		protected void createChildren(ArrayList<ArrayList<Resource>> results) {
			// Null or empty results leave children unchanged, so the node keeps its loading
			// placeholder.
			if (results == null || results.isEmpty()) {
				return;
			}
			ArrayList<TreeNode> childList = new ArrayList<TreeNode>();
			String type;
			URL url;
			Resource resource;
			boolean use = false;
			for(ArrayList<Resource> resultSet : results) {
				if (resultSet == null) {
					continue;
				}
				List<Resource> entries = resultSet;
				TreeNode child = null;
				for (int i = 0; i<entries.size(); i++) {
					resource = entries.get(i);
					url = resource.getURL();
					type = resource.getMimeType();
	
					use = false;
					// Folders and projects pass any include list; every type must avoid the
					// exclude list. Example: include [doc] keeps a doc and a folder but drops an
					// image; exclude [image] drops only images.
					if ((includeTypes == null && excludeTypes == null) || (includeTypes == null || TAG.equals(type) || PROJECT_TYPE.getMimeType().equals(type) || contains(includeTypes, type)) && (excludeTypes == null || !contains(excludeTypes, type))){
						use = true;
					} 
	
					if (use) {
						// The trailing slash is removed before the hidden check so URLs compare in
						// the same form as node URIs.
						if (url.toString().endsWith("/")) {
							String urlString = url.toString();
							urlString = urlString.substring(0, urlString.length()-1);
							try {
								url = new URL(urlString);
							} catch (MalformedURLException e) {
								url = null;
							}
						}
						if(url != null && !hiddenURLs.contains(url)) {
							// A null MIME type or an unknown one gives a leaf ResourceNode. Folder
							// types must be FolderTag instances here, and projects refused by
							// doShowProject are skipped.
							if (type == null) {
								child = new ResourceNode(this, resource, type);
							} else if (type.equals(TAG)) {
								FolderTag folder = (FolderTag) resource;
								child = new FolderNode(this, folder);
							} else if (type.equals(PROJECT)) {
								if (doShowProject(resource)) {
								child = new ProjectNode(this, url, type);
								} else {
									continue;
								}
							} else {
								child = new ResourceNode(this, resource, type);
							} 
			
							childList.add(child);
							// The list is re-sorted after each addition, by collated short label.
							Collections.sort(childList, treeNodeComparator);
						}
					}
				}
			}

			// Replaces the placeholder with the built nodes; an all-filtered result gives an empty
			// array, so hasChildren turns false.
			TreeNode[] modelChildren = new TreeNode[childList.size()];
			for (int i = 0; i < childList.size(); i++) {
				modelChildren[i] = childList.get(i);
			}
			children = modelChildren;
		}
		
		private boolean contains(List<MimeType> includeTypes, String type) {
			for (MimeType m : includeTypes) {
				if (m.getMimeType().equals(type)) return true;
			}
			return false;
		}

		/**
		 * refresh with updateLabels true makes the viewer fetch the new children and relabel them.
		 */
		protected void populateResults(ArrayList<ArrayList<Resource>> results) {
			createChildren(results);
			// need force does the equivalent of notifyChildrenInserted
			repositoryTreeViewer.refresh(this, true);

		}
		
		/**
		 * Clears loaded children and counters so the node returns to its unloaded state before
		 * scheduling again.
		 */
		protected void updateChildren() {
			// force re-retrieval of children
			children = null;
			childResults.clear();
			childQueryCount = 0;
			scheduleChildQuery();
		}

		/**
		 * Appends to the loaded children without sorting; an unloaded node gets an array holding
		 * just this child.
		 */
		protected void addChild(TreeNode child) {
			ArrayList<TreeNode> childrenList = new ArrayList<TreeNode>();
			if (children != null) {
				childrenList.addAll(Arrays.asList(children));
			}
			childrenList.add(child);
			children = childrenList.toArray(new TreeNode[childrenList.size()]);
		}
		
		/**
		 * Before the usual folder listing, lists the project's top folders; when there is exactly
		 * one, it becomes both the project node's folder and this job's folder, so super.run lists
		 * the contents of that single root folder.
		 */
		class ProjectChildJobForTags extends ChildJobForTags {
			
			private ProjectNode projectNode;

			public ProjectChildJobForTags(Project project, FolderTag folder, ProjectNode node) {
				super(project, folder);
				projectNode = node;
			}
			
			protected IStatus run(IProgressMonitor monitor) {
				final ArrayList<Resource> childFolderTags = new ArrayList<Resource>();

				// if the folder is null, we want the root node (but there is supposed to be a single root node)
	  			RepositoryConnectionFailedDialog.safeRun(project.getRepository(), new RepositoryConnectionFailedDialog.Runnable() {

					public void run() throws IOException {
						childFolderTags.addAll(FolderUtil.getChildFolderTagsWithException(project, new FolderTag[] {folder}));
						if (childFolderTags.size() == 1) {
							projectNode.folder = (FolderTag) childFolderTags.get(0);
							folder = projectNode.folder;
						}
					}
				});
	
				return super.run(monitor);
			}
		}

		/**
		 * Folder listing run through RepositoryConnectionFailedDialog.safeRun. A null folder means
		 * the project top; if that has exactly one folder, its children are listed instead.
		 * Results reach populateChildren only while the tree control is still alive.
		 */
		class ChildJobForTags extends Job {
			FolderTag folder;
			Project project;

			public ChildJobForTags(Project project, FolderTag folder) {
				super(RDMUIMessages.ExistingResourcePanel_folders);
				this.folder = folder;
				this.project = project;
			}

			
			
			protected IStatus run(IProgressMonitor monitor) {
				final ArrayList<Resource> childFolderTags = new ArrayList<Resource>();
				// if the folder is null, we want the root node (but there is supposed to be a single root node)
	  			RepositoryConnectionFailedDialog.safeRun(project.getRepository(), new RepositoryConnectionFailedDialog.Runnable() {

					public void run() throws IOException {
						Map<String, List<FolderTag>> parentToChildFolderMap = getParentToChildFolderMap(project);
						childFolderTags.addAll(FolderUtil.getChildFolderTagsWithException(project, parentToChildFolderMap, new FolderTag[] { folder }));
						// Resolve to a single top-level folder if necessary.
						if (folder == null && childFolderTags.size() == 1) {
							folder = (FolderTag) childFolderTags.get(0);
							childFolderTags.clear();
							childFolderTags.addAll(FolderUtil.getChildFolderTagsWithException(project, parentToChildFolderMap, new FolderTag[] { folder }));
						}
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								if (repositoryTreeViewer != null && repositoryTreeViewer.getControl() != null && !repositoryTreeViewer.getControl().isDisposed()) {
									populateChildren(childFolderTags);
								}
							}
						});					
					}
				});
	
				return Status.OK_STATUS;
			}
		}
		
		/**
		 * Same listing as ChildJobForTags but with the non-throwing lookups and no safeRun;
		 * results feed the path walk through expandSegments(results).
		 */
		class ExpandJobForTags extends Job {
			FolderTag folder;
			Project project;

			public ExpandJobForTags(Project project, FolderTag folder) {
				super(RDMUIMessages.ExistingResourcePanel_folders);
				this.folder = folder;
				this.project = project;
			}
			
			protected IStatus run(IProgressMonitor monitor) {
				final ArrayList<Resource> childFolderTags = new ArrayList<Resource>();
				// if the folder is null, we want the root node (but there is supposed to be a single root node)
				Map<String, List<FolderTag>> parentToChildFolderMap = getParentToChildFolderMap(project);
				childFolderTags.addAll(FolderUtil.getChildFolderTags(project, parentToChildFolderMap, new FolderTag[] { folder }));
				// Resolve to a single top-level folder if necessary.
				if (folder == null && childFolderTags.size() == 1) {
					folder = (FolderTag) childFolderTags.get(0);
					childFolderTags.clear();
					childFolderTags.addAll(FolderUtil.getChildFolderTags(project, parentToChildFolderMap, new FolderTag[] { folder }));
				}
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (repositoryTreeViewer != null && repositoryTreeViewer.getControl() != null && !repositoryTreeViewer.getControl().isDisposed()) {
							expandSegments(childFolderTags);
						}
					}
				});
				return Status.OK_STATUS;
			}
		}
		
		/**
		 * Lists resources directly in the folder, or in the project's root folder when none is
		 * set. Entries are sorted by name, then dropped when their URL is in excludeURLs, their
		 * non-null MIME type is excluded, or keepEntry refuses them.
		 */
		class ChildJobForResources extends Job {
			FolderTag folder;
			Project project;

			public ChildJobForResources(Project project, FolderTag folder) {
				super(RDMUIMessages.ExistingResourcePanel_project);
				this.folder = folder;
				this.project = project;
			}
		
			protected IStatus run(IProgressMonitor monitor) {
				final ArrayList<Resource> childResources = new ArrayList<Resource>();
				
					ResourceQueryCriteria criteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();
					criteria.setProjects(Arrays.asList(new com.ibm.rdm.client.api.Project[]{project.getJFSProject()}));
					criteria.setTags(new ArrayList<String>()); //empty..
					criteria.setEntryType(getEntryType());
					List<String> folders = new ArrayList<String>();
					if (folder == null) {
						// find top level
						folders.add(FolderUtil.getRootProjectFolder(project).getURL().toString());
					} else {
						String folderURLString = folder.getURL().toString();
						folders.add(folderURLString);
					}
					criteria.setFolders(folders);
					Results resourceResults=ResourceQueryUtil.getInstance().getResources(project.getRepository().getJFSRepository(), criteria, false,new Query[1]);
					
					List<Entry> entries = resourceResults.getEntries();
					Collections.sort(entries, Entry.entryNameComparator);
					Resource res;
					for (Entry entry : entries) {
						if(!excludeURLs.contains(entry.getUrl())) {
							if (excludeContentTypes == null || entry.getMimeType() == null || !excludeContentTypes.contains(entry.getMimeType())) {
							if (keepEntry(entry)) {
								res = new ResourceImpl(entry.getUrl(), entry.getProjectName(), entry
										.getShortName(), entry.getMimeType());
								childResources.add(res);
					}
				}
					}
				}
						
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							if (repositoryTreeViewer != null && repositoryTreeViewer.getControl() != null && !repositoryTreeViewer.getControl().isDisposed()) {
								populateChildren(childResources);
							}
						}
					});
				return Status.OK_STATUS;
			}
		}

		/**
		 * Unlike ChildJobForResources, this asks for plain entries, sends includeTypes to the
		 * server and applies neither excludeURLs nor keepEntry; the results feed the path walk.
		 */
		class ExpandJobForResources extends Job {
			FolderTag folder;
			Project project;

			public ExpandJobForResources(Project project, FolderTag folder) {
				super(RDMUIMessages.ExistingResourcePanel_project);
				this.folder = folder;
				this.project = project;
			}
		
			protected IStatus run(IProgressMonitor monitor) {
				final ArrayList<Resource> childResources = new ArrayList<Resource>();
				
					ResourceQueryCriteria criteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();
					criteria.setProjects(Arrays.asList(new com.ibm.rdm.client.api.Project[]{project.getJFSProject()}));
					criteria.setEntryType(Entry.class);
					List<String> folders = new ArrayList<String>();
					if (folder == null) {
						// find top level
						folders.add(FolderUtil.getRootProjectFolder(project).getURL().toString());
					} else {
						String folderURLString = folder.getURL().toString();
						folders.add(folderURLString);
					}
					criteria.setFolders(folders);
					if(includeTypes != null) {
						criteria.setMimeTypes(convertMime(includeTypes));			
					}
					Results resourceResults=ResourceQueryUtil.getInstance().getResources(project.getRepository().getJFSRepository(), criteria, false, new Query[1]);
					
					List<Entry> entries = resourceResults.getEntries();
					Collections.sort(entries, Entry.entryNameComparator);
					Resource res;
					for (Entry entry : entries) {
							if (excludeContentTypes == null || entry.getMimeType() == null || !excludeContentTypes.contains(entry.getMimeType())) {
							res = new ResourceImpl(entry.getUrl(), entry.getProjectName(), entry
									.getShortName(), entry.getMimeType());
							childResources.add(res);
						}
					}
							
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							if (repositoryTreeViewer != null && repositoryTreeViewer.getControl() != null && !repositoryTreeViewer.getControl().isDisposed()) {
								expandSegments(childResources);
							}
						}
					});
				return Status.OK_STATUS;
			}
		}
	}

	/**
	 * Folder node for a project, matched by project URL and labelled with the project name; its
	 * child folder job first resolves the project's single root folder.
	 */
	protected class ProjectNode extends FolderNode {

		protected ProjectNode(TreeNode parent, URL url, String mimeType) {
			super(parent, url, mimeType);
			// The project is resolved from its URL; the URI constructor below leaves it null, so
			// such nodes never equal another ProjectNode.
			project = createProject(url);
		}

		protected ProjectNode(TreeNode parent, URI uri) {
			super(parent, uri);
		}
		
		public boolean hasChildren() {
			// With both folders and resources hidden, a project shows no expand arrow and never
			// loads.
			if (!showResources && !showTags) {
				return false;
			}
			return super.hasChildren();
		}
			
		protected String getLabel() {
			return project.getName();
		}

		protected Image getImage() {
			return Icons.PROJECT_FOLDER_ICON.createImage();
		}
		
		public Project getProject() {
			return project;
		}

		protected void populateResults(ArrayList<ArrayList<Resource>> results) {
			createChildren(results);
			// need force does the equivalent of notifyChildrenInserted
			repositoryTreeViewer.refresh(this, true);
			// When projects are hidden this node is the root, so the default URIs are selected as
			// soon as its first level arrives.
			if (!showProjects && !defaultSelectedURIs.isEmpty()) {
				selectURI(defaultSelectedURIs);
			}

		}
		
		private Project createProject(URL url) {
			return ProjectUtil.getInstance().getProject(url);
		}
		
		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object object) {
			// Equal only to another ProjectNode whose project URL matches; a null project on
			// either side gives false.
			if (object instanceof ProjectNode) {
				ProjectNode projectNode = (ProjectNode) object;

				if (getProject() == null || projectNode.getProject() == null) {
					return false;
				} else {
					return getProject().getURL().equals(projectNode.getProject().getURL());
				}
			} else {
				return false;
			}
		}
		
		protected Job getChildJobForTags() {
			if (project == null) {
				project = Factory.createProject(folder.getRepository(), folder.getProjectName());
			}
			if (childJobForTags == null) {
				childJobForTags = new ProjectChildJobForTags(project, folder, this);
			}
			return childJobForTags;
		}
	}

	/**
	 * Regex filter on short labels: each '*' becomes ".*" and other characters keep their regex
	 * meaning. Example: "req*doc" becomes "req.*doc" and matches "my req spec doc" through find.
	 * Text that is not a valid regex, such as a lone "(", makes Pattern.compile throw.
	 */
	protected class RepositoryTreeViewerNameFilter extends ViewerFilter {

		protected String filterString;
		protected Pattern pattern;

		public RepositoryTreeViewerNameFilter(String string) {
			this.filterString = string.replaceAll("\\*", ".*");
			this.pattern = Pattern.compile(filterString );
		}

		/**
		 * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
		 */
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Nodes of other types are rejected; TreeNode labels pass when the pattern occurs
			// anywhere in them.
			if (element instanceof TreeNode) {
				String string = ((TreeNode) element).getShortLabel();
				
				if (pattern.matcher( string ).find()) {
					return true;
				}
				return false;
			} else {
				return false;
			}
		}

		/**
		 * The loading placeholder always passes, so unloaded folders still show that they are
		 * retrieving.
		 */
		public Object[] filter(Viewer viewer, Object parent, Object[] elements) {
			int size = elements.length;
			ArrayList out = new ArrayList(size);
			for (int i = 0; i < size; ++i) {
				Object element = elements[i];
				if (shouldGetFreePass(element) || select(viewer, parent, element)) {
					out.add(element);
				}
			}
			return out.toArray();
		}

		protected boolean shouldGetFreePass(Object element) {
			return element instanceof QueryingNode;
		}
	}

	/**
	 * Root node listing the user's projects; resources are turned off and the folder job is
	 * replaced by project jobs.
	 */
	protected class RepositoryNode extends FolderNode {
		private Repository repository=null;

		protected RepositoryNode(Repository repository) {
			super(null, repository.getResourcesUrl());
			showResources = false;
			showTags= true;
			this.repository = repository;
		}

		protected String getLabel() {
			return repository.getName();
		}

		protected Repository getRepository() {
			return repository;
		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object object) {
			// Repositories are equal by name; updateRepository relies on this to decide whether to
			// rebuild the tree.
			if (object instanceof RepositoryNode) {
				RepositoryNode repoNode = (RepositoryNode) object;

				if (getRepository() == null || repoNode.getRepository() == null) {
					return false;
				} else {
					return getRepository().getName().equals(repoNode.getRepository().getName());
				}
			} else {
				return false;
			}
		}

		
		protected Image getImage() {
			return Icons.REPOSITORY_ICON.createImage();
		}

		/**
		 * Merges the project list directly, as only one kind of query runs here, then selects the
		 * default URIs or the saved project now that projects exist.
		 */
		protected void populateProjectResults(ArrayList<Resource> results) {
			childResults.add(results);
			super.populateResults(childResults);
			// projects have arrived; select the default URIs or the last used project
			if (!defaultSelectedURIs.isEmpty()) {
				selectURI(defaultSelectedURIs);
			} else if (lastProject != null) {
				selectProject(lastProject);
			}
		}

		/**
		 * Takes the URL's last segment, decodes it, builds the project and hides it when the user
		 * has no role in it.
		 */
		protected boolean doShowProject(Entry entry) {
			String projectName = entry.getUrl().toString().substring(entry.getUrl().toString().lastIndexOf("/") + 1);
			projectName = URI.decode(projectName);
			Project project = Factory.createProject(repository, projectName);
			if (project != null) {
				Repository.Role role = project.getRole(repository.getUserId());
				if (role == null) {
					return false;
				}
			}
			return true;
		}

		protected Job getChildJobForTags() {
			if (childJobForTags == null) {
				childJobForTags = new ChildJobForProjects(repository);
			}
			return childJobForTags;
		}

		protected Job getExpandJobForTags() {
			if (expandJobForTags == null) {
				expandJobForTags = new ExpandJobForProjects(repository);
			}
			return expandJobForTags;
		}

		/**
		 * Each project area name is trimmed after its last '/' and resolved; projects found become
		 * resources with the project MIME type, so createChildren makes them ProjectNodes. No user
		 * gives an empty list.
		 */
		protected ArrayList<Resource> getVisibleProjectsForUser(Repository repo) {
			ArrayList<Resource> childFolderTags = new ArrayList<Resource>();
			RepositoryUser user = RepositoryUtil.getInstance().getUser(repo,
					repo.getUserId());
			if (user != null) {
				List<String> projectNames = user.getProjectAreas();
				for (String projectName : projectNames) {
					int slashIndex = projectName.lastIndexOf('/');
					if (slashIndex != -1) {
						projectName = projectName.substring(slashIndex + 1);
					}
					Project project = repo.getProject(projectName);
					if (project != null) {
						ResourceImpl res = new ResourceImpl(project.getURL(), project.getName(),
								project.getName(), PROJECT);
						childFolderTags.add(res);
					}
				}
			}
			return childFolderTags;
		}

		/**
		 * Runs the project listing under safeRun and delivers it to populateProjectResults while
		 * the tree control is alive.
		 */
		class ChildJobForProjects extends Job {
		Repository repository;
		Query childQueryForTags;

		public ChildJobForProjects(Repository repository) {
				super(RDMUIMessages.ExistingResourcePanel_repo);
			this.repository = repository;
		}

		protected IStatus run(IProgressMonitor monitor) {
			RepositoryConnectionFailedDialog.safeRun(repository, new RepositoryConnectionFailedDialog.Runnable() {

				public void run() throws IOException {
					final ArrayList<Resource> childFolderTags = getVisibleProjectsForUser(repository);
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							if (repositoryTreeViewer != null && repositoryTreeViewer.getControl() != null && !repositoryTreeViewer.getControl().isDisposed()) {
								populateProjectResults(childFolderTags);
							}
						}
					});
				}
			});

			return Status.OK_STATUS;
		}
	}

	/**
	 * Same project listing as ChildJobForProjects, but delivered to the path walk.
	 */
	class ExpandJobForProjects extends Job {
		Repository repository;
		Query expandQueryForTags;
	
		public ExpandJobForProjects(Repository repository) {
			super(RDMUIMessages.ExistingResourcePanel_repo);
			this.repository = repository;
		}
	
		protected IStatus run(IProgressMonitor monitor) {
	
			RepositoryConnectionFailedDialog.safeRun(repository, new RepositoryConnectionFailedDialog.Runnable() {
	
				public void run() throws IOException {
					final ArrayList<Resource> childFolderTags = getVisibleProjectsForUser(repository);
	
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							if (repositoryTreeViewer != null && repositoryTreeViewer.getControl() != null && !repositoryTreeViewer.getControl().isDisposed()) {
								expandSegments(childFolderTags);
							}
						}
					});
				}
			});
	
			return Status.OK_STATUS;
		}
	}

}

	/**
	 * Leaf node wrapping a resource; it has no children and counts as loaded from the start.
	 */
	protected class ResourceNode extends TreeNode {

		private Resource resource;

		protected ResourceNode(TreeNode parent, Resource resource, String mimeType) {
			super(parent, resource.getURL(), mimeType);
			this.resource = resource;

		}

		/**
		 * @param parent
		 */
		protected ResourceNode(TreeNode parent, URI uri) {
			// Leaves resource unset, so getLabel would fail on such a node; these nodes are meant
			// for lookups.
			super(parent, uri);
		}
		
		protected String getLabel() {
			String name = resource.getName();
			return name == null ?
					LABEL_NAME_UNKNOWN :
					name;
		}

		/**
		 * The icon is looked up by MIME type and a file name: "a." plus the registered extension
		 * when one exists, e.g. "a.doc", otherwise the URI's last segment.
		 */
		protected Image getImage() {
			Image image = null;
			ImageDescriptor imageDesc = null;
			String extension = MimeTypeRegistry.findExtensionForMimeType(getMimeType());
			
			imageDesc = DocumentUtil.lookupImageDescriptor(getMimeType(), extension == null ?
				getURI().lastSegment() :
				"a."+extension);
			if (imageDesc != null) {
				image = createImage(imageDesc);
			}

			return image;
		}

		public boolean hasChildren() {
			return false;
		}

		public TreeNode[] getChildren() {
			return new TreeNode[] {};
		}

		@Override
		protected boolean childrenRetrieved() {
			return true;
		}
	}

	/**
	 * Placeholder row shown while a folder loads; with no URI, its equality and hash use the full
	 * label.
	 */
	protected class QueryingNode extends TreeNode {

		/**
		 * @param parent
		 */
		protected QueryingNode(TreeNode parent) {
			super(parent);
		}

		@Override
		protected String getLabel() {
			return RDMUIMessages.ExistingResourcePanel_retrieving;
		}

		@Override
		protected Image getImage() {
			return null;
		}

		@Override
		public boolean hasChildren() {
			return false;
		}

		@Override
		public TreeNode[] getChildren() {
			return new TreeNode[] {};
		}

		@Override
		protected boolean childrenRetrieved() {
			return true;
		}
	}

	/**
	 * Base of all tree rows: parent link, URI without trailing slash, MIME type and labels;
	 * equality is by URI, or by full label when either URI is missing.
	 */
	protected abstract class TreeNode {

		private TreeNode parent;
		private URI uri;
		private String mimeType;
		
		protected abstract String getLabel();

		protected abstract boolean hasChildren();

		protected abstract TreeNode[] getChildren();

		protected abstract boolean childrenRetrieved();

		protected abstract Image getImage();

		/**
		 * URLs ending in '/' are stored without it so nodes from different sources compare equal.
		 */
		protected TreeNode(TreeNode parent, URL url, String mimeType) {
			this.parent = parent;
			this.uri = createURI(url);
			this.mimeType = mimeType;
		}
		
		protected TreeNode(TreeNode parent, URI uri) {
			this.parent = parent;
			this.uri = uri;
		}

		protected TreeNode(TreeNode parent) {
			// The null is passed to the URI constructor, leaving the URI and MIME type null.
			this(parent, null);
		}

		protected URI createURI(URL url) {
			URL resourceURL = url;
			String urlString = url.toString();
			if (urlString.endsWith("/")) {
				try {
					resourceURL = new URL(url.toString().substring(0, urlString.length()-1));
				} catch (MalformedURLException e) {
					//do nothing
				}
			}
			return URI.createURI(resourceURL.toString());
		}
		
		/**
		 * Folder nodes (including projects and the repository) come before resource nodes; a
		 * placeholder sorts after folders. Otherwise labels are compared by collation key.
		 * Example: folder "b" against document "a" returns -1, so the folder is listed first.
		 */
		protected int compareTo(TreeNode treeModel) {
			if (this instanceof FolderNode) {
				if (treeModel instanceof ResourceNode) {
					return -1;
				}
			} else if (treeModel instanceof FolderNode) {
				return 1;
			}

			Collator comparer = Collator.getInstance();
			CollationKey key1 = comparer.getCollationKey(getLabel());
			CollationKey key2 = comparer.getCollationKey(treeModel.getLabel());
			return key1.compareTo(key2);

		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object object) {
			// URIs are compared when both nodes have one, otherwise full labels, which hashCode
			// mirrors so hash-based lookups agree.
			if (object instanceof TreeNode) {
				TreeNode treeNode = (TreeNode) object;

				if (getURI() == null || treeNode.getURI() == null) {
					return treeNode.getFullLabel().equals(getFullLabel());
				} else {
					return treeNode.getURI().equals(getURI());
				}
			} else {
				return false;
			}
		}

		/**
		 * Need to override if equals() is overridden.
		 */
		public int hashCode() {
			return getURI() != null ? getURI().hashCode() : getFullLabel().hashCode();
		}

		protected String getFullLabel() {
			// Only parents whose class is exactly FolderNode add their path; ProjectNode and
			// RepositoryNode parents add nothing here.
			if (parent != null && parent.getClass() == FolderNode.class) {
				return parent.getFullLabel() + "/" + getLabel();
			} else {
				return getLabel();
			}
		}

		protected String getMimeType() {
			return mimeType;
		}

		public TreeNode getParent() {
			return parent;
		}

		public URI getURI() {
			return uri;
		}

		/**
		 * Label without the parent path; used for sorting and by the name filter.
		 */
		protected String getShortLabel() {
			return getLabel();
		}

	}
	
}
