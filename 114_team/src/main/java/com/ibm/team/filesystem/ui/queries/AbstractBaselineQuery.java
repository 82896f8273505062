/*
 * Pages backwards through the merged baseline history of one component across one or more
 * workspaces. Each WorkspaceRecord keeps its own history iterator. fetchNextPage asks every record
 * for its next page, hands each page to the subclass's processPage to fold into one shared
 * collection, and then lets addPage merge that collection into the running result list. hasMore
 * stays true while any record still has older history. doFlushCache empties the list and resets
 * every iterator, so the next page request starts again from the newest baselines.
 */
package com.ibm.team.filesystem.ui.queries;

import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.query.PagedQuery;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IHistoricBaselineIterator;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public abstract class AbstractBaselineQuery<T> extends PagedQuery<T> {

	/**
	 * Running result list given to the pager; addPage replaces it with each new page merged in,
	 * and doFlushCache empties it.
	 */
	private List<T> baselines = new ArrayList<T>();

	/**
	 * Paging state for one workspace: its context and component are resolved once on first use,
	 * and the iterator marks how far back the history has been read.
	 */
	protected static class WorkspaceRecord {
		
		private WorkspaceNamespace namespace;
		private IItemContext dynamicContext;
		private IComponent component;
		/**
		 * Null before the first page and after flush, which makes the next findBaselines start
		 * from the newest history page.
		 */
		private IHistoricBaselineIterator baselineIterator;
		
		public WorkspaceRecord(WorkspaceNamespace namespace) {
			this.namespace = namespace;
		}

		/**
		 * Returns an empty list without contacting the repository once the iterator reports no
		 * older page. The 20 units for creating the context are charged only on the first call,
		 * and setWorkRemaining(100) then restores the budget for the remaining steps.
		 */
		private List<IBaseline> findBaselines(int pageSize, IProgressMonitor monitor) throws TeamRepositoryException {
			if (!hasMore()) {
				return Collections.emptyList();
			}

			SubMonitor progress = SubMonitor.convert(monitor, 100);
			if (dynamicContext == null) {
				dynamicContext = namespace.createContext(progress.newChild(20));
				progress.setWorkRemaining(100);
			}
			if (component == null) {
				component = (IComponent) RepoFetcher.fetchCurrent(namespace.getRepository(), dynamicContext.getComponent(), progress.newChild(1));
			}
			IConnection connection = dynamicContext.getConnection();
			if (!(connection instanceof IWorkspaceConnection)) {
				return Collections.emptyList();
			}
			IWorkspaceConnection wc = (IWorkspaceConnection) connection;
			IComponentHandle componentHandle = (IComponentHandle) namespace.getComponentId().toHandle();
			baselineIterator = fetchBaselineInteratorForPreviousHistory(wc, componentHandle, baselineIterator, pageSize, progress.newChild(100));
			if (baselineIterator == null) {
				return Collections.emptyList();
			}
			@SuppressWarnings("unchecked")
			List<IBaseline> results = connection.teamRepository().itemManager().fetchCompleteItems(baselineIterator.getBaselines(), 0, progress.newChild(20));
	    	return results;
		}
		
		private IHistoricBaselineIterator fetchBaselineInteratorForPreviousHistory(IWorkspaceConnection connection,
																			IComponentHandle componentHandle, IHistoricBaselineIterator previousIterator,
																			int pageSize, SubMonitor progress) throws TeamRepositoryException {
			progress = SubMonitor.convert(progress, 100);
			// The first call opens the merged history, later calls step one page further back, and
			// null means the history is used up.
			if (previousIterator == null) {
				return connection.getMergedBaselineHistory(componentHandle, pageSize, progress.newChild(50));
			}
			if (previousIterator.hasPrevious()) {
				return previousIterator.getPrevious(pageSize, progress.newChild(50));
			}
			return null;
		}
		
		public boolean hasMore() {
			if (baselineIterator != null && !baselineIterator.hasPrevious()) {
				return false;
			}
			return true;
		}

		public ITeamRepository teamRepository() {
			return namespace.getRepository();
		}

		public IComponent getComponent() {
			return component;
		}

		public void flush() {
			baselineIterator = null;
		}
		
		public IItemContext getDynamicContext() {
			return dynamicContext;
		}
	}

	private List<WorkspaceRecord> workspaces = new ArrayList<WorkspaceRecord>();
	
	public AbstractBaselineQuery(WorkspaceNamespace namespace, IOperationRunner runner) {
		super(namespace.getRepository(), runner);
		workspaces.add(new WorkspaceRecord(namespace));
	}

	/**
	 * One record per source workspace, all for the same component; an empty collection leaves no
	 * records, so every page comes back empty with hasMore false.
	 */
	public AbstractBaselineQuery(ItemLocator<IComponent> component, Collection<ItemId<IWorkspace>> sourceWorkspaces, IOperationRunner runner) {
		super(component.getRepository(), runner);
		for (ItemId<IWorkspace> workspace : sourceWorkspaces) {
			workspaces.add(new WorkspaceRecord(WorkspaceNamespace.create(component.getRepository(), workspace, component.getItemId())));
		}
	}

	@Override
	protected void doFlushCache(IProgressMonitor monitor) throws TeamRepositoryException {
		super.doFlushCache(monitor);
		baselines.clear();
		for (WorkspaceRecord wr : workspaces) {
			wr.flush();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected QueryResult<T> fetchNextPage(int pageSize, IProgressMonitor monitor) throws TeamRepositoryException {
		// Each record gets two units of the 1 + 2n budget; with three workspaces the total is 7.
		SubMonitor progress = SubMonitor.convert(monitor, 1 + 2 * workspaces.size());
		boolean hasMore = false;
		// Starts as a TreeSet, so entries are sorted and duplicates are dropped. processPage may
		// return a different collection, and that one is passed on to the next record.
		Collection result = new TreeSet<Object>();
		for (WorkspaceRecord wr : workspaces) {
			try {
				List<IBaseline> baselines = wr.findBaselines(pageSize, progress.newChild(2));
				hasMore |= wr.hasMore();
				result = processPage(baselines, wr, result);
			} catch (ItemNotFoundException e) {
				// A record that fails this way adds nothing to the page, and hasMore becomes false
				// at this point; a later record that still has history sets it back to true.
				hasMore = false;
			} catch (ComponentNotInWorkspaceException e) {
				hasMore = false;
			}
		}
		
		baselines = addPage(baselines, result);
		
		return new QueryResult<T>(baselines, 0L, hasMore);
	}

	protected abstract Collection processPage(List<IBaseline> pageBaselines, WorkspaceRecord dynamicContext,
										Collection result);
	
	protected abstract List<T> addPage(List<T> existing, Collection page);

	@Override
	public void setPageSize(int pageSize) {
		// Rounds up to the next multiple of 100: 150 becomes 1 * 100 + 100 = 200 and 250 becomes
		// 300, while 100 and 0 are kept.
		if (pageSize % 100 != 0) {
			pageSize = (pageSize / 100) * 100 + 100;
		}
		super.setPageSize(pageSize);
	}
}
