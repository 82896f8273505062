/*
 * Wraps the platform delivery service so that delivery sessions also go through a target change
 * set service, and caches each session's deltas. Most session calls pass straight to the wrapped
 * service, while create, fetch and fetchSessions wrap each returned session in an RMDeliverSession
 * that holds the target change set service. Deltas for sessions that are not compare sessions are
 * cached by the session's item id, and delete and commit invalidate that entry before they act. On
 * commit, a conflicting module delta is first resolved toward the source when it is an addition or
 * when the module diff finds no attribute or structure change. activate fills every service field,
 * so it must run before any other method.
 */
package com.ibm.rdm.service.delivery.internal;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.ibm.rdm.service.artifacts.model.IModuleHandle;
import com.ibm.rdm.service.core.provider.IComponentProviderFactory;
import com.ibm.rdm.service.delivery.IRMDeliverSession;
import com.ibm.rdm.service.delivery.IRMDeliveryService;
import com.ibm.rdm.service.provider.IComponentProvider;
import com.ibm.rdm.service.provider.IModelItemAdapter;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.cm.Delta;
import com.ibm.team.repository.service.cm.IDeliverSession;
import com.ibm.team.repository.service.cm.IDeliverSessionHandle;
import com.ibm.team.repository.service.cm.IDeliveryService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IChangeSet;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@Service ( requiredServices = {
		IDeliveryService.class, 
		ITargetChangeSetService.class, 
		IConfigurationAwareRepositoryItemService.class,
		IRepositoryItemService.class,
		IConfigurationManagementService.class,
		IComponentProviderFactory .class,
		IModelItemAdapter.class})
public class RMDeliveryService extends AbstractService implements IRMDeliveryService {

	// Keyed by the session handle's item id. An entry expires thirty minutes after it is written,
	// so a session's deltas are recomputed later even if nothing invalidates them.
	private final Cache<UUID,Collection<Delta>> deltaCache = CacheBuilder.newBuilder()
			.expireAfterWrite(30, TimeUnit.MINUTES).build();

	private IDeliveryService wrappedDeliveryService;
	private ITargetChangeSetService targetChangeSetService;
	private IConfigurationAwareRepositoryItemService configAwareRepositoryItemService;
	private IRepositoryItemService repositoryItemService;
	private IConfigurationManagementService configService;
	private IComponentProviderFactory componentProviderFactory;
	private IModelItemAdapter modelItemAdapter;

	// Looks up each service listed in the @Service annotation. Until this runs, every field is
	// null and every other method would fail.
	protected void activate() {
		wrappedDeliveryService = getService(IDeliveryService.class);
		targetChangeSetService = getService(ITargetChangeSetService.class);
		repositoryItemService = getService(IRepositoryItemService.class);
		configAwareRepositoryItemService = getService(IConfigurationAwareRepositoryItemService.class);
		configService = getService(IConfigurationManagementService.class);
		componentProviderFactory = getService(IComponentProviderFactory.class);
		modelItemAdapter = getService(IModelItemAdapter.class);
	}

	public void keepTargetVersion(IDeliverSessionHandle handle,
			IConfigurationAwareItemHandle configAwareItemHandle)
			throws TeamRepositoryException {
		// The target change set is read before unmapOnDeliver runs, so the lookup sees the mapping
		// as it stood before this item was unmapped.
		Optional<IChangeSetHandle> maybeTargetChangeSetHandle = targetChangeSetService.getTargetChangeSet(handle);
		targetChangeSetService.unmapOnDeliver(handle, configAwareItemHandle);
		// When the target change set service has none for this session, the wrapped session's own
		// target change set is used. Optional.or takes an already evaluated value, so fetchSession
		// is called even when the Optional is present.
		IChangeSetHandle targetChangeSetHandle = maybeTargetChangeSetHandle.or(wrappedDeliveryService.fetchSession(handle).getTargetChangeSet());
		IChangeSet targetChangeSet = (IChangeSet) repositoryItemService.fetchItem(targetChangeSetHandle, IRepositoryItemService.COMPLETE);
		// The item's change is dropped from the target change set's configuration rather than
		// being overwritten.
		configAwareRepositoryItemService.removeFromChangeSet(configAwareItemHandle, targetChangeSet.getConfiguration());
	}

	public void keepSourceVersion(IDeliverSessionHandle handle,
			IConfigurationAwareItemHandle configAwareItemHandle)
			throws TeamRepositoryException {
		// Uses this class's fetchSession, so getTargetChangeSet is answered by the
		// RMDeliverSession wrapper and not by the bare wrapped session.
		IRMDeliverSession session = fetchSession(handle);
		IChangeSet targetChangeSet = (IChangeSet) repositoryItemService.fetchItem(session.getTargetChangeSet(), IRepositoryItemService.COMPLETE);
		// Copies the item's state from the session's source configuration into the target change
		// set's configuration.
		configService.copyItemState(session.getSource(), targetChangeSet.getConfiguration(), configAwareItemHandle);
	}

	@Override
	public void keepSourceDeletion(IDeliverSessionHandle handle,
			IConfigurationAwareItemHandle configAwareItemHandle)
			throws TeamRepositoryException {
		IRMDeliverSession session = fetchSession(handle);
		IChangeSet targetChangeSet = (IChangeSet) repositoryItemService.fetchItem(session.getTargetChangeSet(), IRepositoryItemService.COMPLETE);
		// The change set holds only a configuration handle, so the full configuration is fetched
		// before it is passed to the provider.
		IConfiguration targetChangeSetConfiguration = (IConfiguration) repositoryItemService.fetchItem(targetChangeSet.getConfiguration(), IRepositoryItemService.COMPLETE);
		// The item is adapted to a model item handle, and the factory picks the component provider
		// for that handle, which then performs the delete.
		IModelItemHandle modelItemHandle = modelItemAdapter.getModelItemHandle(configAwareItemHandle);
		IComponentProvider provider = componentProviderFactory.getComponentProvider(modelItemHandle);
		provider.delete(targetChangeSetConfiguration, modelItemHandle);
		
	}

	public IRMDeliverSession createSession(IDeliverSession.Type type,
			IConfigurationHandle sourceConfigurationHandle,
			IConfigurationHandle targetConfigurationHandle, String title)
			throws TeamRepositoryException {
		// The wrapped service creates the session, and it is returned inside the RM session
		// wrapper.
		IDeliverSession wrapped = wrappedDeliveryService.createSession(type, sourceConfigurationHandle, targetConfigurationHandle, title);
        return new RMDeliverSession(wrapped, targetChangeSetService);
	}

	public void deleteSession(IDeliverSessionHandle sessionHandle)
			throws TeamRepositoryException {
		// The cached deltas are dropped first, so no cache entry outlives the session it was
		// computed for.
		deltaCache.invalidate(sessionHandle.getItemId());
		wrappedDeliveryService.deleteSession(sessionHandle);
		targetChangeSetService.deleteTargetChangeSet(sessionHandle);
	}

	public IChangeSetHandle commitSession(IDeliverSessionHandle sessionHandle)
			throws TeamRepositoryException {
		// first check for any modules that need to have source version forced
		IRMDeliverSession session = fetchSession(sessionHandle);
		// The deltas come from getSessionDeltas, so for sessions that are not compare sessions
		// this loop may reuse the cached list.
		for (Delta d : getSessionDeltas(sessionHandle)) {
			// Only conflicting module deltas that still have a source state qualify; deletions
			// on the source side have a null source state and are skipped.
			if (d.itemHandle instanceof IModuleHandle && d.isConflict && d.sourceState != null
					&& shouldKeepSourceVersion(session, d)) {
				// The source state handle is the item that keepSourceVersion copies into the
				// target change set configuration.
				keepSourceVersion(sessionHandle, d.sourceState);
			}
		}
		
		// The order is invalidate, sync, delete the target change set, then the wrapped commit. If
		// sync or delete throws, the wrapped commit is never attempted.
		deltaCache.invalidate(sessionHandle.getItemId());
		targetChangeSetService.syncChanges(sessionHandle);
		targetChangeSetService.deleteTargetChangeSet(sessionHandle);
		return wrappedDeliveryService.commitSession(sessionHandle);
	}

	public IRMDeliverSession fetchSession(IDeliverSessionHandle sessionHandle)
			throws TeamRepositoryException {
		// A new wrapper is built on each call, and no session object is kept here.
		return new RMDeliverSession(wrappedDeliveryService.fetchSession(sessionHandle), targetChangeSetService);
	}

	public Map<IChangeSet, Collection<IChangeSet>> getSessionChangeSetDependencies(
			IDeliverSessionHandle sessionHandle,
			Collection<IChangeSetHandle> changeSetHandles)
			throws TeamRepositoryException {
		return wrappedDeliveryService.getSessionChangeSetDependencies(sessionHandle, changeSetHandles);
	}

	public List<IConfigurationAwareItemHandle> getSessionCommonAncestors(
			IDeliverSessionHandle sessionHandle,
			List<IConfigurationAwareItemHandle> itemHandles)
			throws TeamRepositoryException {
		return wrappedDeliveryService.getSessionCommonAncestors(sessionHandle, itemHandles);
	}

	public Collection<IChangeSetHandle> getSessionDeliverableChangeSets(
			IDeliverSessionHandle sessionHandle) throws TeamRepositoryException {
		return wrappedDeliveryService.getSessionDeliverableChangeSets(sessionHandle);
	}

	public Collection<Delta> getSessionDeltas(IDeliverSessionHandle sessionHandle) throws TeamRepositoryException {
		IDeliverSession session = wrappedDeliveryService.fetchSession(sessionHandle);
		// Compare sessions recompute their deltas on every call. All other session types go
		// through deltaCache.
		boolean usingDynamicDelta = (session.getSessionType() == IDeliverSession.Type.compare);
		if (usingDynamicDelta) {
			return wrappedDeliveryService.getSessionDeltas(sessionHandle);
		} else {
			try {
				// Cache.get runs the loader only on a miss and stores its result. Concurrent
				// callers for the same id wait for that single load.
				return deltaCache.get(sessionHandle.getItemId(), new Callable<Collection<Delta>>() {
					public Collection<Delta> call() throws TeamRepositoryException {
						return wrappedDeliveryService.getSessionDeltas(sessionHandle);
					}
				});
			} catch (ExecutionException e) {
				// Guava wraps the loader's checked TeamRepositoryException in an
				// ExecutionException, which is wrapped again here, so the original exception ends
				// up as the cause of the cause.
				throw new TeamRepositoryException(e);
			}
		}
	}

	public void setSessionSelectedChangeSets(IDeliverSessionHandle sessionHandle,
			Collection<IChangeSetHandle> changeSetHandles)
			throws TeamRepositoryException {
		wrappedDeliveryService.setSessionSelectedChangeSets(sessionHandle, changeSetHandles);
	}

	public Collection<IRMDeliverSession> fetchSessions(IDeliverSession.Type type,
			IContributorHandle creatorHandle) throws TeamRepositoryException {
		Collection<IDeliverSession> sessions = wrappedDeliveryService.fetchSessions(type, creatorHandle);
		// An empty result gives a new empty mutable list instead of the wrapped service's
		// collection.
		if (!sessions.isEmpty()) {
			// Sized to the input, since each wrapped session maps to exactly one RM session.
			List<IRMDeliverSession> wrapped = Lists.newArrayListWithCapacity(sessions.size());
			for (IDeliverSession session : sessions) {
				wrapped.add(new RMDeliverSession(session, targetChangeSetService));
			}
			return wrapped;
		}
		return Lists.newArrayList();
	}

	public void applySessionDeltas(IDeliverSessionHandle sessionHandle) throws TeamRepositoryException {
		wrappedDeliveryService.applySessionDeltas(sessionHandle);
	}
	
	// An Add delta returns true with no fetch at all. Any other source type runs the full module
	// diff, which fetches the source configuration, the target change set and its configuration.
	private boolean shouldKeepSourceVersion(IRMDeliverSession session, Delta d) throws TeamRepositoryException {
		// additions always keep the source; otherwise only when the module states match
		if (d.sourceType == Delta.Type.Add) {
			return true;
		} else {
			return sourceAndTargetCsModuleStatesAreEquivalent(session, d);
		}
	}
	
	private boolean sourceAndTargetCsModuleStatesAreEquivalent(IRMDeliverSession session, Delta d) throws TeamRepositoryException {
		IConfiguration srcConfig = getConfig(session.getSource());
		IChangeSetHandle tgtChangesetHandle = session.getTargetChangeSet();
		IChangeSet targetChangeSet = (IChangeSet) repositoryItemService.fetchItem(tgtChangesetHandle, IRepositoryItemService.COMPLETE);
		IConfiguration tgtChangesetConfig = getConfig(targetChangeSet.getConfiguration());
		// A new processor and new fetches are made for each qualifying delta, so a commit with
		// many conflicting module deltas repeats these lookups once per delta.
		DeliveryServiceModuleProcessor_copy moduleProcessor = new DeliveryServiceModuleProcessor_copy(repositoryItemService, modelItemAdapter);
		DeliveryServiceModuleProcessor_copy.ModuleChangeInfo moduleChangeInfo = moduleProcessor.diffModuleStates(srcConfig, tgtChangesetConfig, d.sourceState, d.targetState);
		// For example, unchanged attributes with a changed structure make detectedModuleChange
		// true, so this returns false and the source version is not forced on commit.
		boolean detectedModuleChange = moduleChangeInfo.isAttributesChanged || moduleChangeInfo.isStructureChanged;
		return !detectedModuleChange;		
	}
	
	// A fetch failure is wrapped in an unchecked RuntimeException, so callers receive that instead
	// of a TeamRepositoryException.
	private IConfiguration getConfig(IConfigurationHandle cfgH) {
		try {
			return (IConfiguration) repositoryItemService.fetchItem(cfgH,
					IRepositoryItemService.COMPLETE);
		} catch (TeamRepositoryException e) {
			throw new RuntimeException("Could not fetch Source Configuration.",
					e);
		}
	}
}
