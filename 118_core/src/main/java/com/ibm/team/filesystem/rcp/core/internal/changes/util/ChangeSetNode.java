package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentConflictUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivityFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IFileSystemWorkItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ISourceChangeSet;
import com.ibm.team.filesystem.rcp.core.internal.changes.operations.ChangeSetOperation;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IItemCache;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IModelMutator;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IMutate;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IQuery;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IQueryContext;
import com.ibm.team.filesystem.rcp.core.internal.oslc.OslcLinkWrapper;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.PlatformObject;

/**
 * This represents a changeset. It has all of the common items between the different types
 * of change sets.
 *
 * @see OutgoingChangeSetNode
 * @see SuspendedChangeSetNode
 * @see IncomingChangeSetNode
 */
public class ChangeSetNode extends PlatformObject implements IMutate, IRemoteActivity {

	/**
	 * Declared for per-versionable aggregation; nothing in this class reads it.
	 */
	static final boolean AGGREGATE_PER_VERSIONABLE = true;

	/**
	 * Single-slot array returned by reference from getChildren(), so the mutator and this node
	 * share the same slot.
	 */
	public List[] children = new List[1];

	public final IChangeSetHandle handle;
	/**
	 * Volatile fields here are replaced wholesale rather than mutated, so readers on other threads
	 * see either the old list or the new one, never a half-built one.
	 */
	public volatile IChangeSet changeSet;
	/**
	 * Starts as the immutable empty list; getChange() walks it, so any replacement must stay
	 * iterable.
	 */
	public volatile List changes = Collections.EMPTY_LIST;

	/**
	 * When all changes of the changeset cannot be loaded, sets this property to the cause
	 */
	public volatile IRemoteActivity.ErrorType errorStatus = IRemoteActivity.ErrorType.NONE;
	/**
	 * Connection the change set was read from; fixed for the life of the node.
	 */
	public final IConnection teamPlace;

	/**
	 * The modified by property is cached and updated with the author of the change set. It is necessary to cache and
	 * update it since the author may not apply again after suspend and the model expects stable handles when the handle
	 * has the same item id
	 */
	volatile IContributor modifiedBy;

	/**
	 * Picks the mutator: a suspended source carries its own, any other source must return a
	 * ComponentSyncContext from getModel().
	 */
	final IActivitySource activitySource;

	public volatile List changeSummaries = Collections.EMPTY_LIST;
	public volatile List<IFileSystemWorkItem> links = new ArrayList<IFileSystemWorkItem>();

	public volatile List<OslcLinkWrapper> calmLinks = new ArrayList<OslcLinkWrapper>();

	private volatile ISourceChangeSet sourceChangeSet;
	private volatile ISourceChangeSet originalSourceChangeSet;

	public volatile List folders = Collections.EMPTY_LIST;

	/**
	 * Plain number kept on the node; nothing in this class reads or changes it.
	 */
	public volatile int id;

	public ChangeSetNode(IConnection teamPlace, IChangeSetHandle handle, IActivitySource activitySource) {
		this.teamPlace = teamPlace;
		this.handle = handle;
		this.activitySource = activitySource;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IMutate#getModelMutator()
	 */
	@Override
	public IModelMutator getModelMutator() {
		// Suspended change sets carry their own mutator rather than sharing the component sync
		// context's.
		if (activitySource instanceof SuspendedActivitySource) {
			SuspendedActivitySource source = (SuspendedActivitySource) activitySource;
			return source.mutator;
		}
		// Any non-suspended source is assumed to model a ComponentSyncContext; another model type
		// fails here with ClassCastException.
		ComponentSyncContext context = (ComponentSyncContext) activitySource.getModel();
		return context.mutator;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IMutate#markDirty()
	 */
	@Override
	public void markDirty() {
		getModelMutator().markDirty(this);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IMutate#getQuery()
	 */
	@Override
	public IQuery getQuery() {
		return QUERY;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IMutate#getChildren()
	 */
	@Override
	public List[] getChildren() {
		return children;
	}

	@Override
	public List getItems() {
		return Collections.EMPTY_LIST;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IMutate#clean(IItemCache, IProgressMonitor)
	 */
	@Override
	public void clean(IItemCache cache, IProgressMonitor monitor) {
		// cache and update authors
		if (changeSet == null) {
			// Nothing loaded yet, so the cached author is left as it is.
			return;
		}

		IContributorHandle handle = changeSet.getAuthor();
		if (handle == null) {
			// resetting in case the change set is not owned anymore
			modifiedBy = null;
			return;
		}

		// Same contributor as cached, so the existing object is kept and the model keeps a stable
		// handle without a fetch.
		if (handle != null && handle.sameItemId(modifiedBy)) {
			return;
		}

		// Fetched through the item cache only when the author's item id changes.
		modifiedBy = (IContributor) cache.fetchCurrent(ComponentSyncUtil.getTeamRepository2(this), handle, monitor);
	}

	@Override
	public boolean errorChanges() {
		if (errorStatus != IRemoteActivity.ErrorType.NONE) {
			return true;
		}
		return false;
	}

	@Override
	public IRemoteActivity.ErrorType errorType() {
		return this.errorStatus;
	}

	/**
	 * Gets the changes for this changeset
	 *
	 * @return a List of Changes
	 */
	@Override
	public List getChanges() {
		// Read-only view over the current list; a later update replaces the field, so an earlier
		// view keeps showing the list it was taken from.
		return Collections.unmodifiableList(changeSummaries);
	}

	/**
	 * Gets the links for this changeset
	 *
	 * @return a List of IFileSystemWorkItems
	 */
	@Override
	public List<IFileSystemWorkItem> getWorkItems() {
		return Collections.unmodifiableList(links);
	}

	/**
	 * Gets the links for this changeset
	 *
	 * @return a List of OslcLinkWrapper items
	 */
	@Override
	public List<OslcLinkWrapper> getOslcLinks() {
		return Collections.unmodifiableList(calmLinks);
	}

	/**
	 * Gets the source change set for this changeset
	 *
	 * @return the source change set
	 */
	@Override
	public ISourceChangeSet getSourceChangeSet() {
		return sourceChangeSet;
	}

	public void setSourceChangeSet(ISourceChangeSet sourceChangeSet) {
		this.sourceChangeSet = sourceChangeSet;
	}

	/**
	 * Gets the original source change set for this change set node
	 *
	 * @return the original source change set
	 */
	@Override
	public ISourceChangeSet getOriginalSourceChangeSet() {
		return originalSourceChangeSet;
	}

	public void setOriginalSourceChangeSet(ISourceChangeSet originalSourceChangeSet) {
		this.originalSourceChangeSet = originalSourceChangeSet;
	}

	/**
	 * Gets the activitySource for this changeset
	 *
	 * @return the activity source
	 */
	@Override
	public IActivitySource getActivitySource() {
		return activitySource;
	}

	/**
	 * Gets who modified this change set
	 *
	 * @return the contributor who modified this change set
	 */
	@Override
	public IContributor getModifiedBy() {
		return modifiedBy;
	}

	/**
	 * Gets the date last modified
	 *
	 * @return the last change date, or a placeholder date if the change set is not available
	 */
	@Override
	public Date getModified() {
		// Reads the volatile field once so the null check and the date read use the same change
		// set.
		IChangeSet changeSet = this.changeSet;
		if (changeSet == null) {
			return ModelUtil.DATE_NOT_AVAILABLE;
		}
		return changeSet.getLastChangeDate();
	}

	/**
	 * Gets the handle for this change set
	 *
	 * @return the IChangeSetHandle
	 */
	@Override
	public IChangeSetHandle getChangeSetHandle() {
		return handle;
	}

	/**
	 * Gets the change set for this change set
	 *
	 * @return the IChangeSet
	 */
	@Override
	public IChangeSet getChangeSet() {
		return changeSet;
	}

	/**
	 * Gets the changes for this changeset
	 *
	 * @return the subset of changes for this change set that are contained in the folder
	 */
	@Override
	public List getChanges(IActivityFolder folder) {
		// Returns a new list, filtered by the folder, in changeSummaries order; an empty folder
		// gives an empty list.
		List result = new ArrayList();
		for (Iterator iter = changeSummaries.iterator(); iter.hasNext();) {
			ChangeSummaryNode change = (ChangeSummaryNode) iter.next();
			if (folder.contains(change)) {
				result.add(change);
			}
		}
		return result;
	}

	/**
	 * Gets the folders for this changeset
	 *
	 * @return a List of IActivityFolders
	 */
	@Override
	public List getFolders() {
		return Collections.unmodifiableList(folders);
	}

	/**
	 * Looks up the raw change whose item id matches; returns null when changes is null or nothing
	 * matches.
	 */
	IChange getChange(IVersionableHandle item) {
		List changes = this.changes;
		if (changes == null) {
			return null;
		}
		for (Iterator iterator = changes.iterator(); iterator.hasNext();) {
			IChange change = (IChange) iterator.next();
			if (change.item().sameItemId(item)) {
				return change;
			}
		}
		return null;
	}

	/**
	 * Merges by item id so existing summary nodes, and the model identity they carry, survive an
	 * update. Example: old {A,B}, new {B,C} keeps B's node with its summary refreshed, drops A,
	 * and adds a new node for C.
	 */
	public void updateFileChanges(List newChanges) {
		// determine the changes removed
		List removed = new ArrayList();
		for (Iterator iter = changeSummaries.iterator(); iter.hasNext();) {
			ChangeSummaryNode old = (ChangeSummaryNode) iter.next();
			boolean found = false;

			for (Iterator iter2 = newChanges.iterator(); iter2.hasNext();) {
				IChangeSummary newChangeSummary = null;

				newChangeSummary = (IChangeSummary) iter2.next();

				// Refreshes the summary on the surviving node in place instead of replacing the
				// node.
				if (newChangeSummary.item().sameItemId(old.getItem())) {
					old.changeSummary = newChangeSummary;
					found = true;
					break;
				}
			}
			if (!found) {
				removed.add(old);
			}
		}

		// determine the changes added
		List added = new ArrayList();
		for (Iterator iter1 = newChanges.iterator(); iter1.hasNext();) {
			IChangeSummary newChangeSummary = null;
			newChangeSummary = (IChangeSummary) iter1.next();
			boolean found = false;
			for (Iterator iter2 = changeSummaries.iterator(); iter2.hasNext();) {
				ChangeSummaryNode old = (ChangeSummaryNode) iter2.next();
				// Matching for additions uses isSame, not the item-id test used above, so the two
				// passes agree only as far as isSame does.
				if (old.isSame(newChangeSummary)) {
					found = true;
					break;
				}
			}
			if (!found) {
				added.add(newChangeSummary);
			}
		}

		// Built on a copy and assigned once at the end, so readers of the volatile field never see
		// a partly updated list.
		List newChangeSummaries = new ArrayList(changeSummaries);
		newChangeSummaries.removeAll(removed);

		for (Iterator iter2 = added.iterator(); iter2.hasNext();) {
			IChangeSummary newChangeSummary = null;
			newChangeSummary = (IChangeSummary) iter2.next();
			ChangeSummaryNode node = null;
			// The summary node type must match the concrete change set node type; any other
			// subclass is rejected.
			if (this instanceof OutgoingChangeSetNode) {
				node = new OutgoingChangeSummaryNode(newChangeSummary, (OutgoingChangeSetNode) this);
			} else if (this instanceof IncomingChangeSetNode) {
				node = new IncomingChangeSummaryNode(newChangeSummary, (IncomingChangeSetNode) this);
			} else if (this instanceof SuspendedChangeSetNode) {
				node = new SuspendedChangeSummaryNode(newChangeSummary, (SuspendedChangeSetNode) this);
			} else {
				throw new IllegalStateException("Invalid change set node " + this);
			}
			newChangeSummaries.add(node);
		}
		this.changeSummaries = newChangeSummaries;

		// Folders are updated on a copy against the new summaries, then published in one
		// assignment.
		List oldFolders = new ArrayList(folders);

		ActivityFolderNode.update(oldFolders, this, changeSummaries);
		this.folders = oldFolders;
	}

	/**
	 * @param newLinks
	 * @param context
	 */
	public void updateLinks(List<ILink> newLinks, IQueryContext context) {
		List<IFileSystemWorkItem> oldLinks = new ArrayList<IFileSystemWorkItem>(links);
		List<IFileSystemWorkItem> updateLinks = new ArrayList<IFileSystemWorkItem>();
		for (ILink link : newLinks) {
			IReference targetRef = link.getTargetRef();
			Object item = targetRef.resolve();
			// Only link targets that resolve to an auditable handle become work item nodes; others
			// are dropped.
			if (item != null && item instanceof IAuditableHandle) {
				WorkItemNode node = null;
				if (this instanceof OutgoingChangeSetNode) {
					node = new OutgoingWorkItemNode(link, (OutgoingChangeSetNode) this);
				} else if (this instanceof IncomingChangeSetNode) {
					node = new IncomingWorkItemNode(link, (IncomingChangeSetNode) this);
				} else if (this instanceof SuspendedChangeSetNode) {
					node = new SuspendedWorkItemNode(link, (SuspendedChangeSetNode) this);
				} else {
					throw new IllegalStateException("Invalid type for " + this);
				}
				updateLinks.add(node);
				// Each new node is also reported as added on its own, before the merge below.
				context.setAdded(Collections.singletonList(node));
			}
		}
		// Keeps the existing node for a work item that is still linked and copies in the new link,
		// so node identity stays stable across refreshes.
		ComponentConflictUtil.update(oldLinks, updateLinks, new ComponentConflictUtil.UpdateItem() {
			@Override
			public boolean sameItem(Object object, Object other) {
				return ((IFileSystemWorkItem) object).getWorkItemHandle()
						.sameItemId(((IFileSystemWorkItem) other).getWorkItemHandle());
			}

			@Override
			public void updateSameItem(Object object, Object other) {
				WorkItemNode wi = (WorkItemNode) object;
				WorkItemNode wi2 = (WorkItemNode) other;
				wi.link = wi2.link;
			}
		});
		// The previous list is reported as removed and all new nodes as added, whether or not the
		// merge kept them.
		context.setRemoved(links);
		context.setAdded(updateLinks);
		links = oldLinks;
	}

	/**
	 * @param newCalmLinks
	 */
	public void updateCalmLinks(List<OslcLinkWrapper> newCalmLinks) {
		// Replaced outright with the caller's list; there is no per-item merge as there is for
		// work items.
		calmLinks = newCalmLinks;
	}

	boolean hasSameItemIds(ChangeSetNode other) {
		return handle.sameItemId(other.handle);
	}

	static final IQuery QUERY = new IQuery() {
		@Override
		public void computeItemsAndChildren(List elements, IQueryContext context, IProgressMonitor monitor)
				throws FileSystemException, TeamRepositoryException {
			// Each query runs a fresh operation built with a null argument, and it runs at once on
			// the caller's monitor.
			ChangeSetOperation operation = new ChangeSetOperation(null);
			operation.computeItemsAndChildren(elements, context);
			operation.run(monitor);
		}
	};

}
