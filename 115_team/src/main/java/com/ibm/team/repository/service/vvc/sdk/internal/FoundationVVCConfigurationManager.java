/*
 * Runs a server-side configuration management service that keeps components, streams, baselines
 * and change sets as repository items and records, per configuration, which Version item is
 * current for each concept URI. Write operations run inside repository transactions: they save
 * Version, ChangeSet, Configuration, DeliverSession and DeliveredChange items, report each change
 * to the LocalConfigMgmtCacheManager built in activate, and queue follow-up tasks that run after
 * the outermost transaction. Read operations go either through that cache manager or through
 * queries on the generated query models, with handles fetched in batches of 2048. Most public
 * operations time themselves with startCounter and updateCounter against range counters that
 * activate creates, so activate has to have run before the service is used. The historical
 * variants work only while the migration property is set, and keep caller-supplied creators,
 * timestamps and archive flags instead of the defaults.
 */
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
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import java.util.Collection;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.MigrationVersionInfo;
import java.util.LinkedHashSet;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.service.internal.vvc.DeliveredChangeUpdatesTaskInput;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ComponentHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverOperationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseComponentQueryModel;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.ImmutableConfigurationException;
import com.ibm.team.repository.service.vvc.InvalidMappingUpdateException;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl.VersionQueryModelImpl;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.util.HashSet;
import java.util.Iterator;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.internal.QueryService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.service.internal.RepositoryItemService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChange;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliveredChangeQueryModel;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.internal.UniqueTimestampProvider;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

/**
 * One service instance holds the counter map, the cache manager, the registered participant and
 * the versioning switch. Public methods check their arguments and then hand off to private
 * helpers, which do the saving inside a transaction runnable and update the cache manager after
 * each save.
 */
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService 
{
	/**
	 * Namespace under which the Version, ChangeSet, DeliverSession and DeliveredChange classes and
	 * item types are looked up.
	 */
	public static final String REPO_VVC_NS = "com.ibm.team.vvc";
	/**
	 * Component id passed first when queueing post-transaction tasks, so the task names that
	 * follow it are resolved within this component.
	 */
	public static final String REPO_VVC_COMPONENT = "com.ibm.team.repository.vvc";
	/**
	 * Counter group for methods declared on the public service interface; createCounters registers
	 * one counter per such method under this group.
	 */
	public static final String LOCAL_CONFIGMGMT_SERVICE_GROUP = "Local Configuration Management Service";
	/**
	 * Counter group for methods declared on the internal service interface, kept apart from the
	 * public group.
	 */
	public static final String LOCAL_CONFIGMGMT_INTERNAL_SERVICE_GROUP = "Internal Local Configuration Management Service";
	/**
	 * Facet label for every counter; updateCounter feeds it the difference of two
	 * System.currentTimeMillis readings, so values are in milliseconds.
	 */
	public static final String LOCAL_CONFIGMGMT_SERVICE_FACET_TIME = "Elapsed time (in ms)";
	/**
	 * Selects which versions setUnReferencedFlag touches. allVersions and specifiedVersions run
	 * the same query over every version of the configuration, and specifiedVersions narrows it
	 * only through the versionsToBeSet argument; currentVersions and nonCurrentVersions filter on
	 * the current flag in the query.
	 */
	public enum UnReferencedActionScope { allVersions, currentVersions, nonCurrentVersions, specifiedVersions};

	/**
	 * Prefix for counter keys; a key is this prefix plus a method name, for example the interface
	 * name followed by ".createComponent". updateCounter must build the same string or it only
	 * logs a warning.
	 */
	public static final String PUBLIC_CLASS_NAME = ILocalConfigurationManagementService.class.getName() + ".";
	/**
	 * Same prefix scheme for the internal interface; methods timed under this prefix are looked up
	 * among the internal counters.
	 */
	public static final String PRIVATE_CLASS_NAME = IInternalConfigurationManagementService.class.getName() + ".";
	/**
	 * Lets the code build a version handle from a bare UUID without fetching the item first, as
	 * the commit, history and fetchVersion paths do.
	 */
	private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", REPO_VVC_NS);
	/**
	 * Item type used to create fresh Version items when an update adds or removes a concept.
	 */
	private static final IItemType VERSION_ITEM_TYPE =  IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getVersion().getName(), REPO_VVC_NS);
	/**
	 * Used to turn change set UUIDs read from data query rows into handles that can be fetched.
	 */
	private static final EClass CHANGESET_ECLASS = ItemUtil.getEClass("ChangeSet", REPO_VVC_NS);
	/**
	 * A private key object, so the unique timestamp provider keeps a separate sequence for this
	 * service rather than sharing one with other callers.
	 */
	private static final Object TIMESTAMP_PROVIDER_KEY = new Object();
	Logger LOGGER = Logger.getLogger(FoundationVVCConfigurationManager.class);
	/**
	 * Counter name to range counter. It is filled once by createCounters during activate and only
	 * read afterwards.
	 */
	private final HashMap<String, IRangeCounter> counters = new HashMap<String, IRangeCounter>();
	
	/**
	 * Holds the last participant passed to registerParticipant; each registration replaces the
	 * previous one, and it stays null until the first call.
	 */
	private LocalConfigurationManagementParticipant localConfigurationParticipant = null;
	/**
	 * Built in activate; nearly every read and write in this class goes through it, so it has to
	 * exist before any call arrives.
	 */
	private LocalConfigMgmtCacheManager cacheManager;
	/**
	 * Configuration property name read once in activate; its value is stored inverted in
	 * useLocalVersioning.
	 */
	private static final String USE_VVC = "useVVC";
	/**
	 * True unless the useVVC property is set to true. It decides whether query filter executors
	 * and storage URL queries come from this class and its cache manager or from the internal
	 * cache service.
	 */
	private boolean useLocalVersioning = true;

	/**
	 * Uses reflection to register one range counter for every method declared directly on each of
	 * the two service interfaces. Overloaded methods produce the same key, so the map keeps only
	 * the counter created for whichever overload reflection returns last, and all overloads are
	 * timed into it.
	 */
	private void createCounters() 
	{
		Method[] publicMethods = ILocalConfigurationManagementService.class.getDeclaredMethods();
		for (Method method : publicMethods) 
		{
			// Key built exactly as updateCounter builds it, e.g. PUBLIC_CLASS_NAME +
			// "commitChangeSet".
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
		// Boolean rather than boolean because the property may be unset; a null value leaves
		// useLocalVersioning at its default of true.
		Boolean value = getBooleanConfigProperty(USE_VVC);
		if (value != null) {
			// we negate the property value because we ask: useVVC?
			// but we set: useLocalVersioning
			useLocalVersioning = !value.booleanValue();
		}
		// create the counter, before it gets used
		createCounters();
		// The cache manager gets the repository, query, transaction, counter and mapping services
		// looked up at this moment, and handleActivation is called on it at once, before any
		// service call uses it.
		cacheManager = new LocalConfigMgmtCacheManager(getRepositoryItemService(), getServerQueryService(), getInternalTransactionService(), getCounterService(), getJpiMappingService());
		cacheManager.handleActivation();
	}

	@Override
	public boolean isLocalVersioningEnabled() 
	{
		// Reflects the inverted useVVC property as read in activate; it does not change later.
		return useLocalVersioning;
	}
	
	private ITransactionService getTransactionService() 
	{
		// This and the following getters look the service up through AbstractService.getService on
		// every call rather than keeping a reference.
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
	
	/**
	 * Start mark for a timing pair; the value must be passed back unchanged to updateCounter for
	 * the same operation.
	 */
	private final long startCounter()
	{
		return System.currentTimeMillis();
	}
	
	/**
	 * Records now minus startTime on the counter registered under the exact name. A name that
	 * createCounters never registered is logged at warn level and the timing is dropped, with no
	 * exception.
	 */
	private final void updateCounter(String counterName, long startTime)
	{
		long endTime 	= System.currentTimeMillis();
		IRangeCounter rc = counters.get(counterName);
		if(rc == null)
		{
			LOGGER.warn("no counter found for " + counterName);
		}
		else
		{
			getCounterService().updateCounter(rc, endTime - startTime);
		}
	}
	
	/**
	 * Moves each explicit version of a change set into its parent stream as the parent's current
	 * version, linking it to the version it replaces, then marks the change set committed and
	 * queues change-event and dependency tasks. It saves versions with saveItemInTxn, so it must
	 * run inside the caller's transaction. The returned object describes the time range affected,
	 * from the oldest replaced version up to the commit time.
	 */
	private UnReferencedVersionsToConsider handleParentUpdateForChangeSetCommit(ChangeSet changeSet, Configuration parentConfig, Configuration changeSetConfiguration, boolean isHistorical, Set<String> conceptsToIgnore) throws TeamRepositoryException
	{
		// Reads only the concepts set explicitly in the change set configuration, not inherited
		// ones. Concepts listed in conceptsToIgnore are removed from this map below, so they never
		// reach the parent and stay attached to the change set configuration.
		Map<String, VersionInfoInternal> currentExplicitVersionsInChangeSet = ConceptToVersionInfoCache.getActiveConceptsAndVersions(getServerQueryService(), changeSetConfiguration);
		if(conceptsToIgnore != null && !conceptsToIgnore.isEmpty())
		{
			for(String conceptToIgnore : conceptsToIgnore)
			{
				currentExplicitVersionsInChangeSet.remove(conceptToIgnore);
			}
		}

		Map<String, VersionInfoInternal> currentAllVersionsInParentConfigHierarchy = null;
		// After the ignored concepts are removed, an empty map means nothing is left to commit;
		// e.g. a delivery that ignores every concept the change set touched ends here with an
		// exception.
		if(currentExplicitVersionsInChangeSet.keySet().isEmpty())
		{
			throw new TeamRepositoryException("Can not commit a change set with no content");
		}
		else
		{
			// Asks the cache manager for the parent's current versions of only the concepts this
			// change set touches, so the lookup scales with the change set and not with the
			// stream.
			currentAllVersionsInParentConfigHierarchy = cacheManager.getInternalCurrentVersionsForConcepts(parentConfig.getId(), currentExplicitVersionsInChangeSet.keySet(), true, false, true);
		}

		// Starts at the change set's creation time and is moved earlier whenever a replaced
		// current version is older. It becomes the lower bound of the time range reported to the
		// post-transaction task.
		Timestamp oldestTime = changeSet.getCreationTime();
		// One timestamp taken once and shared by every moved version and by the committed change
		// set, unless the commit is historical.
		Timestamp now = getNextTimestamp();
		// Collects concept to new current version for the single cache update after all saves are
		// done.
		ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig = new ConcurrentHashMap<String, VersionInfoInternal>();
		List<IItemHandle> currentVersionsToFetch = new ArrayList<IItemHandle>();
		List<IItemHandle> previousVersionsToFetch = new ArrayList<IItemHandle>();
		List<String> concepts = new ArrayList<String>();
		// A handle with a newly generated UUID, standing in for "no predecessor". It keeps
		// previousVersionsToFetch the same length as currentVersionsToFetch so index i in both
		// lists refers to the same concept.
		ItemHandle dummy = ItemUtil.createItemHandle(VERSION_ECLASS, UUID.generate(), null);
		for(Map.Entry<String, VersionInfoInternal> addedVersionEntry: currentExplicitVersionsInChangeSet.entrySet())
		{
			String concept = addedVersionEntry.getKey();
			concepts.add(concept);
			VersionInfoInternal versionInfo = addedVersionEntry.getValue();
			// Entries with a null concept or incomplete version info are logged and get no
			// handles, so nothing is fetched or moved for them.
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
				// A concept new to the parent hierarchy has no entry here and is paired with the
				// placeholder handle.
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
		do 
		{
			IItemHandle[] currents;
			IItemHandle[] previous;
			// Remembered so an index i inside the chunk maps back to position chunkStart + i in
			// the full lists, as used in the error message below.
			int chunkStart = offset;
			int end = (offset + 2048);
			// When the first chunk already covers everything, the arrays are used directly and not
			// copied. An empty array also lands here, fetches nothing and ends the loop because
			// offset 0 is not less than length 0.
			if ((offset == 0) && (end >= allCurrents.length)) 
			{
				// special case when everything fits in one chunk
				offset = allCurrents.length;
				currents = allCurrents;
				previous = allPrevious;
			} 
			else 
			{
				// Clamps the last chunk; e.g. offset 4096 with 5000 items gives end 5000 instead
				// of 6144.
				if (end >= allCurrents.length) 
				{
					end = allCurrents.length;
				}
				currents = Arrays.copyOfRange(allCurrents, offset, end);
				previous = Arrays.copyOfRange(allPrevious, offset, end);
				offset = end;
			}
			// Both fetches take the same positions, so currentItems[i] and previousItems[i] belong
			// to the same concept.
			IItem[] currentItems = getRepositoryItemService().fetchItems(currents, IRepositoryItemService.COMPLETE);
			IItem[] previousItems = getRepositoryItemService().fetchItems(previous, IRepositoryItemService.COMPLETE);
			for (int i = 0; i < currentItems.length; i++) 
			{
				Version currentVersion = (Version)currentItems[i];
				Version previousVersion = (Version)previousItems[i];
				// A change set version that can no longer be fetched is logged and skipped;
				// nothing is saved for that concept and it does not enter the cache update.
				if(currentVersion == null)
				{
					String concept = concepts.get(chunkStart+i);
					VersionInfoInternal versionInfo = currentExplicitVersionsInChangeSet.get(concept);
					LOGGER.error("Cannot retrieve the current version as part of handleParentUpdateForChangeSetCommit for concept: " + concept + " and version is: " + versionInfo.itemId + " and changeset: " + changeSet.getId());				
					continue;
				}
				
				// By default the fetched previous version itself becomes the predecessor link; it
				// is replaced below only if that version gets demoted and saved.
				VersionHandle previousVersionHandle = previousVersion;
				// Only a predecessor still flagged current is looked at; its creation time can
				// pull oldestTime earlier even when it belongs to an ancestor configuration.
				if(previousVersion != null && previousVersion.isCurrent())
				{
					Timestamp oldVersionTimestamp = previousVersion.getCreationTime();
					if(oldVersionTimestamp != null && oldVersionTimestamp.before(oldestTime))
					{
						oldestTime = oldVersionTimestamp;
					}
					
					UUID uuidOfConfigForPreviousVersion = previousVersion.getConfiguration() != null ? previousVersion.getConfiguration().getItemId() : null;
					// Only a current version owned by the parent stream itself is demoted. A
					// current version inherited from an ancestor configuration keeps its flag, but
					// is still linked as the predecessor.
					if(uuidOfConfigForPreviousVersion != null && uuidOfConfigForPreviousVersion.equals(parentConfig.getItemId()))
					{
						// Fetched items are edited through a working copy; the saved handle then
						// replaces the predecessor link so the chain points at the demoted, saved
						// state.
						previousVersion = (Version) previousVersion.getWorkingCopy();
						previousVersion.setCurrent(false);
						previousVersionHandle = (VersionHandle) getRepositoryItemService().saveItemInTxn(previousVersion);
					}
				}
				
				// The change set's own Version item is reassigned to the parent configuration and
				// flagged current, rather than copied, so it leaves the change set configuration.
				currentVersion = (Version) currentVersion.getWorkingCopy();
				currentVersion.setConfiguration(parentConfig);
				currentVersion.setCurrent(true);
				
				// Historical commits keep the creation time set during migration; normal commits
				// stamp every moved version with the same commit time.
				if(isHistorical)
				{
					// Leave current version creation time as set during migration.
				}
				else
				{
					currentVersion.setCreationTime(now);
				}
				// Null only when the previous fetch gave nothing, as for the placeholder handle;
				// then the version gets no predecessor link.
				if(previousVersionHandle != null)
				{
					currentVersion.setPreviousVersion(previousVersionHandle);
				}
				VersionHandle newVersionHandle = (VersionHandle) getRepositoryItemService().saveItemInTxn(currentVersion);
				
				// The cache entry uses the item id from the saved handle and the concept from the
				// saved version, so the cache refers to the stored item.
				localUpdatesInConfig.put(currentVersion.getConcept(), 
						new VersionInfoInternal(currentVersion.getVersion(), currentVersion.getStorage(), currentVersion.getCreationTime(), newVersionHandle.getItemId(), currentVersion.isInternal()));
			}
		} while (offset < allCurrents.length);
		
		// The change set item is switched to committed only after all of its versions have been
		// moved in the loop above.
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
		
		// The change set is saved with saveItem, and the saved result is what the cache manager is
		// told about.
		changeSet = (ChangeSet) getRepositoryItemService().saveItem(changeSet);
		cacheManager.handleReplaceChangeSet(changeSet);
		// Now, update the configuration itself to reflect it has been updated.
		if(!localUpdatesInConfig.isEmpty())
		{
			cacheManager.handleCacheUpdates(parentConfig, localUpdatesInConfig);
		}
		
		// Range from oldestTime to the change set creation time. For example, a change set created
		// at 10:00, committed at 12:00, replacing a parent version from 09:30, reports 09:30 to
		// 12:00, because a normal commit resets the creation time to now.
		UnReferencedVersionsToConsider update = new UnReferencedVersionsToConsider(oldestTime, changeSet.getCreationTime(), parentConfig, changeSet);
		// Queued to run after the outermost transaction finishes; the task receives the update
		// description as its only EObject input.
		getInternalTransactionService().queuePostOutermostTransactionTask(REPO_VVC_COMPONENT, "CreateChangeEventForConfigUpdatesAsyncTask", new EObject[]{update});
		
		// Queues dependency computation for this one change set. Its ChangeSet item still has
		// dependenciesComputed false, so computeChangeSetDependencies will select it.
		ChangeSetDependencyTaskInput taskInput = new ChangeSetDependencyTaskInput(Collections.singletonList(changeSet.getId()));
		getInternalTransactionService().queuePostOutermostTransactionTask(REPO_VVC_COMPONENT, "ChangeSetDependencyUpdatesAsyncTask", 
				new EObject[]{taskInput});	
		return update;
	}

	/**
	 * Creates a public component whose id is the public repository URL followed by cm/component/
	 * and the new item's UUID string, and returns that id. The name check and id creation happen
	 * before the transaction; only the save runs inside it.
	 */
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
		
		// The uniqueness query filters on name only, so a component name must be unique across all
		// components, whatever project area they belong to.
		if (!isComponentNameUnique(title)) 
		{
			throw new TeamRepositoryException("Component with name already exists: " + title);
		}

		final IComponent component = (IComponent) IComponent.ITEM_TYPE.createItem();
		final String componentId = getPublicRepositoryURL() + "cm/component/" + component.getItemId().getUuidValue();
		
		// Components are stored in the public context, whatever project area they are associated
		// with.
		component.setContextId(IContext.PUBLIC);
		component.setId(componentId);
		component.setName(title);
		
		if (description != null) 
		{
			component.setDescription(description);
		}
		
		// The project area id is set through the model class Component, which the created
		// IComponent is cast to.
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
					// Runs after the transaction ends. On success with writes, the cached
					// component list for that project area is invalidated so getAllComponents
					// picks up the new component; a failed transaction leaves the cache alone.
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
		
		// Reached only when no exception was thrown, so failed creations are not timed.
		updateCounter(PUBLIC_CLASS_NAME + "createComponent", start);
		return componentId;
	}

	/**
	 * Creates a baseline under a stream and returns its id, built as the public repository URL,
	 * cm/baseline/ and the item UUID. The parent stream's component scopes the name check, and
	 * internalCreateConfiguration enforces that the parent is a stream and copies dependents into
	 * the new baseline.
	 */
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
		
		// getComponent itself throws when the stream or its component is missing, so by this point
		// the id resolved to an existing component.
		String componentId = getComponent(parentStreamId);
		
		if (componentId == null) 
		{
			throw new TeamRepositoryException("parentStreamId is not associated with a valid component");
		}
		
		// Baseline names only have to be unique among baselines of the same component; a stream
		// with the same name does not conflict.
		if (!isBaselineNameUnique(title, componentId)) 
		{
			throw new TeamRepositoryException("Baseline with name already exists: " + title);
		}
		if (LOGGER.isDebugEnabled()) 
		{
			LOGGER.debug("Creating baseline using parent stream : " + parentStreamId + " title: " + title + " description: " + description);
		}
		
		// The item and its id are created before the transaction so the id can be returned;
		// parent, component, type and name are filled in by internalCreateConfiguration.
		final Configuration configuration = (Configuration)IConfiguration.ITEM_TYPE.createItem();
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

	/**
	 * Migration-only form of createBaseline. The creator, creation time and archived flag are set
	 * before internalCreateConfiguration runs, and that method only fills creator and time when
	 * they are null, so the migrated values are kept.
	 */
	@Override
	public String createHistoricalBaseline(final String parentStreamId, final String title, final String description, final Timestamp creationTime, final IContributorHandle creator, final boolean isArchived) 
			throws TeamRepositoryException 
	{
		// This is only needed during migration. We will not allow any migrated historical baselines to be created otherwise.
		if(!isMigrationInProgress())
		{
			throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
		}
		// Timing starts after the migration check, so a call refused for not being in migration
		// records nothing.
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
			// Presetting archived also lets the baseline be created under an archived stream,
			// since internalCreateConfiguration rejects an archived parent only for a
			// configuration that is not itself archived.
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
			// Unlike createBaseline, the counter is updated in finally, so failed validations are
			// timed as well.
			updateCounter(PUBLIC_CLASS_NAME + "createHistoricalBaseline", start);		
		}
	}


    /**
     * Creates a stream with no parent, attached directly to a component, and returns its id built
     * from cm/stream/ and the item UUID. internalCreateConfiguration accepts a null parent only
     * for stream type and only with a component id.
     */
    @Override
    public String createRootStream(String parentComponentId,
			String title, String description) throws TeamRepositoryException {
		long start = startCounter();
        
        if (title == null)
            throw new TeamRepositoryException("Title is null");
        if (parentComponentId == null)
            throw new TeamRepositoryException("parentComponentId is null");

        // Validate parameters
        if (!isStreamNameUnique(title, parentComponentId))
            throw new TeamRepositoryException("Stream with name already exists: " + title);
		        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug( "Creating root stream using parent component : " + parentComponentId + " title: " + title + " description: " + description);
        }
               
        Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
		final String stream = getPublicRepositoryURL() + "cm/stream/" + configuration.getItemId().getUuidValue();
		configuration.setId(stream);
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
            @Override
            public Void run() throws TeamRepositoryException {
            	internalCreateConfiguration(configuration, null, parentComponentId, CONFIG_TYPE_STREAM, title, description);
                return null;
            }        
        });
        updateCounter(PUBLIC_CLASS_NAME + "createRootStream", start);
        return stream;
    }

    /**
     * Migration-only root stream; creator and creation time are preset so
     * internalCreateConfiguration keeps them. A null creator or time is filled in there with the
     * authenticated contributor and a fresh timestamp.
     */
    @Override
    public String createHistoricalRootStream(String parentComponentId,
			String title, String description, IContributorHandle creator, Timestamp creationTime) throws TeamRepositoryException {
    	long start = startCounter();
    	try {
    		// Checked inside the try, so a refused call is still timed by the finally block.
    		if (!isMigrationInProgress()) {
    			throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
    		}
    		
    		if (title == null) {
    			throw new TeamRepositoryException("Title is null");
    		}
    		if (parentComponentId == null) {
    			throw new TeamRepositoryException("parentComponentId is null");
    		}

    		// Validate parameters
    		if (!isStreamNameUnique(title, parentComponentId)) {
    			throw new TeamRepositoryException("Stream with name already exists: " + title);	
    		}
    		
    		if (LOGGER.isDebugEnabled()) {
    			LOGGER.debug( "Creating root stream using parent component : " + parentComponentId + " title: " + title + " description: " + description);
    		}

    		Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
    		final String stream = getPublicRepositoryURL() + "cm/stream/" + configuration.getItemId().getUuidValue();
    		configuration.setId(stream);
    		configuration.setCreator(creator);
    		configuration.setCreationTime(creationTime);
    		
    		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
    			@Override
    			public Void run() throws TeamRepositoryException {
    				internalCreateConfiguration(configuration, null, parentComponentId, CONFIG_TYPE_STREAM, title, description);
    				return null;
    			}        
    		});

    		return stream;
    	} finally {
    		updateCounter(PUBLIC_CLASS_NAME + "createHistoricalRootStream", start);
    	}
    }

    /**
     * {@inheritDoc}
     */    
    @Override
    public String createHistoricalStreamFromBaseline(String parentBaselineId,
			String title, String description, Timestamp creationTime, IContributorHandle creator, boolean isArchived) throws TeamRepositoryException {
        long start = startCounter();
        // Validate parameters
        if (!isMigrationInProgress()) 
            throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
        
        if (title == null)
            throw new TeamRepositoryException("title is null");
        if (parentBaselineId == null)
            throw new TeamRepositoryException("parentBaselineId is null");

        // The stream inherits the component of its parent baseline, and the name check below is
        // scoped to that component.
        final String componentId = getComponent(parentBaselineId);
        if (componentId == null)
            throw new TeamRepositoryException("Parent baseline is not associated with a valid component");

        // Check if stream name is unique for the component id
        if (!isStreamNameUnique(title, componentId))
            throw new TeamRepositoryException("Stream with name already exists: " + title);
                
        Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
		final String stream = getPublicRepositoryURL() + "cm/stream/" + configuration.getItemId().getUuidValue();
		configuration.setId(stream);
		// An archived flag set here lets the stream be created under an archived baseline.
		configuration.setArchived(isArchived);
		configuration.setCreationTime(creationTime);
        configuration.setCreator(creator);
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
            @Override
            public Void run() throws TeamRepositoryException {
            	internalCreateConfiguration(configuration, parentBaselineId, null, CONFIG_TYPE_STREAM, title, description);
                return null;
            }        
        });
        updateCounter(PUBLIC_CLASS_NAME + "createHistoricalStreamFromBaseline", start);
        return stream;
    }

	/**
	 * Creates a stream whose parent is a baseline and returns its id. internalCreateConfiguration
	 * rejects a non-baseline parent and, once the stream is saved, records a delivered session
	 * from the baseline to the new stream and queues the delivered-change task.
	 */
	@Override
	public String createStreamFromBaseline(String parentBaselineId,
			String title, String description)
			throws TeamRepositoryException {
		long start = startCounter();
        // Validate parameters
        if (title == null)
            throw new TeamRepositoryException("title is null");
        if (parentBaselineId == null)
            throw new TeamRepositoryException("parentBaselineId is null");

        // Throws when the baseline or its component is missing; the null check covers a component
        // whose id is null.
        final String componentId = getComponent(parentBaselineId);
        if (componentId == null)
            throw new TeamRepositoryException("Parent baseline is not associated with a valid component");

        // Check if stream name is unique for the component id
        if (!isStreamNameUnique(title, componentId))
            throw new TeamRepositoryException("Stream with name already exists: " + title);
                
        Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
		final String stream = getPublicRepositoryURL() + "cm/stream/" + configuration.getItemId().getUuidValue();
		configuration.setId(stream);
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
            @Override
            public Void run() throws TeamRepositoryException {
            	internalCreateConfiguration(configuration, parentBaselineId, null, CONFIG_TYPE_STREAM, title, description);
                return null;
            }        
        });
        updateCounter(PUBLIC_CLASS_NAME + "createStreamFromBaseline", start);
        return stream;
	}

	@Override
	public String createChangeSet(String parentStreamId, String title, String description) 
			throws TeamRepositoryException {
		// Uses the shared private path with no preset time or creator, so both default to a fresh
		// timestamp and the authenticated contributor.
		return createChangeSet(parentStreamId, title, description, null, null).getId();
	}

	/**
	 * Creates two items sharing one id string: a Configuration of change set type under the parent
	 * stream, and a ChangeSet item that records name, state and parent. Lookups by change set id
	 * find the configuration through the cache manager and the ChangeSet item through
	 * getInternalChangeSet, so both must carry the same id.
	 */
	private ChangeSet createChangeSet(String parentStreamId,
			final String title, final String description, Timestamp creationTime, IContributorHandle changesetCreator) throws TeamRepositoryException {
		long start = startCounter();
        try {
            // Validate parameters
            if (title == null)
                throw new TeamRepositoryException("title is null");
            if (parentStreamId == null)
                throw new TeamRepositoryException("parentStreamId cannot be null");

            Configuration result = (Configuration) IConfiguration.ITEM_TYPE.createItem();
            // The id is derived from the Configuration item's UUID and then reused for the
            // ChangeSet item below.
            final String changeSetId = getPublicRepositoryURL() + "cm/changeset/" + result.getItemId().getUuidValue();
            result.setId(changeSetId);

            final Configuration configuration = result;

            return getTransactionService().runInTransaction(false, new ITransactionRunnable<ChangeSet>() {
                @Override
                public ChangeSet run() throws TeamRepositoryException {
                    internalCreateConfiguration(configuration, parentStreamId, null, CONFIG_TYPE_CHANGE_SET, title, description);

                    // Looked up again after internalCreateConfiguration so the ChangeSet item can
                    // point at the parent stream configuration.
                    Configuration parentStreamConfiguration = cacheManager.getConfigurationFromCache(parentStreamId);
                    if (parentStreamConfiguration == null)
                        throw new TeamRepositoryException("Parent stream does not exist: " + parentStreamId);

					ChangeSet changeSet = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
                    changeSet.setId(configuration.getId());
                    // Caller-supplied time and creator are set first, so
                    // internalPopulateAndSaveChangeSet only fills them when they are still null.
                    if (creationTime != null) {
                    	changeSet.setCreationTime(creationTime);
					}
                    if (changesetCreator != null) {
						changeSet.setCreator(changesetCreator);
					}
                    
					// User-created and open, so the change set can be updated until
					// completeChangeSet or commitChangeSet changes its state.
					internalPopulateAndSaveChangeSet(changeSet, parentStreamConfiguration, title, true,
							ChangeSetState.OPEN_LITERAL);
                    return changeSet;
                }

            });
        }
        finally {
            // Timed in finally, so failed creations are counted too.
            updateCounter(PUBLIC_CLASS_NAME + "createChangeSet", start);
        }
    }

    /**
     * Migration-only change set: the supplied creator and creation time go onto both the
     * configuration and the ChangeSet item, and the returned value is the shared id string.
     */
    @Override
    public String createHistoricalChangeSet(String parentStreamId,
			String title, String description, Timestamp creationTime, IContributorHandle creator) throws TeamRepositoryException {
		long start = startCounter();
		
		// Checked after the counter has started, but a refused call leaves by exception before
		// updateCounter, so it is not recorded.
		if (!isMigrationInProgress()) 
			throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");

		if (creationTime == null)
			throw new TeamRepositoryException("creation time is null");
		if (creator == null)
			throw new TeamRepositoryException("Creator is null");

		// Validate parameters
		if (title == null)
			throw new TeamRepositoryException("title is null");
		if (parentStreamId == null)
			throw new TeamRepositoryException("parentStreamId cannot be null");
		
		Configuration result = (Configuration) IConfiguration.ITEM_TYPE.createItem();
		final String changeSet = getPublicRepositoryURL() + "cm/changeset/" + result.getItemId().getUuidValue();
		result.setId(changeSet);
		result.setCreator(creator);
		result.setCreationTime(creationTime);

		final Configuration configuration = result;

		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			@Override
			public Void run() throws TeamRepositoryException {
				internalCreateConfiguration(configuration, parentStreamId, null, CONFIG_TYPE_CHANGE_SET, title, description);

				Configuration parentStreamConfiguration = cacheManager.getConfigurationFromCache(parentStreamId);
				if (parentStreamConfiguration == null)
					throw new TeamRepositoryException("Parent stream does not exist: " + parentStreamId);

				ChangeSet changeSet = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
				changeSet.setId(configuration.getId());
				changeSet.setCreationTime(creationTime);
				changeSet.setCreator(creator);

				internalPopulateAndSaveChangeSet(changeSet, parentStreamConfiguration, title, true,
						ChangeSetState.OPEN_LITERAL);
				return null;
			}

		});
		updateCounter(PUBLIC_CLASS_NAME + "createHistoricalChangeSet", start);
		return changeSet;
	}

	/**
	 * Fills the fields every ChangeSet item needs and saves it with saveItemInTxn, so it must be
	 * called inside a transaction. Creation time and creator get defaults only if unset, and the
	 * returned handle is what gets linked onto versions.
	 */
	private IChangeSetHandle internalPopulateAndSaveChangeSet(ChangeSet workingCopy,
			Configuration parentStreamConfiguration, String title, boolean userCreated, ChangeSetState state)
			throws TeamRepositoryException {
		workingCopy.setName(title);
		workingCopy.setContextId(IContext.PUBLIC);
		workingCopy.setParentStream(parentStreamConfiguration);
		workingCopy.setUserCreated(userCreated);
		if (workingCopy.getCreationTime() == null) {
			workingCopy.setCreationTime(getNextTimestamp());
		}
		
		if (workingCopy.getCreator() == null) {
			workingCopy.setCreator(getAuthenticatedContributor());
		}
		// Always reset to false, so after commit computeChangeSetDependencies will pick the change
		// set up and compute its dependents.
		workingCopy.setDependenciesComputed(false);
		workingCopy.setState(state);
		return (IChangeSetHandle) getRepositoryItemService().saveItemInTxn(workingCopy);
	}

    // Type values 2 (open change set) and 3 (immutable change set)
    private final boolean isChangeSet(Configuration configuration) {
    	// Compares the enum's integer value, so type 2 and type 3 configurations are both treated
    	// as change sets.
    	int type = configuration.getType().getValue();
    	if (type != 2 && type != 3) {
    		return false;
    	}
        return true;
    }

    /**
     * True only for type 2. handleNewVersions and handleRemovedConcepts pass this to
     * handlePreviousVersion to decide how a replaced version is chained.
     */
    private final boolean isOpenChangeSet(Configuration configuration) {
    	if (configuration.getType().getValue() == 2) {
    		return true;
    	}
    	return false;
    }

    /**
     * Type 3 is what completeChangeSet sets; internalUpdateThatReturnsBackgroundJobData refuses
     * such a configuration unless the update comes from a delivery.
     */
    private final boolean isImmutableChangeSet(Configuration configuration) {
    	if (configuration.getType().getValue() == 3){
    		return true;
    	}
    	return false;
    }

    // Type values 1 (immutable stream) and 3 (immutable change set)
    private final boolean isImmutable(Configuration configuration) {
    	// Used to refuse updates, new-mapping queries and dependency edits on configurations of
    	// type 1 or 3.
    	int type = configuration.getType().getValue();
    	if (type != 1 && type != 3) {
    		return false;
    	}
        return true;
    }

    /**
     * Archives a stream or baseline in its own transaction and marks every version in it
     * unreferenced. If the configuration is already archived nothing happens and no exception is
     * thrown; if it still has an unarchived child it throws.
     */
    private void internalArchiveConfiguration(final String configurationId) throws TeamRepositoryException {
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			@Override
			public Void run() throws TeamRepositoryException {
				// Looked up inside the transaction, so the checks below see the configuration as
				// it is when the transaction runs.
				Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
				if (configuration == null)
					throw new ItemNotFoundException("Configuration not found in repository: " + configurationId);
		    	if (isChangeSet(configuration))
		    		throw new TeamRepositoryException("Cannot archive a changeset configuration: " + configurationId);
		        // For example, a stream with one unarchived child baseline is not archiveable and,
		        // being unarchived itself, leads to the "Child is unarchived" exception.
		        if (isConfigurationArchiveable(configuration)) { 
		            configuration = (Configuration)configuration.getWorkingCopy();
		            ((Configuration)configuration).setArchived(true);
		            // The saved configuration is passed on, so setUnReferencedFlag queries
		            // versions and the cache manager sees the archived state.
		            configuration = (Configuration) getRepositoryItemService().saveItem(configuration);
		            
		            // Mark all versions of the archived configuration as unreferenced
                    setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false, null, null);
                    cacheManager.handleReplaceConfiguration(configuration);               
		        } else if (!configuration.isArchived()) {
		        	throw new TeamRepositoryException("Child is unarchived");
		        }
				return null;
			}
		});
    }

	/**
	 * Rules: an already archived configuration is never archiveable; a stream or baseline is
	 * archiveable only with no unarchived child; a change set only when its dependents list is
	 * empty.
	 */
	private boolean isConfigurationArchiveable(Configuration config) throws TeamRepositoryException {
    	// Don't attempt to archive if it is already archived
    	if (config.isArchived()) {
    		return false;
    	}
    	if (!isChangeSet(config)) {
    		// No unarchived streams
	        return !checkForUnarchivedChildren(config);
    	} else {
    		if (config.getDependents().size() > 0) {
    			return false;
    		} else {
    			return true;
    		}
    	}
    }

    /**
     * Configure the unreferenced flag on concepts for the given configuration and optionally remove the changeset reference.
     * 
     * @param configId The configuration for which all modified concepts should be configured.
     * @param scope Determine the set of versions which will be set as specified (current or non-current versions)
     * @param isReferenceable True if the unreferenced flag should be set to false.
     * @param versionsToBeSet The collection of version to be set as specified.
     * @param conceptsToDeleteFromChangeSet Concepts whose edits should be deleted from the change set.
     * @throws TeamRepositoryException
     */
    private void setUnReferencedFlag(Configuration configId, UnReferencedActionScope scope, boolean isReferenceable, Collection<String> versionsToBeSet, Collection<String> conceptsToDeleteFromChangeSet) throws TeamRepositoryException {
    	IItemQueryResult queryResult = null;
        if (scope == UnReferencedActionScope.allVersions || scope == UnReferencedActionScope.specifiedVersions){
            queryResult = getServerQueryService().queryItems(getItemQueryAllVersionsByConfiguration(), new Object[]{configId});
        }
        else if (scope == UnReferencedActionScope.nonCurrentVersions){
            queryResult = getServerQueryService().queryItems(getItemQueryNonCurrentVersionsByConfiguration(), new Object[]{configId});
        }
        else if (scope == UnReferencedActionScope.currentVersions){
            queryResult = getServerQueryService().queryItems(getItemQueryCurrentVersionsByConfiguration(), new Object[]{configId});
        }
        
        // A null scope matches no branch, leaves queryResult null and returns without changing
        // anything.
        if (queryResult == null) {
            return;
        }
        
        // An empty versionsToBeSet collection counts as no filter, so every version from the query
        // is considered.
        boolean checkVersionsCollection = versionsToBeSet != null && !versionsToBeSet.isEmpty();
        boolean hasDeleteConcepts = conceptsToDeleteFromChangeSet != null && !conceptsToDeleteFromChangeSet.isEmpty();
        try {
            while (queryResult.hasNext()) {                
                IItemHandle [] versionHandles = queryResult.nextHandles(2048);
                IItem [] dbVersions = getRepositoryItemService().fetchItems(versionHandles, IRepositoryItemService.COMPLETE);
                for (IItem item: dbVersions) {
	               Version version = (Version) item;
	               // The filter compares the version URI string, not the item id or the concept.
	               if (checkVersionsCollection && !versionsToBeSet.contains(version.getVersion())) {
	                   continue;
	               }
	               // True when the stored flag differs from what is wanted. Example:
	               // isReferenceable false on a referenced version (unreferenced false) gives
	               // false XOR true = true, so it is set to unreferenced; the same call on an
	               // already unreferenced version gives false XOR false = false and it is skipped.
	               boolean changeReferenceFlag = (isReferenceable ^ !version.isUnreferenced());
	               // Only concepts in the given collection lose their change set link; the
	               // unreferenced flag is decided independently.
	               boolean delete = hasDeleteConcepts && conceptsToDeleteFromChangeSet.contains(version.getConcept());
	               // Save the working copy if needed
	               if (changeReferenceFlag || delete) {
						version = (Version) version.getWorkingCopy();
	                   if (delete) {
							version.setChangeSet(null);
	                   }
	                   if (changeReferenceFlag) {
	                	   version.setUnreferenced(!isReferenceable);
	                   }
	                   getRepositoryItemService().saveItemInTxn(version);
	               }
                }
            }
        }
        finally {
            // Closed in finally so the cursor is released even if a fetch or save throws midway.
            queryResult.close();
        }        
    }

    /**
     * Children of a configuration with a given archived value. Arguments are passed in the order
     * parent handle, then boolean. Only one column is selected because callers only test whether
     * any row exists.
     */
    private IDataQuery getDataQueryConfigurationChildren(){
        BaseConfigurationQueryModel.ConfigurationQueryModel config = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(config);
        query.filter(config.parent()._eq(query.newItemHandleArg())._and(config.archived()._eq(query.newBooleanArg())));
        query.select(config.archived());
        return query;
    }

    /**
     * Every version whose configuration is the handle argument, with no current filter; used for
     * the allVersions and specifiedVersions scopes.
     */
    private IItemQuery getItemQueryAllVersionsByConfiguration(){
        BaseVersionQueryModel.VersionQueryModel version = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(version);
        query.filter(version.configuration()._eq(query.newItemHandleArg()));
        return query;
    }

    /**
     * Only versions flagged current in the configuration; used when a restore marks them
     * referenced again.
     */
    private IItemQuery getItemQueryCurrentVersionsByConfiguration(){
        BaseVersionQueryModel.VersionQueryModel version = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(version);
        query.filter(version.configuration()._eq(query.newItemHandleArg()).
        		_and(version.current()._isTrue()));
        return query;
    }

    /**
     * Only versions not flagged current in the configuration.
     */
    private IItemQuery getItemQueryNonCurrentVersionsByConfiguration(){
        BaseVersionQueryModel.VersionQueryModel version = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(version);
        query.filter(version.configuration()._eq(query.newItemHandleArg()).
        		_and(version.current()._isFalse()));
        return query;
    }

    /**
     * Returns true if the there are any unarchived children below the given configuration
     * 
     * @param configuration
     * @return true if at least one unarchived child exists
     * @throws TeamRepositoryException 
     */
    private boolean checkForUnarchivedChildren(Configuration configuration)
    		throws TeamRepositoryException {
        IDataQueryResult queryResult = getServerQueryService().queryData(getDataQueryConfigurationChildren(), new Object[]{configuration.getItemHandle(), false});
        try {
            if (!queryResult.hasNext()) {
                return false;
            }
        }
        finally {
            queryResult.close();
        }
        // Reached only when hasNext returned true; the finally block has closed the result before
        // this return.
        return true;
    }

    /**
	 * {@inheritDoc}
	 */    
    @Override
    public void archiveConfiguration(String configurationId) throws TeamRepositoryException {
        long start = startCounter();
        if (configurationId == null)
            throw new TeamRepositoryException("ConfigurationId cannot be null");

        internalArchiveConfiguration(configurationId);
        updateCounter(PUBLIC_CLASS_NAME + "archiveConfiguration", start);
    }
 //$NON-NLS-1$ //$NON-NLS-2$

	@Override
	public boolean canUpdateConfiguration(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			return false;
		}

		// Can't update an archived configuration
		if (configuration.isArchived()) {
			return false;
		}

		// Immutable configurations can't be modified
		if (isImmutable(configuration)) {
			return false;
		}

		updateCounter(PUBLIC_CLASS_NAME + "canUpdateConfiguration", start); //$NON-NLS-1$
		return true;
	}

	/**
	 * Lists the version history of a concept as seen from a configuration, newest first. It starts
	 * at the concept's current version there and follows previousVersion links until one is null,
	 * fetching each version and its creator. For a chain v3 to v2 to v1 the list is v3, v2, v1; a
	 * concept with no current version gives an empty list.
	 */
	@Override
	public List<IVersionHistoryEntry> getVersionHistoryInConfiguration(String configurationId, final String conceptUri)
			throws TeamRepositoryException {
		long start = startCounter();
		List<IVersionHistoryEntry> versionHistory = new ArrayList<IVersionHistoryEntry>();
		VersionInfoInternal internalVersion = this.cacheManager.getCurrentVersionForConcept(configurationId, conceptUri);
		if (internalVersion != null && internalVersion.itemId != null) {

			Version previousVersion = null;
			// The loop variable is the handle of the version to fetch next; the update step reads
			// the predecessor from the version fetched in the body, so the walk can cross into
			// versions owned by other configurations.
			for (VersionHandle version = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, internalVersion.itemId, null); version != null; version = previousVersion
					.getPreviousVersion()) {
				previousVersion = (Version) getRepositoryItemService().fetchItem(version, IRepositoryItemService.COMPLETE);

				String userId = null;
				IContributorHandle handle = previousVersion.getCreator();
				// A version without a creator gets a null user id in its entry; otherwise one
				// extra fetch per entry resolves the contributor.
				if (handle != null) {
					Contributor contributor = (Contributor) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
					userId = contributor.getUserId();
				}

				IVersionHistoryEntry versionEntry = new VersionHistoryEntry(previousVersion.getVersion(), userId, previousVersion.getCreationTime());
				versionHistory.add(versionEntry);
			}
		}

		updateCounter(PUBLIC_CLASS_NAME + "getVersionHistoryInConfiguration", start); //$NON-NLS-1$
		return versionHistory;
	}

	/**
	 * Checks whether the version resolved for the concept, including inherited versions, equals
	 * versionUri by string comparison. Null arguments throw IllegalArgumentException, not
	 * TeamRepositoryException.
	 */
	@Override
	public boolean isVersionInConfiguration(String configurationId, final String conceptUri, final String versionUri)
			throws TeamRepositoryException {
		long start = startCounter();

		boolean result = false;
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		if (versionUri == null) {
			throw new IllegalArgumentException("versionUri must not be null"); //$NON-NLS-1$
		}
		if (conceptUri == null) {
			throw new IllegalArgumentException("conceptUri must not be null"); //$NON-NLS-1$
		}
		// retrieve the current version for the concept
		ArrayList<String> conceptList = new ArrayList<String>(1);
		conceptList.add(conceptUri);

		// use our helper method to make the query and map the results
		Map<String, VersionInfoInternal> versions = this.cacheManager.getInternalCurrentVersionsForConcepts(configurationId,
				conceptList, true, true, false);
		// Absent when the concept has no resolved version, which makes the result false.
		VersionInfoInternal versionStorage = (VersionInfoInternal) versions.get(conceptUri);
		result = versionStorage != null && versionStorage.version.equals(versionUri);

		updateCounter(PUBLIC_CLASS_NAME + "isVersionInConfiguration", start); //$NON-NLS-1$
		return result;
	}

	/**
	 * Like isVersionInConfiguration but looks only at versions set explicitly in this
	 * configuration, through its concept cache, so an inherited version gives false. An unknown
	 * configuration throws instead of answering false.
	 */
	@Override
	public boolean isVersionExplicitInConfiguration(String configurationId, final String conceptUri, final String versionUri)
			throws TeamRepositoryException {
		long start = startCounter();
		// 1. validate arguments
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		if (versionUri == null) {
			throw new IllegalArgumentException("versionUri must not be null"); //$NON-NLS-1$
		}
		if (conceptUri == null) {
			throw new IllegalArgumentException("conceptUri must not be null"); //$NON-NLS-1$
		}

		// 2. get the configuration and its concept cache from the cache manager
		Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			throw new TeamRepositoryException("Configuration not found in repository: " + configurationId); //$NON-NLS-1$
		}
		// 3. Look for our explicit concept in that cache and compare the version
		// 4. Return result
		boolean status;
		ConceptToVersionInfoCache result = this.cacheManager.getConceptToVersionCache(configuration);
		// A configuration without a concept cache is treated as having no explicit concepts.
		VersionInfoInternal versionStorage = result != null ? result.get(conceptUri) : null;
		status = versionStorage != null && versionStorage.version.equals(versionUri);

		updateCounter(PUBLIC_CLASS_NAME + "isVersionExplicitInConfiguration", start); //$NON-NLS-1$
		return status;
	}

	/**
	 * True when any version resolves for the concept in the configuration, inherited ones
	 * included.
	 */
	@Override
	public boolean isConceptInConfiguration(String configurationId, final String conceptUri) throws TeamRepositoryException {
		long start = startCounter();
		// check arguments
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		if (conceptUri == null) {
			throw new IllegalArgumentException("conceptUri must not be null"); //$NON-NLS-1$
		}

		// retrieve the current version for the concept
		ArrayList<String> conceptList = new ArrayList<String>(1);
		conceptList.add(conceptUri);

		Map<String, VersionInfoInternal> result = this.cacheManager
				.getInternalCurrentVersionsForConcepts(configurationId, conceptList, true, true, false);
		VersionInfoInternal versionStorage = result.get(conceptUri);

		updateCounter(PUBLIC_CLASS_NAME + "isConceptInConfiguration", start); //$NON-NLS-1$
		// The concept is in the configuration if a version was found for it.
		if (versionStorage != null) {
			return true;
		}
		return false;
	}

	/**
	 * Single-concept form of getVersionsInConfiguration; returns the version URI or null. Both
	 * this method and getVersionsInConfiguration record their own timing.
	 */
	@Override
	public String getVersionInConfiguration(String configurationId, final String conceptUri) throws TeamRepositoryException {

		long start = startCounter();

		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		if (conceptUri == null) {
			throw new IllegalArgumentException("conceptUri must not be null"); //$NON-NLS-1$
		}

		// retrieve the current version for the concept
		ArrayList<String> conceptList = new ArrayList<String>(1);
		conceptList.add(conceptUri);

		Map<String, IVersionInfo> result = getVersionsInConfiguration(configurationId, conceptList);
		String versionURL = null;
		IVersionInfo versionStorage = result.get(conceptUri);
		if (versionStorage != null) {
			versionURL = versionStorage.getVersion();
		}

		updateCounter(PUBLIC_CLASS_NAME + "getVersionInConfiguration", start); //$NON-NLS-1$
		return versionURL;
	}

	/**
	 * Resolves the current external version info for each listed concept through the cache
	 * manager. A null configuration id or a null or empty concept list throws before any lookup.
	 */
	@Override
	public Map<String, IVersionInfo> getVersionsInConfiguration(String configurationId, final Collection<String> conceptUris)
			throws TeamRepositoryException {

		long start = startCounter();

		if (configurationId == null) {
			throw new TeamRepositoryException("Configuration must not be null");
		}
		if (conceptUris == null || conceptUris.size() <= 0) {
			throw new TeamRepositoryException("Concept list must not be null or empty");
		}

		Map<String, IVersionInfo> internalResult = this.cacheManager.getExternalCurrentVersionsForConcepts(configurationId,
				conceptUris, true, true, false);

		updateCounter(PUBLIC_CLASS_NAME + "getVersionsInConfiguration", start); //$NON-NLS-1$

		return internalResult;
	}

	/**
	 * Collects the configuration's dependents through the cache manager into an insertion-ordered
	 * set, so each dependency appears once, then maps each one back to its id string with a second
	 * cache lookup.
	 */
	@Override
	public Collection<String> getDependencies(String configurationId) throws TeamRepositoryException {

		long start = startCounter();

		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			throw new ItemNotFoundException("Configuration not found in repository: " + configurationId); //$NON-NLS-1$
		}

		Set<Configuration> dependencies = new LinkedHashSet<Configuration>();
		this.cacheManager.getAllDependents(configuration, configuration.getType().getLiteral(), dependencies);
		List<String> dependencyIds = new ArrayList<String>(dependencies.size());
		for (ConfigurationHandle dependencyHandle : dependencies) {
			dependencyIds.add(this.cacheManager.getConfigurationFromCache(dependencyHandle).getId());
		}

		updateCounter(PUBLIC_CLASS_NAME + "getDependencies", start); //$NON-NLS-1$

		return dependencyIds;
	}

	/**
	 * Reads the archived flag from the cached configuration; an unknown id throws
	 * ItemNotFoundException.
	 */
	@Override
	public boolean isConfigurationArchived(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			throw new ItemNotFoundException("Configuration not found in repository: " + configurationId); //$NON-NLS-1$
		}

		boolean result = configuration.isArchived();
		updateCounter(PUBLIC_CLASS_NAME + "isConfigurationArchived", start); //$NON-NLS-1$

		return result;
	}

	/**
	 * Returns the enum literal string of the type, not its integer value.
	 */
	@Override
	public String getConfigurationType(String configurationId) throws TeamRepositoryException {

		long start = startCounter();

		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}

		Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			throw new TeamRepositoryException("Configuration not found in repository: " + configurationId); //$NON-NLS-1$
		}

		String result = configuration.getType().getLiteral();
		updateCounter(PUBLIC_CLASS_NAME + "getConfigurationType", start); //$NON-NLS-1$

		return result;
	}

	/**
	 * Lists concepts set explicitly in a stream or change set, read directly through
	 * ConceptToVersionInfoCache rather than the cache manager. Archived configurations and
	 * baselines are refused.
	 */
	@Override
	public Collection<String> getExplicitConceptsInConfiguration(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			throw new ItemNotFoundException("Configuration not found in repository: " + configurationId); //$NON-NLS-1$
		}
		if (configuration.isArchived() || configuration.isBaseline()) {
			throw new TeamRepositoryException("Invalid Configuration type: Configuration cannot be a baseline or archived"); //$NON-NLS-1$
		}
		Map<String, VersionInfoInternal> result = ConceptToVersionInfoCache.getActiveConceptsAndVersions(
				getServerQueryService(), configuration);

		updateCounter(PUBLIC_CLASS_NAME + "getExplicitConceptsInConfiguration", start); //$NON-NLS-1$
		// Only the keys are returned; the version info for each concept is dropped.
		ArrayList<String> concepts = new ArrayList<String>(1);
		for (Map.Entry<String, VersionInfoInternal> entry : result.entrySet()) {
			concepts.add(entry.getKey());
		}
		return concepts;
	}

	/**
	 * Returns the id of the full parent, or null when the configuration is unknown or has no
	 * parent; an unknown id does not throw.
	 */
	@Override
	public String getParent(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		String result = null;
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
		if (configuration != null) {
			Configuration parent = this.cacheManager.getConfigurationFromCache(configuration.getFullParent());
			result = parent != null ? parent.getId() : null;
		}

		updateCounter(PUBLIC_CLASS_NAME + "getParent", start); //$NON-NLS-1$
		return result;
	}

	/**
	 * Returns ids of the component's configurations filtered by kind. The type filter is built
	 * only when some kinds are excluded: streams and change sets, say, give component = c AND
	 * (type 0 OR type 2 OR type 3). All three flags true skip the type filter, and all false
	 * return an empty set at once.
	 */
	@Override
	public Collection<String> getAllConfigurationsForComponent(final String componentId, boolean searchStreams,
			boolean searchBaselines, boolean searchChangesets) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (componentId == null) {
				throw new TeamRepositoryException("ComponentId must not be null");
			}
			if (!searchStreams && !searchBaselines && !searchChangesets) {
				return Collections.<String> emptySet();
			}

			Component component = this.cacheManager.getComponentFromCache(componentId);

			// Insertion-ordered set, so ids come back in query order with duplicates dropped.
			Collection<String> configIds = new LinkedHashSet<String>(100);
			BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance(model);

			IPredicate filter = model.component()._eq(query.newItemHandleArg());

			// filter by component by default, apply type filter only if
			// necessary
			if (!(searchStreams && searchBaselines && searchChangesets)) {

				IPredicate tmp = null;

				if (searchStreams) {
					tmp = model.type()._eq(0);
				}
				if (searchBaselines) {
					IPredicate b = model.type()._eq(1);
					if (tmp == null) {
						tmp = b;
					} else {
						tmp = tmp._or(b);
					}
				}
				if (searchChangesets) {
					IPredicate cs = model.type()._eq(2)._or(
							model.type()._eq(3));
					if (tmp == null) {
						tmp = cs;
					} else {
						tmp = tmp._or(cs);
					}
				}
				// Combined with AND, so the component filter always applies and the type
				// alternatives only narrow it.
				filter = filter._and(tmp);
			}

			query.filter(filter);
			query.distinct();
			IItemQueryResult queryResult = getServerQueryService().queryItems(query, new Object[] { component });

			try {
				while (queryResult.hasNext()) {
					IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
					IItem[] allConfigurations = getRepositoryItemService().fetchItems(configurationHandles,
							IRepositoryItemService.COMPLETE);
					for (IItem configurationItem : allConfigurations) {
						Configuration configuration = (Configuration) configurationItem;
						// Null entries in the fetched array are skipped rather than failing the
						// whole call.
						if (configuration != null) {
							configIds.add(configuration.getId());
						}
					}
				}
			} finally {
				queryResult.close();
			}
			return configIds;

		} finally {
			updateCounter(PUBLIC_CLASS_NAME + "getAllConfigurationsForComponent", start); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the id of every configuration in the repository, unfiltered; the query cursor is
	 * read in batches of 2048 handles, but all ids are held in memory at once.
	 */
	@Override
	public Collection<String> getAllConfigurations() throws TeamRepositoryException {
		long start = startCounter();
		Collection<String> configIds = new LinkedHashSet<String>(1000);

		IItemQueryResult queryResult = getServerQueryService().queryItems(getItemQueryAllConfigurations(),
				new Object[] {});

		try {
			while (queryResult.hasNext()) {
				IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
				IItem[] allConfigurations = getRepositoryItemService().fetchItems(configurationHandles,
						IRepositoryItemService.COMPLETE);
				for (IItem configurationItem : allConfigurations) {
					Configuration configuration = (Configuration) configurationItem;
					if (configuration != null) {
						configIds.add(configuration.getId());
					}
				}
			}
		} finally {
			queryResult.close();
		}
		updateCounter(PUBLIC_CLASS_NAME + "getAllConfigurations", start); //$NON-NLS-1$
		return configIds;
	}

	/**
	 * A configuration query with no filter; the inner block only limits the model variable's
	 * scope.
	 */
	private IItemQuery getItemQueryAllConfigurations() {
		IItemQuery query;
		{
			BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
			query = IItemQuery.FACTORY.newInstance(model);
		}
		return query;
	}

	/**
	 * Returns concepts whose current version in this configuration was created at or after
	 * sinceTimestamp, given in milliseconds since the epoch. Immutable configurations are refused,
	 * and a concept deleted in that window maps to null.
	 */
	@Override
	public Map<String, IVersionInfo> getNewMappingsSince(String configurationId, long sinceTimestamp) throws TeamRepositoryException {
		long start = startCounter();
		if (configurationId == null) {
			throw new TeamRepositoryException("configurationId must not be null");
		}
		Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			throw new TeamRepositoryException("Configuration not found in repository: " + configurationId); //$NON-NLS-1$
		}
		if (isImmutable(configuration)) {
			throw new TeamRepositoryException(
					"This configuration is immutable and will not have new mappings: " + configurationId); //$NON-NLS-1$
		}
		Map<String, IVersionInfo> result = queryForRecentVersions(configuration, sinceTimestamp);
		updateCounter(PUBLIC_CLASS_NAME + "getNewMappingsSince", start); //$NON-NLS-1$
		return result;
	}

	/**
	 * Existence is answered from the cache lookup alone; no query is run here.
	 */
	@Override
	public boolean doesConfigurationExist(String configId) throws TeamRepositoryException {
		long start = startCounter();
		boolean result = false;
		result = this.cacheManager.getConfigurationFromCache(configId) == null ? false : true;
		updateCounter(PUBLIC_CLASS_NAME + "doesConfigurationExist", start); //$NON-NLS-1$
		return result;
	}

	/**
	 * Rules: a configuration that is not archived is not restorable; one whose parent is archived
	 * must wait for the parent to be restored; a root configuration with no parent can always be
	 * restored.
	 */
	private boolean isConfigurationUnArchiveable(Configuration config) throws TeamRepositoryException {

		// If its not archived, we don't care
		if (!config.isArchived()) {
			return false;
		}
		final Configuration parentConfig = this.cacheManager.getConfigurationFromCache(config.getFullParent());
		// parent config is archived, don't restore. The parent has to be
		// restored first.
		if (parentConfig != null && parentConfig.isArchived()) {
			return false;
		}
		return true;
	}

	/**
	 * Restores an archived, non-changeset configuration whose parent is not
	 * archived, marking its current versions as referenced again.
	 * 
	 * @throws TeamRepositoryException
	 */
	private void internalRestoreConfiguration(final String configurationId) throws TeamRepositoryException {
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

			@Override
			public Void run() throws TeamRepositoryException {
				Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
				if (configuration == null) {
					throw new ItemNotFoundException("Configuration not found in repository: " + configurationId); //$NON-NLS-1$
				}
				if (isChangeSet(configuration)) {
					throw new TeamRepositoryException("Cannot restore a changeset configuration: " + configurationId); //$NON-NLS-1$
				}
				// For example, a baseline under an archived stream fails this check and, being
				// archived itself, falls through to the "Ancestor is archived" exception.
				if (isConfigurationUnArchiveable(configuration)) {
					Configuration configWorkingCopy = (Configuration) configuration.getWorkingCopy();
					configWorkingCopy.setArchived(false);
					configuration = getRepositoryItemService().saveItem(configWorkingCopy);
					setUnReferencedFlag(configuration, UnReferencedActionScope.currentVersions, true, null, null);
					cacheManager.handleReplaceConfiguration(configuration);
				} else if (configuration.isArchived()) {
					// we tried to restore a configuration with an archived
					// parent, throw an error
					throw new TeamRepositoryException("Ancestor is archived"); //$NON-NLS-1$
				}
				return null;
			}
		});
	}

	/**
	 * Public entry point; timing is recorded only when the restore finishes without an exception.
	 */
	@Override
	public void restoreConfiguration(String configurationId) throws TeamRepositoryException {

		long start = startCounter();

		if (configurationId == null) {
			throw new TeamRepositoryException("ConfigurationId cannot be null"); //$NON-NLS-1$
		}
		internalRestoreConfiguration(configurationId);

		updateCounter(PUBLIC_CLASS_NAME + "restoreConfiguration", start); //$NON-NLS-1$
	}

	/**
	 * Historical update with no preset change set time or creator.
	 */
	@Override
	public void updateConfigurationHistorical(String configurationId, String updateTitle,
			Map<String, MigrationVersionInfo> versionAdditions, ConceptFilters conceptFilter) throws TeamRepositoryException {
		updateConfigurationHistorical2(configurationId, updateTitle, versionAdditions, conceptFilter, null, null);
	}

	/**
	 * Migration-only update that only adds versions. Entries are MigrationVersionInfo, which
	 * handleNewVersions detects so it keeps their creation time, creator, deleted and unreferenced
	 * flags. An optional change set time and creator go onto the implicit change set.
	 */
	public void updateConfigurationHistorical2(String configurationId, String updateTitle,
			Map<String , MigrationVersionInfo > versionAdditions,
			ConceptFilters conceptFilter,
			Timestamp changeSetCreationTime, IContributorHandle changesetCreator) throws TeamRepositoryException {

		long start = startCounter();

		try {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Update historical configuration data: " + configurationId
						+ " updateTitle: " + updateTitle
						+ " versionAdditions:" + versionAdditions.size());

			if (!FoundationVVCConfigurationManager.isMigrationInProgress()) {
				throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
			}

			if (configurationId == null)
				throw new TeamRepositoryException("configurationId must not be null");

			if (versionAdditions == null) {
				throw new TeamRepositoryException("either addedVersions or removedVersions must not be null");
			}

			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);

			if (configuration == null)
				throw new ItemNotFoundException("Configuration not found: "+configurationId);

			// Copied into a new map because a Map of MigrationVersionInfo values cannot be passed
			// where a Map of IVersionInfo is expected; the values themselves are unchanged.
			Map<String, IVersionInfo> versions = new HashMap<String, IVersionInfo>();
			versions.putAll(versionAdditions);

			// removedConcepts is null, so only additions are processed.
			internalUpdateConfiguration(configurationId, versions, null , conceptFilter, updateTitle,
					changeSetCreationTime, changesetCreator);

		} finally {
			updateCounter(PUBLIC_CLASS_NAME+"updateConfigurationHistorical", start);
		}
	}

	/**
	 * Adds versions and removes concepts in one transaction through internalUpdateConfiguration.
	 * At least one of the two must be non-null, and the configuration is checked here and again
	 * inside the transaction.
	 */
	public void updateConfiguration(String configurationId, String updateTitle,
			Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts,
			ConceptFilters conceptFilter) throws TeamRepositoryException {

		long start = startCounter();

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Update Configuration: " + configurationId
					+ " updateTitle: " + updateTitle);

		if (configurationId == null)
			throw new TeamRepositoryException("configurationId must not be null");

		if (addedVersions == null && removedConcepts == null) {
			throw new TeamRepositoryException("either addedVersions or removedVersions must not be null");
		}

		Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);

		if (configuration == null)
			throw new ItemNotFoundException("Configuration not found: "+configurationId);

		internalUpdateConfiguration(configurationId, addedVersions, removedConcepts, conceptFilter, updateTitle);

		updateCounter(PUBLIC_CLASS_NAME+"updateConfiguration", start);
	}

	/**
	 * A stream name is unique when no configuration of type 0 in the component has that exact
	 * name. A missing component throws ItemNotFoundException rather than answering.
	 */
	public boolean isStreamNameUnique(String streamName, String parentComponentId) throws TeamRepositoryException {

		long start = startCounter();

		if (streamName == null)
			throw new TeamRepositoryException("streamName is null");
		
		if (parentComponentId == null)
			throw new TeamRepositoryException("parentComponentId is null");
		
		boolean result = false;

		Component component = cacheManager.getComponentFromCache(parentComponentId);
		if (component == null)
			throw new ItemNotFoundException("Component does not exist:"+parentComponentId);

		// 0 is the stream configuration type value
		result = isConfigurationUnique(streamName, 0, component);

		updateCounter(PUBLIC_CLASS_NAME+"isStreamNameUnique", start);

		return result;
	}

	/**
	 * Component names are compared across all components; any exact match makes the name not
	 * unique.
	 */
	public boolean isComponentNameUnique(String componentName) throws TeamRepositoryException {

		long start = startCounter();

		if (componentName == null)
			throw new TeamRepositoryException("componentName is null");
		
		boolean found = isComponentUnique(componentName);
		
		updateCounter(PUBLIC_CLASS_NAME+"isComponentNameUnique", start);
		
		return found;
	}

	/**
	 * Same rule as isStreamNameUnique but for type 1, so a stream and a baseline in one component
	 * may share a name.
	 */
	public boolean isBaselineNameUnique(String baselineName, String parentComponentId) throws TeamRepositoryException {

		long start = startCounter();

		if (baselineName == null)
			throw new TeamRepositoryException("streamName is null");
		
		if (parentComponentId == null)
			throw new TeamRepositoryException("parentComponentId is null");
		
		boolean result = false;

		Component component = cacheManager.getComponentFromCache(parentComponentId);
		if (component == null)
			throw new ItemNotFoundException("Component does not exist:"+parentComponentId);

		// 1 is the baseline configuration type value
		result = isConfigurationUnique(baselineName, 1, component);

		updateCounter(PUBLIC_CLASS_NAME+"isBaselineNameUnique", start);

		return result;
	}

	/**
	 * Arguments are passed in the order the query declares its placeholders: name, type value,
	 * component. The result limit of 1 is enough because only whether a row exists matters.
	 */
	private boolean isConfigurationUnique(final String name, final int configType, final Component component) throws TeamRepositoryException {
		IDataQuery query = getDataQueryConfigurationByTitleAndComponentAndType();

		Object[] queryParams = new Object[] { name, configType, component};
		query.setResultLimit(1);

		IDataQueryResult queryResult = (IDataQueryResult) getServerQueryService()
			.queryData(query, queryParams);

		boolean result = false;

		try {
			result = (!queryResult.hasNext());
		} finally {
			queryResult.close();
		}

		return result;
	}

	/**
	 * One-row existence check on the component name, with no project area filter.
	 */
	private boolean isComponentUnique(final String name) throws TeamRepositoryException {
		IDataQuery query = getDataQueryComponentByTitle();

		Object[] queryParams = new Object[] { name};
		query.setResultLimit(1);

		IDataQueryResult queryResult = (IDataQueryResult) getServerQueryService()
			.queryData(query, queryParams);

		boolean result = false;

		try {
			result = (!queryResult.hasNext());
		} finally {
			queryResult.close();
		}

		return result;
	}

	/**
	 * Declares placeholders in the order string, enum, item handle; isConfigurationUnique must
	 * pass its arguments in that order.
	 */
	private IDataQuery getDataQueryConfigurationByTitleAndComponentAndType() {

		BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);

		IPredicate filter = model.name()._eq(query.newStringArg())._and(
				model.type()._eq(query.newEnumArg()))._and(
						model.component()._eq(query.newItemHandleArg()));

		query.filter(filter);
		query
		.select(new ISelectionElement[] { model
				.id() });
		return query;
	}

	/**
	 * Filters on the name alone and selects the id, for a one-row existence check.
	 */
	private IDataQuery getDataQueryComponentByTitle() {

		BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);

		IPredicate filter = model.name()._eq(query.newStringArg());

		query.filter(filter);
		query
		.select(new ISelectionElement[] { model
				.id() });
		return query;
	}

	/**
	 * Validates and fills in a new Configuration, saves it and updates the cache. The type string
	 * must resolve to a type other than 3. A null parent is allowed only for a stream with a
	 * component id. Parent kinds are fixed: streams under baselines, baselines and change sets
	 * under streams. A stream created under a parent also gets a delivered session recorded.
	 */
	private void internalCreateConfiguration(Configuration newConfiguration, String parentConfigurationId,
			String componentId, String configurationTypeString, String title, String description)
	throws TeamRepositoryException {

		if (configurationTypeString == null)
			throw new TeamRepositoryException("configurationTypeString may not be null");

		// Type values: 0 stream, 1 baseline, 2 change set; 3 may not be created here
		ConfigurationType configurationType = ConfigurationType.get(configurationTypeString);
		if (configurationType == null) {
			throw new TeamRepositoryException("Illegal value for configurationTypeString:  "+configurationTypeString);
		}
		else if (configurationType.getValue() == 3)
		{
			throw new TeamRepositoryException("May not create a configuration of type "+configurationType.getLiteral());
		}

		if (parentConfigurationId == null && componentId == null)
			throw new TeamRepositoryException("parentConfigurationId may be null only if component id is not null.");
		
		if (parentConfigurationId == null && configurationType.getValue() != 0) {
			throw new TeamRepositoryException("parentConfigurationId may be null only if configurationType is CONFIG_TYPE_WORKSPACE");
		}

		// Guards against saving two configurations with the same id string, since callers look
		// configurations up by id.
		if ( cacheManager.getConfigurationFromCache(newConfiguration.getId()) != null )
			throw new TeamRepositoryException("configurationId already exists: "+newConfiguration.getId());

		// Drawn up front but used only if the configuration has no preset creation time.
		Timestamp creationTimestamp = getNextTimestamp();

		Configuration parent = null;

		if (parentConfigurationId != null) {
			parent = cacheManager.getConfigurationFromCache(parentConfigurationId);
			if (configurationType.getValue() == 0 && !parent.isBaseline()) {
				throw new TeamRepositoryException("Streams can only inherit from baselines");
			}
			if (configurationType.getValue() == 1 && !parent.isStream()) {
				throw new TeamRepositoryException("Baselines can only inherit from streams");
			}
			if (configurationType.getValue() == 2 && !parent.isStream()) {
				throw new TeamRepositoryException("Change sets can only inherit from streams");
			}
			// An archived parent is accepted only when the new configuration is already flagged
			// archived, as the historical create methods allow.
			if (parent.isArchived() && !newConfiguration.isArchived()) {
				throw new TeamRepositoryException("Cannot create a new configuration with an archived parent");
			}
		}

		if (parent != null) { 
			newConfiguration.setParent(parent);
			// Children always share their parent's component; the componentId argument is used
			// only for root streams.
			newConfiguration.setComponent(parent.getComponent());
			if (configurationType.getValue() == 1) {
				List<Configuration> parentDependents = parent.getDependents();
				// A baseline copies its parent stream's dependents. If the stream has none, it
				// takes those of the stream's own parent instead: a baseline under stream S, whose
				// parent baseline P has dependents [D1], gets [D1].
				if (parentDependents != null && !parentDependents.isEmpty()) {
					newConfiguration.getDependents().addAll(parentDependents);
				} else {
					// parent is reassigned here, so the later stream check only sees the new
					// configuration's type; it does not affect setParent, which already ran.
					parent = cacheManager.getConfigurationFromCache(parent.getFullParent());
					if (parent != null) {
						parentDependents = parent.getDependents();
						if (parentDependents != null && !parentDependents.isEmpty()) {
							newConfiguration.getDependents().addAll(parentDependents);
						}
					}
				}
			}
		} else {
			ComponentHandle componentHandle = cacheManager.getComponentFromCache(componentId);
			if (componentHandle == null) {
				throw new TeamRepositoryException("The component "+componentId+" does not exist");

			}
			newConfiguration.setComponent(componentHandle);
		}

		newConfiguration.setContextId(IContext.PUBLIC);

		if (newConfiguration.getCreationTime() == null) {
			newConfiguration.setCreationTime(creationTimestamp);
		}
		if (newConfiguration.getCreator() == null) {
			newConfiguration.setCreator(getAuthenticatedContributor());
		}
		newConfiguration.setType(configurationType);

		if (title != null) {
			newConfiguration.setName(title);
		}
		if (description != null) {
			newConfiguration.setDescription(description);
		}
		// Baselines are frozen at creation; the immutable flag is set once here.
		if (configurationType.getValue() == 1) {
			newConfiguration.setImmutable(true);
		}
		Configuration updatedConfig = (Configuration) getRepositoryItemService().saveItem(newConfiguration);

		cacheManager.handleReplaceConfiguration(updatedConfig);
		// Only a stream with a parent, which must be a baseline, gets a deliver session; root
		// streams have nothing to deliver from.
		if (updatedConfig.isStream() && parent != null) {
			initiateDeliveredChangeUpdates(updatedConfig, parent);
		}
	}

	/**
	 * Records that a new stream received its baseline's contents: saves a DeliverSession from the
	 * baseline to the stream in delivered state, with the stream's creation time and name, then
	 * queues the delivered-change task keyed by the session's UUID string. The asserts check these
	 * preconditions only when assertions are enabled.
	 */
	private void initiateDeliveredChangeUpdates(Configuration newStream, Configuration parentBaseline)
			throws TeamRepositoryException {
		assert newStream != null;
		assert newStream.isStream();
		assert parentBaseline != null;
		assert parentBaseline.isBaseline();
		assert newStream.getParent().getItemId().equals(parentBaseline.getItemId());

		DeliverSession session = (DeliverSession)IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getDeliverSession().getName(), "com.ibm.team.vvc").createItem();

		session.setCreationTime(newStream.getCreationTime());
		session.setContextId(IContext.PUBLIC);
		session.setType(DeliverOperationType.DELIVER_LITERAL);
		session.setSource(parentBaseline);
		session.setTarget(newStream);
		session.setTitle(newStream.getName());

		session.setState(DeliverSessionState.DELIVERED_LITERAL);

		getRepositoryItemService().saveItem(session);

		DeliveredChangeUpdatesTaskInput taskInput = new DeliveredChangeUpdatesTaskInput(session.getItemId().getUuidValue());
		getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc", "DeliveredChangeUpdatesAsyncTask", new EObject[] { taskInput });
	}

	/**
	 * Returns the cached configuration's name; an unknown id throws ItemNotFoundException instead
	 * of returning null.
	 */
	public String getConfigurationTitle(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		String title = null;

		if (configurationId == null)
			throw new TeamRepositoryException("Illegal value for configurationId: null");

		Configuration config = cacheManager.getConfigurationFromCache(configurationId);

		if (config != null) {
			title = config.getName();
		} else {
			throw new ItemNotFoundException("configurationId does not exist: "+configurationId);
		}

		updateCounter(PUBLIC_CLASS_NAME+"getConfigurationTitle", start);

		return title;
	}

	/**
	 * Resolves a configuration id to its component's id string. A missing configuration throws
	 * ItemNotFoundException and a missing component throws TeamRepositoryException, so callers
	 * never see both missing at once.
	 */
	public String getComponent(String configurationId) throws TeamRepositoryException {
		long start = startCounter();

		String componentId = null;

		if (configurationId == null)
			throw new TeamRepositoryException("Illegal value for configurationId: null");

		Configuration config = cacheManager.getConfigurationFromCache(configurationId);

		if (config != null) {
			Component component = cacheManager.getComponentFromCache(config.getComponent());
			if (component != null) {
				componentId = component.getId();
			} else {
				throw new TeamRepositoryException("No component associated with the configuration: "+configurationId);
			}
		} else {
			throw new ItemNotFoundException("configurationId does not exist: "+configurationId);
		}
		updateCounter(PUBLIC_CLASS_NAME+"getComponent", start);
		return componentId;
	}

	/**
	 * Looks a component up by id with a query instead of the cache; zero matches give null and
	 * more than one throws. Timing is recorded under the internal prefix, before the final fetch.
	 */
	public Component getInternalComponent(String componentId) throws TeamRepositoryException {
		long start = startCounter();
		if (componentId == null) {
			throw new IllegalArgumentException("componentId must not be null");
		}

		IComponentHandle result = null;

		BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model.id()._eq(query.newStringArg()));

		IItemQueryResult queryResult =getServerQueryService().queryItems(query, new String[] { componentId} );
		try {
			if (queryResult.hasNext()) {
				result = (IComponentHandle) queryResult.nextHandle();
			}
			if (queryResult.hasNext()) {
				throw new TeamRepositoryException("Too many components found for "+componentId);
			}
		}
		finally
		{
			queryResult.close();
		}

		updateCounter(PRIVATE_CLASS_NAME+"getInternalComponent", start);

		// The handle is fetched in full only after the query has been closed.
		return (result != null) ? (Component) getRepositoryItemService().fetchItem(result, IRepositoryItemService.COMPLETE) : null;
	}

	/**
	 * Returns the project area id stored on the component, which is null for a component created
	 * without one. An unknown component throws.
	 */
	public UUID getAssociatedContext(String componentId) throws TeamRepositoryException {
		long start = startCounter();

		UUID associatedContext = null;

		if (componentId == null)
			throw new TeamRepositoryException("Illegal value for componentId: null ");

		Component component = cacheManager.getComponentFromCache(componentId);

		if (component != null) {
			associatedContext = component.getProjectAreaId();
		} else {
			throw new TeamRepositoryException("No component associated with the componentId: "+componentId);
		}
		updateCounter(PUBLIC_CLASS_NAME+"getAssociatedContext", start);

		return associatedContext;
	}

	/**
	 * With a project area id, returns that area's components from the cache. With null, returns
	 * only components that have no project area at all, not every component.
	 */
	public Collection<String> getAllComponents ( UUID associatedContext ) throws TeamRepositoryException {

		long start = startCounter();

		Collection<String> components = null;

		if ( associatedContext != null ){
			components = cacheManager.getComponentsFromCache(associatedContext);
		} else {
			components = getAllComponentsWithoutContext();
		}

		updateCounter(PUBLIC_CLASS_NAME+"getAllComponents", start);

		return components;
	}

	private Collection<String> getAllComponentsWithoutContext ( ) throws TeamRepositoryException {

		BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;

		IDataQuery query = IDataQuery.FACTORY.newInstance(model);

		query.filter(model.projectAreaId()._isNull());

		query.select(model.id());

		Collection<String> components = new ArrayList<String>();

		IDataQueryResult queryResult = (IDataQueryResult) getServerQueryService()
		.queryData(query, new Object[0]);
		try {
			while (queryResult.hasNext()) {
				IDataRow row = queryResult.nextDataRow();
				String componentId = row.getString(0);
				components.add(componentId);
			}
		} finally {
			queryResult.close();
		}
		// Returns null rather than an empty collection when no such component exists, so callers
		// of getAllComponents must check for null.
		return components.size() == 0 ? null : components;
	}

	/**
	 * Stores a single participant; a null participant throws and leaves the earlier one in place.
	 */
	public void registerParticipant(LocalConfigurationManagementParticipant participant)
	throws TeamRepositoryException {
		long start = startCounter();

		if (participant == null)
			throw new TeamRepositoryException("Illegal value for participant: null");

		localConfigurationParticipant = participant;
		updateCounter(PUBLIC_CLASS_NAME+"registerParticipant", start);
	}

	public LocalConfigurationManagementParticipant getParticipant()
	throws TeamRepositoryException {
		long start = startCounter();

		LocalConfigurationManagementParticipant result = localConfigurationParticipant;

		updateCounter(PRIVATE_CLASS_NAME+"getParticipant", start);

		return result;
	}

	/**
	 * Current versions in a configuration created at or after a time. Columns are concept,
	 * version, storage and then deleted, added by the second select call, so deleted is at index
	 * 3; arguments are the configuration handle, then the timestamp.
	 */
	private IDataQuery getDataQueryVersionsByConfigurationAndModified() {

		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;

		IDataQuery query = IDataQuery.FACTORY.newInstance(model);

		query.filter(model.configuration()._eq(query.newItemHandleArg())
				._and(model.creationTime()._gtOrEq(query.newDateTimeArg()))
				._and(model.current()._isTrue()));

		query
		.select(new ISelectionElement[] { model.concept(), model.version(),
				model.storage() });

		query.select(model.deleted());

		return query;
	}

    /// Utility methods ///

    private Map<String, IVersionInfo> queryForRecentVersions(Configuration configuration, long sinceTimestamp) throws TeamRepositoryException {
        Timestamp since = new Timestamp(sinceTimestamp);

        IDataQueryResult result = getServerQueryService().queryData(getDataQueryVersionsByConfigurationAndModified(), new Object[]{configuration.getItemHandle(), since});
        try {
            Map<String, IVersionInfo> conceptMap = new HashMap<String, IVersionInfo>();
            while (result.hasNext()) {
                IDataRow row = result.nextDataRow();
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug(new StringBuilder("VersionsByConfigurationAndModified - concept: ").append(row.getString(0)).append(" | version: ").append(row.getString(1)).append(" | storage: ").append(row.getString(2)).append(" | isDeleted: ").append(row.getBoolean(3)).toString());
                VersionInfo versionInfo = new VersionInfo(row.getString(1), row.getString(2));  // row index 0 is concept id.
                boolean deleted = row.getBoolean(3);
                if(!deleted) {
                	conceptMap.put(row.getString(0), versionInfo);
                }else{
                	conceptMap.put(row.getString(0),null);
                }
            }
            return conceptMap;
        }
        finally {
            result.close();
        }
    }

    /**
     * Picks the change set that new versions will point at. For a change set configuration it
     * reuses that configuration's own ChangeSet item; for any other configuration it creates and
     * saves a committed, system-made change set. The chosen id is written into changeSetId[0], a
     * one-element array used as an out parameter.
     */
    private IChangeSetHandle handleChangeSet(Configuration configuration, String title, Timestamp creationTime, String[] changeSetId, IContributorHandle creator) throws TeamRepositoryException {
        IChangeSetHandle changeSetHandle = null;

        if (isChangeSet(configuration)) {
            ChangeSet changeSet = cacheManager.getChangeSetFromCache(configuration.getId());
            // A change set configuration without a matching ChangeSet item under the same id
            // cannot be updated.
            if (changeSet == null)
                throw new TeamRepositoryException("There is no explicit changeset associated with this change set configuration: " + configuration.getId());  //$NON-NLS-1$
            changeSetHandle = (IChangeSetHandle) changeSet.getItemHandle();
            changeSetId[0] = changeSet.getId();
        }
        else {
            String changeSetTitle = null;
            // An untitled update gets a generated title that includes the creation time, so
            // implicit change sets can be told apart.
            if (title == null)
                changeSetTitle = "Implicit changeset generated by system " + creationTime.toString();  //$NON-NLS-1$
            else
                changeSetTitle = title;
            ChangeSet changeSet = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
            String id = getPublicRepositoryURL() + "cm/changeset/" + changeSet.getItemId().getUuidValue(); //$NON-NLS-1$
            changeSet.setId(id);
            changeSetId[0] = changeSet.getId();
            changeSet.setCreationTime(creationTime);
            if (creator != null) {
            	changeSet.setCreator(creator);
            }
            // userCreated false and state committed, since an implicit change set is created
            // already committed and never opened.
            changeSetHandle = internalPopulateAndSaveChangeSet(changeSet, configuration, changeSetTitle, false, ChangeSetState.COMMITTED_LITERAL);
        }
        return changeSetHandle;
    }

    /**
     * Creates a new current Version for each added concept and returns the possibly earlier oldest
     * time. Each new version is linked to its predecessor through handlePreviousVersion, saved,
     * and recorded in localUpdatesInConfig for the caller's single cache update. Invalid entries
     * are logged and skipped.
     */
    private Timestamp handleNewVersions(Configuration configuration, Timestamp creationTime, Map<String, IVersionInfo> addedVersions, ConceptFilters conceptFilter, Map<String, VersionInfoInternal> currentVersions, ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig, IChangeSetHandle changeSetHandle, Timestamp oldestTime) throws TeamRepositoryException {
        if (addedVersions == null || addedVersions.isEmpty())
        	return oldestTime;

		// Each handlePreviousVersion call may lower the value, and the result of one call is
		// passed into the next.
		Timestamp resultOldestTime = oldestTime; // Need to reassign in the loop

        for (Map.Entry<String, IVersionInfo> addedVersionEntry : addedVersions.entrySet()) {
            String concept = addedVersionEntry.getKey();
            IVersionInfo versionInfo = addedVersionEntry.getValue();
            if (concept == null)
                LOGGER.error("The added concept URL received in update configuration is null"); //$NON-NLS-1$
            else if (versionInfo == null || versionInfo.getVersion() == null || versionInfo.getStorage() == null)
                LOGGER.error("The added version info received in update configuration is null"); //$NON-NLS-1$
            else {
            	VersionInfoInternal currentVersionForConcept = currentVersions.get(concept);

                // In a change set, a concept already cached at the same version gets no new version.
        		if (isChangeSet(configuration) && null != currentVersionForConcept && currentVersionForConcept.version.equals(versionInfo.getVersion())){
        			ConceptToVersionInfoCache cache = cacheManager.getConceptToVersionCache(configuration);
        			
        			VersionInfoInternal versionInfoInternal = cache.get(concept);
        			
        			if(null != versionInfoInternal) {
        				if (LOGGER.isDebugEnabled()) {
        					LOGGER.debug(" The concept " + concept + " is already up to date"); //$NON-NLS-1$ //$NON-NLS-2$
        					LOGGER.debug(" The current active version is " + currentVersionForConcept.getVersion()); //$NON-NLS-1$
        				}
        				continue;
        			}
        		}
               	
                Version version = (Version) VERSION_ITEM_TYPE.createItem();
                version.setContextId(IContext.PUBLIC);
                version.setConfiguration(configuration);
                version.setConcept(concept);
                version.setCurrent(true);
                version.setInternal(false); // default to non-internal
                version.setIgnored(false);

                // Migration entries keep their original creation time, creator and unreferenced
                // flag, and a deleted one stores the deleted marker's version and storage instead
                // of the supplied values.
                if (versionInfo instanceof MigrationVersionInfo) {
                    MigrationVersionInfo imvi = (MigrationVersionInfo) versionInfo;

                    version.setCreationTime(imvi.getCreationTime());
                    version.setCreator(imvi.getCreator());
                    version.setUnreferenced(imvi.isUnreferenced());

                    boolean deleted = imvi.isDeleted();
                    version.setDeleted(deleted);
                    if (deleted) {
                        version.setVersion(LocalConfigMgmtCacheManager.DELETED_MARKER.getVersion());
                        version.setStorage(LocalConfigMgmtCacheManager.DELETED_MARKER.getStorage());
                    }
                    else {
                        version.setVersion(versionInfo.getVersion());
                        version.setStorage(versionInfo.getStorage());
                    }
                }
                else {
                    version.setVersion(versionInfo.getVersion());
                    version.setStorage(versionInfo.getStorage());

                    // Ordinary entries all share the one update timestamp and the authenticated
                    // contributor as creator.
                    version.setCreationTime(creationTime);
                    version.setCreator(this.getAuthenticatedContributor());
                    version.setDeleted(false);
                }

                // The filter can override the internal and ignored defaults set above, per
                // concept.
                if (conceptFilter != null) {
                    version.setInternal(conceptFilter.isConceptInternal(concept));
                    version.setIgnored(conceptFilter.isConceptIgnored(concept));
                }

                // Internal versions are never linked to a change set, so change set queries that
                // exclude internal versions do not see them.
                if (!version.isInternal()) {
                    if (changeSetHandle != null)
                        version.setChangeSet(changeSetHandle);
                }

                // If there is a previous version for this concept make sure that it this
                // version is marked as not current
                resultOldestTime = handlePreviousVersion(currentVersionForConcept, configuration.getItemId(), resultOldestTime, version, isOpenChangeSet(configuration));
                // The version is saved only after the predecessor link is set, so the stored item
                // carries its chain link from the start.
                VersionHandle newVersionHandle = getRepositoryItemService().saveItem(version);

                localUpdatesInConfig.put(version.getConcept(), new VersionInfoInternal(version.getVersion(), version.getStorage(), version.getCreationTime(), newVersionHandle.getItemId(), version.isInternal()));
            }
        }   
        return resultOldestTime;
    }

    /**
     * Writes a deleted-marker Version as the new current version for each removed concept, linked
     * and recorded like an addition, and returns the possibly earlier oldest time. Null entries
     * are logged and skipped.
     */
    private Timestamp handleRemovedConcepts(Configuration configuration, Timestamp creationTime, Collection<String> removedConcepts, ConceptFilters conceptFilter, Map<String, VersionInfoInternal> currentVersions, ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig, IChangeSetHandle changeSetHandle, Timestamp oldestTime) throws TeamRepositoryException {
        if (removedConcepts == null || removedConcepts.isEmpty())
        	return oldestTime;
        
		Timestamp resultOldestTime = oldestTime; // Need to reassign in the loop

        for (String removedConcept : removedConcepts) {
            if (removedConcept == null) {
                LOGGER.error("The removed concept URL received in update configuration is null"); //$NON-NLS-1$
            }
            else {
            	
                VersionInfoInternal currentVersionForConcept = currentVersions.get(removedConcept);
                
            	// Similar to the handleNewVersions, when dealing with changesets.
                if (isChangeSet(configuration) && LocalConfigMgmtCacheManager.DELETED_MARKER.equals(currentVersionForConcept)){
        			ConceptToVersionInfoCache cache = cacheManager.getConceptToVersionCache(configuration);
        			VersionInfoInternal versionInfoInternal = cache.get(removedConcept);
        			
        			if(null != versionInfoInternal) continue;
                }

                Version version = (Version) VERSION_ITEM_TYPE.createItem();
                version.setContextId(IContext.PUBLIC);
                version.setConfiguration(configuration);
                version.setConcept(removedConcept);
                // A removal is stored as a current version holding the deleted marker's version
                // and storage, with deleted set, so lookups resolve the concept to the marker
                // instead of an older version.
                version.setVersion(LocalConfigMgmtCacheManager.DELETED_MARKER.getVersion());
                version.setStorage(LocalConfigMgmtCacheManager.DELETED_MARKER.getStorage());
                version.setCurrent(true);
                version.setDeleted(true);

                version.setCreationTime(creationTime);
                version.setCreator(getAuthenticatedContributor());
                version.setInternal(false);
                version.setIgnored(false);

                if (conceptFilter != null) {
                    version.setInternal(conceptFilter.isConceptInternal(removedConcept));
                    version.setIgnored(conceptFilter.isConceptIgnored(removedConcept));
                }

                if (!version.isInternal()) {
                    if (changeSetHandle != null)
                        version.setChangeSet(changeSetHandle);
                }

                // Same chaining as for additions: a previous current version in this configuration
                // is demoted and linked.
                resultOldestTime = handlePreviousVersion(currentVersionForConcept, configuration.getItemId(), resultOldestTime, version, isOpenChangeSet(configuration));
                VersionHandle newVersionHandle = getRepositoryItemService().saveItem(version);

                localUpdatesInConfig.put(version.getConcept(), new VersionInfoInternal(version.getVersion(), version.getStorage(), version.getCreationTime(), newVersionHandle.getItemId(), version.isInternal()));
            }
        }
        return resultOldestTime;
    }

    /// API methods ///

    @Override
    public String internalUpdateConfiguration(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts, ConceptFilters conceptFilter, String title) throws TeamRepositoryException {
        return internalUpdateConfiguration(configurationId, addedVersions, removedConcepts, conceptFilter, title, null, null);
    }

    /**
     * Runs the update and returns the id of the change set that recorded it, or null when nothing
     * was recorded, as with an empty update or an internal-only one.
     */
    private String internalUpdateConfiguration(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts, ConceptFilters conceptFilter, String title, Timestamp changeSetCreationTime, IContributorHandle changeSetCreator) throws TeamRepositoryException {
        long start = startCounter();
        UnReferencedVersionsToConsider result = this.internalUpdateThatReturnsBackgroundJobData(
                configurationId, addedVersions, removedConcepts, 
                conceptFilter, title, false,
                changeSetCreationTime, changeSetCreator);
        updateCounter(PRIVATE_CLASS_NAME + "internalUpdateConfiguration", start);
        return (result != null) ? result.changeSetId : null;
    }

    /**
     * Public form that lets callers flag a delivery, which is allowed to update a completed change
     * set.
     */
    @Override
    public UnReferencedVersionsToConsider internalUpdateThatReturnsBackgroundJobData(String configurationId,
    		Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts,
            ConceptFilters conceptFilter, String title, boolean isUpdateDuringDelivery) throws TeamRepositoryException {
        return internalUpdateThatReturnsBackgroundJobData(
                configurationId, addedVersions, removedConcepts, 
                conceptFilter, title, isUpdateDuringDelivery,
                null, null);
    }

    /**
     * Runs the whole update in one transaction: checks the configuration, resolves current
     * versions for every touched concept, picks or creates a change set, applies removals then
     * additions, updates the cache once and queues the follow-up tasks. Values come out of the
     * anonymous runnable through the one-element arrays result and changeSetId.
     */
    private UnReferencedVersionsToConsider internalUpdateThatReturnsBackgroundJobData(String configurationId,
    		Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts,
            ConceptFilters conceptFilter, String title, boolean isUpdateDuringDelivery,
            Timestamp changesetCreationTime, IContributorHandle changesetCreator) throws TeamRepositoryException {
        long start = startCounter();
        if (configurationId == null)
            throw new TeamRepositoryException("configurationId must not be null"); //$NON-NLS-1$
        if ((addedVersions == null) && (removedConcepts == null))
            throw new TeamRepositoryException("either addedVersions or removedVersions must not be null"); //$NON-NLS-1$
        
        // Final one-element arrays because the anonymous runnable cannot assign the enclosing
        // method's locals.
        final UnReferencedVersionsToConsider[] result = new UnReferencedVersionsToConsider[1];
        final String[] changeSetId = new String[1]; 
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run() throws TeamRepositoryException {
            	
		        Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
		        if (configuration == null)
		            throw new ItemNotFoundException("Configuration not found: " + configurationId); //$NON-NLS-1$
		
		        if (configuration.isArchived())
		            throw new TeamRepositoryException("Configuration cannot be updated because it is archived: " + configurationId); //$NON-NLS-1$
		
		        if (configuration.isBaseline())
		            throw new ImmutableConfigurationException("Configuration " + configurationId + " is immutable (baseline)"); //$NON-NLS-1$ //$NON-NLS-2$
		
		        // A completed change set can still be changed while a delivery is being applied;
		        // any other caller gets ImmutableConfigurationException.
		        if (isImmutableChangeSet(configuration) && (!isUpdateDuringDelivery))
		            throw new ImmutableConfigurationException("Configuration " + configurationId + " is immutable (completed change set)"); //$NON-NLS-1$ //$NON-NLS-2$
		
		        Set<String> allConcepts = new LinkedHashSet<String>(1);
		        if ((addedVersions != null) && (!addedVersions.isEmpty()))
		            allConcepts.addAll(addedVersions.keySet());
		        if ((removedConcepts != null) && (!removedConcepts.isEmpty()))
		            allConcepts.addAll(removedConcepts);
		        // Empty added and removed collections end the update with no change set, no
		        // versions and a null result.
		        if (allConcepts.isEmpty()){
		            return null;
		        }

		        // One lookup for all touched concepts; both handleRemovedConcepts and
		        // handleNewVersions work from this single snapshot.
		        Map<String, VersionInfoInternal> currentVersions = cacheManager.getInternalCurrentVersionsForConcepts(configurationId, allConcepts, true, false, true);
		        
		        Timestamp creationTime = getNextTimestamp();
		
		        boolean needsChangeSet = true;
		        // If the filter declares internal concepts: an update touching only internal
		        // concepts gets no change set; one mixing internal and ordinary concepts is
		        // rejected. For example, with internal concepts i1 and i2, updating just i1 needs
		        // no change set, while updating i1 and c3 throws.
		        if (conceptFilter != null && conceptFilter.numberOfInternalConcepts() != 0) {
		            if (conceptFilter.areAllConceptsInternal(allConcepts))
		                needsChangeSet = false;
		            else
		                throw new InvalidMappingUpdateException("Can not mix and match internal and non-internal artifacts during update"); //$NON-NLS-1$
		        }
		
		        // A caller-supplied change set creation time wins over the update time; the
		        // versions still use creationTime.
		        IChangeSetHandle changeSetHandle = (needsChangeSet) ? handleChangeSet(configuration, title, (changesetCreationTime != null) ? changesetCreationTime : creationTime, changeSetId, changesetCreator) : null;
		
		        Timestamp oldestTime = creationTime;
		        
		        ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig = new ConcurrentHashMap<String, VersionInfoInternal>();
		
		        // Removals run before additions, both against the same snapshot of current
		        // versions.
		        oldestTime = handleRemovedConcepts(configuration, creationTime, removedConcepts, conceptFilter, currentVersions, localUpdatesInConfig, changeSetHandle, oldestTime);
		        oldestTime = handleNewVersions(configuration, creationTime, addedVersions, conceptFilter, currentVersions, localUpdatesInConfig, changeSetHandle, oldestTime);

		        if (addedVersions != null || removedConcepts != null) {
		            // Skipped when every entry was skipped, so the cache is only touched when
		            // versions were written.
		            if (!localUpdatesInConfig.isEmpty())
		                cacheManager.handleCacheUpdates(configuration, localUpdatesInConfig);
		
		            //Delta update was a SUCCESS
		            UnReferencedVersionsToConsider update = 
		                    new UnReferencedVersionsToConsider(oldestTime, creationTime, configuration, changeSetHandle, changeSetId[0]);
		            
		            result[0] = update;
		            
		            // Queued even when nothing was written, to run after the outermost transaction
		            // with the update description as input.
		            getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc", "CreateChangeEventForConfigUpdatesAsyncTask", new EObject[]{update}); //$NON-NLS-1$ //$NON-NLS-2$
		            
		            // Only stream updates queue dependency computation, and only when a change set
		            // was used; change set configurations and internal-only updates do not.
		            if (configuration.isStream() && changeSetId[0] != null)
		            {
		            	ArrayList<String> changeSetIds = new ArrayList<String>(1);
		            	changeSetIds.add(changeSetId[0]);
		            	ChangeSetDependencyTaskInput tInput = new ChangeSetDependencyTaskInput(changeSetIds);
		            	getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc", "ChangeSetDependencyUpdatesAsyncTask", new EObject[]{tInput}); //$NON-NLS-1$ //$NON-NLS-2$
		            }
		        }
		        return null;
            }
        });
        updateCounter(PRIVATE_CLASS_NAME + "internalUpdateThatReturnsBackgroundJobData", start);
        
        return result[0];
    }

    /**
     * Sets isCurrent to false on the current version of the concept if it
     * belongs to currentConfigurationItemId, and chains newVersion to its predecessor.
     * 
     * @param currentVersionForConcept the version to look for prior Versions of
     * @param currentConfigurationItemId the configuration that is being searched in
     * @param oldestTime the old oldest time on a previous Version
     * @param newVersion the version that we are chaining the previous version to
     * @param isCurrentConfigAChangeSet if the current configuration is a changeset then we don't want to chain to the previous
     * version
     * @return the oldest time of all previous Versions
     */
    private Timestamp handlePreviousVersion(
            final VersionInfoInternal currentVersionForConcept,
            UUID currentConfigurationItemId,
            Timestamp oldestTime,
            Version newVersion,
            boolean isCurrentConfigAChangeSet) throws TeamRepositoryException {
        
        // A concept new to the configuration has no predecessor; the new version is left unlinked
        // and the oldest time unchanged.
        if (currentVersionForConcept == null) return oldestTime;
        
        Timestamp resultOldestTime = oldestTime;
        
        Version oldVersion = null;
        boolean retryForStaleData = false;
        // Handle built from the cached item id, so each retry refetches the latest stored state of
        // the same version.
        VersionHandle version = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, currentVersionForConcept.itemId, null);
        do {
            oldVersion = (Version) getRepositoryItemService().fetchItem(version, IRepositoryItemService.COMPLETE);
            if (oldVersion != null) {
                UUID previousVersionConfigItemId = oldVersion.getConfiguration().getItemId();
                // A predecessor that is no longer current, or that lives in another configuration
                // such as an ancestor, is only linked to; it is not modified and does not affect
                // the oldest time.
                if (!oldVersion.isCurrent() || !previousVersionConfigItemId.equals(currentConfigurationItemId)) {
                    newVersion.setPreviousVersion(oldVersion);
                } else {
                    Timestamp oldVersionTimestamp = oldVersion.getCreationTime();
                    // A replaced version older than the running minimum moves the minimum back to
                    // its creation time.
                    if (oldVersionTimestamp != null && oldVersionTimestamp.before(resultOldestTime)) {
                        resultOldestTime = oldVersionTimestamp;
                    }
                    oldVersion = (Version) oldVersion.getWorkingCopy();
                    try {
                        // Mark the previous version as no longer current.
                        oldVersion.setCurrent(false);
                        VersionHandle newHandle = (VersionHandle)getRepositoryItemService().saveItemInTxn(oldVersion);
                        // In a change set the new version points to the predecessor of the
                        // replaced version; otherwise it points to the replaced version.
                        if (isCurrentConfigAChangeSet) {
                            // In an open change set the replaced version was made inside that
                            // change set, so the new version skips over it and links to what it
                            // replaced. Repeated edits then keep one link back to the version from
                            // before the change set.
                            newVersion.setPreviousVersion(oldVersion.getPreviousVersion());
                        } else {
                            // Elsewhere the replaced version is kept in the chain, linked through
                            // the handle of its saved, non-current state.
                            newVersion.setPreviousVersion(newHandle);
                        }
                       
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Saved version state: " + oldVersion);
                        }
                        // Cleared after a successful save so the do-while ends.
                        retryForStaleData = false;
                    } catch (StaleDataException e) {
                        // Retry once; a second stale data failure is rethrown.
                        if (retryForStaleData) {
                            throw e;
                        } else {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Save attempt failed for version state: " + oldVersion);
                            }
                            retryForStaleData = true;
                        }
                    }
                }
            } 
        } while (retryForStaleData);
        return resultOldestTime;
    }

    /**
     * Picks the source of the executor from the versioning switch set in activate: the local cache
     * manager, or the internal cache service.
     */
    @Override
    public IQueryFilterExecutor getQueryFilterExecutor(Collection<String> configIds) throws TeamRepositoryException {
        long start = startCounter();
        IQueryFilterExecutor result = null;
        if (useLocalVersioning) {
            result = cacheManager.getQueryFilterExecutor(configIds);
        } else {
            result = getInternalCacheService().getQueryFilterExecutor(configIds, null);
        }
        updateCounter(PRIVATE_CLASS_NAME + "getQueryFilterExecutor", start);
        return result;
    }

    /**
     * Adds a configuration to another's dependents in its own transaction. Both are looked up by
     * id through a query; archived or immutable targets are refused. The saved configuration
     * replaces the cached copy.
     */
    @Override
    public void addDependency(final String streamUri, final String dependencyUri) throws TeamRepositoryException {
        long start = startCounter();
        
        if (streamUri == null) {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        
        if (dependencyUri == null) {
            throw new IllegalArgumentException("dependencies must not be null");
        }
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run() throws TeamRepositoryException {
                Configuration configuration = getConfiguration(streamUri);
                if (configuration == null)
                    throw new TeamRepositoryException("Configuration not found in repository: " + streamUri);

                Configuration dependency = getConfiguration(dependencyUri);
                if (dependency == null)
                    throw new TeamRepositoryException("Dependency not found in repository: " + dependencyUri);
                
                if (configuration.isArchived())
                    throw new TeamRepositoryException("Cannot add dependencies to an archived configuration");
                
                if (isImmutable(configuration))
                    throw new TeamRepositoryException("Cannot add dependencies to an immutable configuration");

                Configuration configWorkingCopy = (Configuration) configuration.getWorkingCopy();
                configWorkingCopy.getDependents().add(dependency);
                
                Configuration updatedConfig = getRepositoryItemService().saveItem(configWorkingCopy);
                
                cacheManager.handleReplaceConfiguration(updatedConfig);
                return null;
            }
        });
        updateCounter(PUBLIC_CLASS_NAME + "addDependency", start);

    }

    /**
     * Removes a dependency in its own transaction, with the same lookups and refusals as
     * addDependency.
     */
    @Override
    public void removeDependency(final String streamUri, final String dependencyUri) throws TeamRepositoryException {
        long start = startCounter();
        if (streamUri == null) {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        
        if (dependencyUri == null) {
            throw new IllegalArgumentException("dependencies must not be null");
        }
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
            
            @Override
            public Void run() throws TeamRepositoryException {
                Configuration configuration = getConfiguration(streamUri);
                if (configuration == null)
                    throw new TeamRepositoryException("Configuration not found in repository: " + streamUri);
                
                Configuration dependency = getConfiguration(dependencyUri);
                if (dependency == null)
                    throw new TeamRepositoryException("Dependency not found in repository: " + dependencyUri);
                
                if (configuration.isArchived())
                    throw new TeamRepositoryException("Cannot remove dependencies to an archived configuration");
                
                if (isImmutable(configuration))
                    throw new TeamRepositoryException("Cannot remove dependencies from an immutable configuration");

                Configuration configWorkingCopy = (Configuration) configuration.getWorkingCopy();
                List<ConfigurationHandle> currentDependents = configWorkingCopy.getDependents();
                
                // Remove every dependent that refers to the dependency's item.
                for(Iterator iter = currentDependents.iterator(); iter.hasNext();) {
                    ConfigurationHandle dependent = (ConfigurationHandle) iter.next();
                    if (dependent.getItemId().equals(dependency.getItemId())) iter.remove();
                }
                Configuration updatedConfig = getRepositoryItemService().saveItem(configWorkingCopy);
                cacheManager.handleReplaceConfiguration(updatedConfig);
                return null;
            }
        });

        updateCounter(PUBLIC_CLASS_NAME + "removeDependency", start);
    }

    /**
     * Finds the handle by id with a query, then resolves it through the cache. No match gives
     * null; more than one match throws.
     */
    @Override
    public Configuration getConfiguration(String configurationId) throws TeamRepositoryException {
        long start = startCounter();
        if (configurationId == null) {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        
        IConfigurationHandle handle = null;
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;

        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        query.filter(model.id()._eq(query.newStringArg()));
        IItemQueryResult queryResult = getServerQueryService().queryItems(query, new String[] {configurationId});
        try {
            if (queryResult.hasNext()) {
                handle = (IConfigurationHandle)queryResult.nextHandle();
            }
            if (queryResult.hasNext()) {
                throw new TeamRepositoryException("Too many configurations found for " + configurationId);
            }
        } finally {
            queryResult.close();
        }
        Configuration result = null;
        if (handle != null) {
            result = getConfigurationByHandle(handle);
        }
        updateCounter(PRIVATE_CLASS_NAME + "getConfiguration", start);
        return result;
    }

    /**
     * Null handle gives null without touching the cache.
     */
    @Override
    public Configuration getConfigurationByHandle(IConfigurationHandle configHandle)
            throws TeamRepositoryException {
        long start = startCounter();
        Configuration config = null;
        if (configHandle != null) {
            config = cacheManager.getConfigurationFromCache(configHandle);
        }
        updateCounter(PRIVATE_CLASS_NAME + "getConfigurationByHandle", start);
        return config;
    }

    /**
     * A change set can be committed only if its configuration exists, is of change set type and
     * holds at least one current, non-internal version. The query stops after one row, since only
     * existence matters.
     */
    @Override
    public boolean canCommitChangeSet(final String changeSetId) throws TeamRepositoryException {
       Configuration config = cacheManager.getConfigurationFromCache(changeSetId);
       if (config == null) {
            	return false;
        }
        
        ConfigurationType type = config.getType();
        if (!ConfigurationType.CHANGE_SET_LITERAL.equals(type) && !ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL.equals(type)) {
            return false;
        }

        // The change set can be committed only if it holds a current version that is not internal
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        IPredicate filter = model.configuration()._eq(query.newItemHandleArg());
        filter = filter._and(model.current()._isTrue());
        filter = filter._and(model.internal()._isFalse());
        query.filter(filter);
        query.distinct();
        query.setResultLimit(1);
        IItemQueryResult result = getServerQueryService().queryItems(query, new Object[] {config});
        try {
            return result.hasNext();
        } finally {
            result.close();
        }
    }

    /**
     * Internal version info for the listed concepts through the cache manager, using a different
     * flag combination from getVersionsInConfiguration. A null id or empty list throws.
     */
    @Override
    public Map<String, VersionInfoInternal> getVersions(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException { 
        long start = startCounter();
        if(configurationId == null) {
            throw new TeamRepositoryException("Configuration must not be null");
        }
        
        if(conceptUris == null || conceptUris.size() <= 0) {
            throw new TeamRepositoryException("Concept list must not be null or empty");
        }
        
        Map<String, VersionInfoInternal> internalResult = cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptUris, true, false, true);
        updateCounter(PRIVATE_CLASS_NAME + "getVersions", start);       
        return internalResult;
    }

    @Override
    public void deleteConfiguration(String configurationId) throws TeamRepositoryException {
        // Public form that detaches no concepts from the change set.
        deleteConfiguration(configurationId, null);
    }

    /**
     * Deletes the specified configuration.
     * 
     * @param configurationId the id of the configuration to be deleted.
     * @param conceptsToRemoveFromChangeSet the id's of concepts to be removed from a change set.
     * 
     * @throws TeamRepositoryException
     */
    private void deleteConfiguration(final String configurationId, final Collection<String> conceptsToRemoveFromChangeSet) throws TeamRepositoryException {
        long start = startCounter();
        if (configurationId == null) {
            throw new IllegalArgumentException("configurationId must not be null");
        }
        
        final Configuration configuration = getConfiguration(configurationId);
        if (configuration == null) {
            throw new ItemNotFoundException("Configuration does not exist in repository: " + configurationId);
        }

        // Streams and baselines cannot be deleted this way; only configurations of type 2 or 3
        // pass.
        if (!isChangeSet(configuration)) {
            throw new TeamRepositoryException("Invalid configuration type. Cannot delete configurations other than changeset or immutable changeset: "
                            + configurationId);
        }
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run() throws TeamRepositoryException {
                IRepositoryItemService repositoryItemService = getRepositoryItemService();
                repositoryItemService.deleteItem(configuration);
                
                // Runs after deleteItem but still uses the configuration object as the query
                // argument for its versions.
                setUnReferencedFlag(
                        configuration, 
                        UnReferencedActionScope.allVersions, 
                        false /*isReferenceable*/, 
                        null /*VersionsToBeSet*/,
                        conceptsToRemoveFromChangeSet);
                
                cacheManager.handleRemoveConfiguration(configuration);
                return null;
            }
        });
        
        updateCounter(PRIVATE_CLASS_NAME + "deleteConfiguration", start);
    }

    /**
     * Deletes every Version that references a configuration item id that no longer exists. If a
     * configuration with that item id is still present the method returns at once and deletes
     * nothing.
     */
    @Override
    public void deleteOrphanedMappingsForConfiguration(final UUID configuration) throws TeamRepositoryException {
        BaseConfigurationQueryModel.ConfigurationQueryModel configurationQueryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(configurationQueryModel);
        query.filter(configurationQueryModel.itemId()._eq(query.newUUIDArg()));
        query.distinct();
        query.setResultLimit(1);
        IItemQueryResult queryItems = getServerQueryService().queryItems(query, new Object[] { configuration });
        try {
            // The configuration still exists, so its mappings are not orphaned.
            if(queryItems.hasNext())return;
        }
        finally {
            queryItems.close();
        }
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
            @Override
            public Void run() throws TeamRepositoryException {
                Set<IItemHandle> mappingsForConfiguration = getMappingsForConfiguration(configuration);
                IRepositoryItemService repositoryItemService = getRepositoryItemService();
                // Each version is deleted with deleteItemInTxn inside the one transaction opened
                // above.
                for(IItemHandle handle : mappingsForConfiguration) {
                    repositoryItemService.deleteItemInTxn(handle);
                }
                return null;
            }
        });
    }

    /**
     * Collects the handles of all versions whose configuration matches, reading the cursor in
     * batches of 2048; the set drops any repeated handle.
     */
    @Override
    public Set<IItemHandle> getMappingsForConfiguration(UUID configurationItemId) throws TeamRepositoryException {
        BaseVersionQueryModel.VersionQueryModel model = VersionQueryModelImpl.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);

        IPredicate versionPredicate = model.configuration()._eq(query.newItemHandleArg());

        query.filter(versionPredicate);
        query.distinct();
        Set<IItemHandle> internalVersionHandles = new HashSet<IItemHandle>();
        IItemQueryResult results = getServerQueryService().queryItems(query, new Object[] { configurationItemId });
        try {
            while (results.hasNext()) {
                IItemHandle[] versionHandles = results.nextHandles(2048);
                internalVersionHandles.addAll(Arrays.asList(versionHandles));
            }
        } finally {
            results.close();
        }
        return internalVersionHandles;
    }

    /**
     * Moves an open change set to completed in one transaction. The ChangeSet item's state and the
     * configuration's type, now the immutable change set type, are both updated and both cached,
     * so later updates are refused unless made during a delivery.
     */
    @Override
    public void completeChangeSet(final String changeSetId) throws TeamRepositoryException {
        
        long start = startCounter();
        if (changeSetId == null) {
            throw new TeamRepositoryException("changeSetId is null");
        }
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run() throws TeamRepositoryException {
                ChangeSet changeSet = getInternalChangeSet(changeSetId);
                if (changeSet == null) {
                    throw new ItemNotFoundException("changeSetId not found: " + changeSetId);
                }
                
                // Only an open change set can be completed; completed and committed ones are
                // refused.
                if (changeSet.getState() != ChangeSetState.OPEN_LITERAL) {
                    throw new TeamRepositoryException("Only open changesets can be completed: " + changeSetId);
                }
                changeSet = (ChangeSet)changeSet.getWorkingCopy();
                changeSet.setState(ChangeSetState.COMPLETED_LITERAL);
                changeSet = getRepositoryItemService().saveItem(changeSet);
                cacheManager.handleReplaceChangeSet(changeSet);
                
                Configuration configuration = cacheManager.getConfigurationFromCache(changeSetId);
                if (configuration == null) {
                    throw new ItemNotFoundException("change set configuration resource not found: " + changeSetId);
                }
                
                configuration = (Configuration)configuration.getWorkingCopy();
                configuration.setType(ConfigurationType.CHANGE_SET_IMMUTABLE_LITERAL);
                configuration = getRepositoryItemService().saveItem(configuration);
                cacheManager.handleReplaceConfiguration(configuration);
                
                return null;
            }
            
        });
        
        updateCounter(PUBLIC_CLASS_NAME + "completeChangeSet", start);
    }

    /**
     * Removes a change set that has not been committed, whether open or completed. The ChangeSet
     * item is deleted and dropped from the cache, then deleteConfiguration deletes its
     * configuration and marks its versions unreferenced.
     */
    @Override
    public void discardChangeSet(final String changeSetId) throws TeamRepositoryException {
        long start = startCounter();
        if (changeSetId == null) {
            throw new TeamRepositoryException("changeSetId is null");
        }
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
            @Override
            public Void run() throws TeamRepositoryException {
                ChangeSet changeSet = getInternalChangeSet(changeSetId);
                if( changeSet == null) {
                    throw new ItemNotFoundException("changeSetId not found: " + changeSetId);
                }
                if (changeSet.getState() == ChangeSetState.COMMITTED_LITERAL) {
                    throw new TeamRepositoryException("Committed changesets cannot be discarded: " + changeSetId);
                }
                
                getRepositoryItemService().deleteItem(changeSet);
                cacheManager.handleRemoveChangeSet(changeSet);
                  
                deleteConfiguration(changeSetId);
                return null;
            }
        });
        updateCounter(PUBLIC_CLASS_NAME + "discardChangeSet", start);
    }

    /**
     * For each given committed change set whose dependencies are not yet computed, finds the
     * change sets owning the predecessors of its versions and stores them as its dependents. Each
     * change set is saved in its own transaction, and a stale save is logged and skipped so the
     * rest still get processed.
     */
    @Override
    public void computeChangeSetDependencies(Collection<String> changeSetIds) throws TeamRepositoryException {
        long start = startCounter();
        if (changeSetIds == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException("changeSetIds cannot be null or empty");
        }
        // An empty collection is a no-op, while null throws.
        if (changeSetIds.isEmpty()) {
            return;
        }
        // only committed change sets whose dependencies have not been computed yet
        List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, true, false);
        if (changeSetHandles.isEmpty()) {
            return;
        }
        for (IChangeSetHandle changeSetHandle : changeSetHandles) {
            // change sets holding the previous versions of the versions in this change set
            List<IChangeSetHandle> dependencyHandles = calculateDependencies(changeSetHandle);
            ChangeSet changeSet = (ChangeSet) getRepositoryItemService().fetchItem(changeSetHandle,IRepositoryItemService.COMPLETE);
            if (changeSet == null) {
                //this should never happen
                LOGGER.error(new StringBuilder("Changeset does not exist. Cannot update the dependencies: ").append(changeSetHandle.getItemId().getUuidValue()).toString()); //$NON-NLS-1$
                continue;
            }
            // Another run may have finished this change set since the handle query, so the flag is
            // checked again on the fetched item.
            if (changeSet.isDependenciesComputed()) {
                continue;
            }
            final ChangeSet changeSetWorkingCopy = (ChangeSet) changeSet.getWorkingCopy();

            changeSetWorkingCopy.getDependents().addAll(dependencyHandles);
            changeSetWorkingCopy.setDependenciesComputed(true);
            try {
                getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
                    @Override
                    public Void run() throws TeamRepositoryException {
                        ChangeSet updatedChangeSet = (ChangeSet) getRepositoryItemService().saveItem(changeSetWorkingCopy);
                        cacheManager.handleReplaceChangeSet(updatedChangeSet);
                        return null;
                    }
                });
            } catch (StaleDataException e) {
                //ignore this as we just want to keep moving onto the next one
                LOGGER.error(new StringBuilder("Changeset dependencies could not be saved for changeset ").append(changeSetWorkingCopy.getId()).toString(), e);
            }

        }
        // The StringBuilder gives the same key as string concatenation, so it matches the counter
        // created for this method.
        updateCounter(new StringBuilder(String.valueOf(PRIVATE_CLASS_NAME)).append("computeChangeSetDependencies").toString(), start); //$NON-NLS-1$
    }

    /**
     * Finds the change sets that a change set depends on. These are the change sets holding the
     * previous versions of its non-internal versions, counting only predecessors that are neither
     * internal nor ignored. If change set C2 holds c1 at v2 and v2's previous version c1 at v1
     * belongs to C1, C1 is returned.
     */
    private List<IChangeSetHandle> calculateDependencies(IChangeSetHandle changeSet) throws TeamRepositoryException {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        IPredicate predicate = model.changeSet()._eq(query.newItemHandleArg())._and(model.internal()._isFalse())._and(model.previousVersion()._isNull()
                ._not())._and(model.previousVersion().internal()._isFalse())._and(model.previousVersion()
                        .ignored()._isFalse());

        query.filter(predicate);

        query.distinct();

        // Selects only the predecessor's change set item id, with distinct, so each dependency
        // appears once.
        query.select(new ISelectionElement[] { model.previousVersion().changeSet().itemId() });

        Object[] queryParams = { changeSet };

        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>(1);

        IDataQueryResult queryResult = getServerQueryService().queryData(query, queryParams);
        try {
            while (queryResult.hasNext()) {
                IDataRow row = queryResult.nextDataRow();
                UUID uuid = row.getUUID(0);

                IChangeSetHandle changeSetHandle = (IChangeSetHandle) ItemUtil.createItemHandle(CHANGESET_ECLASS, uuid, null);
                result.add(changeSetHandle);
            }
            return result;
        } finally {
            queryResult.close();
        }

    }

    /**
     * Migration-only commit that keeps the creation times of the moved versions and of the change
     * set.
     */
    @Override
    public void commitHistoricalChangeSet(String changeSetId) throws TeamRepositoryException {
        if (!isMigrationInProgress()) {
            throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
        }
        commitChangeSet(changeSetId, true, null);
    }

    @Override
    public void commitChangeSet(String changeSetId) throws TeamRepositoryException {
        commitChangeSet(changeSetId, false, null);
    }

    /**
     * Commit during a delivery; the listed concepts stay in the change set configuration and are
     * unlinked when it is deleted.
     */
    @Override
    public void commitChangeSetDuringDelivery(String changeSetId, Set<String> conceptsToIgnore) throws TeamRepositoryException {
        commitChangeSet(changeSetId, false, conceptsToIgnore);
    }

    /**
     * Commits in one transaction: loads the ChangeSet item and its configuration, refuses already
     * committed change sets and archived parents, moves the versions into the parent and then
     * deletes the change set configuration. Open and completed change sets can both be committed.
     */
    private void commitChangeSet(final String changeSetId, final boolean isHistorical, final Set<String> conceptsToIgnore) throws TeamRepositoryException {
        long start = startCounter();
        if (changeSetId == null) {
            throw new TeamRepositoryException("changeSetId is null"); //$NON-NLS-1$
        }
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
            @Override
            public Void run() throws TeamRepositoryException {
                ChangeSet changeSet = getInternalChangeSet(changeSetId);
                if (changeSet == null) {
                    throw new ItemNotFoundException(
                            new StringBuilder("changeSetId not found: ").append(changeSetId).toString()); //$NON-NLS-1$
                }

                if (changeSet.getState() == ChangeSetState.COMMITTED_LITERAL) {
                    throw new TeamRepositoryException(new StringBuilder("Changeset has already been committed: ").append(changeSetId).toString());
                }
                Configuration changeSetConfiguration = cacheManager.getConfigurationFromCache(changeSetId);
                if (changeSetConfiguration == null) {
                    throw new ItemNotFoundException(new StringBuilder("changeSet configuration not found for changeset: ").append(changeSetId).toString()); //$NON-NLS-1$
                }
                // The parent comes from the ChangeSet item's parent stream reference, not from the
                // configuration's parent.
                Configuration parentConfiguration = cacheManager.getConfigurationFromCache(changeSet.getParentStream());
                if (parentConfiguration == null) {
                    throw new ItemNotFoundException(new StringBuilder("changeSet parent configuration not found for changeset: ").append(changeSetId).toString()); //$NON-NLS-1$
                }
                if(parentConfiguration.isArchived()) {
                    throw new TeamRepositoryException(new StringBuilder("Parent configuration cannot be updated because it is archived: ").append(parentConfiguration.getId()).toString());
                }
                handleParentUpdateForChangeSetCommit(changeSet, parentConfiguration, changeSetConfiguration, isHistorical, conceptsToIgnore);

                //delete the changeset's configuration
                deleteConfiguration(changeSetConfiguration.getId(), conceptsToIgnore);
                return null;
            }
        });
        updateCounter(new StringBuilder(String.valueOf(PUBLIC_CLASS_NAME)).append("commitChangeSet").toString(), start); //$NON-NLS-1$
    }

    /**
     * Returns id to full ChangeSet item for the given ids; ids with no change set are simply
     * absent from the map. The in-clause helper supplies both the predicate and its parameter
     * values, which must be passed in the same order.
     */
    @Override
    public Map<String, ChangeSet> getInternalChangeSets(Collection<String> changeSetIds) throws TeamRepositoryException {
        long start = startCounter();
        if (changeSetIds == null) {
            throw new IllegalArgumentException("changeSetIds must not be null"); //$NON-NLS-1$
        }

        if (changeSetIds.isEmpty()) {
            throw new IllegalArgumentException("changeSetIds must not be empty"); //$NON-NLS-1$
        }

        Map<String, ChangeSet> results = new HashMap<String, ChangeSet>(1);

        BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);

        LocalConfigMgmtCommonUtil.InClauseObject inStringList = LocalConfigMgmtCommonUtil.inStringList(
                model.id(),
                query,
                changeSetIds);

        query.filter(inStringList.predicate);
        IItemQueryResult queryResult = getServerQueryService().queryItems(query,
                inStringList.values.toArray());
        try {
            while (queryResult.hasNext()) {

                IItemHandle[] changeSetHandles = queryResult.nextHandles(2048);

                IItem[] allChangeSets = getRepositoryItemService().fetchItems(changeSetHandles,IRepositoryItemService.COMPLETE);

                for (IItem changeSetItem : allChangeSets) {
                    ChangeSet changeSet = (ChangeSet) changeSetItem;

                    results.put(changeSet.getId(), changeSet);
                }
            }
        } finally {
            queryResult.close();
        }
        updateCounter(new StringBuilder(String.valueOf(PRIVATE_CLASS_NAME)).append("getInternalChangeSets").toString(), start); //$NON-NLS-1$
        return results;
    }

    /**
     * Looks a ChangeSet item up by id with a query; none gives null, more than one throws. The
     * item is fetched after the query is closed and the timing recorded.
     */
    @Override
    public ChangeSet getInternalChangeSet(String changeSetId) throws TeamRepositoryException {
        long start = startCounter();
        if (changeSetId == null) {
            throw new IllegalArgumentException("changeSetId must not be null"); //$NON-NLS-1$
        }
        ChangeSetHandle result = null;

        BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        query.filter(model.id()._eq(query.newStringArg()));

        IItemQueryResult queryResult = getServerQueryService().queryItems(query, new String[] { changeSetId });
        try {
            if (queryResult.hasNext()) {
                result = (ChangeSetHandle) queryResult.nextHandle();
            }

            if (queryResult.hasNext()) {
                throw new TeamRepositoryException(
                        new StringBuilder("Too many changesets found for ").append(changeSetId).toString()); //$NON-NLS-1$
            }
        } finally {
            queryResult.close();
        }
        updateCounter(new StringBuilder(String.valueOf(PRIVATE_CLASS_NAME)).append("getInternalChangeSet").toString(), start); //$NON-NLS-1$
        return result != null ? (ChangeSet) getRepositoryItemService().fetchItem(result,IRepositoryItemService.COMPLETE) : null;
    }

    /**
     * Returns the newest non-internal version of each concept across the given change sets. Rows
     * are sorted newest first and only the first row per concept is kept. If c1 is v1 in a change
     * set at 10:00 and v2 in another at 11:00, the 11:00 row comes first and c1 maps to v2.
     * Optionally each entry also carries its predecessor's data.
     */
    @Override
    public Map<String, VersionInfoInternal> getVersionsInChangeSet(Collection<String> changeSetIds,
            boolean includeInitialParentVersions, boolean includeCommittedChangeSetsOnly) throws TeamRepositoryException {

        long start = startCounter();
        if (changeSetIds == null || changeSetIds.isEmpty()) {
            throw new TeamRepositoryException("changeSetIds cannot be null or empty"); //$NON-NLS-1$
        }

        Map<String, VersionInfoInternal> mappings = new HashMap<String, VersionInfoInternal>(1);

        // null for dependenciesComputed means that flag is not filtered;
        // includeCommittedChangeSetsOnly limits the query to committed change sets.
        List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, includeCommittedChangeSetsOnly, null);
        if (changeSetHandles.isEmpty()) {
            return mappings;
        }

        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery versionQuery = IDataQuery.FACTORY.newInstance(model);

        LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(
                model.changeSet().itemId(),
                versionQuery,
                changeSetHandles);

        IPredicate filter = inHandleList.predicate;

        filter = filter._and(model.internal()._isFalse());
        versionQuery.filter(filter);
        versionQuery.distinct();
        versionQuery.orderByDsc(model.creationTime()); // newest first, so the
        // first row of each
        // concept is kept
        if (!includeInitialParentVersions) {
            versionQuery.select(new ISelectionElement[] { model.concept(), model.version(), model.storage(),
                    model.creationTime(), model.itemId(), model.internal() });
        } else {
            versionQuery.select(new ISelectionElement[] { model.concept(), model.version(), model.storage(),
                    model.creationTime(), model.itemId(), model.internal(),
                    model.previousVersion().version(), model.previousVersion()
                            .storage(), model.previousVersion().creationTime(),
                    model.previousVersion().itemId() });
        }
        IDataQueryResult versionQueryResult = getServerQueryService().queryData(versionQuery,
                inHandleList.values.toArray());
        try {
            while (versionQueryResult.hasNext()) {
                IDataRow row = versionQueryResult.nextDataRow();
                String concept = row.getString(0);

                if (mappings.containsKey(concept)) {
                    continue;
                }
                String version = row.getString(1);
                String storage = row.getString(2);
                Timestamp creationTime = row.getTimestamp(3);
                UUID uuid = row.getUUID(4);
                boolean internal = row.getBoolean(5);

                VersionInfoInternal previousVersionData = null;

                if (includeInitialParentVersions) {
                    String previousVersion = row.getString(6);
                    String previousStorage = row.getString(7);
                    Timestamp previousCreationTime = row.getTimestamp(8);
                    UUID previousUuid = row.getUUID(9);
                    // A version with no predecessor gets no previous data; the predecessor entry
                    // reuses the current row's internal flag, which the filter has already forced
                    // to false.
                    if (previousUuid != null) {
                        previousVersionData = new VersionInfoInternal(previousVersion, previousStorage,
                                previousCreationTime, previousUuid, internal);
                    }
                }
                mappings.put(concept, new VersionInfoInternal(version, storage, creationTime, uuid, previousVersionData,
                        internal));
            }
        } finally {
            versionQueryResult.close();
        }
        updateCounter(new StringBuilder(String.valueOf(PRIVATE_CLASS_NAME)).append("getVersionsInChangeSet").toString(), start); //$NON-NLS-1$
        return mappings;
    }

    /**
     * Turns change set ids into handles, optionally restricted to committed change sets and to a
     * given dependenciesComputed value; null means that flag is ignored. An empty result means
     * none matched, not an error.
     */
    private List<IChangeSetHandle> getChangeSetHandles(Collection<String> changeSetIds, boolean onlyCommitted,
            Boolean dependenciesComputed) throws TeamRepositoryException {
        if (changeSetIds == null || changeSetIds.isEmpty()) {
            throw new TeamRepositoryException("changeSetIds cannot be null or empty"); //$NON-NLS-1$
        }
        // first lets query the changesets to make sure they really exist and are valid
        BaseChangeSetQueryModel.ChangeSetQueryModel changeSetModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
        IItemQuery changeSetQuery = IItemQuery.FACTORY.newInstance(changeSetModel);

        LocalConfigMgmtCommonUtil.InClauseObject inStringList = LocalConfigMgmtCommonUtil.inStringList(
                changeSetModel.id(),
                changeSetQuery,
                changeSetIds);

        IPredicate predicate = inStringList.predicate;
        if (onlyCommitted) {
            // change sets that have been commited
            inStringList.values.add(Integer.valueOf(2));
            predicate = predicate._and(changeSetModel.state()._eq(changeSetQuery.newEnumArg()));
        }
        if (dependenciesComputed != null) {
            if (dependenciesComputed) {
                predicate = predicate._and(changeSetModel.dependenciesComputed()._isTrue());
            } else {
                predicate = predicate._and(changeSetModel.dependenciesComputed()._isFalse());
            }
        }
        changeSetQuery.filter(predicate);
        List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();

        IItemQueryResult queryResult = getServerQueryService().queryItems(changeSetQuery,
                inStringList.values.toArray());
        try {
            while (queryResult.hasNext()) {
                IChangeSetHandle handle = (IChangeSetHandle) queryResult.nextHandle();
                changeSetHandles.add(handle);
            }
        } finally {
            queryResult.close();
        }
        return changeSetHandles;
    }

    /**
     * Returns the ChangeSet items of versions with a given version URL in the configuration with a
     * given id, oldest first. The predicate holds literal values instead of placeholders, which is
     * why no parameters are passed. No matching version throws.
     */
    @Override
    public ChangeSet[] getChangeSetforVersionMapping(String configurationId,
            String versionUrl) throws TeamRepositoryException {

        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery versionQuery = IDataQuery.FACTORY.newInstance(model);

        IPredicate predicate = model.version()._eq(versionUrl)._and(model
                .configuration().id()._eq(configurationId));
        versionQuery.filter(predicate);
        versionQuery.select(new ISelectionElement[] { model.changeSet().itemId() });
        versionQuery.orderByAsc(model.creationTime());

        IDataQueryResult queryResult = getServerQueryService().queryData(versionQuery,
                QueryService.EMPTY_PARAMETERS);
        try {
            if (!queryResult.hasNext()) {
                throw new TeamRepositoryException("Unable to find Version");
            }

            List<ChangeSetHandle> handles = new ArrayList<ChangeSetHandle>();
            while (queryResult.hasNext()) {
                IDataRow data = queryResult.nextDataRow();
                UUID changeSetUuid = data.getUUID(0);
                ChangeSetHandle changeSetHandle = (ChangeSetHandle) ItemUtil.createItemHandle(CHANGESET_ECLASS, changeSetUuid, null);
                handles.add(changeSetHandle);
            }

            // Fetched through the shared helper with null properties; result order follows the
            // handle list.
            IItem[] fetchItems = fetchItems(
                    handles.toArray(new IItemHandle[handles.size()]), null);
            ChangeSet[] result = new ChangeSet[fetchItems.length];
            int i = -1;
            for (IItem item : fetchItems) {
                i++;
                result[i] = ((ChangeSet) item);
            }

            return result;
        } finally {
            queryResult.close();
        }
    }

    /**
     * Dependencies of each change set, with no stream excluded.
     */
    @Override
    public Map<String, Collection<ChangeSet>> getAllChangeSetDependencies(
            Collection<String> changeSetIds, boolean recursive) throws TeamRepositoryException {
        long start = startCounter();
        Map<String, Collection<ChangeSet>> changeSetInfo = internalGetAllChangeSetDependencies(null, changeSetIds, recursive);
        updateCounter(new StringBuilder(String.valueOf(PRIVATE_CLASS_NAME)).append("getAllChangeSetDependencies").toString(), start); //$NON-NLS-1$

        return changeSetInfo;
    }

    /**
     * Dependencies of each change set, minus change sets already contained in the given stream.
     */
    @Override
    public Map<String, Collection<ChangeSet>> getAllChangeSetDependenciesNotInStream(String streamId, Collection<String> changeSetIds, boolean recursive) throws TeamRepositoryException {
        long start = startCounter();
        Map<String, Collection<ChangeSet>> changeSetInfo = internalGetAllChangeSetDependencies(streamId, changeSetIds, recursive);
        updateCounter(new StringBuilder(String.valueOf(PRIVATE_CLASS_NAME)).append("getAllChangeSetDependenciesNotInStream").toString(), start); //$NON-NLS-1$

        return changeSetInfo;

    }

    /**
     * Returns the item ids of change sets the stream contains: its own committed change sets,
     * those inherited through ancestor baselines up to their creation time, and those delivered to
     * it. All literals are in the predicate, so no parameters are passed.
     */
    private List<UUID> getChangeSetsDeliveredToSpecifiedStream(
            Configuration stream) throws TeamRepositoryException {
        assert stream.isStream();
        List<UUID> changeSetUuids = new ArrayList<UUID>();

        BaseChangeSetQueryModel.ChangeSetQueryModel changeSetModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY
                .newInstance(changeSetModel);
        query.filter(getPredicateChangeSetsInConfiguration(stream, true));
        query.distinct();
        query.select(changeSetModel.itemId());

        IDataQueryResult result = getServerQueryService().queryData(query,
                IQueryService.EMPTY_PARAMETERS);
        try {
            while (result.hasNext()) {
                IDataRow row = result.nextDataRow();

                UUID uuid = row.getUUID(0);
                changeSetUuids.add(uuid);
            }
        } finally {
            result.close();
        }

        return changeSetUuids;
    }

	/**
	 * Computes missing dependencies first so stored dependents are up to date, then reads them for
	 * each committed change set whose dependencies are computed. Each id maps to a list of
	 * dependency ChangeSet items, which may be empty. With a stream id, change sets already in
	 * that stream are removed from each list.
	 */
	private Map<String, Collection<ChangeSet>> internalGetAllChangeSetDependencies(String streamId,
			Collection<String> changeSetIds, boolean recursive) throws TeamRepositoryException {
		if (changeSetIds == null || changeSetIds.isEmpty()) {
			throw new TeamRepositoryException("changeSetIds cannot be null or empty");
		}

		computeChangeSetDependencies(changeSetIds);

		Map<String, Collection<ChangeSet>> changeSetInfo = new HashMap<String, Collection<ChangeSet>>(1);

		List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, true, true);
		if (changeSetHandles.isEmpty()) {
			// Input ids that are not committed or have no computed dependencies do not appear in
			// the returned map.
			return changeSetInfo;
		}

		IItem[] allChangeSetsToConsider = fetchItems(changeSetHandles.toArray(new IItemHandle[changeSetHandles.size()]),
				IRepositoryItemService.COMPLETE);

		Set<UUID> streamChangeSetIds = new HashSet<UUID>(1);

		// A stream id naming a missing configuration or a non-stream throws; if the stream
		// contains no change sets, nothing is filtered out.
		if (streamId != null) {
			Configuration stream = cacheManager.getConfigurationFromCache(streamId);
			if (stream != null && stream.isStream()) {
				List<UUID> deliveredChangeSetsToStream = getChangeSetsDeliveredToSpecifiedStream(stream);
				streamChangeSetIds.addAll(deliveredChangeSetsToStream);
			} else {
				throw new TeamRepositoryException("Specified configuration is not a valid stream: " + streamId);
			}
		}

		for (IItem item : allChangeSetsToConsider) {
			// Fresh lists per input change set, so visited marks and collected dependencies do not
			// carry over between inputs.
			List<UUID> listOfChangesetsWhoseDependenciesHaveBeenComputed = new ArrayList<UUID>(1);
			List<UUID> dependencyChangeSets = new ArrayList<UUID>(1);
			List<IChangeSetHandle> dependencyChangeSetHandles = new ArrayList<IChangeSetHandle>(1);
			ChangeSet changeSet = (ChangeSet) item;
			if (changeSet != null) {
				listOfChangesetsWhoseDependenciesHaveBeenComputed.add(changeSet.getItemId());
				getChangeSetDependencies(changeSet, dependencyChangeSets, dependencyChangeSetHandles, recursive,
						listOfChangesetsWhoseDependenciesHaveBeenComputed);
				if (!dependencyChangeSetHandles.isEmpty()) {
					IItem[] allDependencies = fetchItems(
							dependencyChangeSetHandles.toArray(new IItemHandle[dependencyChangeSetHandles.size()]),
							IRepositoryItemService.COMPLETE);
					ArrayList<ChangeSet> dependencies = new ArrayList<ChangeSet>(1);
					for (IItem dependency : allDependencies) {
						if (!streamChangeSetIds.isEmpty()) {
							if (!streamChangeSetIds.contains(dependency.getItemId())) {
								dependencies.add((ChangeSet) dependency);
							}
						} else {
							dependencies.add((ChangeSet) dependency);
						}
					}

					changeSetInfo.put(changeSet.getId(), dependencies);
				} else {
					changeSetInfo.put(changeSet.getId(), new ArrayList<ChangeSet>());
				}
			}
		}

		return changeSetInfo;
	}

	/**
	 * Adds the direct dependents of a change set to the result lists, once each, and when
	 * recursive also visits dependents not yet visited, one fetch per level. For A depending on B
	 * and B on C, recursive gives [B, C] and non-recursive [B].
	 */
	private void getChangeSetDependencies(ChangeSet changeSet, List<UUID> dependencyChangeSets,
			List<IChangeSetHandle> dependencyChangeSetHandles, boolean recursive,
			List<UUID> listOfChangesetsWhoseDependenciesHaveBeenComputed) throws TeamRepositoryException {

		List<IChangeSetHandle> dependents = changeSet.getDependents();
		if (dependents == null || dependents.isEmpty()) {
			return;
		}
		List<IChangeSetHandle> dependentsToWalk = new ArrayList<IChangeSetHandle>(1);
		for (Iterator iterator = dependents.iterator(); iterator.hasNext();) {
			IChangeSetHandle dependentHandle = (IChangeSetHandle) iterator.next();
			UUID itemId = dependentHandle.getItemId();
			// The UUID list keeps the handle list free of repeats; both grow together.
			if (!dependencyChangeSets.contains(itemId)) {
				dependencyChangeSets.add(itemId);
				dependencyChangeSetHandles.add(dependentHandle);
			}
			// The visited list is what stops the walk from revisiting a change set.
			if (!listOfChangesetsWhoseDependenciesHaveBeenComputed.contains(itemId)) {
				dependentsToWalk.add(dependentHandle);
			}
		}

		// only walk further down when recursive and there are unvisited dependents
		if (!recursive || dependentsToWalk.isEmpty())
			return;

		IItem[] allChangeSetsToConsider = fetchItems(
				dependentsToWalk.toArray(new IItemHandle[dependentsToWalk.size()]),
				IRepositoryItemService.COMPLETE);
		for (IItem item : allChangeSetsToConsider) {
			ChangeSet changeSet2 = (ChangeSet) item;
			if (changeSet2 != null) {
				listOfChangesetsWhoseDependenciesHaveBeenComputed.add(changeSet2.getItemId());
				getChangeSetDependencies(changeSet2, dependencyChangeSets, dependencyChangeSetHandles, recursive,
						listOfChangesetsWhoseDependenciesHaveBeenComputed);
			}
		}
	}

	/**
	 * Change sets in the source stream but not in the target. The source counts only its own and
	 * inherited committed change sets, while the target also counts change sets delivered to it.
	 */
	@Override
	public Collection<ChangeSet> calculateDeltaChangeSetsBetweenStreams(String sourceId, String targetId)
			throws TeamRepositoryException {
		long start = startCounter();
		boolean sourceIncludeEffective = false;
		boolean targetIncludeEffective = true;
		try {
			return calculateDeltaChangeSets(sourceId, sourceIncludeEffective, targetId, targetIncludeEffective);
		} finally {
			updateCounter(PRIVATE_CLASS_NAME + "calculateDeltaChangeSetsBetweenStreams", start); //$NON-NLS-1$
		}
	}

	/**
	 * Same delta, but the source also counts change sets delivered to it.
	 */
	@Override
	public Collection<ChangeSet> calculateEffectiveDeltaChangeSetsBetweenStreams(String sourceId, String targetId)
			throws TeamRepositoryException {
		long start = startCounter();
		boolean sourceIncludeEffective = true;
		boolean targetIncludeEffective = true;
		try {
			return calculateDeltaChangeSets(sourceId, sourceIncludeEffective, targetId, targetIncludeEffective);
		} finally {
			updateCounter(PRIVATE_CLASS_NAME + "calculateEffectiveDeltaChangeSetsBetweenStreams", start); //$NON-NLS-1$
		}
	}

	/**
	 * Builds "in source and not in target" as a single predicate and returns the matching
	 * ChangeSet items, read in batches of 2048. Both ids must name existing streams or baselines.
	 */
	private Collection<ChangeSet> calculateDeltaChangeSets(String sourceId, boolean sourceIncludeEffective,
			String targetId, boolean targetIncludeEffective) throws TeamRepositoryException {
		// input validation
		if (sourceId == null)
			throw new TeamRepositoryException("sourceId is null");
		if (targetId == null)
			throw new TeamRepositoryException("targetId is null");

		Configuration source = cacheManager.getConfigurationFromCache(sourceId);
		if (source == null)
			throw new TeamRepositoryException("source does not exist: " + sourceId);
		if (!(source.isStream() || source.isBaseline()))
			throw new TeamRepositoryException("source is not a stream or baseline: " + source);

		Configuration target = cacheManager.getConfigurationFromCache(targetId);
		if (target == null)
			throw new TeamRepositoryException("target does not exist: " + targetId);
		if (!(target.isStream() || target.isBaseline()))
			throw new TeamRepositoryException("target is not a stream or baseline: " + target);

		// input handling
		ArrayList<ChangeSet> changeSets = new ArrayList<ChangeSet>();

		IPredicate sourcePredicate = getPredicateChangeSetsInConfiguration(source, sourceIncludeEffective);
		IPredicate targetPredicate = getPredicateChangeSetsInConfiguration(target, targetIncludeEffective);
		IPredicate deltaPredicate = sourcePredicate._and(targetPredicate._not());
		IItemQuery query = IItemQuery.FACTORY.newInstance(BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT);
		query.filter(deltaPredicate);
		IItemQueryResult result = getServerQueryService().queryItems(query, IQueryService.EMPTY_PARAMETERS);

		try {
			while (result.hasNext()) {
				IItemHandle[] changeSetHandles = result.nextHandles(2048);
				IItem[] changeSetItems = fetchItems(changeSetHandles, IRepositoryItemService.COMPLETE);
				for (IItem changeSetItem : changeSetItems) {
					changeSets.add((ChangeSet) changeSetItem);
				}
			}
		} finally {
			result.close();
		}

		return changeSets;
	}

	/**
	 * Builds a predicate matching change sets contained in a stream or baseline. A stream's own
	 * change sets count, plus, for each baseline up the ancestry, the change sets its parent
	 * stream had at or before the baseline's creation time. For S2 under baseline B1 (time t1) of
	 * stream S1, under B0 (time t0) of root S0, this gives parent S2, or S1 up to t1, or S0 up to
	 * t0; the whole is then limited to state value 2.
	 */
	@Override
	public IPredicate getPredicateChangeSetsInConfiguration(Configuration configuration, boolean includeEffective)
			throws TeamRepositoryException {
		// configuration must not be null
		assert configuration != null;
		assert configuration.isStream() || configuration.isBaseline();

		IPredicate configPredicate = null;
		BaseChangeSetQueryModel.ChangeSetQueryModel csModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;

		// predicate for base stream
		if (configuration.isStream()) {
			configPredicate = csModel.parentStream()._eq(configuration);
		}

		// predicate for baseline and ancestor streams
		Configuration baseline = configuration.isBaseline() ? configuration : cacheManager
				.getConfigurationFromCache(configuration.getParent());
		// Each step goes from a baseline to its parent stream, then to that stream's parent
		// baseline; the loop ends once the lookup returns null.
		while (baseline != null) {
			IPredicate baselinePredicate = csModel.parentStream()
					._eq(baseline.getParent())
					._and(csModel.creationTime()._ltOrEq(baseline.getCreationTime()));
			configPredicate = configPredicate == null ? baselinePredicate : configPredicate._or(baselinePredicate);
			Configuration parentStream = cacheManager.getConfigurationFromCache(baseline.getParent());
			assert parentStream != null && parentStream.isStream();
			baseline = cacheManager.getConfigurationFromCache(parentStream.getParent());
		}

		IPredicate csPredicate = csModel.state()._eq(2)._and(configPredicate);

		// Without effective contents, only the change set predicate is used.
		if (!includeEffective) {
			return csPredicate;
		}

		// also include change sets delivered to the configuration
		BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel dcModel = BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel.ROOT;
		// For a stream, any change set delivered to it counts; for a baseline, change sets
		// delivered to its parent stream up to the baseline's creation time.
		IPredicate dcPredicate = configuration.isStream() ? dcModel.targetStream()._eq(configuration)
				: dcModel.targetStream()._eq(configuration.getParent()).
					 _and(dcModel.creationTime()._ltOrEq(configuration.getCreationTime()));
		IPredicate csDeliveredChangeExistsPredicate = csModel._exists(dcModel, csModel.itemId(), dcModel.changeSet()
				.itemId(), dcPredicate);
		// The delivered branch is ORed outside the state condition, so delivered change sets match
		// without the state value 2 check.
		return csDeliveredChangeExistsPredicate._or(csPredicate);
	}

	/**
	 * Delegates to the shared helper with this service's repository item service.
	 */
	private IItem[] fetchItems(final IItemHandle[] handles, final String[] properties) throws TeamRepositoryException {
		return LocalConfigMgmtCommonUtil.fetchItems(getRepositoryItemService(), handles, properties);
	}

	/**
	 * Fetches one item in full and gives null when it does not exist; the cast to the requested
	 * type is unchecked.
	 */
	private <I extends IItem, H extends IItemHandle> I fetchItem(final H handle) throws TeamRepositoryException {
		try {
			return (I) getRepositoryItemService().fetchItem(handle, RepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			return null;
		}
	}

	/**
	 * Records, in one transaction, that each source change set was delivered to the target stream,
	 * saving a DeliveredChange item per change set with one shared creation time. Every source
	 * must exist and be committed; the first one that is not throws out of the runnable.
	 */
	@Override
	public void handleDeliverySessionUpdates(final Collection<IChangeSetHandle> sourceChangeSetHandles,
			final String targetStreamId) throws TeamRepositoryException {
		// input validation
		if (sourceChangeSetHandles == null) {
			throw new TeamRepositoryException("Source changeset ids cannot be null");
		}

		if (targetStreamId == null) {
			throw new TeamRepositoryException("Target stream cannot be null");
		}

		final Configuration targetStream = getConfiguration(targetStreamId);
		if (targetStream != null && targetStream.isStream()) {
			// Taken once outside the loop so all records from this call share a timestamp.
			final Timestamp creationTime = getNextTimestamp();

			getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {

					for (IChangeSetHandle sourceChangeSetHandle : sourceChangeSetHandles) {
						ChangeSet sourceChangeSet = (ChangeSet) fetchItem(sourceChangeSetHandle);
						if (sourceChangeSet == null
								|| !sourceChangeSet.getState().equals(ChangeSetState.COMMITTED_LITERAL)) {
							throw new TeamRepositoryException("Source changeset is not in a valid state: "
									+ sourceChangeSetHandle);
						}

						IItemType deliverChangeItemType = IItemType.IRegistry.INSTANCE.getItemType(
								VvcmodelPackage.eINSTANCE.getDeliveredChange().getName(), "com.ibm.team.vvc");
						DeliveredChange deliverChangeWorkingCopy = (DeliveredChange) deliverChangeItemType
								.createItem();

						deliverChangeWorkingCopy.setChangeSet(sourceChangeSet);
						deliverChangeWorkingCopy.setTargetStream(targetStream);
						deliverChangeWorkingCopy.setContextId(IContext.PUBLIC);
						deliverChangeWorkingCopy.setCreationTime(creationTime);

						getRepositoryItemService().saveItemInTxn(deliverChangeWorkingCopy);
					}

					return null;
				}
			});
		} else {
			throw new TeamRepositoryException("Target configuration is not a valid stream: " + targetStreamId);
		}
	}

	/**
	 * Implementation of ILocalConfigurationManagementService#getChildren(String,
	 * boolean).
	 */
	@Override
	public Collection<String> getChildren(String configurationId, boolean excludeArchived)
			throws TeamRepositoryException {
		long start = startCounter();

		ArrayList<String> children = new ArrayList<String>(1);

		if (configurationId == null) {
			throw new IllegalArgumentException("configId must not be null");
		}

		Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			throw new ItemNotFoundException("Configuration not found in repository: " + configurationId);
		}
		if (!configuration.isBaseline() && !configuration.isStream()) {
			throw new TeamRepositoryException("Input configuration should be a stream or a baseline only: "
					+ configurationId);
		}

		BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		IPredicate predicate = model.parent()._eq(query.newItemHandleArg());
		if (excludeArchived) {
			predicate = predicate._and(model.archived()._isFalse());
		}
		query.filter(predicate);
		query.select(model.id());

		IDataQueryResult queryResult = getServerQueryService().queryData(query,
				new Object[] { configuration.getItemHandle() });
		try {
			while (queryResult.hasNext()) {
				IDataRow row = queryResult.nextDataRow();
				children.add(row.getString(0));
			}
		} finally {
			queryResult.close();
		}

		updateCounter(PUBLIC_CLASS_NAME + "getChildren", start);
		return children;
	}

	/**
	 * Builds details for each id that resolves to a configuration, keyed by id. Ids that match
	 * nothing are absent, and a configuration whose referenced items cannot be found is skipped.
	 */
	@Override
	public Map<String, IConfigurationDetails> getConfigurationDetails(Collection<String> configurationIds)
			throws TeamRepositoryException {
		long start = startCounter();

		if (configurationIds == null) {
			throw new IllegalArgumentException("configurationIds must not be null");
		}
		if (configurationIds.isEmpty()) {
			throw new IllegalArgumentException("configurationIds must not be empty");
		}

		Map<String, IConfigurationDetails> result = new HashMap<String, IConfigurationDetails>(configurationIds.size());
		BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);

		// predicate
		Collection<Configuration> configs = new ArrayList<Configuration>(configurationIds.size());
		LocalConfigMgmtCommonUtil.InClauseObject inStringList = LocalConfigMgmtCommonUtil.inStringList(model.id(),
				query, configurationIds);
		query.filter(inStringList.predicate);
		query.distinct();

		// query result processing
		IItemQueryResult queryResult = getServerQueryService().queryItems(query, inStringList.values.toArray());
		try {
			while (queryResult.hasNext()) {
				IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
				IItem[] allConfigurations = getRepositoryItemService().fetchItems(configurationHandles,
						IRepositoryItemService.COMPLETE);
				for (IItem configurationItem : allConfigurations) {
					Configuration configuration = (Configuration) configurationItem;
					if (configuration != null) {
						configs.add(configuration);
					}
				}
			}
		} finally {
			queryResult.close();
		}

		// information about configurations
		for (Configuration config : configs) {
			// 1. parent config id
			// 2. baseline id, if the config is a stream
			// 3. stream id, from the parent baseline or the parent stream
			String parentId = null;
			String parentStreamId = null;
			String parentBaselineId = null;
			Collection<String> dependencies = null;
			String componentId = null;
			String projectAreaId = null;
			Contributor contributor = null;
			Contributor creatorContributor = null;
			try {
				IConfigurationHandle parentHandle = config.getParent();

				if (parentHandle != null) {
					Configuration parentConfig = cacheManager.getConfigurationFromCache(parentHandle);
					if (parentConfig != null) {
						parentId = parentConfig.getId();
						// A stream's parent is a baseline, so the parent stream is the
						// grandparent; a baseline's parent is already the stream.
						if (config.isStream()) {
							parentBaselineId = parentId;
							Configuration grandparent = cacheManager.getConfigurationFromCache(parentConfig.getParent());
							if (grandparent != null) {
								parentStreamId = grandparent.getId();
							}
						} else if (config.isBaseline()) {
							parentStreamId = parentId;
						}
					}
				}

				// getDependencies times itself, so every configuration adds a sample to that
				// counter as well.
				dependencies = getDependencies(config.getId());

				Component component = cacheManager.getComponentFromCache(config.getComponent());
				if (component != null) {
					componentId = component.getId();

					if (component.getProjectAreaId() != null) {
						projectAreaId = component.getProjectAreaId().getUuidValue();
					}
				}

				IContributorHandle handle = config.getCreator();
				if (handle != null) {
					creatorContributor = (Contributor) getRepositoryItemService().fetchItem(handle,
							IRepositoryItemService.COMPLETE);
				}

				IContributorHandle modifiedByHandle = config.getModifiedBy();
				if (modifiedByHandle != null) {
					contributor = (Contributor) getRepositoryItemService().fetchItem(modifiedByHandle,
							IRepositoryItemService.COMPLETE);
				}

				result.put(
						config.getId(),
						new ConfigurationDetails(config, (IContributor) creatorContributor, parentId, parentStreamId,
								parentBaselineId, componentId, projectAreaId, (IContributor) contributor, dependencies));
			} catch (ItemNotFoundException e) {
				// configurations whose referenced items are missing are skipped
			}
		}

		updateCounter(PUBLIC_CLASS_NAME + "getConfigurationDetails", start);
		return result;
	}

	/**
	 * Returns storage URLs of unreferenced versions created between from and to, both ends
	 * inclusive, in milliseconds. The result is handed back open, unlike the rest of this class
	 * which closes results in finally blocks, so whoever receives it has to close it.
	 */
	@Override
	public IDataQueryResult getUnreferencedStorageURLsSince(long from, long to) throws TeamRepositoryException {
		if (useLocalVersioning) {
			long startTime = startCounter();
			Timestamp since = new Timestamp(from);
			Timestamp until = new Timestamp(to);
			IDataQueryResult ret = getServerQueryService().queryData(getDataQueryVersionStorageByUnreferencedStartEndTime(), new Timestamp[]{since, until});
			updateCounter(PRIVATE_CLASS_NAME + "getUnreferencedStorageURLsSince", startTime); //$NON-NLS-1$
			return ret;
		} else {
			return getInternalCacheService().getUnreferencedStorageURLsSince(from, to);
		}		
	}

	/**
	 * Same as above but windowed on the modified time of unreferenced versions, so a version
	 * marked unreferenced recently is found even if it was created long ago.
	 */
	@Override
	public IDataQueryResult getUnreferencedStorageURLsByModifiedTimeSince(long from, long to) throws TeamRepositoryException {
		if (useLocalVersioning) {
			long startTime = startCounter();
			Timestamp since = new Timestamp(from);
			Timestamp until = new Timestamp(to);
			IDataQueryResult ret = getServerQueryService().queryData(getDataQueryVersionStorageByUnreferencedByModifiedStartEndTime(), new Timestamp[]{since, until});
			updateCounter(PRIVATE_CLASS_NAME + "getUnreferencedStorageURLsByModifiedTimeSince", startTime); //$NON-NLS-1$
			return ret;
		} else {
			return getInternalCacheService().getUnreferencedStorageURLsByModifiedSince(from, to);
		}		
	}

	/**
	 * Windowed on modified time, for versions still referenced; the open result must be closed by
	 * the receiver.
	 */
	@Override
	public IDataQueryResult getReferencedStorageURLsByModifiedTimeSince(long from, long to) throws TeamRepositoryException {
		if (useLocalVersioning) {
			long startTime = startCounter();
			Timestamp since = new Timestamp(from);
			Timestamp until = new Timestamp(to);
			IDataQueryResult ret = getServerQueryService().queryData(getDataQueryVersionStorageByReferencedByModifiedStartEndTime(), new Timestamp[]{since, until});
			updateCounter(PRIVATE_CLASS_NAME + "getReferencedStorageURLsByModificationTimeSince", startTime); //$NON-NLS-1$
			return ret;
		} else {
			return getInternalCacheService().getReferencedStorageURLsByModifiedSince(from, to);
		}		
	}

	/**
	 * Parameters are since then until, in the order of the two date placeholders; both bounds are
	 * inclusive.
	 */
	private IDataQuery getDataQueryVersionStorageByUnreferencedStartEndTime() 
	{
		BaseVersionQueryModel.VersionQueryModel queryModel = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(queryModel);

		IPredicate chainedPredicate = 	queryModel.unreferenced()._eq(Boolean.TRUE)
				._and(queryModel.creationTime()._gtOrEq(dataQuery.newDateTimeArg()))
				._and(queryModel.creationTime()._ltOrEq(dataQuery.newDateTimeArg()));
		
		dataQuery.filter(chainedPredicate);
		dataQuery.select(queryModel.storage());
		return dataQuery;	
	}

	/**
	 * Same shape as the creation-time query but filtered on modified time.
	 */
	private IDataQuery getDataQueryVersionStorageByUnreferencedByModifiedStartEndTime() 
	{
		BaseVersionQueryModel.VersionQueryModel queryModel = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(queryModel);

		IPredicate chainedPredicate = 	queryModel.unreferenced()._eq(Boolean.TRUE)
				._and(queryModel.modified()._gtOrEq(dataQuery.newDateTimeArg()))
				._and(queryModel.modified()._ltOrEq(dataQuery.newDateTimeArg()));
		
		dataQuery.filter(chainedPredicate);
		dataQuery.select(queryModel.storage());
		return dataQuery;	
	}

	/**
	 * The referenced counterpart: unreferenced false, modified time within the window.
	 */
	private IDataQuery getDataQueryVersionStorageByReferencedByModifiedStartEndTime() 
	{
		BaseVersionQueryModel.VersionQueryModel queryModel = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(queryModel);

		IPredicate chainedPredicate = 	queryModel.unreferenced()._eq(Boolean.FALSE)
				._and(queryModel.modified()._gtOrEq(dataQuery.newDateTimeArg()))
				._and(queryModel.modified()._ltOrEq(dataQuery.newDateTimeArg()));
		
		dataQuery.filter(chainedPredicate);
		dataQuery.select(queryModel.storage());
		return dataQuery;	
	}

	/**
	 * Builds a handle from the UUID and fetches the version in full; a null UUID gives null
	 * without a fetch.
	 */
	@Override
	public Version fetchVersion(UUID uuid) throws TeamRepositoryException {

		if (uuid != null) {
			VersionHandle vHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, uuid, null);
			return (Version)getRepositoryItemService().fetchItem(vHandle, IRepositoryItemService.COMPLETE);
		}
		return null;
	}

	/**
	 * Returns every concept the cache manager resolved, with the version info kept only when the
	 * stored version exists and is not internal, and null otherwise. It fetches one version per
	 * concept, so cost grows with the concept count.
	 */
	@Override
	public Map<String, IVersionInfo> getVersionsWhichAreNotMarkedInternal(String configurationId, Collection<String> conceptUris) throws TeamRepositoryException 
	{
		Map<String, IVersionInfo> result = new HashMap<String, IVersionInfo>(1);
		
		// get the target versions
		Map<String, VersionInfoInternal> targetVersions = cacheManager.getInternalCurrentVersionsForConcepts(configurationId, conceptUris, true, false, false);
		
		// filter the result
		for (Map.Entry<String, VersionInfoInternal> entry : targetVersions.entrySet()) 
		{
			VersionInfoInternal vi = entry.getValue();
			if (vi != null) 
			{
				Version v = fetchVersion(vi.itemId);
				if (v != null && !v.isInternal())
				{
					result.put(entry.getKey(), vi);
				}
				else
				{
					result.put(entry.getKey(), null);
				}
			}	
			else
			{
				result.put(entry.getKey(), null);
			}
		}
		
		return result;
	}

	/**
	 * Root configurations of one component; the component handle is the single argument.
	 */
	private IDataQuery getDataQueryTopLevelConfigurationsInSpace() {
		BaseConfigurationQueryModel.ConfigurationQueryModel queryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;				
		IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(queryModel);		
		IPredicate gPredicate = queryModel.component()._eq(dataQuery.newItemHandleArg())
				._and(queryModel.parent()._isNull());		
		dataQuery.filter(gPredicate);
		dataQuery.select(queryModel.id());
		return dataQuery;
	}

	/**
	 * Root configurations of every component, with no arguments.
	 */
	private IDataQuery getDataQueryTopLevelConfigurations() {
		BaseConfigurationQueryModel.ConfigurationQueryModel queryModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;			
		IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(queryModel);		
		IPredicate gPredicate = queryModel.parent()._isNull();		
		dataQuery.filter(gPredicate);
		dataQuery.select(queryModel.id());
		return dataQuery;
	}

	/**
	 * Returns ids of configurations without a parent, for one component or, with a null uri, for
	 * all. The component is found with getInternalComponent's query, not the cache.
	 */
	@Override
	public Collection<String> getTopLevelConfigurations(String componentUri) throws TeamRepositoryException {
		long startTime = startCounter();
		Collection<String> configIds = new LinkedHashSet<String>(1);
		IDataQuery query = null;
		IDataQueryResult queryResult = null;
		if (componentUri != null) { 
			query = getDataQueryTopLevelConfigurationsInSpace();
			Component configurationSpace = getInternalComponent(componentUri);		
			queryResult = getServerQueryService().queryData(query, new Object[]{configurationSpace.getItemHandle()});			
		} else {
			query = getDataQueryTopLevelConfigurations();
			queryResult = getServerQueryService().queryData(query, new Object[0]);
		}
		try {
			while (queryResult.hasNext()) {
				String id = queryResult.nextDataRow().getString(0);
				configIds.add(id);
			}
		} finally {
			queryResult.close();
		}

		updateCounter(PUBLIC_CLASS_NAME + "getTopLevelConfigurations", startTime); //$NON-NLS-1$
		return configIds;
	}

	/**
	 * Applies a delivery's version changes with the delivery flag set, so a completed change set
	 * may be updated. There is no concept filter or title, so a non-change-set target gets a
	 * generated change set title.
	 */
	@Override
	public void updateConfigurationDuringDelivery(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts) throws TeamRepositoryException {
		long startTime = startCounter();
		internalUpdateThatReturnsBackgroundJobData(configurationId, addedVersions, removedConcepts, null, null, true);		
		updateCounter(PRIVATE_CLASS_NAME + "updateConfigurationDuringDelivery", startTime); //$NON-NLS-1$		
	}

	/**
	 * Reads the repository property on every call, defaulting to false when it is unset.
	 */
	private static boolean isMigrationInProgress() {
		boolean migratingRepository = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.migratingRepository", false); //$NON-NLS-1$
		return migratingRepository;
	}

	/**
	 * Draws from the timestamp provider under this service's private key; every creation time that
	 * this class stamps itself comes from here.
	 */
	@Override
	public Timestamp getNextTimestamp() {
		return UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(TIMESTAMP_PROVIDER_KEY);
	}

	/**
	 * Renames and/or re-describes a configuration in one transaction. At least one new value is
	 * required, and it is refused only when every given value matches the stored one. For example,
	 * the same name with a null description is not refused and is saved unchanged. Name uniqueness
	 * is checked only for streams and baselines whose name actually changes.
	 */
	@Override
	public void updateConfigurationNameAndDescription(final String configurationId, final String newName, final String newDescription) throws TeamRepositoryException {
		
		long startTime = startCounter();
		
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
		
			@Override
			public Void run() throws TeamRepositoryException {
	
				// get Configuration
				Configuration configuration = getConfiguration(configurationId);
				
				if (configuration == null)
				{
					throw new ItemNotFoundException("Configuration not found: " + configurationId); //$NON-NLS-1$
				}
				if (newName == null && newDescription == null)
				{
					throw new TeamRepositoryException("Either new name or new description must not be null"); //$NON-NLS-1$
				}	
				
				// A null argument never counts as "same", so passing only one new value is checked
				// against that value alone. The getName call assumes the stored name is non-null;
				// the stored description may be null.
				boolean sameName = newName != null && configuration.getName().equals(newName);
				boolean sameDescription = newDescription != null && newDescription.equals(configuration.getDescription());				
				
				if (sameName && sameDescription)
				{
					throw new TeamRepositoryException("New name and description are the same as old name and description"); //$NON-NLS-1$
				}
				
				// check for unique name in same component
				if (!sameName && newName != null) {
					// Change set configurations have no uniqueness check here; only streams and
					// baselines are compared against names in their component.
					if (configuration.isStream())
					{
						String component = getComponent(configurationId);
						if (!isStreamNameUnique(newName, component))
						{
							throw new TeamRepositoryException("Stream with name already exists: " + newName); //$NON-NLS-1$
						}						
					}
					else if (configuration.isBaseline())
					{
						String component = getComponent(configurationId);						
						if (!isBaselineNameUnique(newName, component))
						{
							throw new TeamRepositoryException("Baseline with name already exists: " + newName); //$NON-NLS-1$
						}
					}
				}				
				
				// modify Configuration name and/or description
				Configuration configWorkingCopy = (Configuration) configuration.getWorkingCopy();		
				
				if (newName != null)
					configWorkingCopy.setName(newName);
				if (newDescription != null)
					configWorkingCopy.setDescription(newDescription);
				
				// persist								
				configuration = (Configuration) getRepositoryItemService().saveItem(configWorkingCopy);
				
				cacheManager.handleReplaceConfiguration(configuration);
				return null;
			}		
		
		});
		
		updateCounter(PRIVATE_CLASS_NAME + "updateConfigurationNameAndDescription", startTime); //$NON-NLS-1$
		
	}

	/**
	 * Renames the ChangeSet item in one transaction. The change set's Configuration keeps its own
	 * name, so getConfigurationTitle on the same id still returns the old one.
	 */
	@Override
	public void updateChangeSetName(final String changeSetId, final String newName) throws TeamRepositoryException {

		long startTime = startCounter();
		
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
		
			@Override
			public Void run() throws TeamRepositoryException {
	
				// get ChangeSet
				ChangeSet changeSet = getInternalChangeSet(changeSetId);
				
				if (changeSet == null)
				{
					throw new ItemNotFoundException("changeSetId not found: " + changeSetId); //$NON-NLS-1$
				}
				
				if (newName == null)
				{
					throw new TeamRepositoryException("new name must not be null"); //$NON-NLS-1$
				}		
				
				// Throws when the name is unchanged, comparing with the stored name, which must be
				// non-null for the call to succeed.
				if (newName != null && changeSet.getName().equals(newName))
				{
					throw new TeamRepositoryException("new name is same as old name"); //$NON-NLS-1$
				}	
				
				// modify ChangeSet name
				ChangeSet workingCopy = (ChangeSet) changeSet.getWorkingCopy();	
								
				workingCopy.setName(newName);				
				
				// persist								
				ChangeSet savedChangeSet = (ChangeSet) getRepositoryItemService().saveItem(workingCopy);
				
				cacheManager.handleReplaceChangeSet(savedChangeSet);
				return null;
			}		
		
		});
		
		updateCounter(PRIVATE_CLASS_NAME + "updateChangeSetName", startTime); //$NON-NLS-1$
		
	}

	/**
	 * Reads the name from the cached ChangeSet item; an unknown id throws ItemNotFoundException
	 * and records no timing.
	 */
	@Override
	public String getChangeSetTitle(String changeSetId) throws TeamRepositoryException {
		
		long startTime = startCounter();
		String title = null;
		if (changeSetId == null)
			throw new TeamRepositoryException("Illegal value for changeSetId: null"); //$NON-NLS-1$
		
		// get changeSet
		ChangeSet cs = cacheManager.getChangeSetFromCache(changeSetId);
		
		if (cs != null)
		{
			title = cs.getName();
			updateCounter(PRIVATE_CLASS_NAME + "getChangeSetTitle", startTime); //$NON-NLS-1$
			return title;
		}
		else
		{
			throw new ItemNotFoundException("changeSetId does not exist: " + changeSetId); //$NON-NLS-1$
		}
	}

	/**
	 * Lists change set ids in a stream, newest first, filtered by creator user ids and states. For
	 * a baseline it queries the parent stream's change sets created at or before the baseline's
	 * creation time. With no states given, only state value 0 is returned.
	 */
	@Override
	public List<String> getChangeSets(String configurationId, Collection<String> userIds, Collection<ChangeSetState> changeSetStates) throws TeamRepositoryException {
				
		long startTime = startCounter();
				
		if (configurationId == null)
		{
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		
		// get configuration
		IConfigurationHandle configurationHandle = cacheManager.getConfigurationFromCache(configurationId);		
		Configuration configuration = (Configuration) configurationHandle;
				
		if (configuration != null)
		{			
			Timestamp creationTime = null;
			// A baseline has no change sets of its own, so the query is moved to its parent stream
			// with a time bound.
			if (configuration.isBaseline()) 
			{
				creationTime = configuration.getCreationTime();
				configurationHandle = configuration.getParent();
			}
			
			// build query
			BaseChangeSetQueryModel.ChangeSetQueryModel changeSetModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
			IDataQuery query = IDataQuery.FACTORY.newInstance(changeSetModel);
				
			IPredicate basePredicate = changeSetModel.parentStream()._eq(configurationHandle);
			List<Object> queryParams = new ArrayList<Object>();
			
			// add creation time related parameters if we are dealing with baseline
			if (creationTime != null) {
				// The date placeholder is declared before any contributor placeholders, so its
				// value is added to queryParams first to keep the order matching.
				basePredicate = basePredicate._and(changeSetModel.creationTime()._ltOrEq(query.newDateTimeArg()));				
				queryParams.add(creationTime);
			}		
	
			// filter for optional contributor userIds
			if (userIds != null && !userIds.isEmpty())
			{	
				List<IItemHandle> contributorHandles = new ArrayList<IItemHandle>(1); 
				for (String userId : userIds) 
				{
					if (userId != null)
					{
						// find the contributor for given user id
						IContributorHandle contributorHandle = (IContributorHandle) getContributorService().fetchContributorByUserId(userId);
						if (contributorHandle != null)
						{
							contributorHandles.add(contributorHandle);
						}
					}
				}
				
				if (!contributorHandles.isEmpty())
				{
					LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(changeSetModel.creator().itemId(), query, contributorHandles);
					basePredicate = basePredicate._and(inHandleList.predicate);
					queryParams.addAll(inHandleList.values);
				}
			}
			
			IPredicate stateCheck = null;
			if (changeSetStates != null && !changeSetStates.isEmpty())
			{
				int i = 0;
				// The first state starts the condition and each later one is ORed on; values are
				// literals, so they add no query parameters.
				for (ChangeSetState changeSetState : changeSetStates)
				{
					if (i == 0)
					{
						stateCheck = changeSetModel.state()._eq(changeSetState.getValue());
						i++;
					}
					else
					{
						stateCheck = stateCheck._or(changeSetModel.state()._eq(changeSetState.getValue()));
					}
				}
			}
			else
			{
				// default: fetch only change sets in state 0
				stateCheck = changeSetModel.state()._eq(0);
			}
			
			if (stateCheck != null)
			{
				basePredicate = basePredicate._and(stateCheck);				
			}
			
			// execute query
			IDataQueryResult queryResult = null;
			List<String> changeSets = new ArrayList<String>(1);
	
			query.filter(basePredicate);
			query.distinct();
			query.orderByDsc(changeSetModel.creationTime());			
			query.select(changeSetModel.id());			
			
			// With no bound and no creator filter there are no placeholders, and the empty
			// constant is passed instead.
			queryResult = getServerQueryService().queryData(query, queryParams.isEmpty() ? IQueryService.EMPTY_PARAMETERS : queryParams.toArray());
			try {
				while (queryResult.hasNext()) {
					IDataRow row = queryResult.nextDataRow();
					String changeSetId = row.getString(0);				
					changeSets.add(changeSetId);
				}				
			} finally {
				queryResult.close();
			}	
			
			updateCounter(PUBLIC_CLASS_NAME + "getChangeSets", startTime); //$NON-NLS-1$
			return changeSets;
		}
		else
		{
			throw new TeamRepositoryException("configurationId does not exist"); //$NON-NLS-1$
		}		
	}

	/**
	 * True when any version in any configuration has this concept, current or not; the query stops
	 * after one row since only existence matters.
	 */
	@Override
	public boolean doesMappingForConceptExist(String conceptUri) throws TeamRepositoryException {

		long startTime = startCounter();
		try
		{
			BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
			IDataQuery query = IDataQuery.FACTORY.newInstance(model);

			List<Object> queryParams = new ArrayList<Object>();			
			IPredicate filter = model.concept()._eq(query.newStringArg());
			queryParams.add(conceptUri);			
			query.filter(filter);
			query.distinct();
			query.setResultLimit(1);
			query.select(model.version());

			IDataQueryResult versionQueryResult = getServerQueryService().queryData(query, queryParams.toArray());
			
			try {
				return (versionQueryResult.hasNext());
			} finally {
				versionQueryResult.close();
			}			
		}
		finally
		{
			updateCounter(PUBLIC_CLASS_NAME + "doesMappingForConceptExist", startTime); //$NON-NLS-1$
		}
	}
}
