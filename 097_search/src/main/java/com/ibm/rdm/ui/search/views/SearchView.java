/*
 * An Eclipse view that hosts repository and project selectors, a query form, a status message
 * area, a header with sort and group controls, and a graphical results viewer. Searches report
 * back through searchStarted, searchFinished and searchCancelled. Finished results and their job
 * are stored on the UI thread and pushed into the content composite. Sort and group changes from
 * the header go through handleEvent to groupOrSortChanged. That method either reschedules the
 * search job so the server reorders a partly loaded result set, or re-sorts locally. The shared
 * Results object is guarded by synchronizing on it, because background page-fetch jobs append to
 * it.
 */
package com.ibm.rdm.ui.search.views;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.ResultsComparator;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.ui.dnd.DragAndDropUtility;
import com.ibm.rdm.ui.repository.ProjectControl;
import com.ibm.rdm.ui.repository.ProjectControlEvent;
import com.ibm.rdm.ui.repository.ProjectControlListener;
import com.ibm.rdm.ui.repository.RepositoryControl;
import com.ibm.rdm.ui.repository.RepositoryControlEvent;
import com.ibm.rdm.ui.repository.RepositoryControlListener;
import com.ibm.rdm.ui.search.ISearchStatusListener;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.URLArrayDragSourceListener;
import com.ibm.rdm.ui.search.URLDragSourceListener;
import com.ibm.rdm.ui.search.actions.ArtifactListActionUtil;
import com.ibm.rdm.ui.search.composites.QueryControlsComposite;
import com.ibm.rdm.ui.search.composites.QueryResultsContentComposite;
import com.ibm.rdm.ui.search.composites.QueryResultsHeaderComposite;
import com.ibm.rdm.ui.search.composites.QueryResultsMessageComposite;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.DisplayMode;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.SortBy;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * The view for the search page
 */
public class SearchView extends ViewPart implements com.ibm.rdm.ui.SearchView, ISearchStatusListener,
        IArtifactListControlFigureListener, QueryControlsComposite.IQueryControlsCompositeListener
{

	/**
	 * Both fields are assigned together, and only inside the UI runnable of searchFinished, so
	 * both stay null until a first search finishes and searchJob is non-null whenever results is.
	 */
	SearchJob searchJob;
	Results results;

	protected RepositoryControl repoControl;
	private ProjectControl projectControl;

	/**
	 * Created lazily by getActionRegistry; read it through that getter rather than this field.
	 */
	protected ActionRegistry actionRegistry;

	/**
	 * Owned by this view and disposed in dispose(), which releases the separator colors created
	 * through it by the paint listeners.
	 */
	private ResourceManager localResourceManager;

	/**
	 * Key that gets set and retreived against a GraphicalViewer in order to be
	 * able to get an ActionRegistry from a Viewer.
	 */
	public static final String ACTION_REGISTRY = "actionRegistry"; //$NON-NLS-1$

	public final static int RESULTS_STYLE_DETAILS = 0;
	public final static int RESULTS_STYLE_LIST = 1;

	/**
	 * Height hint in pixels for the query controls area while the text search tab is shown;
	 * advancedTabSelected uses 200 instead.
	 */
	private static final int HEIGHT_FOR_TEXT_SEARCH = 150;
	private static final int MINIMUM_HEIGHT_FOR_ADVANCED_SEARCH = HEIGHT_FOR_TEXT_SEARCH + 25;

	/**
	 * Each separator paints one line of each color, in opposite order: the first draws dark over
	 * light, the second light over dark.
	 */
	private static RGB SEPERATOR_COLOR_1 = new RGB(192, 192, 192); // #C0C0C0
	private static RGB SEPERATOR_COLOR_2 = new RGB(128, 128, 128); // #808080

	private QueryControlsComposite queryControlsComposite;
	private QueryResultsMessageComposite queryResultsMessageComposite;
	private QueryResultsHeaderComposite queryResultsHeaderComposite;
	private QueryResultsContentComposite queryResultsContentComposite;
	/**
	 * The view's own copy of the presentation state, starting as table, name and noGroup;
	 * handleEvent updates these, while getSortBy and getGroupBy read the query controls composite
	 * instead.
	 */
	private ArtifactControlListEvent.DisplayMode displayMode = ArtifactControlListEvent.DisplayMode.table;
	private ArtifactControlListEvent.SortBy sortBy = ArtifactControlListEvent.SortBy.name;
	private ArtifactControlListEvent.GroupBy groupBy = ArtifactControlListEvent.GroupBy.noGroup;
	/**
	 * Action ids filled in by ArtifactListActionUtil.createActions; updateActions refreshes them
	 * on every viewer selection change.
	 */
	private List selectionActions = new ArrayList();
    /**
     * False from searchStarted until the end of the UI runnable in searchFinished; while false,
     * groupOrSortChanged only rebuilds the edit part factory and neither re-queries nor re-sorts.
     */
    private boolean respondToGroupOrSortChanged = true;
    /**
     * Holds everything above the results; setResultsFormDataTop relays out its parent and
     * grandparent after resizing the query controls.
     */
    private Composite topComposite;

	public SearchView()
	{
		// Created in the constructor because createPartControl passes it to every composite and
		// the paint listeners draw with it.
		localResourceManager = new LocalResourceManager(JFaceResources.getResources());
	}

	/**
     * Creates the view's controls: repository and project selectors, the query controls,
     * the result message and header areas, and the results content.
     * 
     * @param parent the parent composite
     */
    public void createPartControl(Composite parent) {
       // The parent gets a one-column grid with no spacing: topComposite above, and the results
       // content composite created directly on parent below it, so the content alone grabs the
       // leftover height.
       GridLayout gridLayout = new GridLayout();
        gridLayout.verticalSpacing = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        parent.setLayout(gridLayout);
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        topComposite = new Composite(parent, SWT.NONE);
        
        gridLayout = new GridLayout();
        gridLayout.verticalSpacing = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        topComposite.setLayout(gridLayout);

        repoControl = new RepositoryControl(
				topComposite,
				SWT.NONE,
				RepositoryControl.REPOSITORY_PROJECT_STRINGS);

		// Needs the repository control's active repository, so the repository control must be
		// built first.
		projectControl = new ProjectControl(
				topComposite,
				SWT.NONE,
				repoControl.getActiveRepository(),
				null,
				true,
				false,
				RepositoryControl.REPOSITORY_PROJECT_STRINGS);

		// Lines go on the bottom two pixels of the repainted region; with a full repaint of the
		// 4-pixel-high area (e.y 0, e.height 4), they land at y 2 and y 3.
		final Canvas seperatorArea1 = new Canvas(topComposite, SWT.NONE);
		seperatorArea1.addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent e)
			{
				e.gc.setForeground(localResourceManager.createColor(SEPERATOR_COLOR_2));
				e.gc.drawLine(e.x, e.y + e.height - 2, e.x + e.width, e.y + e.height - 2);
				e.gc.setForeground(localResourceManager.createColor(SEPERATOR_COLOR_1));
				e.gc.drawLine(e.x, e.y + e.height - 1, e.x + e.width, e.y + e.height - 1);
			}
		});

		// shared composite for query controls
		queryControlsComposite = new QueryControlsComposite(topComposite, SWT.NONE,
				this, this, repoControl.getActiveRepository(), localResourceManager);
		queryControlsComposite.setRepository(repoControl.getActiveRepository());
		// Seeding the composite matters because getSortBy and getGroupBy read it, and the message
		// and header composites below take their initial values from it.
		queryControlsComposite.setSortBy(sortBy);
		queryControlsComposite.setGroupBy(groupBy);
		
		// Keeps the query form, the results content and the project selector on the same
		// repository; it refers to queryResultsContentComposite, which is assigned only later in
		// this method.
		repoControl.addRepositoryControlListener(
				new RepositoryControlListener()
				{
					public void repositoryChanged(RepositoryControlEvent rcEvent)
					{
						Repository activeRepository = repoControl.getActiveRepository();
						queryControlsComposite.setRepository(activeRepository);
						queryResultsContentComposite.setRepository(activeRepository);
						projectControl.setRepository(activeRepository);
					}
				});
		projectControl
				.addProjectControlListener(new ProjectControlListener()
				{
					public void projectChanged(ProjectControlEvent rcEvent)
					{
						// Selecting all projects passes null rather than a project name.
						if (rcEvent.isAllProjects())
							queryControlsComposite.setProject(null);
						else
							queryControlsComposite.setProject(rcEvent.getProjectName());
					}
				});

		//second separator
		final Canvas seperatorArea2 = new Canvas(topComposite, SWT.NONE);
		seperatorArea2.addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent e)
			{
				e.gc.setForeground(localResourceManager.createColor(SEPERATOR_COLOR_1));
				e.gc.drawLine(e.x, e.y + e.height - 2, e.x + e.width, e.y + e.height - 2);
				e.gc.setForeground(localResourceManager.createColor(SEPERATOR_COLOR_2));
				e.gc.drawLine(e.x, e.y + e.height - 1, e.x + e.width, e.y + e.height - 1);
			}
		});

		//message area
		queryResultsMessageComposite = new QueryResultsMessageComposite(topComposite,
				SWT.NONE, this, queryControlsComposite.getSortBy(), queryControlsComposite
						.getGroupBy(), displayMode, localResourceManager);

		//this composite contains the group by and sort by controls
		queryResultsHeaderComposite = new QueryResultsHeaderComposite(topComposite,
				SWT.NONE, this, queryControlsComposite.getSortBy(), queryControlsComposite
						.getGroupBy(), displayMode, localResourceManager);

        // Built on parent rather than topComposite and given the header's controls figure, so the
        // header controls and the content share one figure.
        queryResultsContentComposite = new QueryResultsContentComposite(parent, SWT.NONE,
                displayMode, sortBy, groupBy, queryResultsHeaderComposite
                        .getControlsFigure(), localResourceManager);
        queryResultsContentComposite.updateEditPartFactory(displayMode, sortBy, groupBy);
		queryResultsContentComposite.setRepository(repoControl.getActiveRepository());

		final GraphicalViewer viewer = queryResultsContentComposite
				.getGraphicalViewer();
		// Starts with an empty Results of Entry so the viewer has contents before any search.
		queryResultsContentComposite.setContents(false, new Results(Entry.class));
		
		// Actions must exist in the registry before the context menu provider and the viewer
		// properties below are given that registry.
		createActions();
		viewer.setContextMenu(new SearchContextMenuProvider(queryResultsContentComposite.getViewer(), getActionRegistry()));

		// Stores the registry under ACTION_REGISTRY and this part under the IWorkbenchPart class
		// string, so code that holds only the viewer can look both up.
		viewer.setProperty(ACTION_REGISTRY, getActionRegistry());
		viewer.setProperty(IWorkbenchPart.class.toString(), this);
		viewer.setContextMenu(new SearchContextMenuProvider(queryResultsContentComposite.getViewer(), getActionRegistry()));
		viewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				updateActions(selectionActions);
			}
		});
		
		// One single-URL drag listener and two array listeners; the array listeners differ only in
		// their boolean flag.
		viewer.addDragSourceListener(new URLDragSourceListener(viewer));
		viewer.addDragSourceListener(new URLArrayDragSourceListener(viewer, false));
		viewer.addDragSourceListener(new URLArrayDragSourceListener(viewer, true));
		
		parent.layout(true);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, RDMSearchUIPlugin.SEARCH_CSH);
        
		// apply the layout data
        GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gridData.horizontalIndent = 4;
		repoControl.setLayoutData(gridData);
        
		gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridData.horizontalIndent = 4;
		projectControl.setLayoutData(gridData);

		gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridData.heightHint = 4;
		seperatorArea1.setLayoutData(gridData);

		// The query controls grab vertical space with a 150-pixel hint; the tab-switch methods
		// later overwrite heightHint and minimumHeight on this same GridData.
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.minimumHeight = SWT.DEFAULT;
		gridData.heightHint = HEIGHT_FOR_TEXT_SEARCH;
		queryControlsComposite.setLayoutData(gridData);

		gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridData.heightHint = 2;
		seperatorArea2.setLayoutData(gridData);

		gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		queryResultsMessageComposite.setLayoutData(gridData);
        
		gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		queryResultsHeaderComposite.setLayoutData(gridData);

        // Fills horizontally but does not grab extra height, leaving the remaining height to the
        // results content below.
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        topComposite.setLayoutData(gridData);
       
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        queryResultsContentComposite.setLayoutData(gridData);
	}

	/**
	 * Ids with no registered action come back as null, fail the instanceof check and are skipped;
	 * only UpdateAction instances are refreshed.
	 */
	protected void updateActions(List actionIds)
	{
		ActionRegistry registry = getActionRegistry();
		Iterator iter = actionIds.iterator();
		while (iter.hasNext())
		{
			IAction action = registry.getAction(iter.next());
			if (action instanceof UpdateAction)
				((UpdateAction) action).update();
		}
	}

	/**
	 * Hook to configure the dialog area after it has been created. This does
	 * nothing by default.
	 * 
	 * @param dialogArea
	 *            The composite to configure
	 */
	protected void preconfigureDialogArea(Composite dialogArea)
	{
		// for subclasses to override
	}

	/**
	 * Passes the focus request to the query controls.
	 */
	public void setFocus()
	{
		// Guards calls that arrive before createPartControl has assigned the composite.
		if (queryControlsComposite != null)
			queryControlsComposite.setFocus();
	}

	public void dispose()
	{
		// The content composite is told first, then the resource manager releases its colors, then
		// the part is disposed.
		queryResultsContentComposite.parentDisposed();
		localResourceManager.dispose();
		super.dispose();
	}

	/**
	 * Resets the form to text search with the given text; the search only runs when repo is
	 * non-null, otherwise the form is just filled in.
	 */
	public void performSearch(Repository repo, String text)
	{
		repoControl.setSelectedRepository(repo, true);
		queryControlsComposite.clearControls();
		queryControlsComposite.setText(text);
		queryControlsComposite.showAdvanced(false);
		if (repo != null)
			queryControlsComposite.performSearch();
	}
    
	/**
	 * Unlike performSearch, existing controls are not cleared and no search is started.
	 */
	public void performSetContextAndOpenAdvanced(Repository repo, String text) {
        repoControl.setSelectedRepository(repo, true);
        
        queryControlsComposite.setText(text);
        queryControlsComposite.showAdvanced(true);
	}
	
	public void openText() {
		queryControlsComposite.showAdvanced(false);
	}

	/**
	 * Null until the first search finishes.
	 */
	protected Object getCurrentContents()
	{
		return results;
	}

    /**
     * searchStarted
     * sets the sort and group shown in the figure only
     * the current search could return on group or sort
     */
    public void searchStarted() {
    	// Turning the flag off first means any sort or group changes raised while the figure is
    	// reset only rebuild the edit part factory.
    	respondToGroupOrSortChanged = false;
        ArtifactListControlsFigure controlsFigure = queryResultsHeaderComposite.getControlsFigure();
        controlsFigure.setSortBy(queryControlsComposite.getSortBy());
        controlsFigure.setGroupBy(queryControlsComposite.getGroupBy());
		queryResultsMessageComposite.updateSearchStatus(
				RDMUISearchMessages.Searching, true);
	}

	/**
	 * Runs on the calling thread, which for the fetch jobs is a worker thread holding the results
	 * lock; cache priming and RRC id tagging happen there, and the UI changes are queued through
	 * asyncExec.
	 */
	public void searchFinished(SearchJob searchJob, Results results)
	{
		List<Entry> entries = results.getEntries();
		DragAndDropUtility.getInstance().primeCaches(entries);
	    // make sure we have rrcid associated for every drag capable object
		for (Entry entry : entries) {
			Integer value = null;
			String id = entry.getArtifactId();
			
			// An id of "1234" gives RRCID 1234; a null, empty or non-numeric id gives null, which
			// also overwrites any earlier value.
			if ((id != null) && !("".equals(id))){ //$NON-NLS-1$
				try {
				    value = Integer.parseInt(id);
				}
				catch (NumberFormatException e) {
				    // non-numeric ids get no RRC id
				}
			}
			
		    entry.setProperty(ResourceProperties.RRCID, value);
		}
		
		// Runs on the caller's thread before the UI update, using the currently selected project.
		queryResultsContentComposite.refreshFolderAndTagMaps(projectControl.getSelectedProject(), results);
		
		Display.getDefault().asyncExec(new Runnable()
		{
			public void run()
			{
				SearchView.this.searchJob = searchJob;
				SearchView.this.results = results;
				
				ArtifactListControlsFigure controlsFigure = queryResultsHeaderComposite.getControlsFigure();
				// Full-text results enable relevance sorting and force the figure to noGroup and
				// relevance; only the figure changes, not the view's sortBy and groupBy fields.
				if (searchJob.isFullText()) {
					controlsFigure.setCanSortByRelevance(true);
					controlsFigure.setGroupBy(GroupBy.noGroup);
					controlsFigure.setSortBy(SortBy.relevance);
				} else
					controlsFigure.setCanSortByRelevance(false);
				queryResultsContentComposite.setShowDocTypes(true);
				queryResultsContentComposite.setShowTerms(true);
				
				Repository activeRepository = repoControl.getActiveRepository();
				queryResultsContentComposite.setRepository(activeRepository);

				// With entries and nothing left on the server, the count is shown. When more pages
				// remain, a second format argument of -1 and a true flag are passed. With no
				// entries, a fresh empty Results is shown, while the results field keeps the empty
				// result just stored.
				int numEntries = results.getEntries().size();
				if (numEntries > 0) {
					if (!results.hasMoreResults()) 
						queryResultsMessageComposite.updateSearchStatus(
							MessageFormat.format( RDMUISearchMessages.SearchYieldedResults, numEntries), false, false);
					else 		
						queryResultsMessageComposite.updateSearchStatus(
								MessageFormat.format(
										RDMUISearchMessages.SearchYieldedResults, numEntries, -1)
										, true, false);
					queryResultsContentComposite.setContents(searchJob.isFullText(), results);
				} else {
					queryResultsMessageComposite.updateSearchStatus(
							RDMUISearchMessages.NoResults, false);
					queryResultsContentComposite.setContents(
							searchJob.isFullText(),
							new Results(Entry.class));
				}
				// Re-enabled only after the new contents are installed, so group or sort events
				// raised meanwhile only rebuild the edit part factory.
				respondToGroupOrSortChanged = true;
			}
		});
	}

	/**
	 * Empties the viewer but leaves the stored searchJob and results as they were.
	 */
	public void searchCancelled(SearchJob searchJob)
	{
		Display.getDefault().asyncExec(new Runnable()
		{
			public void run()
			{
				queryResultsContentComposite.setContents(
						searchJob.isFullText(),
						new Results(Entry.class));
				
				queryResultsMessageComposite.updateSearchStatus(
						RDMUISearchMessages.SearchCanceled, false);
			}
		});
	}

	/**
	 * Sorts the stored entries in place while holding the results lock. Only a null group gives a
	 * single-key sort; any GroupBy value, noGroup included, sorts by the group property then the
	 * sort property, then groups the results. Empty or null results are left alone, but the query
	 * controls always get the new sort.
	 */
	public void setSortBy(SortBy sortBy)
	{
		if (results != null)
			synchronized (results) {
			if (!results.getEntries().isEmpty())
			{
				GroupBy groupBy = getGroupBy();
				if (groupBy == null)
				{
					Collections.sort(results.getEntries(), new ResultsComparator(
							new QueryProperty[] { ArtifactControlListEvent
									.toQueryProperty(sortBy) }, sortBy.isAscending()));
				} else
				{
					Collections.sort(results.getEntries(), new ResultsComparator(
							new QueryProperty[] { ArtifactControlListEvent
									.toQueryProperty(groupBy),
									ArtifactControlListEvent.toQueryProperty(sortBy) }, sortBy
									.isAscending()));
					ArtifactControlListEvent
							.toQueryProperty(groupBy)
							.group(
									results,
									sortBy.isAscending(),
									new QueryProperty[] { ArtifactControlListEvent
											.toQueryProperty(sortBy) });
				}
				queryResultsContentComposite.setContents(
						searchJob == null ? false : searchJob.isFullText(), 
						results);
			}
			}
		queryControlsComposite.setSortBy(sortBy);
	}

	/**
	 * Read from the query controls composite rather than the fields; handleEvent keeps the two in
	 * step.
	 */
	public SortBy getSortBy()
	{
		return queryControlsComposite.getSortBy();
	}

	public GroupBy getGroupBy()
	{
		return queryControlsComposite.getGroupBy();
	}

	protected void createActions()
	{
		ArtifactListActionUtil.createActions(this, queryResultsContentComposite.getViewer(), getActionRegistry(),
				selectionActions);
	}

	protected ActionRegistry getActionRegistry()
	{
		if (actionRegistry == null)
		{
			actionRegistry = new ActionRegistry();
		}
		return actionRegistry;
	}

	/**
	 * Group-and-sort events carry the group at index 0 and the sort at index 1. Display mode
	 * changes update the content without going through groupOrSortChanged, so they never re-query.
	 * Unknown event types are ignored.
	 */
	public void handleEvent(ArtifactControlListEvent e)
	{
		if (ArtifactControlListEvent.Type.sort == e.type)
		{
			sortBy = (SortBy) e.args[0];
			queryControlsComposite.setSortBy(sortBy);
			groupOrSortChanged();
		} else if (ArtifactControlListEvent.Type.group == e.type)
		{
			groupBy = (GroupBy) e.args[0];
			queryControlsComposite.setGroupBy(groupBy);
			groupOrSortChanged();
		} else if (ArtifactControlListEvent.Type.groupAndSort == e.type)
		{
			groupBy = (GroupBy) e.args[0];
			sortBy = (SortBy) e.args[1];
			queryControlsComposite.setSortBy(sortBy);
			queryControlsComposite.setGroupBy(groupBy);
			groupOrSortChanged();
		} else if (ArtifactControlListEvent.Type.displayMode == e.type) {
		    displayMode = (DisplayMode)e.args[0];
		    queryResultsContentComposite.updateContents(displayMode, sortBy, groupBy);		    
		} else if (ArtifactControlListEvent.Type.highlight == e.type) {
			queryResultsContentComposite.setHighlight(e.args[0], (Boolean)e.args[1]);
		}
	}

	/**
	 * Chooses between re-querying and re-sorting locally. When a non-full-text result has more
	 * pages on the server, the existing job gets the new order and is rescheduled, since only part
	 * of the result set is loaded. noGroup sets only the sort, and any other group sets both.
	 */
	private void groupOrSortChanged() {
	    
	    if (respondToGroupOrSortChanged) {
	        if (!isFullText() && (results != null) && results.hasMoreResults()) {
	            if (GroupBy.noGroup == groupBy) 
	                searchJob.setSortBy(sortBy);
	            else 
	            	searchJob.setGroupAndSortBy(groupBy, sortBy);
	            
				queryResultsMessageComposite.updateSearchStatus(
						RDMUISearchMessages.Searching, true, true);
	            searchJob.schedule();
	        } else if (results != null) {
	            // Sorts the shared entries in place, so it waits for a running page fetch.
	            synchronized (results) {
	                queryResultsContentComposite.updateContents(displayMode, sortBy, groupBy);
	            }
	        } else {
	            queryResultsContentComposite.updateContents(displayMode, sortBy, groupBy);
	        }
	    } else {
	        queryResultsContentComposite.updateEditPartFactory(displayMode, sortBy, groupBy);
	    }
	}
	
	/**
	 * Returns false before any search has finished, because searchJob is still null.
	 */
	private boolean isFullText() {
		return searchJob == null ? false : searchJob.isFullText();
	}

	/**
	 * Needs a finished search, since results and searchJob are dereferenced. The worker appends
	 * the next page and calls searchFinished while holding the results lock, so setSortBy and
	 * local re-sorts wait for the fetch; the queued UI update then runs on the display thread.
	 */
	public void fetchMoreResults()
	{
		queryResultsMessageComposite.updateSearchStatus(
				RDMUISearchMessages.Searching, true, true);
		new Job("SearchView.fetchMoreResults")
		{
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				synchronized (results) {
					results.appendNextPage(searchJob.getQuery());
					searchFinished(searchJob, results);
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/**
	 * Same flow as fetchMoreResults, but appends every remaining page before calling
	 * searchFinished.
	 */
	public void fetchAllResults()
	{
		queryResultsMessageComposite.updateSearchStatus(
				RDMUISearchMessages.Searching, true, true);
		new Job("SearchView.fetchAllResults")
		{
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				synchronized (results) {
					results.appendAllPages(searchJob.getQuery());
					searchFinished(searchJob, results);
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/**
     * Whenever either the Advanced Search Tab is selected (apply: <code>advancedTabSelected</code>)
     * or the Text Search tab selected (apply: <code>textTabSelected</code>) resize the
     * query controls area accordingly.
     */
	public void advancedTabSelected() {
        // Advanced search gets a 200-pixel height hint; -1 equals SWT.DEFAULT, so no minimum
        // height is set.
        setResultsFormDataTop(200, -1);
	}

	public void textTabSelected() {
        setResultsFormDataTop(HEIGHT_FOR_TEXT_SEARCH, -1);
	}

	/**
	 * Sets the size hints of the query controls area and re-lays out the view.
	 * 
	 * @param top The height hint for the query controls area.
	 * @param height The minimum height for the query controls area.
	 */
	private void setResultsFormDataTop(int top, int height) {
		// Relies on the GridData assigned in createPartControl, so it must not run before that
		// method. Laying out the grandparent too lets the height change reach the view's own
		// container.
		GridData gridData = (GridData) queryControlsComposite.getLayoutData();
		gridData.heightHint = top;
		gridData.minimumHeight = height;
		topComposite.getParent().layout(true);
        topComposite.getParent().getParent().layout(true);
    }
}
