package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.vvc.ChangeSetDependencyTaskInput;
import com.ibm.team.repository.service.internal.vvc.ConceptToVersionInfoCache;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsToConsider;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.LocalConfigurationManagementParticipant;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService 
{
	public static final String REPO_VVC_NS = "com.ibm.team.vvc";
	public static final String REPO_VVC_COMPONENT = "com.ibm.team.repository.vvc";
	public static final String LOCAL_CONFIGMGMT_SERVICE_GROUP = "Local Configuration Management Service";
	public static final String LOCAL_CONFIGMGMT_INTERNAL_SERVICE_GROUP = "Internal Local Configuration Management Service";
	public static final String LOCAL_CONFIGMGMT_SERVICE_FACET_TIME = "Elapsed time (in ms)";
	public enum UnReferencedActionScope { allVersions, currentVersions, nonCurrentVersions, specifiedVersions};

	public static final String PUBLIC_CLASS_NAME = ILocalConfigurationManagementService.class.getName() + ".";
	public static final String PRIVATE_CLASS_NAME = IInternalConfigurationManagementService.class.getName() + ".";
	private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", REPO_VVC_NS);
	private static final IItemType VERSION_ITEM_TYPE =  IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getVersion().getName(), REPO_VVC_NS);
	private static final EClass CHANGESET_ECLASS = ItemUtil.getEClass("ChangeSet", REPO_VVC_NS);
	private static final Object TIMESTAMP_PROVIDER_KEY = new Object();
	Logger LOGGER = Logger.getLogger(FoundationVVCConfigurationManager.class);
	private final HashMap<String, IRangeCounter> counters = new HashMap<String, IRangeCounter>();
	
	private LocalConfigurationManagementParticipant localConfigurationParticipant = null;
	private LocalConfigMgmtCacheManager cacheManager;
	private static final String USE_VVC = "useVVC";
	private boolean useLocalVersioning = true;

	private void createCounters() 
	{
		Method[] publicMethods = ILocalConfigurationManagementService.class.getDeclaredMethods();
		for (Method method : publicMethods) 
		{
			// Counter keys are the interface name plus the method name. Overloaded methods
			// therefore share one key, and the last put wins. updateCounter callers must build
			// names the same way.
			String name = PUBLIC_CLASS_NAME + method.getName();
			IRangeCounter rc = getCounterService().createRangeCounter(LOCAL_CONFIGMGMT_SERVICE_GROUP, name, LOCAL_CONFIGMGMT_SERVICE_FACET_TIME);
			counters.put(name, rc);
		}

		Method[] internalMethods = IInternalConfigurationManagementService.class.getDeclaredMethods();
		for (Method internalMethod : internalMethods) 
		{
			String name = PRIVATE_CLASS_NAME + internalMethod.getName();
			IRangeCounter rc = getCounterService().createRangeCounter(LOCAL_CONFIGMGMT_INTERNAL_SERVICE_GROUP, name, LOCAL_CONFIGMGMT_SERVICE_FACET_TIME);
			counters.put(name, rc);
		}
	}

	@Override
	protected void activate() 
	{
		// When the property is absent, useLocalVersioning keeps its default of true.
		Boolean value = getBooleanConfigProperty(USE_VVC);
		if (value != null) {
			// we negate the property value because we ask: useVVC?
			// but we set: useLocalVersioning
			useLocalVersioning = !value.booleanValue();
		}
		// create the counter, before it gets used
		createCounters();
		// The cache manager is built only after the counters exist, and receives the service
		// references it needs.
		cacheManager = new LocalConfigMgmtCacheManager(getRepositoryItemService(), getServerQueryService(), getInternalTransactionService(), getCounterService(), getJpiMappingService());
		cacheManager.handleActivation();
	}

	@Override
	public boolean isLocalVersioningEnabled() 
	{
		return useLocalVersioning;
	}
	
	private ITransactionService getTransactionService() 
	{
		return getService(ITransactionService.class);
	}
	
	private IInternalTransactionService getInternalTransactionService() 
	{
		return getService(IInternalTransactionService.class);
	}
	
	private IJPIMappingService getJpiMappingService() 
	{
		return getService(IJPIMappingService.class);
	}
	
	private IServerQueryService getServerQueryService() 
	{
		return getService(IServerQueryService.class);
	}
	
	private IContributorService getContributorService() 
	{
		return getService(IContributorService.class);
	}
	
	private IRepositoryItemService getRepositoryItemService() 
	{
		return getService(IRepositoryItemService.class);
	}
	
	private IInternalVVCConfigurationCacheService getInternalCacheService() 
	{
		return getService(IInternalVVCConfigurationCacheService.class);
	}
	
	private ICounterService getCounterService()
	{
		return getService(ICounterService.class);
	}
	
	private final long startCounter()
	{
		return System.currentTimeMillis();
	}
	
	private final void updateCounter(String counterName, long startTime)
	{
		long endTime 	= System.currentTimeMillis();
		IRangeCounter rc = counters.get(counterName);
		// A name with no counter only logs a warning, so a mismatched name loses the timing
		// without failing the call.
		if(rc == null)
		{
			LOGGER.warn("no counter found for " + counterName);
		}
		else
		{
			getCounterService().updateCounter(rc, endTime - startTime);
		}
	}
	
	private UnReferencedVersionsToConsider handleParentUpdateForChangeSetCommit(ChangeSet changeSet, Configuration parentConfig, Configuration changeSetConfiguration, boolean isHistorical, Set<String> conceptsToIgnore) throws TeamRepositoryException
	{
		Map<String, VersionInfoInternal> currentExplicitVersionsInChangeSet = ConceptToVersionInfoCache.getActiveConceptsAndVersions(getServerQueryService(), changeSetConfiguration);
		// Ignored concepts are removed before the empty check, so a change set whose only content
		// is ignored concepts is rejected as empty.
		if(conceptsToIgnore != null && !conceptsToIgnore.isEmpty())
		{
			for(String conceptToIgnore : conceptsToIgnore)
			{
				currentExplicitVersionsInChangeSet.remove(conceptToIgnore);
			}
		}

		Map<String, VersionInfoInternal> currentAllVersionsInParentConfigHierarchy = null;
		// Committing with no content is an error rather than a no-op. The parent lookup below only
		// runs with a non-empty concept set.
		if(currentExplicitVersionsInChangeSet.keySet().isEmpty())
		{
			throw new TeamRepositoryException("Can not commit a change set with no content");
		}
		else
		{
			currentAllVersionsInParentConfigHierarchy = cacheManager.getInternalCurrentVersionsForConcepts(parentConfig.getId(), currentExplicitVersionsInChangeSet.keySet(), true, false, true);
		}

		// oldestTime starts at the change set's creation time and only ever moves earlier.
		Timestamp oldestTime = changeSet.getCreationTime();
		Timestamp now = getNextTimestamp();
		ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig = new ConcurrentHashMap<String, VersionInfoInternal>();
		List<IItemHandle> currentVersionsToFetch = new ArrayList<IItemHandle>();
		List<IItemHandle> previousVersionsToFetch = new ArrayList<IItemHandle>();
		List<String> concepts = new ArrayList<String>();
		// One shared placeholder handle with a fresh UUID is added wherever the parent has no
		// current version. It keeps allPrevious the same length and order as allCurrents, so index
		// i in both fetch results refers to the same concept. The loop below treats a null
		// previous item as "no previous version".
		ItemHandle dummy = ItemUtil.createItemHandle(VERSION_ECLASS, UUID.generate(), null);
		for(Map.Entry<String, VersionInfoInternal> addedVersionEntry: currentExplicitVersionsInChangeSet.entrySet())
		{
			String concept = addedVersionEntry.getKey();
			concepts.add(concept);
			VersionInfoInternal versionInfo = addedVersionEntry.getValue();
			if(concept == null)
			{
				LOGGER.error("The concept URL received in handleParentUpdateForChangeSetCommit is null");
			}
			else if(versionInfo == null || versionInfo.getVersion() == null || versionInfo.getStorage() == null)
			{
				LOGGER.error("The added version info received in handleParentUpdateForChangeSetCommit is null");
			}
			else
			{
				VersionInfoInternal currentVersionForConceptInParentHierarchy = currentAllVersionsInParentConfigHierarchy.get(concept);
				if(currentVersionForConceptInParentHierarchy != null)
				{
					ItemHandle itemHandle = ItemUtil.createItemHandle(VERSION_ECLASS, currentVersionForConceptInParentHierarchy.itemId, null);
					previousVersionsToFetch.add(itemHandle); // currentVersionHandle
				}
				else
				{
					previousVersionsToFetch.add(dummy); // dummy
				}
				
				IItemHandle handle = ItemUtil.createItemHandle(VERSION_ECLASS, versionInfo.itemId, null);
				currentVersionsToFetch.add(handle); // newCurrentVersionHandle
			}
		}
		
		// Now, go through each version and tag it as current for the parent
		IItemHandle[] allCurrents = currentVersionsToFetch.toArray(new IItemHandle[currentVersionsToFetch.size()]);
		IItemHandle[] allPrevious = previousVersionsToFetch.toArray(new IItemHandle[previousVersionsToFetch.size()]);
		int offset = 0;
		// Fetches go in chunks of at most 2048 handles. For example, 5000 versions are fetched as
		// [0,2048), [2048,4096) and [4096,5000). An empty change set cannot reach this loop
		// because of the earlier throw, but if it did, one pass would fetch two empty arrays and
		// stop.
		do 
		{
			IItemHandle[] currents;
			IItemHandle[] previous;
			int chunkStart = offset;
			int end = (offset + 2048);
			if ((offset == 0) && (end >= allCurrents.length)) 
			{
				// special case when everything fits in one chunk
				offset = allCurrents.length;
				currents = allCurrents;
				previous = allPrevious;
			} 
			else 
			{
				if (end >= allCurrents.length) 
				{
					end = allCurrents.length;
				}
				currents = Arrays.copyOfRange(allCurrents, offset, end);
				previous = Arrays.copyOfRange(allPrevious, offset, end);
				offset = end;
			}
			IItem[] currentItems = getRepositoryItemService().fetchItems(currents, IRepositoryItemService.COMPLETE);
			IItem[] previousItems = getRepositoryItemService().fetchItems(previous, IRepositoryItemService.COMPLETE);
			for (int i = 0; i < currentItems.length; i++) 
			{
				Version currentVersion = (Version)currentItems[i];
				Version previousVersion = (Version)previousItems[i];
				if(currentVersion == null)
				{
					// chunkStart + i turns the index within the chunk back into an index in
					// concepts, which was filled in the same order as the fetch arrays.
					String concept = concepts.get(chunkStart+i);
					VersionInfoInternal versionInfo = currentExplicitVersionsInChangeSet.get(concept);
					LOGGER.error("Cannot retrieve the current version as part of handleParentUpdateForChangeSetCommit for concept: " + concept + " and version is: " + versionInfo.itemId + " and changeset: " + changeSet.getId());				
					continue;
				}
				
				VersionHandle previousVersionHandle = previousVersion;
				// Only a previous version that is still current counts. Its creation time can pull
				// oldestTime back, which widens the window passed to
				// UnReferencedVersionsToConsider.
				if(previousVersion != null && previousVersion.isCurrent())
				{
					Timestamp oldVersionTimestamp = previousVersion.getCreationTime();
					if(oldVersionTimestamp != null && oldVersionTimestamp.before(oldestTime))
					{
						oldestTime = oldVersionTimestamp;
					}
					
					UUID uuidOfConfigForPreviousVersion = previousVersion.getConfiguration() != null ? previousVersion.getConfiguration().getItemId() : null;
					// A version is un-flagged as current only when it belongs to the parent
					// configuration itself. A version inherited from higher in the hierarchy stays
					// untouched but is still linked as the previous version.
					if(uuidOfConfigForPreviousVersion != null && uuidOfConfigForPreviousVersion.equals(parentConfig.getItemId()))
					{
						previousVersion = (Version) previousVersion.getWorkingCopy();
						previousVersion.setCurrent(false);
						// The saved handle replaces the fetched one, so the new version links to
						// the persisted, no-longer-current state.
						previousVersionHandle = (VersionHandle) getRepositoryItemService().saveItemInTxn(previousVersion);
					}
				}
				
				// Fetched items are immutable. A working copy is needed before the version can be
				// moved into the parent and flagged as current.
				currentVersion = (Version) currentVersion.getWorkingCopy();
				currentVersion.setConfiguration(parentConfig);
				currentVersion.setCurrent(true);
				
				// Historical commits come from migration and keep their recorded timestamps. Only
				// live commits are restamped with the single 'now' shared by every version and the
				// change set.
				if(isHistorical)
				{
					// Leave current version creation time as set during migration.
				}
				else
				{
					currentVersion.setCreationTime(now);
				}
				if(previousVersionHandle != null)
				{
					currentVersion.setPreviousVersion(previousVersionHandle);
				}
				VersionHandle newVersionHandle = (VersionHandle) getRepositoryItemService().saveItemInTxn(currentVersion);
				
				// These entries feed the parent's cache update after the change set is saved.
				// Versions that failed to fetch are skipped and never appear here.
				localUpdatesInConfig.put(currentVersion.getConcept(), 
						new VersionInfoInternal(currentVersion.getVersion(), currentVersion.getStorage(), currentVersion.getCreationTime(), newVersionHandle.getItemId(), currentVersion.isInternal()));
			}
		} while (offset < allCurrents.length);
		
		// The change set is marked committed only after every version has been reassigned to the
		// parent.
		changeSet =(ChangeSet) changeSet.getWorkingCopy();
		changeSet.setState(ChangeSetState.COMMITTED_LITERAL);
		if(isHistorical)
		{
			// leave creation time as set during migration
		}
		else
		{
			changeSet.setCreationTime(now);
		}
		
		changeSet = (ChangeSet) getRepositoryItemService().saveItem(changeSet);
		// The cache sees the committed change set before the parent's version updates are applied.
		cacheManager.handleReplaceChangeSet(changeSet);
		// Now, update the configuration itself to reflect it has been updated.
		if(!localUpdatesInConfig.isEmpty())
		{
			cacheManager.handleCacheUpdates(parentConfig, localUpdatesInConfig);
		}
		
		UnReferencedVersionsToConsider update = new UnReferencedVersionsToConsider(oldestTime, changeSet.getCreationTime(), parentConfig, changeSet);
		// Both follow-up tasks are queued to run after the outermost transaction, not inside this
		// commit.
		getInternalTransactionService().queuePostOutermostTransactionTask(REPO_VVC_COMPONENT, "CreateChangeEventForConfigUpdatesAsyncTask", new EObject[]{update});
		
		ChangeSetDependencyTaskInput taskInput = new ChangeSetDependencyTaskInput(Collections.singletonList(changeSet.getId()));
		getInternalTransactionService().queuePostOutermostTransactionTask(REPO_VVC_COMPONENT, "ChangeSetDependencyUpdatesAsyncTask", 
				new EObject[]{taskInput});	
		return update;
	}

	@Override
	public String createComponent(final String title, final String description, final UUID associatedContext) throws TeamRepositoryException 
	{
		long start = startCounter();
		if (LOGGER.isDebugEnabled()) 
		{
			LOGGER.debug("Creating configuration with title: " + title + " and description: " + description);
		}
		
		if (title == null) 
		{
			throw new TeamRepositoryException("title is null");
		}
		
		// Name uniqueness is checked before and outside the transaction that saves the component.
		if (!isComponentNameUnique(title)) 
		{
			throw new TeamRepositoryException("Component with name already exists: " + title);
		}

		final IComponent component = (IComponent) IComponent.ITEM_TYPE.createItem();
		// The public id is derived from the new item's UUID, so it is fixed before the save.
		final String componentId = getPublicRepositoryURL() + "cm/component/" + component.getItemId().getUuidValue();
		
		component.setContextId(IContext.PUBLIC);
		component.setId(componentId);
		component.setName(title);
		
		if (description != null) 
		{
			component.setDescription(description);
		}
		
		if (associatedContext != null)
		{
			((Component)component).setProjectAreaId(associatedContext);
		}
		
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() 
		{
			@Override
			public Void run() throws TeamRepositoryException 
			{
				getRepositoryItemService().saveItem(component);
				if(associatedContext != null)
				{
					// The context cache is invalidated only after the outermost transaction
					// succeeds and actually wrote something. A failed or read-only transaction
					// leaves the cache as it was.
					getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(new IPostOutermostTransactionSyncExecutor() 
					{
						@Override
						public void transactionFailed() 
						{
						}
						
						@Override
						public void transactionSucceeded(boolean wasReadOnly) 
						{
							if(!wasReadOnly)
							{
								cacheManager.invalidateContextCache(associatedContext);		
							}
						}
					});
				}
				return null;
			}
		});
		
		// The timing is recorded only on success, because any exception above skips this line.
		updateCounter(PUBLIC_CLASS_NAME + "createComponent", start);
		return componentId;
	}

	@Override
	public String createBaseline(final String parentStreamId, final String title, final String description) throws TeamRepositoryException 
	{
		long start = startCounter();
		if (title == null) 
		{
			throw new TeamRepositoryException("title is null");
		}
		
		if (parentStreamId == null) 
		{
			throw new TeamRepositoryException("parentStreamId is null");
		}
		
		// A stream without a component is rejected, because baseline name uniqueness is scoped to
		// the component.
		String componentId = getComponent(parentStreamId);
		
		if (componentId == null) 
		{
			throw new TeamRepositoryException("parentStreamId is not associated with a valid component");
		}
		
		if (!isBaselineNameUnique(title, componentId)) 
		{
			throw new TeamRepositoryException("Baseline with name already exists: " + title);
		}
		if (LOGGER.isDebugEnabled()) 
		{
			LOGGER.debug("Creating baseline using parent stream : " + parentStreamId + " title: " + title + " description: " + description);
		}
		
		final Configuration configuration = (Configuration)IConfiguration.ITEM_TYPE.createItem();
		// The baseline id comes from the new configuration's UUID and is returned to the caller
		// even though the save happens inside the transaction.
		final String baselineId = getPublicRepositoryURL() + "cm/baseline/" + configuration.getItemId().getUuidValue();
		
		configuration.setId(baselineId);
		
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() 
		{
			@Override
			public Void run() throws TeamRepositoryException 
			{
				internalCreateConfiguration(configuration, parentStreamId, null, CONFIG_TYPE_BASELINE, title, description);
				
				return null;
			}

		});
		
		updateCounter(PUBLIC_CLASS_NAME + "createBaseline", start);
		
		return baselineId;
	}

	@Override
	public String createHistoricalBaseline(final String parentStreamId, final String title, final String description, final Timestamp creationTime, final IContributorHandle creator, final boolean isArchived) 
			throws TeamRepositoryException 
	{
		// This is only needed during migration. We will not allow any migrated historical baselines to be created otherwise.
		if(!isMigrationInProgress())
		{
			throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
		}
		long start = startCounter();

		try
		{
			if (title == null) 
			{
				throw new TeamRepositoryException("title is null");
			}
			
			if (parentStreamId == null) 
			{
				throw new TeamRepositoryException("parentStreamId is null");
			}
			if (creationTime == null) 
			{
				throw new TeamRepositoryException("creation time is null");
			}
			if (creator == null) 
			{
				throw new TeamRepositoryException("creator is null");
			}
			String componentId = getComponent(parentStreamId);
			
			if (componentId == null) 
			{
				throw new TeamRepositoryException("parentStreamId is not associated with a valid component");
			}
			
			if (!isBaselineNameUnique(title, componentId)) 
			{
				throw new TeamRepositoryException("Baseline with name already exists: " + title);
			}
			
			if (LOGGER.isDebugEnabled()) 
			{
				LOGGER.debug("Creating baseline using parent stream : " + parentStreamId + " title: " + title + " description: " + description);
			}
			
			final Configuration configuration = (Configuration)IConfiguration.ITEM_TYPE.createItem();
			final String baselineId = getPublicRepositoryURL() + "cm/baseline/" + configuration.getItemId().getUuidValue();
			
			configuration.setId(baselineId);
			// The archived flag, creation time and creator are set before
			// internalCreateConfiguration runs, so historical values are present when the
			// configuration is created.
			configuration.setArchived(isArchived);
			configuration.setCreationTime(creationTime);
			configuration.setCreator(creator);
			getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() 
			{
				@Override
				public Void run() throws TeamRepositoryException 
				{
					internalCreateConfiguration(configuration, parentStreamId, null, CONFIG_TYPE_BASELINE, title, description);
					
					return null;
				}
			});
			return baselineId;
		}finally
		{
			updateCounter(PUBLIC_CLASS_NAME + "createHistoricalBaseline", start);		
		}
	}
}
