/*
 * Shows a filterable table for picking workspaces and/or streams, backed by a remembered history
 * list plus live repository search. startup() queues fStartupJob, which builds the history in the
 * background and then, on the display thread, publishes fHistory and runs the superclass startup.
 * The history comes from the flow table's accept sources when a workspace connection is given,
 * otherwise from the repository's known workspace connections. Typed text becomes a
 * case-insensitive WorkspaceStreamMatcher that narrows history rows locally. Meanwhile
 * RepositoryBasedSearchJob queries the repository, drops hits already in history or rejected by
 * the filters, and sorts the rest by name. fMutex guards the matcher, history and filter list,
 * which the UI thread and the jobs share.
 */
package com.ibm.team.filesystem.ui;

import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContributorPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.TeamPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.labelproviders.ContributorPlaceLabelProvider;
import com.ibm.team.internal.filesystem.ui.labelproviders.TeamPlaceLabelProvider;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.jface.tooltip.TooltipSupport;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.SettableSelectionProvider;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.repository.rcp.ui.operations.Operation;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowNodeHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/*
 * Selection table suitable for selecting a Workspace and/or Stream
 */

public class WorkspaceStreamSelector extends FilteringElementSelector {
	/**
	 * Zero-length wrapper array that callers can share when nothing is selected.
	 */
	public static final AbstractPlaceWrapper[] EMPTY_SELECTION = new AbstractPlaceWrapper[0];
	
	/**
	 * Pairs a place wrapper with its fully fetched owner. Equality and hash use only the wrapper,
	 * so entries for the same workspace are equal whatever their owner, which lets a HashSet of
	 * history entries screen out duplicate search hits.
	 */
	private static class Entry implements Comparable {
		AbstractPlaceWrapper wrapper;
		IAuditable owner;
		Entry (AbstractPlaceWrapper wrapper, IAuditable owner) {
			super();
			this.wrapper = wrapper;
			this.owner = owner;
		}
		public AbstractPlaceWrapper getWrapper() {
			return wrapper;
		}
		public IAuditable getOwner() {
			return owner;
		}
		/**
		 * Returns null for any owner that is neither a contributor nor a process area, including a
		 * null owner, since instanceof is then false.
		 */
		public String getOwnerName() {
			String result = null;
			if (getOwner() instanceof IContributor)
				result = ((IContributor) getOwner()).getName();
			else if(getOwner() instanceof IProcessArea)
				result = ((IProcessArea) getOwner()).getName();
			
			return result;
		}
				
		public int hashCode() {
			return wrapper.hashCode();
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Entry other = (Entry) obj;
			return wrapper.equals(other.wrapper);
		}

		/**
		 * Builds the text the matcher tests, so a pattern can hit either the name or the owner;
		 * for example, workspace "Main" owned by "Team A" gives "Main Team A", and an owner of
		 * unknown type gives just "Main".
		 */
		public String getMatchingString() {
			String str = getWrapper().getWorkspace().getName();
			String ownerName = getOwnerName();
			if (ownerName != null) {
				str += (" " + ownerName);
			}
			return str;
		}

		// NOTE: this class has a natural ordering that is inconsistent with equals
		public int compareTo(Object o) {
			// Two different workspaces whose names differ only in case compare as 0 while not
			// being equal; sorting tolerates this, but sorted sets or maps keyed on Entry would
			// merge them.
			Entry other = (Entry) o;
			return getWrapper().getWorkspace().getName().compareToIgnoreCase(other.getWrapper().getWorkspace().getName());		
		}
	}
	
	/**
	 * Search job that works only on history: it keeps history rows matching the current pattern
	 * and never queries the repository.
	 */
	private class CacheBasedSearchJob extends FilteringElementSelector.AbstractSearchJob {
		private CacheBasedSearchJob(FilteringElementSelector viewer) {
			super(viewer);
		}

		@Override
		protected Object[] getHistoryResult(IProgressMonitor monitor) throws CoreException {
			// getHistoryElements has already applied the owner-name and filter-list checks; this
			// adds the text match. When the matcher is reset (empty pattern), no history rows are
			// returned at all.
			Object[] historyEntries = getHistoryElements();
			List<Object> result = new ArrayList<Object>();
			synchronized (fMutex) {
				if (!fMatcher.isReset()) {
					for (int i=0; i<historyEntries.length; i++) {
						Entry entry = (Entry)historyEntries[i];
						if (fMatcher.matches(entry.getMatchingString())) {
							result.add(historyEntries[i]);
						}
					}
				}
			}
			return result.toArray();
		}

		/**
		 * Contributes no repository results, so only history rows appear.
		 */
		protected SearchResult getSearchResult(Object[] historyElements, IProgressMonitor monitor) throws CoreException {
			return new SearchResult(new Object[0], true);
		}
	}

	/**
	 * Adds a repository query on top of the history filtering it inherits.
	 */
	private class RepositoryBasedSearchJob extends CacheBasedSearchJob {
		private RepositoryBasedSearchJob(FilteringElementSelector viewer) {
			super(viewer);
		}

		@Override
		protected SearchResult getSearchResult(Object[] historyElements, IProgressMonitor monitor) throws CoreException {
			// Set form of the history rows so each hit's duplicate check is a hash lookup, relying
			// on Entry equality by wrapper.
			HashSet<Object> historyEntries = new HashSet<Object>();
			historyEntries.addAll(Arrays.asList(historyElements));
			try {
				SubMonitor progress = SubMonitor.convert(monitor, Messages.WorkspaceStreamSelector_SearchingProgressName, 100);
				
				// One converted pattern serves both the partial name match and the partial
				// owner-name match, so typing an owner's name also finds their workspaces.
				String pattern = WorkspaceUtil.convertToQueryPattern(getSearchPattern(), false,true);				
				IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY.newInstance();
				criteria.setPartialNameIgnoreCase(pattern);
				criteria.setPartialOwnerNameIgnoreCase(pattern);
				// kind: 1 = streams, 2 = workspaces, 3 = both
				if (workspacesOrStreams.isStreams() && workspacesOrStreams.isWorkspaces())
					criteria.setKind(3);
				else if (workspacesOrStreams.isStreams())
					criteria.setKind(1);
				else
					criteria.setKind(2);
				
				// Optional owner restrictions narrow the server query itself; ownerHandle is
				// applied only here, never to history rows.
				if (exactOwnerName != null)
					criteria.setExactOwnerName(exactOwnerName);
				if (ownerHandle != null)
					criteria.getFilterByOwnerOptional().add(ownerHandle);
				
				criteria.setRequireNameFilterUnion(true);
				// Integer.MAX_VALUE places no cap on the number of handles returned.
				List itemHandles = SCMPlatform.getWorkspaceManager(repo).findWorkspaces(criteria, Integer.MAX_VALUE, monitor);

				// Cancellation between remote calls is raised as OperationCanceledException, which
				// the catch below turns into an empty result rather than an error.
				if (progress.isCanceled()) throw new OperationCanceledException();
				
				List<Entry> entries = fetchEntries(repo, itemHandles, progress.newChild(25));
				
				if (progress.isCanceled()) throw new OperationCanceledException();
				progress.setTaskName(Messages.WorkspaceStreamSelector_SearchingDoneProgressName);
				
				List<Entry> matches = new ArrayList<Entry>(entries.size());
				synchronized (fMutex) {
					// If the pattern was cleared while the query ran, the hits are thrown away as
					// if cancelled.
					if (fMatcher.isReset()) throw new OperationCanceledException();
					for (Entry entry : entries) {
						// Skips hits already shown as history and hits rejected by any registered
						// filter, such as workspaceFilter.
						if (!historyEntries.contains(entry) && fFilterList.select(entry.getWrapper())) {
							matches.add(entry);
						}
					}
				}
				
				progress.done();
				Object[] result = matches.toArray();
				// Sorts by Entry.compareTo, i.e. workspace name ignoring case.
				Arrays.sort(result);
				return new SearchResult(result, true);
			} catch (TeamRepositoryException e) {
				String message = Messages.WorkspaceStreamSelector_ExceptionWhileSearching; 
				if (e instanceof NotLoggedInException) {
					message = Messages.WorkspaceStreamSelector_NotLoggedIn; 
				}
				throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", IStatus.ERROR, message, e)); //$NON-NLS-1$
			} catch (OperationCanceledException e) {
				return new SearchResult(new Object[0], true);
			}
		}
	}
	

	/**
	 * Does one bulk fetch per repository. A repository that reports not logged in is skipped and
	 * the rest still load; any other repository exception aborts the whole call.
	 */
	private static List<Entry> fetchEntriesByRepo(Map<ITeamRepository, List> requests, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, requests.size());
		List<Entry> results = new ArrayList<Entry>();
		for (Iterator<ITeamRepository> i = requests.keySet().iterator(); i.hasNext(); ) {
			ITeamRepository repo = i.next();
			List toFetch = requests.get(repo);
			try {				
				List<Entry> entries = fetchEntries(repo, toFetch, progress);
				results.addAll(entries);
			} catch (NotLoggedInException e) {
				// Squash
			}
		}
		
		return results;
	}
	
	
	
	/**
	 * Fetches workspaces, then their owners, in two bulk calls and pairs them by position. Deleted
	 * workspaces come back null and are removed before owner handles are collected, which keeps
	 * the two lists aligned. For example, handles [A, B(deleted), C] give workspaces [A, C] and
	 * owners [ownerA, ownerC], so index 1 pairs C with ownerC.
	 */
	private static List<Entry> fetchEntries(ITeamRepository repo, List workspaceHandles, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// complete the workspace items needed for the search
		List<IWorkspace> workspaces = repo.itemManager().fetchCompleteItems(workspaceHandles, 0, progress.newChild(50));
		// Checks the caller's monitor between the two remote calls, so a cancelled job stops
		// before fetching owners.
		if (monitor.isCanceled()) throw new OperationCanceledException();
		List<IAuditableHandle> ownerHandles = new ArrayList<IAuditableHandle>(workspaces.size());
		for (Iterator<IWorkspace> i = workspaces.iterator(); i.hasNext(); ) {
			IWorkspace workspace = i.next();
			if (workspace == null) {
				// The workspace was deleted.  We'll skip it.
				i.remove();
				continue;
			}
			ownerHandles.add(workspace.getOwner());
		}
		List<IAuditable> owners = repo.itemManager().fetchCompleteItems(ownerHandles, 0, progress.newChild(50));
		if (monitor.isCanceled()) throw new OperationCanceledException();
		
		int n = workspaces.size();
		List<Entry> entries = new ArrayList<Entry>(n);
		for (int index=0; index<n; index++) {
			IWorkspace workspace = workspaces.get(index);
			IAuditable owner = owners.get(index);
			entries.add(new Entry(AbstractPlaceWrapper.newWrapper(workspace), owner));
		}
		return entries;
	}

	/**
	 * Wraps a case-insensitive regex made from the user's wildcard pattern; Matcher.matches
	 * requires the whole text to match. An empty pattern leaves no regex, so matches must not be
	 * called while isReset is true; every shown caller checks isReset first.
	 */
	private static class WorkspaceStreamMatcher {
		private Pattern fRegexPattern;
		private String fPattern;

		public WorkspaceStreamMatcher(String pattern) {
			fPattern= pattern;
			if (fPattern.length() == 0) {
				fRegexPattern= null;
			} else {
				fRegexPattern = Pattern.compile(WorkspaceUtil.convertToRegex(pattern, false, true), Pattern.CASE_INSENSITIVE);
			}
		}
		
		public boolean matches(String text) {
			Matcher matcher = fRegexPattern.matcher(text);
			return matcher.matches();
		}
		
		public boolean isReset() {
			if (fRegexPattern == null) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Logical AND over its filters: the first rejecting filter decides, and an empty list accepts
	 * everything. Duplicates are allowed, and removeFilter drops only the first equal occurrence.
	 */
	private static class FilterList implements IFilter {
		private ArrayList<IFilter> fFilters = new ArrayList<IFilter>();

		public boolean select(Object toTest) 
		{
			for (Iterator<IFilter> iter = fFilters.iterator(); iter.hasNext();) 
			{
				IFilter filter = iter.next();
				if (!filter.select(toTest))
					return false;
			}
			return true;
		}
		
		public void addFilter(IFilter filter) {
			fFilters.add(filter);
		}
		public void removeFilter(IFilter filter) {
			fFilters.remove(filter);
		}
		public void clearFilters() {
			fFilters.clear();
		}
	}
	
	/**
	 * Runs fStartupJob in the background with the loading job name.
	 */
	JobRunner jobRunner = new JobRunner(Messages.WorkspaceStreamSelector_UpdatingWorkspaceDialogProgressName, true);
	
	/**
	 * Display captured by the constructor via Display.getCurrent; the startup job posts the
	 * finished history to it.
	 */
	private Display display;

	/**
	 * Mirrors table selections for external listeners; updated by the table listener added in the
	 * constructor.
	 */
	private SettableSelectionProvider selectionProvider = new SettableSelectionProvider();
	
	/**
	 * Loads the history rows off the UI thread, then hands them to the UI thread for display.
	 */
	Operation fStartupJob = new RepositoryOperation() {
		public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException {
			List entries = null;
			if (wc != null) {
				Map<ITeamRepository, List> requests = new HashMap<ITeamRepository, List>();
	  			List flowEntries = wc.getFlowTable().acceptSources();
	  			Iterator iEntries = flowEntries.iterator();
	  			while (iEntries.hasNext()) {
	  				IFlowEntry entry = (IFlowEntry)iEntries.next();
	  				// Flow entries naming a remote repository are resolved to that repository; all
	  				// others use this selector's repo. Handles are grouped per repository so each
	  				// repository gets one bulk fetch.
	  				ITeamRepository targetRepo = repo;
	  				if (entry.getRemoteRepositoryURI() != null)
	  					targetRepo = RepositoryUtils.getTeamRepository(entry.getRemoteRepositoryURI(), entry.getRemoteRepositoryIdentifier()); 
	  				List<IFlowNodeHandle> toFetch = requests.get(targetRepo);
	  				if (toFetch == null) {
	  					toFetch = new ArrayList<IFlowNodeHandle>();
	  					requests.put(targetRepo, toFetch);
	  				}
	  				toFetch.add(entry.getFlowNode());
				}
	  			
				entries = fetchEntriesByRepo(requests, monitor);
			} else {
				// Without a connection, history is the resolved workspace of every connection
				// known for repo.
				List workspaceConnections = SCMPlatform.getWorkspaceManager(repo).knownWorkspaceConnections();			
				List workspaceHandles = new ArrayList(workspaceConnections.size());
				for (Iterator it = workspaceConnections.iterator(); it.hasNext();) {
					IWorkspaceConnection wc = ((IWorkspaceConnection) it.next());
					workspaceHandles.add(wc.getResolvedWorkspace());
				}
				entries = fetchEntries(repo, workspaceHandles, monitor);
			}
			
			// Publishes the history under fMutex on the UI thread and only then runs the
			// superclass startup, so its first pass already sees the loaded history.
			final Entry[] history = (Entry[])entries.toArray(new Entry[entries.size()]);
			SWTUtil.greedyExec(display, getTable(), new Runnable() {
						public void run () {
							synchronized (fMutex) {
								fStartupJob = null;
								fHistory = history;
								WorkspaceStreamSelector.super.startup();
							}
						}
			});
		}
	};
	
	/**
	 * Null until setSearchPattern is first called; replaced on every pattern change.
	 */
	private WorkspaceStreamMatcher fMatcher;
	/**
	 * Lock shared by the UI thread and search jobs for fMatcher, fHistory and fFilterList.
	 */
	private Object fMutex = new Object();
	private FilterList fFilterList = new FilterList();
	
	/**
	 * Replaced as a whole by the startup job rather than edited in place, so readers only need to
	 * copy the reference under the lock.
	 */
	private Entry[] fHistory = new Entry[0];
	
	private ITeamRepository repo;

	private IWorkspaceConnection wc;

	/**
	 * Default mode lists streams only.
	 */
	private WORKSPACES_OR_STREAMS workspacesOrStreams = WORKSPACES_OR_STREAMS.STREAMS;

	/**
	 * Applies to both the repository query and history rows, where it must equal the entry's owner
	 * name exactly.
	 */
	private String exactOwnerName = null;

	private IAuditableHandle ownerHandle = null;
	
	private static final Point PREFERRED_TOOLTIP_FOCUS_SIZE = new Point(320, 200);
	
	public WorkspaceStreamSelector(ITeamRepository repo, Composite parent, int flags,
			String initalPattern) {
		this(repo, null, parent, flags, initalPattern);
	}
	
	public WorkspaceStreamSelector(ITeamRepository repo,  IWorkspaceConnection wc, Composite parent, int flags,
			String initialPattern) {
		this(repo, wc, parent, flags, initialPattern, null, null);
	}	
	/**
	 * The label provider comes from a static factory because it is built inside the super call,
	 * before instance fields exist. Field initializers such as fFilterList and workspaceFilter
	 * have run by the time the body starts, so addFilter is valid here. A null repo fails the
	 * assertion.
	 */
	public WorkspaceStreamSelector(ITeamRepository repo,  IWorkspaceConnection wc, Composite parent, int flags,
			String initialPattern, String ownerName,  String historyHeaderMessage) {
		super(parent, flags, initialPattern, createLabelProvider(wc, repo));
		Assert.isLegal(repo != null);
		this.repo = repo;
		this.wc = wc;
		exactOwnerName = ownerName;
		
		initToolTips();
		addFilter(workspaceFilter);
		
		display = Display.getCurrent();
		
		// Copies each table selection into the settable provider returned by getSelectionProvider.
		getTable().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectionProvider.realSetSelection(new StructuredSelection(getSelection()));
			}
		});
		setHistorySeparatorMessage(historyHeaderMessage);
	}
	
	/**
	 * Used by later repository searches and by the startup job if it has not yet run.
	 */
	public void setRepository(ITeamRepository repo) {
		this.repo = repo;
	}

	public ISelectionProvider getSelectionProvider() {
		return selectionProvider;
	}

	/**
	 * Read by workspaceFilter and by the search kind on each later search.
	 */
	public void setShowWorkspaces(WORKSPACES_OR_STREAMS showWorkspaces) {
		this.workspacesOrStreams = showWorkspaces;
	}

	public void setExactOwnerName(String exactOwnerName) {
		this.exactOwnerName = exactOwnerName;
	}
	/**
	 * Restricts only repository searches; history rows are not filtered by this handle.
	 */
	public void setOwner(IAuditableHandle ownerHandle) {
		this.ownerHandle = ownerHandle;
	}

	public WORKSPACES_OR_STREAMS getShowWorkspaces() {
		return workspacesOrStreams;
	}

	protected String getSeparatorMessage() {
		return Messages.WorkspaceStreamSelector_RepositoryMatchesMessage;
	}

	/**
	 * No sync job is supplied.
	 */
	protected SyncJob createSyncJob() {
		return null;
	}

	protected AbstractSearchJob createSearchJob() {
		return new RepositoryBasedSearchJob(this);
	}

	/**
	 * Disables reuse of earlier results, so each pattern change is answered by createSearchJob.
	 */
	protected boolean canUseCachedResult() {
		return false;
	}

	protected AbstractSearchJob createCachedSearchJob(Object[] cachedElements) {
		return null;
	}

	/**
	 * Defers the superclass startup until fStartupJob has loaded the history.
	 */
	public void startup() {
		jobRunner.enqueue(Messages.WorkspaceStreamSelector_LoadingFromCacheJobName, fStartupJob);
	}

	/**
	 * Swaps the matcher and updates the superclass pattern under one lock, so a job holding fMutex
	 * never sees one without the other.
	 */
	public void setSearchPattern(String text) {
		synchronized (fMutex) {
			fMatcher= new WorkspaceStreamMatcher(text);
			super.setSearchPattern(text);
		}
	}
	
	/**
	 * Scans rows linearly for the first entry with the same item id. Null clears the selection; a
	 * handle with no matching row leaves the selection unchanged.
	 */
	public void setSelection(IItemHandle handle) {
		Table table = getTable();
		if (handle == null) {
			table.deselectAll();
		} else {
			// We could make this not be linear if this becomes a performance problem
			for (TableItem item : table.getItems()) {
				Object data = item.getData();
				if (data != null && data instanceof Entry) {
					Entry entry = (Entry)data;
					if (handle.sameItemId(entry.getWrapper().getItem())) {
						table.setSelection(item);
						return;
					}
				}
			}
		}
	}
	

	public AbstractPlaceWrapper[] getWrapperSelection() {
		Object[] selection = getSelection();
		return filterWrappers(selection);
	}
	
	/**
	 * Returns the wrappers of all rows in table order; rows whose data is not an Entry are
	 * skipped.
	 */
	public AbstractPlaceWrapper[] getItems() {
		List<Object> objects = new ArrayList<Object>(getTable().getItemCount());
		for (TableItem item : getTable().getItems()) {
			objects.add(item.getData());
		}
		return filterWrappers(objects.toArray());
	}

	/**
	 * Keeps only Entry objects, unwrapping each to its place wrapper, and preserves the input
	 * order.
	 */
	private static AbstractPlaceWrapper[] filterWrappers(Object[] objects) {
		ArrayList<AbstractPlaceWrapper> result = new ArrayList<AbstractPlaceWrapper>(objects.length);
		for (int i=0; i< objects.length; i++) {
			Object object = objects[i];
			if (object != null && object instanceof Entry) {
				result.add(((Entry)object).getWrapper());
			}
		}
		return result.toArray(new AbstractPlaceWrapper[result.size()]);
	}
	
	

	/**
	 * Takes a snapshot of history that keeps entries passing the exact-owner check and every
	 * filter, sorted by name ignoring case.
	 */
	protected Object[] getHistoryElements() {
		synchronized (fMutex) {
			Entry[] history = fHistory;
			List<Entry> result = new ArrayList<Entry>();
			for (Entry entry : history) {	
				boolean checkOwner = (exactOwnerName == null || exactOwnerName.equals(entry.getOwnerName()));
				if (checkOwner && fFilterList.select(entry.getWrapper())) {
					result.add(entry);
				}
	
			}
			Collections.sort(result);
			return result.toArray();
		}
	}
	
	/**
	 * Applies the same owner and filter checks as getHistoryElements but returns the wrappers as
	 * an unordered set.
	 */
	protected Set<AbstractPlaceWrapper> getHistoryWrappers() {
		synchronized (fMutex) {
			Entry[] history = fHistory;
			HashSet<AbstractPlaceWrapper> result = new HashSet<AbstractPlaceWrapper>();
			for (Entry entry : history) {
				boolean checkOwner = (exactOwnerName == null || exactOwnerName.equals(entry.getOwnerName()));
				if (checkOwner && fFilterList.select(entry.getWrapper())) {
					result.add(entry.wrapper);
				}
			}
			return result;
		}
	}

	/**
	 * Label text has the form "<name> (<owner>) (default) (current) [<repository>]", with the flow
	 * markers only when a connection is given. A wrapper of any other type gets the fixed unknown
	 * label with no suffixes.
	 */
	private static ElementLabelProvider createLabelProvider(final IWorkspaceConnection wc, final ITeamRepository repo){
		return new ElementLabelProvider() {
			public String getText(Object element) {
				final Entry entry = (Entry) element;
				AbstractPlaceWrapper wrapper = entry.getWrapper();
				String text;
				if(wrapper instanceof ContributorPlaceWrapper){
					ContributorPlaceWrapper cpw = (ContributorPlaceWrapper)wrapper;
					text = ContributorPlaceLabelProvider.getElementText(cpw);
				}else if (wrapper instanceof TeamPlaceWrapper){
					TeamPlaceWrapper pw = (TeamPlaceWrapper)wrapper;
					text = TeamPlaceLabelProvider.getElementText(pw);
				}else{
					return Messages.WorkspaceStreamSelector_UnknownLabel;
				}
				
				// Owners of any other type, or a null owner, show the unknown-owner label.
				String ownerName = Messages.WorkspaceStreamSelector_UnknownOwnerLabel;
				if (entry.getOwner() instanceof IContributor)
					ownerName = ((IContributor) entry.getOwner()).getName();
				else if(entry.getOwner() instanceof IProcessArea)
					ownerName = ((IProcessArea) entry.getOwner()).getName();
				text += " (" + ownerName + ")"; //$NON-NLS-1$ //$NON-NLS-2$
				
				if (wc != null) {
		  			IFlowEntry currentFlow = wc.getFlowTable().getCurrentAcceptFlow();
		  			IFlowEntry defaultFlow = wc.getFlowTable().getDefaultAcceptFlow();
		  			// A row is marked by comparing its workspace item id with the flow node of the
		  			// default and current accept flows; one row can carry both markers.
		  			if (defaultFlow != null && wrapper.getWorkspace().getItemId().equals(defaultFlow.getFlowNode().getItemId())) {
		  				text += " (default)"; //$NON-NLS-1$
		  			}
		  			if (currentFlow != null && wrapper.getWorkspace().getItemId().equals(currentFlow.getFlowNode().getItemId())) {
		  				text += " (current)"; //$NON-NLS-1$
		  			}
				}
				
				text += " [" + com.ibm.team.internal.filesystem.ui.util.RepositoryUtils.getLabel(wrapper.getRepository()) + "]";
				return text;
			}
			
			public ImageDescriptor getImageDescriptor(Object element) { 
				final Entry entry = (Entry) element;
				AbstractPlaceWrapper wrapper = entry.getWrapper();
				if(wrapper instanceof ContributorPlaceWrapper){
					ContributorPlaceWrapper cpw = (ContributorPlaceWrapper)wrapper;
					return ContributorPlaceLabelProvider.getElementImage(cpw);
				}else if (wrapper instanceof TeamPlaceWrapper){
					TeamPlaceWrapper pw = (TeamPlaceWrapper)wrapper;
					return TeamPlaceLabelProvider.getElementImage(pw);
				}
				return null;
			}
		};
	}
	
	/**
	 * Resolves the row under the pointer and supplies its Entry as the tooltip element.
	 */
	private void initToolTips() {
		TooltipSupport tooltips= new TooltipSupport(getTable(), true, false) {
			public Object getElement(Control control, int x, int y) {
				TableItem item = ((Table)control).getItem(new Point(x, y));
				return item != null ? item.getData() : null;
			}
		};
		tooltips.setPreferredFocusSize(PREFERRED_TOOLTIP_FOCUS_SIZE);
	}

/**
 * Changes happen under fMutex because search jobs walk the filter list while holding the same
 * lock.
 */
public void addFilter(IFilter filter) {
	synchronized(fMutex){
		fFilterList.addFilter(filter);
	}
}
public void removeFilter(IFilter filter) {
	synchronized(fMutex){
		fFilterList.removeFilter(filter);
	}
}
public void clearFilters() {
	synchronized(fMutex){
		fFilterList.clearFilters();
	}
}

	/**
	 * BOTH accepts every place. Otherwise a place passes only when its stream flag equals the
	 * mode's isStreams value.
	 */
	private IFilter workspaceFilter= new IFilter() {
		public boolean select(Object toTest) {
			if (workspacesOrStreams == WORKSPACES_OR_STREAMS.BOTH) return true;
			if(((AbstractPlaceWrapper)toTest).getWorkspace().isStream() == workspacesOrStreams.isStreams())
				return true;
			return false;
		}
	};
}
