package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.Messages;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.cm.internal.IDeliveredChangeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.IPostOutermostTransactionSyncExecutor;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.ChangeSetDependencyTaskInput;
import com.ibm.team.repository.service.internal.vvc.ConfigurationManagementService;
import com.ibm.team.repository.service.internal.vvc.LocalComponentParticipantRegistry;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsToConsider;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.Delta;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalComponentParticipant;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

@Service(requiredServices={
		ICounterService.class, 
		IRepositoryItemService.class, 
		IServerQueryService.class,
		ITransactionService.class,
		IInternalTransactionService.class,
		IContributorService.class, 
		IServerDescriptionService.class,		
		IItemCleanupService.class,
		IJPIMappingService.class,
		IConfigurationManagementService.class,
		IComponentMetadataProviderManagerService.class,
        IDeliveredChangeService.class,
        IInternalRepositoryItemService.class
        },
    configProperties={
		@ConfigProperty(name="repairHistoricVersionMode423843",
				type="BOOLEAN",
				defaultValue="false", 
				required=false, 
				accessPolicy=AccessPolicy.RESTRICTED,
				updatePolicy=UpdatePolicy.NO_RESTART_REQUIRED, 
				displayableName="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
				description="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description"),
    }
        )

@ServiceName(
        value="FoundationVVCConfigurationManager")

@ServiceDescription(
        value="This service provides an API to maintain configuration information. The API supports " +
        		"CRUD operations on Configurations, Streams, Baselines, Change Sets, " +
        		"Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService" +
        		"</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")

@ServiceMotivation(
        value="Provides API for the applications to interact with configuration management.")

@Visibility(
        value="public")
@Comment(value="A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements
		IInternalConfigurationManagementService, ILocalConfigurationManagementService {

	private static final Messages MESSAGES = Messages.getMessages(ConfigurationManagementService.class);

	private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", "com.ibm.team.vvc"); //$NON-NLS-1$ //$NON-NLS-2$
	private LocalConfigMgmtCacheManager cacheManager;

	
	// The change set's versions become the current versions of the parent configuration. The
	// previous current versions lose their current flag, and the change set is marked committed.
	// Its configuration is then deleted and the caches are updated. Change events and dependency
	// computation are queued, and the returned value describes the time range to check for
	// unreferenced versions.
	private UnReferencedVersionsToConsider handleParentUpdateForChangeSetCommit(
			ChangeSet changeSet,
			Configuration parentConfig,
			Configuration changeSetConfiguration,
			boolean isHistorical, // repair historic data, so don't generate timestamps
			Set<String> conceptsToIgnore, // concepts whose versions in the change set are left out of the commit
			Collection<Delta> deltas,
			String sourceConfig
	) throws TeamRepositoryException {
		// When deltas is null, this map stays null and no merge predecessor is recorded.
		HashMap<String, IVersionInfo> mostCurrentVersionOfConceptInChangeSets = null;
		if (deltas != null) {
			mostCurrentVersionOfConceptInChangeSets = new HashMap<String, IVersionInfo>(deltas.size());
			for (Delta delta : deltas){
				mostCurrentVersionOfConceptInChangeSets.put(delta.concept, delta.sourceVersion);
			}
		}
		
		Map<String, VersionInfoInternal> currentExplicitVersionsInChangeSet = 
			  cacheManager.getConceptToConfigVersionCache().getActiveConceptsAndVersions(changeSetConfiguration);
			 		
		List<IItemHandle> ignoredVersionHandles = null;
		if (conceptsToIgnore != null && !conceptsToIgnore.isEmpty()) {
			ignoredVersionHandles = new ArrayList<IItemHandle>();
			for (String conceptToIgnore : conceptsToIgnore) {
				// Ignored concepts are removed before the parent lookup, so they are neither
				// looked up, committed nor made current in the parent.
				VersionInfoInternal ignoredVersionInfo = currentExplicitVersionsInChangeSet.remove(conceptToIgnore);
				if (ignoredVersionInfo != null) {
					ignoredVersionHandles.add(ItemUtil.createItemHandle(VERSION_ECLASS,ignoredVersionInfo.itemId, null));
				}
			}
		}
		
		Map<String, VersionInfoInternal> currentAllVersionsInParentConfigHierarchy = null;
		// When the change set has no versions left, the lookup in the parent hierarchy is skipped.
		if (currentExplicitVersionsInChangeSet.keySet().isEmpty()) {
			// nothing to look up in the parent hierarchy
			currentAllVersionsInParentConfigHierarchy = Collections.emptyMap();
		} else {
		    // These are the current versions in the parent hierarchy of the concepts the change
		    // set touches.
		    currentAllVersionsInParentConfigHierarchy = cacheManager.getInternalCurrentVersionsForConcepts(
		    		  parentConfig.getId(),
		    		  currentExplicitVersionsInChangeSet.keySet(),
		    		  true,false,true);
		}
		
		// earliest creation time among the change set and the versions it replaces
		Timestamp oldestTime = changeSet.getCreationTime();
		// one timestamp for the whole commit
		Timestamp now = getNextTimestamp();
		
		// new current versions of the parent configuration, applied to the cache at the end
		ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig =
			new ConcurrentHashMap<String, VersionInfoInternal>();
		
		// collect the handles of the change set's versions and of the versions they replace
		// in the parent hierarchy, so both can be fetched in bulk
		List<IItemHandle> currentVersionsToFetch = new ArrayList<IItemHandle>();
		List<IItemHandle> previousVersionsToFetch = new ArrayList<IItemHandle>();
		List<String> concepts = new ArrayList<String>();
		// Stands in for a parent version that does not exist, so index i of the current and
		// previous arrays always refers to the same concept. Its random id is not expected to
		// match any stored version.
		ItemHandle dummy = ItemUtil.createItemHandle(VERSION_ECLASS,UUID.generate(), null);
		for (Map.Entry<String, VersionInfoInternal> addedVersionEntry: currentExplicitVersionsInChangeSet.entrySet()) {
			String concept = addedVersionEntry.getKey();
			
			VersionInfoInternal versionInfo = addedVersionEntry.getValue();
			if (concept == null) {
				error("The concept URL received in handleParentUpdateForChangeSetCommit is null"); //$NON-NLS-1$ 
				continue;
			}
			if (versionInfo == null || versionInfo.getVersion() == null || versionInfo.getStorage() == null) {
				error("The added version info received in handleParentUpdateForChangeSetCommit is null"); //$NON-NLS-1$ 
				continue;
			}
			// The concept is recorded only after the null checks pass, so concepts.get(chunkStart
			// + i) lines up with entry i of the chunk being fetched.
			concepts.add(concept);
			
			VersionInfoInternal currentVersionForConceptInParentHierarchy = 
				currentAllVersionsInParentConfigHierarchy.get(concept);
			
			
			if (currentVersionForConceptInParentHierarchy != null) {
				ItemHandle itemHandle =  ItemUtil.createItemHandle(VERSION_ECLASS, currentVersionForConceptInParentHierarchy.itemId, null);
				previousVersionsToFetch.add(itemHandle);
			} else {
				previousVersionsToFetch.add(dummy); // placeholder that keeps both lists aligned
			}
			currentVersionsToFetch.add(ItemUtil.createItemHandle(VERSION_ECLASS, versionInfo.itemId, null));
		}
		
		// Fragment the set into smaller chunks of 2048 versions at a time.
		IItemHandle[] allCurrents = (IItemHandle[]) currentVersionsToFetch.toArray(new IItemHandle[currentVersionsToFetch.size()]);
		IItemHandle[] allPrevious = (IItemHandle[]) previousVersionsToFetch.toArray(new IItemHandle[previousVersionsToFetch.size()]);
		int offset=0;
		IItemHandle[] currents = null;
		IItemHandle[] previous = null;
		// Fetches run in chunks of at most 2048 handles. For example, 5000 versions are fetched as
		// 0-2048, 2048-4096 and 4096-5000. With no versions at all, one pass runs on empty arrays
		// and the loop then ends because offset equals the length.
		do {
			// This is the start of the chunk before offset moves, and it maps local index i back
			// to the concept list.
			int chunkStart = offset;
			int end = offset+2048;
			// everything fits in one pass, so use the arrays as they are
			if (offset==0 && end >= allCurrents.length) {
				currents = allCurrents;
				previous = allPrevious;
				offset = allCurrents.length;
			} else {
				// The last chunk is clamped to the array length so copyOfRange does not pad it
				// with nulls.
				if (end >= allCurrents.length)
					end = allCurrents.length;
				currents = Arrays.copyOfRange(allCurrents,offset,end);
				previous = Arrays.copyOfRange(allPrevious,offset,end);
				offset = end;
			}
		
			IItem[] currentItems = getRepositoryItemService().fetchItems(currents, IRepositoryItemService.COMPLETE);
			IItem[] previousitems = getRepositoryItemService().fetchItems(previous, IRepositoryItemService.COMPLETE);
			for (int i =0;i<currentItems.length ; i++) {
				Version changeSetCurrentVersion = (Version) currentItems[i]; 
				Version previousVersion = (Version) previousitems[i];
				if (changeSetCurrentVersion == null) {
					String concept = concepts.get(chunkStart+i);
					VersionInfoInternal versionInfo = currentExplicitVersionsInChangeSet.get(concept);
					
					error("Cannot retrieve the current version as part of handleParentUpdateForChangeSetCommit for concept: %s version: %s and changeset: %s",  //$NON-NLS-1$
							concept, versionInfo.itemId, changeSet.getId());
					continue;
				}
				VersionHandle previousVersionHandle = previousVersion; // may be null

				// track the oldest version that is replaced
				if (previousVersion != null && previousVersion.isCurrent()) {
					Timestamp oldVersionTimestamp = previousVersion.getCreationTime();
					if (oldVersionTimestamp != null && oldVersionTimestamp.before(oldestTime)) {
						oldestTime = oldVersionTimestamp;
					}
					
					// if the old version was in the parent configuration, it is no longer current there
					UUID uuidOfConfigForPreviousVersion = (previousVersion.getConfiguration() != null) ? previousVersion.getConfiguration().getItemId(): null;
					// A previous version inherited from an ancestor configuration is left
					// untouched. Only one stored in the parent configuration itself loses its
					// current flag.
					if (uuidOfConfigForPreviousVersion != null && uuidOfConfigForPreviousVersion.equals(parentConfig.getItemId())) {
						previousVersion = (Version) previousVersion.getWorkingCopy();
						previousVersion.setCurrent(false);
						// The saved handle replaces the fetched one, so the new version links to
						// the updated previous version.
						previousVersionHandle = saveVersionInTxn(previousVersion);
					}
				}

				changeSetCurrentVersion = (Version)changeSetCurrentVersion.getWorkingCopy();
				changeSetCurrentVersion.setConfiguration(parentConfig);
				changeSetCurrentVersion.setCurrent(true);
				// Historical repair keeps the version's existing creation time.
				if (!isHistorical) {
					changeSetCurrentVersion.setCreationTime(now);
				}
				
				// When the parent has no version of this concept and deltas were given, the
				// version current in the source configuration is recorded as the merge
				// predecessor.
				if (previousVersionHandle == null && mostCurrentVersionOfConceptInChangeSets != null){
					String concept = changeSetCurrentVersion.getConcept();
					IVersionInfo currentVersionInfoInSourceStream = mostCurrentVersionOfConceptInChangeSets.get(concept);
					Version currentVersionInSourceStream = getVersionItem(sourceConfig, concept, currentVersionInfoInSourceStream.getVersion());
					VersionHandle currentVersionHandleInSourceStream = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, currentVersionInSourceStream.getItemId(), null);
					changeSetCurrentVersion.setPreviousMergeVersion(currentVersionHandleInSourceStream);
				}
				
				if (previousVersionHandle != null) { // omit copying null back to null
					changeSetCurrentVersion.setPreviousVersion(previousVersionHandle);
				}
				
				VersionHandle newCurrentVersionHandle = saveVersionInTxn(changeSetCurrentVersion);
				// remember the new current version for the parent configuration's cache
		                localUpdatesInConfig.put(
		                  changeSetCurrentVersion.getConcept(),
		                  new VersionInfoInternal(changeSetCurrentVersion.getVersion(),changeSetCurrentVersion.getStorage(),
		                		  changeSetCurrentVersion.getCreationTime(), newCurrentVersionHandle.getItemId(),
		                		  changeSetCurrentVersion.isInternal(),changeSetCurrentVersion.isIgnored() ));
					
			}
		} while (offset<allCurrents.length);
		
		// update the original change set to show that it is committed
		changeSet = (ChangeSet)changeSet.getWorkingCopy();
		changeSet.setState(ChangeSetState.COMMITTED_LITERAL);
		if (!isHistorical) {
			changeSet.setCommitted(now);
		}
		changeSet = (ChangeSet)getRepositoryItemService().saveItem(changeSet);

		// detach the ignored versions from the change set and mark them unreferenced
		if (ignoredVersionHandles != null && !ignoredVersionHandles.isEmpty()) {
			IItem[] ignoredVersionItems = fetchItems(ignoredVersionHandles.toArray(new IItemHandle[ignoredVersionHandles.size()]), 
					IRepositoryItemService.COMPLETE);
			for (IItem ignoredVersionItem : ignoredVersionItems) {
				if (ignoredVersionItem != null) { // skip versions that could not be fetched
					Version ignoredVersion = (Version)ignoredVersionItem.getWorkingCopy();
					// Clearing the change set reference means the ignored version no longer
					// belongs to the committed change set.
					ignoredVersion.setChangeSet(null);
					ignoredVersion.setUnreferenced(true);
					saveVersionInTxn(ignoredVersion);
				}
			}
		}
	
		// The change set's own configuration is deleted only after its versions have been moved to
		// the parent configuration.
		getRepositoryItemService().deleteItem(changeSetConfiguration);
		
		// replace change set in the cache
		cacheManager.handleReplaceChangeSet(changeSet);
		
		// notify cache manager if need be
		if (!localUpdatesInConfig.isEmpty()) {
			// The parent's cache is updated only when at least one version was committed.
			// Otherwise the call is skipped.
			cacheManager.handleCacheUpdates(parentConfig, localUpdatesInConfig);
		}
		// The change set configuration is dropped from the cache after the parent's entries have
		// been updated.
		cacheManager.handleRemoveConfiguration(changeSetConfiguration);
		
		// The time range runs from the oldest replaced version, or from the change set's creation
		// if that is earlier, to the change set's creation time.
		UnReferencedVersionsToConsider update =
			new UnReferencedVersionsToConsider(oldestTime,changeSet.getCreationTime(),parentConfig, changeSet);
		// The change event is built in a task queued after the outermost transaction, so it runs
		// outside this commit.
		getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc", //$NON-NLS-1$
				"CreateChangeEventForConfigUpdatesAsyncTask", new EObject[] { update }); //$NON-NLS-1$ 
		
		List<String> changesets = Collections.singletonList(changeSet.getId());
		
		// During migration, dependencies are computed right away. Otherwise they are queued to run
		// after the outermost transaction.
		if (isMigrationInProgress()) {
			// during migration the change set dependencies are computed synchronously
			// in the same transaction
			computeChangeSetDependencies(changesets);
		} else {
			// otherwise they are computed in a post-outermost-transaction async task
			ChangeSetDependencyTaskInput taskInput = new ChangeSetDependencyTaskInput(changesets);
			getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc", //$NON-NLS-1$
					"ChangeSetDependencyUpdatesAsyncTask", new EObject[] { taskInput }); //$NON-NLS-1$
		}
		return update;
	}
	

	// Creates the component together with its root stream in one transaction.
	@Override
	public ComponentConfigurationPair createComponentAndRootStream(
            final String title,
            final String description,
            final UUID associatedContext,
            Map<String, Object> customAppProperties)
    	throws TeamRepositoryException
    {
		// The counter is updated in finally, so failed calls are measured too.
		long start = startCounter();
	    try {
            return createComponentWithOptionalRootStream(
            		title, description, associatedContext, true, customAppProperties);
        } finally {
			updateExternalCounter("createComponentAndRootStream", start); //$NON-NLS-1$
		}
    }
	
	
	
	public String createComponent(
            final String title,
            final String description,
            final UUID associatedContext)
    	throws TeamRepositoryException
    {
		long start = startCounter();
        try {
            // An empty property map is passed, and no root stream is requested, so only the
            // component id is returned.
            return createComponentWithOptionalRootStream(
            		title, description, associatedContext, false, new HashMap<String, Object>())
            			.component.getId();
        } finally {
			updateExternalCounter("createComponent", start); //$NON-NLS-1$
		}
    }

	private ComponentConfigurationPair createComponentWithOptionalRootStream(
            final String componentTitle,
            final String componentDescription,
            final UUID associatedContext,
            final boolean createRootStream,
            final Map<String, Object> customAppProperties
            ) throws TeamRepositoryException
    {
		// Component creation, root stream creation and the queued executor all happen inside one
		// transaction, so listeners are told only if it succeeds.
		ComponentConfigurationPair pair = runInTransaction(5, true, false,
			new ITransactionRunnable<ComponentConfigurationPair>() {
				public ComponentConfigurationPair run()
				throws TeamRepositoryException {
				// Create the component
						
						String componentId = getPublicRepositoryURL() +
						"cm/component/{itemId}"; //$NON-NLS-1$
						IComponent newComponent = getConfigurationManagementService()
						.createComponentWithCustomProperties(componentId,
						componentTitle, componentDescription, 
						associatedContext, customAppProperties);

		
		// Now create the root stream
		IConfiguration rootStream = null;
		// hands the created root stream, if any, to the post-transaction executor
		final Vector<IConfiguration> rootStreamHandoff = new Vector<IConfiguration>(1);
		// createComponent passes false, so in that case there is no root stream and the
		// participants receive null.
		if (createRootStream) { // not true if called from createComponent()
			Configuration unsavedRootStream = (Configuration) IConfiguration.ITEM_TYPE.createItem();
			unsavedRootStream.setId(makeStreamUri(unsavedRootStream));
			String configDescription = componentDescription;
			String rootStreamName = 
				MESSAGES.getClientString("FoundationVVCConfigurationManager.InitialStreamNameForComponentX", new Object[] {componentTitle});  //$NON-NLS-1$
			rootStream =
				internalCreateConfigurationForParentOrComponent(
						unsavedRootStream,
						null,
						newComponent,
						CONFIG_TYPE_STREAM,
						rootStreamName,
						configDescription);
			
			rootStreamHandoff.add(rootStream); // make available to post-txn sync executor
		}// if create root stream
		
		// Queue post-transaction executor to alert any listeners
		// of the component
		getInternalTransactionService().queuePostOutermostTransactionSyncExecutor(
			new IPostOutermostTransactionSyncExecutor() {
				public void transactionFailed() {
					// Do nothing
				}
				// A read-only transaction created nothing, so there is nothing to announce.
				public void transactionSucceeded(boolean wasReadOnly_) {
					if(wasReadOnly_) {
						return;
					}

					if (associatedContext != null) {
						// The context's cache entry is dropped so that later lookups see the new
						// component.
						cacheManager.invalidateContextCache(associatedContext);
					}
					
					// Call on local service participants
					
					IConfiguration rootStreamCopy = (rootStreamHandoff.isEmpty()) ? null : rootStreamHandoff.get(0);
					TeamRepositoryException lastException = null;
					// Every participant is called even after one fails. Only the last failure is
					// kept.
					for (ILocalComponentParticipant participant : LocalComponentParticipantRegistry.INSTANCE.getParticipants()) {
						try {
							participant.componentWasCreatedPostOutermostTransaction(newComponent, rootStreamCopy, customAppProperties);
						} catch (TeamRepositoryException e) {
							lastException = e;
						}
					}
					
					// report the last participant failure to the caller as an unchecked exception
					if (lastException != null) {
						// The last failure is wrapped because this callback cannot throw a checked
						// exception. Earlier failures are lost.
						throw new RuntimeException(lastException);						
					}
				}
			}
		);

		// Return the component
		return new ComponentConfigurationPair(newComponent, rootStream);

	}}
		);
		return pair;
    }	
	
	// Creates a baseline of the given stream and returns its public id.
	public String createBaseline(String streamId, String title, String description) throws TeamRepositoryException
	{
		long start = startCounter();
        try {
		    // The arguments are checked before anything is created, so invalid input leaves no
		    // trace in the repository.
		    if (streamId == null) {
		        throw new TeamRepositoryException("streamId is null");
		    }
		    if (title == null) {
		        throw new TeamRepositoryException("title is null");
		    }
	
		    // The stream must belong to a component. A null result is rejected here.
		    String componentId = getComponent(streamId);
		    if (componentId == null) {
		        throw new TeamRepositoryException("streamId is not associated with a valid component");
		    }
	
		    debug("Creating baseline using parent stream : %s, title: %s, description: %s", streamId, title, description);
	
		    final Configuration baseline = (Configuration)IConfiguration.ITEM_TYPE.createItem();
		    // The id is built from the new item's UUID before the transaction, so the returned id
		    // matches the stored baseline even if the transaction is retried.
		    String baselineId = getPublicRepositoryURL() +
		        "cm/baseline/" + //$NON-NLS-1$
		        baseline.getItemId().getUuidValue();
		    baseline.setId(baselineId);
	
		    runInTransaction(5, false, false, 
		    		new ITransactionRunnable<Void>() {
		    	public Void run() throws TeamRepositoryException {
		    		// The baseline is created under the given stream as its parent, with no
		    		// component argument.
		    		internalCreateConfiguration(baseline,
		    				streamId, null, CONFIG_TYPE_BASELINE, title, description);	
		    		return null;
		    	}
		    });
	
		    return baselineId;
        } finally {
			updateExternalCounter("createBaseline", start); //$NON-NLS-1$
		}
	}
}
