package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ContributorSCMRecord;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.SuspendedHandle;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.service.internal.caches.ICachePropertiesService;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.osgi.util.NLS;

public class ScmTransactionContext extends RepositoryTransactionContext
{
	
	/**
	 * UUID values of the items this context holds a lock on.
	 */
	private final Set<String> lockedItems = new HashSet<String>();

	private boolean ranLock;
	

	/**
	 * Check if appropriate lock is acquired before saving an item.
	 * @param item
	 */
	protected void checkLocks(IItemHandle item)
	{
		// Saving is refused unless the item's UUID is in lockedItems. Handle types not listed
		// below are not checked here.
		if (item instanceof ComponentEntryHandle)
		{
			if (!lockedItems.contains(((ComponentEntryHandle)item).getItemId().getUuidValue()))
			{
				IllegalStateException ise = new IllegalStateException("Trying to save component entry without holding a lock on it"); 
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise; 
			}				
		}
		else if (item instanceof WorkspaceHandle)
		{
			if (!lockedItems.contains(((WorkspaceHandle)item).getItemId().getUuidValue()))
			{
				IllegalStateException ise = new IllegalStateException("Trying to save workspace without holding a lock on it"); 
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise; 
			}				
		}
		else if (item instanceof ContributorSCMRecordHandle)
		{
			if (!lockedItems.contains(((ContributorSCMRecordHandle)item).getItemId().getUuidValue()))
			{
				IllegalStateException ise = new IllegalStateException("Trying to save contributor suspend record without holding a lock on it"); 
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise; 
			}				
		} else if (item instanceof SuspendedHandle) {
			// Suspended records are protected by the lock on the authenticated contributor's SCM
			// record, not by a lock of their own.
			ContributorSCMRecordHandle h =  getContributorSCMRecordForAuthenticatedContributor();
			if (h == null) {
				IllegalStateException ise = new IllegalStateException("Trying to save suspended record without holding a lock on the contributor"); 
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise; 
			}
			if (!lockedItems.contains(h.getItemId().getUuidValue())) {
				IllegalStateException ise = new IllegalStateException("Trying to save suspended record without holding a lock on the contributor"); 
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise; 
			}
		} else if (item instanceof ChangeSetHandle) {
			if (!lockedItems.contains(item.getItemId().getUuidValue())) {	
				// The exemption applies only when the full ChangeSet is passed; a bare handle to
				// an inactive change set still needs a lock.
				if (item instanceof ChangeSet) {
					if (((ChangeSet)item).isActive()==false) {
						// inactive change sets may be saved without a lock
						return;
					}
				}
				IllegalStateException ise = new IllegalStateException("Trying to save change set without holding a lock on it"); 
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise; 
			}
		}
	}

	
	/**
	 * Acquire the lock on workspaces, component entries and change sets in the context.
	 * 
	 * @param components mapping between workspace and components that we want to lock.
	 * @throws TeamRepositoryException DBException or IllegalStateException when we cannot achieve lock.
	 */
	public void lock(Collection<IWorkspaceHandle> workspaces, 
		             Map<IWorkspaceHandle,Collection<IComponentHandle>> components,
				     Map<IWorkspaceHandle,Collection<IComponentHandle>> lockAllActiveChangesets,
				     Collection<IChangeSetHandle> changeSets,
				     Collection<IWorkspaceHandle> workspacesLocked,
				     Map<IWorkspaceHandle,Collection<IComponentHandle>> componentsLocked) throws TeamRepositoryException
	{
		lock(workspaces, components, lockAllActiveChangesets, changeSets, workspacesLocked, componentsLocked,Collections.<IContributorHandle>emptyList());
	}
	
	
	/**
	 * Locks all items, which must share the item type of the first one, retrying up to three
	 * times. Duplicate ids collapse into one request. Null or empty input is a no-op.
	 */
	private <T extends IItemHandle> void lockAndVerify(Collection<T> items) throws TeamRepositoryException
	{
		if (items == null || items.size() == 0)
			return;
		IItemType itemType = items.iterator().next().getItemType();
		Map<UUID, T> toAcquire = new HashMap<UUID, T>();
		for (T handle : items)
		{
			toAcquire.put(handle.getItemId(), handle);
		}
		
		List<T> received = new ArrayList<T>(items.size());
		int count = 0;
		// Each pass asks only for items not yet received. For example, 10 requested and 7 received
		// leaves 3 for the next pass; anything still missing after three passes fails the call.
		while (count < 3 && toAcquire.size() > 0)
		{
			if (IWorkspace.ITEM_TYPE.equals(itemType))
			{
				lockWorkspaces((Collection<IWorkspaceHandle>)(Collection) toAcquire.values(), (Collection<IWorkspaceHandle>)(Collection)received);
			}
			else if (IContributor.ITEM_TYPE.equals(itemType))
			{
				lockContributors((Collection<IContributorHandle>)(Collection) toAcquire.values(), (Collection<IContributorHandle>)(Collection)received);
			}
			else if (IComponent.ITEM_TYPE.equals(itemType))
			{
				lockComponentsForBaselines((Collection<IComponentHandle>)(Collection) toAcquire.values(), (Collection<IComponentHandle>)(Collection)received);
			}
			else if (IChangeSet.ITEM_TYPE.equals(itemType))
			{
				lockChangeSets((Collection<IChangeSetHandle>)(Collection) toAcquire.values(), (Collection<IChangeSetHandle>)(Collection)received);
			} else if (ScmPackage.eINSTANCE.getContributorSCMRecord().getName().equals(itemType.getName()) && "com.ibm.team.scm".equals(itemType.getNamespaceURI())) {				
				lockContributorRecords((Collection<ContributorSCMRecordHandle>)(Collection) toAcquire.values(), (Collection<ContributorSCMRecordHandle>)(Collection)received);
			}
			else
			{
				throw new IllegalArgumentException();
			}
			
			// When every remaining item came back, the map is cleared outright instead of removing
			// ids one by one.
			if (received.size() != toAcquire.size())
			{
				for (T handle : received)
				{
					toAcquire.remove(handle.getItemId());
				}
				received.clear(); // reuse the collection for later lock
			}
			else
			{
				toAcquire.clear();
			}
			count++;
		}
		
		if (toAcquire.size() > 0)
		{
			// Items that could not be locked after the retries are reported as not found.
			throw new ItemNotFoundException(Messages.getString("ScmTransactionContext.4"));
		}
	}

	
	/**
	 * Acquire the lock on component entries of the given workspaces in the context.
	 * 
	 * @param components mapping between workspace and components that we want to lock.
	 * @param includeHistoryGraphNodes determines whether we need to also include the HGN to be locked.
	 * @return the combined result of all lock attempts.
	 * @throws TeamRepositoryException DBException or IllegalStateException when we cannot achieve lock.
	 */
	protected WorkspaceComponentLockResult lockAndVerifyComponents(Map<IWorkspaceHandle, Collection<IComponentHandle>> components,
			boolean includeHistoryGraphNodes)
			throws TeamRepositoryException {
		
		WorkspaceComponentLockResult combinedResult = new WorkspaceComponentLockResult();
		
		if (components == null || components.isEmpty())
			return combinedResult; // nothing to be done
		
		// A null component collection means the whole workspace is requested; it stays null here
		// and is never turned into a set. An empty collection adds no entry at all. The later
		// casts to Set hold because only HashSet or null values are stored.
		Map<ItemId<IWorkspace>, Collection<ItemId<IComponent>>> toAcquire = new HashMap<ItemId<IWorkspace>, Collection<ItemId<IComponent>>>();		
		for (Map.Entry<IWorkspaceHandle, Collection<IComponentHandle>> entry : components.entrySet())
		{
			IWorkspaceHandle workspace = entry.getKey();
			ItemId<IWorkspace> workspaceId = ItemId.create(workspace);
			
			Collection<IComponentHandle> comps = entry.getValue();
			if (comps == null)
			{
				toAcquire.put(workspaceId, null);
				continue; // do not need to then traverse component handles
			}
			
			if (comps.size() > 0)
			{
				Set<ItemId<IComponent>> allCompsToAcquire = (Set<ItemId<IComponent>>) toAcquire.get(workspaceId);
				if (allCompsToAcquire == null)
				{
					allCompsToAcquire = new HashSet<ItemId<IComponent>>();
					toAcquire.put(workspaceId, allCompsToAcquire);
				}
				
				for (IComponentHandle component : comps)
				{
					// traverse all the components that we need to lock
					ItemId<IComponent> componentId = ItemId.create(component);
					allCompsToAcquire.add(componentId);
				}
			}
		}
		
		int count = 0;
		// Up to three attempts. A workspace with a null entry is satisfied as soon as it appears
		// among the affected workspaces. Otherwise only the components reported for it are
		// removed, and the workspace is dropped once its set is empty.
		while (count < 3 && toAcquire.size() > 0)
		{
			WorkspaceComponentLockResult lockResult = lockComponents(toAcquire, includeHistoryGraphNodes);			
			combinedResult.merge(lockResult);
			Collection<ItemId<IWorkspace>> workspaces = lockResult.getAffectedWorkspaces();
			for (ItemId<IWorkspace> workspaceId : workspaces)
			{
				Set<ItemId<IComponent>> requestedComponents = (Set<ItemId<IComponent>>) toAcquire.get(workspaceId);
				
				if (requestedComponents != null)
				{
					Collection<ItemId<IComponent>> affectedComponents = lockResult.getAffectedComponents(workspaceId);
					for (ItemId<IComponent> componentId : affectedComponents)
					{
						requestedComponents.remove(componentId);
					}
					if (requestedComponents.size() == 0)
					{
						toAcquire.remove(workspaceId);
					}
				}
				else
				{
					toAcquire.remove(workspaceId);
				}
			}			
			count++;
		}
		
		// Only workspaces with specific components still missing cause a failure. A leftover null
		// (whole-workspace) entry is ignored.
		if (toAcquire.size() > 0)
		{
			for (Collection<ItemId<IComponent>> entry : toAcquire.values())
			{
				if (entry != null && entry.size() > 0)
				{
					throw new ComponentNotInWorkspaceException(Messages.getString("ScmTransactionContext.3")); //$NON-NLS-1$			
				}
			}
		}
		
		return combinedResult;
	}


	public void lock(Collection<IWorkspaceHandle> workspaces, 
			         Map<IWorkspaceHandle,Collection<IComponentHandle>> workspaceComponents,
				     Map<IWorkspaceHandle,Collection<IComponentHandle>> lockAllActiveChangesets,
				     Collection<IChangeSetHandle> changeSets,
				     Collection<IWorkspaceHandle> workspacesLocked,
				     Map<IWorkspaceHandle,Collection<IComponentHandle>> componentsLocked, 
				     List<? extends IContributorHandle> lockContributors)
	throws TeamRepositoryException
	{
		lock(workspaces, workspaceComponents, lockAllActiveChangesets, changeSets, workspacesLocked, componentsLocked, lockContributors, false);
	}
	
	/**
	 * Acquire the lock on workspaces, component entries, contributors and change sets in the context.
	 * 
	 * @param workspaceComponents mapping between workspace and components that we want to lock.
	 * @param changeSets A collection of change sets to lock
	 * @param workspacesLocked return argument that contains the list of workspaces that has been locked
	 * @param componentsLocked return argument that contains the list of components that has been locked for each workspace
	 * @param lockContributors Contributor items that need to be locked.
	 * @param lockComponentsForBaseline Whether or not to lock the components wrt baseline
	 * @throws TeamRepositoryException DBException or IllegalStateException when we cannot achieve lock.
	 */
	public void lock(Collection<IWorkspaceHandle> workspaces, 
			         Map<IWorkspaceHandle,Collection<IComponentHandle>> workspaceComponents,
				     Map<IWorkspaceHandle,Collection<IComponentHandle>> lockAllActiveChangesets,
				     Collection<IChangeSetHandle> changeSets,
				     Collection<IWorkspaceHandle> workspacesLocked,
				     Map<IWorkspaceHandle,Collection<IComponentHandle>> componentsLocked, 
				     List<? extends IContributorHandle> lockContributors,
				     boolean lockComponentsForBaseline)
	throws TeamRepositoryException
	{
		long startTime = System.currentTimeMillis();
		// In a cluster, the locked items are fetched again under a duplicated service context. The
		// original context is restored in the finally block even if locking or fetching throws.
		if (isInCluster())
		{
			// In a cluster, caches are cleared before fetching so that fetchLatest
			// obtains the newest version of the locked items in this transaction.
			TeamServiceContext currentContext = TeamServiceContext.getCurrent();
			try
			{
				TeamServiceContext newContext = TeamServiceContext.duplicateContext();
				newContext.setClearCachesBeforeFetch(true);
				TeamServiceContext.setCurrent(newContext);
				
				ScmTransactionLockResult result = internalLock(workspaces, workspaceComponents, lockAllActiveChangesets, changeSets, workspacesLocked, componentsLocked, lockContributors, lockComponentsForBaseline);

				if (isTraceEnabled())
				{
					long endTime = System.currentTimeMillis();
					trace(NLS.bind("SCM locks acquired in {0} ms", endTime-startTime));
					startTime = endTime;
				}
				// internalLock already removed these items from the cache, so fetchLatest reads
				// them again under the lock.
				List<IItemHandle> handles = result.getItemsToFetch(this);

				// refetch in batches of 2048 items
				for (int i = 0; i < handles.size(); i += 2048)
				{
					// For example, 5000 handles are fetched as 2048, 2048 and 904; the last bound
					// is capped at the list size.
					List<IItemHandle> subList = handles.subList(i, Math.min(handles.size(), i+2048));
					fetchLatest(subList);
				}
				if (result.getWorkspaceComponentLockResult() != null) {
					WorkspaceUtils.validateCachedComponentEntries(this, result.getWorkspaceComponentLockResult());
				}
				if (isTraceEnabled())
				{
					long endTime = System.currentTimeMillis();
					trace(NLS.bind("Refetch after lock in cluster took {0} ms", endTime-startTime));
				}
			}
			finally
			{
				// unroll the new context assignment
				TeamServiceContext.setCurrent(currentContext);
			}
		}
		else
		{
			// Outside a cluster, only cache removal is done and nothing is fetched again.
			internalLock(workspaces, workspaceComponents, lockAllActiveChangesets, changeSets, workspacesLocked, componentsLocked, lockContributors, false);
			if (isTraceEnabled())
			{
				long endTime = System.currentTimeMillis();
				trace(NLS.bind("SCM locks acquired in {0} ms", endTime-startTime));
			}
		}
	}

	private boolean isInCluster() {
		ICachePropertiesService dataService = (ICachePropertiesService)service(ICachePropertiesService.class);
		return dataService.isInCluster();
	}


	/**
	 * Acquire the lock on workspaces, component entries, contributors and change sets in the context,
	 * fill in the return arguments and remove the locked items from the cache.
	 * 
	 * @param workspaceComponents mapping between workspace and components that we want to lock.
	 * @param changeSets A collection of change sets to lock
	 * @param workspacesLocked return argument that contains the list of workspaces that has been locked
	 * @param componentsLocked return argument that contains the list of components that has been locked for each workspace
	 * @param lockContributors Contributor items that need to be locked.
	 * @param lockComponentsForBaseline Whether or not to lock the components wrt baseline
	 * @throws TeamRepositoryException DBException or IllegalStateException when we cannot achieve lock.
	 */
	private ScmTransactionLockResult internalLock(Collection<IWorkspaceHandle> workspaces, 
			         Map<IWorkspaceHandle,Collection<IComponentHandle>> workspaceComponents,
				     Map<IWorkspaceHandle,Collection<IComponentHandle>> lockAllActiveChangesets,
				     Collection<IChangeSetHandle> changeSets,
				     Collection<IWorkspaceHandle> workspacesLocked,
				     Map<IWorkspaceHandle,Collection<IComponentHandle>> componentsLocked,
				     List<? extends IContributorHandle> lockContributors,
				     boolean lockComponentsForBaseline)
	throws TeamRepositoryException
	{
		// The output arguments are filled only after every lock succeeded. workspacesLocked may be
		// null.
		ScmTransactionLockResult result = internalLock(workspaces, workspaceComponents, lockAllActiveChangesets, changeSets, lockContributors, lockComponentsForBaseline);
		
		if (workspacesLocked != null) {
			workspacesLocked.addAll(result.getWorkspaces());
		}
		
		result.populateComponentsLocked(componentsLocked);
		List<IItemHandle> handles = result.getItemsToFetch(this);
		for (IItemHandle iItemHandle : handles)
		{
			removeFromCache(iItemHandle);
		}
		
		return result;
	}

	private ScmTransactionLockResult internalLock(Collection<IWorkspaceHandle> workspaces, 
	         Map<IWorkspaceHandle,Collection<IComponentHandle>> workspaceComponents,
		     Map<IWorkspaceHandle,Collection<IComponentHandle>> lockAllActiveChangesets,
		     Collection<IChangeSetHandle> changeSets, 
		     List<? extends IContributorHandle> lockContributors,
		     boolean lockComponentsForBaseline) 
	throws TeamRepositoryException 
	{
		
		// The flag is set before any lock is attempted, so a context that failed partway through
		// cannot lock again either.
		if (ranLock)
		{
			IllegalStateException ise = new IllegalStateException("Can only acquire once");
			getLog().error(LogMessageUtil.getISEMessage(), ise);
			throw ise;
		}
		
		ranLock = true;
		
		ScmTransactionLockResult result = new ScmTransactionLockResult();
		
		// 1. Acquire locks on workspaces.
		lockAndVerify(workspaces);	
		result.setWorkspaces(workspaces);
		
		// 2. Acquire locks on component entries. Make sure that every component is mapped to workspace.
		boolean includeHistoryGraphNodes = lockAllActiveChangesets != null && !lockAllActiveChangesets.isEmpty();
		WorkspaceComponentLockResult lockResult = lockAndVerifyComponents(workspaceComponents, includeHistoryGraphNodes);
		result.setWorkspaceComponentLockResult(lockResult);
		
		if (lockComponentsForBaseline) {
			lockAndVerify(lockResult.getComponents());
		}
		
		
		// contributors are locked before change sets
		lockContributorSCMRecord(lockContributors, result);
		
		// 3. Collect the active change sets of the locked components so that they are locked as well.
		if (includeHistoryGraphNodes)
		{
			List<IChangeSetHandle> activeChangeSets = new ArrayList<IChangeSetHandle>();
			// Every workspace named here must also be a key in workspaceComponents. When both
			// component collections are non-null, the components to check must be a subset of
			// those being locked.
			for (Map.Entry<IWorkspaceHandle, Collection<IComponentHandle>> entry : lockAllActiveChangesets.entrySet())
			{
				IWorkspaceHandle workspaceHandle = entry.getKey();
				if (!workspaceComponents.containsKey(workspaceHandle))
				{
					IllegalStateException ise = new IllegalStateException("Cannot lock active changesets for components that we are not locking");
					getLog().error(LogMessageUtil.getISEMessage(), ise);
					throw ise;
				}
				Collection<IComponentHandle> componentsToLock = workspaceComponents.get(workspaceHandle);
				Collection<IComponentHandle> componentsToCheckActives = entry.getValue();
				if (componentsToLock != null && componentsToCheckActives != null && !componentsToCheckActives.isEmpty())
				{
					Set<UUID> cm = new HashSet<UUID>();
					for (IComponentHandle ch : componentsToCheckActives)
					{
						cm.add(ch.getItemId());
					}
					for (IComponentHandle ch : componentsToLock)
					{
						cm.remove(ch.getItemId());
					}
					if (!cm.isEmpty())
					{
						IllegalStateException ise = new IllegalStateException("Cannot lock active changesets for components that we are not locking");
						getLog().error(LogMessageUtil.getISEMessage(), ise);
						throw ise;						
					}
				}
				
				ItemId<IWorkspace> workspaceId = ItemId.create(workspaceHandle);
				Collection<ItemId<IComponent>> affectedComponents = lockResult.getAffectedComponents(workspaceId);
				// Components that were not actually locked in this workspace are never walked.
				if (affectedComponents.isEmpty()) {
					//nothing to check
					continue;
				}
				
				Collection<ItemId<IComponent>> toCheckActives = null;
				// A null component collection means all locked components of the workspace are
				// walked.
				if (componentsToCheckActives != null)
				{
					toCheckActives = new HashSet<ItemId<IComponent>>();
					for (IComponentHandle componentHandle : componentsToCheckActives)
					{
						ItemId<IComponent> componentId = ItemId.create(componentHandle);
						if (affectedComponents.contains(componentId))
						{
							// we are only interested in the ones that we have locked
							toCheckActives.add(componentId);
						}
					}	
				}
				else
				{
					toCheckActives = affectedComponents;
				}
				
				// get all active change set from the components we have just locked
				for (ItemId<IComponent> componentId : toCheckActives)
				{
					String hgn = lockResult.getHistoryGraphNodeHash(workspaceId, componentId);
					// History graph nodes were requested in step 2, so a missing hash for a locked
					// component is treated as an internal error.
					if (hgn == null)
					{
						IllegalStateException ise = new IllegalStateException(NLS.bind("Expected to have history graph node for workspace/component {0}/{1}", workspaceId.getItemUUID().getUuidValue(), componentId.getItemUUID().getUuidValue()));
						getLog().error(LogMessageUtil.getISEMessage(), ise);
						throw ise;
					}
					Merger.ScmIterator<HistoryGraphNode> iterator = getHistoryGraphNodeIterator(hgn);
					try
					{
						// Only the consecutive run of nodes carrying an active change set,
						// starting from the first node, is collected.
						while (iterator.hasNext(5))
						{
							HistoryGraphNode node = iterator.next(5);
							if (node.containsActiveChangeSet())
							{
								activeChangeSets.add(node.getChangeSetHandle());
							}
							else
							{
								// stop at the first node without an active change set
								break;
							}
						}						
					}
					finally
					{
						iterator.close();
					}
				}
			}
			if (!activeChangeSets.isEmpty())
			{
				if (changeSets != null && !changeSets.isEmpty()) 
				{
					// The caller's collection is copied before it is extended, so the caller's
					// argument is never modified. Duplicates are merged later by lockAndVerify.
					changeSets = new ArrayList<IChangeSetHandle>(changeSets);
					changeSets.addAll(activeChangeSets);
				}
				else
				{
					changeSets = activeChangeSets;
				}			
			}
		}
		
		// 4. Acquire lock on change sets. (Active change sets calculated above also included)
		lockAndVerify(changeSets);	
		
		result.setChangeSets(changeSets);
		return result;
	}

	@Override
	public void initAndAddNewItem(ManagedItem item) throws TeamRepositoryException
	{
		// A contributor SCM record may be created only for a contributor whose lock is held, so
		// two transactions cannot each create one for the same contributor.
		if (item instanceof ContributorSCMRecord) {
			ContributorSCMRecord record = (ContributorSCMRecord)item;
			if (record.getContributor() == null) {
				IllegalStateException ise = new IllegalStateException("Cannot initNew a contributor scm record without a contributor being set"); 
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise; 
			}
			if (!lockedItems.contains(record.getContributor().getItemId().getUuidValue())) {
				IllegalStateException ise = new IllegalStateException("Trying to create contributor scm record without holding a lock on the contributor"); 
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise; 
			}
		}
		super.initAndAddNewItem(item);
		// The context id is set after the superclass initialization, so it overrides any value
		// assigned there.
		item.setContextId(IContext.APPLICATION_MANAGED);
	}
	
	private void lockContributorSCMRecord(
			List<? extends IContributorHandle> lockContributors, ScmTransactionLockResult result)
			throws TeamRepositoryException {
		
		if (lockContributors == null || lockContributors.isEmpty()) return;
		
		List<IContributorHandle> contributors = new ArrayList<IContributorHandle>();
		List<ContributorSCMRecordHandle> contribRecords = new ArrayList<ContributorSCMRecordHandle>();
		// Contributors that already have an SCM record are protected by locking that record. Those
		// without one lock the contributor itself first.
		for (IContributorHandle contributor : lockContributors) {
			ContributorSCMRecordHandle csr = getContributorRecord(contributor.getItemId());
			if (csr == null) {
				contributors.add(contributor);
			} else {
				contribRecords.add(csr);
			}
		}
		
		if (!contributors.isEmpty()) {
			lockAndVerify(contributors);
			result.setContributors(contributors);
			for (IContributorHandle contributor : contributors) {
				// The record is looked up again after the contributor lock, because another
				// transaction may have created it in the meantime; in that case the existing
				// record is locked instead.
				ContributorSCMRecordHandle csr = getContributorRecord(contributor.getItemId());
				if (csr == null) {
					ContributorSCMRecord rec = ScmFactory.eINSTANCE.createContributorSCMRecord();
					rec.setContributor(contributor);
					// The contributor was locked just above, so the contributor-lock check in
					// initAndAddNewItem passes. The new record is not itself locked through
					// lockAndVerify.
					initAndAddNewItem(rec);
					rec.setContributor(contributor);
					rec.setSuspendTime(1);
					rec.setLockTime(1);
					rec.setPendingTime(1);
					csr = rec;
				} else {
					contribRecords.add(csr);
				}
			}
		}
		
		if (!contribRecords.isEmpty()) {
			lockAndVerify(contribRecords);
			result.setContributorRecords(contribRecords);
		}
	}
	
}
