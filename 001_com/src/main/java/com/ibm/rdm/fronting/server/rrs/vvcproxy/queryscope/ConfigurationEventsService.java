/*
 * Keeps server-side caches and change events in step with configuration lifecycle notices: new
 * configurations, completed change sets, and updates that map changed concepts to new versions. A
 * new configuration inherits recent feeds, a cloned type system and a prefilled folder cache from
 * its parent. An update sorts each concept into type, folder and recent-feed sets, where a
 * non-null version means created or updated and a null version means deleted. It then refreshes
 * type systems and folder caches at once and posts type events. A scheduled task checks removed
 * concepts and retrieves added versions in chunks on a shared three-thread pool, then posts
 * deletion events.
 */
package com.ibm.rdm.fronting.server.rrs.vvcproxy.queryscope;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEvent;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.links.LinkDeleted;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ModuleDeleted;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqDeleted;
import com.ibm.rdm.fronting.server.core.changeevents.types.TypeCreated;
import com.ibm.rdm.fronting.server.core.changeevents.types.TypeDeleted;
import com.ibm.rdm.fronting.server.core.changeevents.types.TypeUpdated;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.jpi.internal.InternalCoreServices;
import com.ibm.rdm.fronting.server.core.nav.internal.cache.FolderCache;
import com.ibm.rdm.fronting.server.core.nav.internal.cache.IFolderCache;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingDeletedEvent;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleResourceUris;
import com.ibm.rdm.fronting.server.rrs.operations.internal.OperationRules;
import com.ibm.rdm.fronting.server.rrs.vvcproxy.internal.VvcProxyActivator;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.RecentResourcesManager;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationEventsService;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;

public class ConfigurationEventsService implements IConfigurationEventsService {

	private static PerfLog.Logger logger = PerfLog.getLogger(ConfigurationEventsService.class);

	/**
	 * Largest number of RETRIEVE requests put into one VvcEventBulkActionsTask; createRecentEvents
	 * submits a chunk each time the pending list reaches this size.
	 */
	private static final int BulkPartitionSize = 1000;

	@Override
	public void handleConfigurationAdded(String parentConfiguration, String newConfiguration) {
	    
        logger.debugf("[HANDLING CONFIGURATION ADDED] New Configuration=<%s>", newConfiguration);
	    
		// the following methods require the parent configuration to be known

		IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
		// A caller may pass a null parent, in which case it is looked up in the configuration
		// cache; if that lookup also yields null, nothing below runs.
		if(parentConfiguration == null) {
		    parentConfiguration = configurationCacheService.getParentConfiguration(newConfiguration);
		    logger.debugf("handleConfigurationAdded found parent configuration: %s", parentConfiguration);
		}

		// Baselines get no inherited state here, and neither does a configuration whose parent is
		// unknown.
		if(parentConfiguration != null && !configurationCacheService.getIsBaseline(newConfiguration)) {

			// Change sets take part in type hydration and folder prefill but do not get copies of
			// the recent feeds.
			if(!configurationCacheService.getIsChangeSet(newConfiguration))
				handleRecentFeedsForConfigurationAdded(parentConfiguration, newConfiguration);
			
	        // Type hydration failures are swallowed so that the folder cache is still prefilled
	        // from the parent below.
	        try {
                // Cloning is skipped when the parent is a baseline, so a stream created from a
                // baseline gets no cloned type system here.
                if(!configurationCacheService.getIsBaseline(parentConfiguration))
                    handleTypeHydrationForNewConfiguration(parentConfiguration, newConfiguration);

            } catch (Exception e) {
                // failures are ignored
            }
			
			FolderCache.getInstance().prePopulateFromParentConfiguration(newConfiguration, parentConfiguration);
			
		} 
	}

	/**
	 * Once a change set completes, the type systems, operation rules and folder cache entries kept
	 * under its URI are dropped, so later reads rebuild them.
	 */
	@Override
	public void handleChangesetCompleted(String changeset, String parentConfiguration) {
		IProjectTypeSystemProvider projectTypeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);		
		projectTypeSystemProvider.invalidateTypeSystems(changeset);
		OperationRules.invalidateOperations(changeset);
		IFolderCache<?> folderCache = FolderCache.getInstance();
		folderCache.clear(changeset);
	}
    

    /**
     * Copies the recent-resource feeds of a project from a source configuration into a new one,
     * picking the source as described below; it returns early when no source can be found.
     */
    private void handleRecentFeedsForConfigurationAdded(String sourceConfiguration, String destinationConfiguration) {
        
        logger.debugf("handleRecentFeedsForConfigurationAdded processing new configuration: %s", destinationConfiguration);

        IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
        
        // sourceConfiguration => parent, or null!
        // normally use the parent as the source
        
        if(sourceConfiguration == null)
            sourceConfiguration = configurationCacheService.getParentConfiguration(destinationConfiguration);
        
        // get the details for the source and destination configurations
        Map<String, IConfigurationDetails> details = configurationCacheService.getConfigurationDetails(Lists.newArrayList(sourceConfiguration, destinationConfiguration));
        
        // Both details must be present; a missing entry for either configuration keeps the parent
        // as the source.
        if(details.get(sourceConfiguration) != null && details.get(sourceConfiguration).isBaseline() && 
           details.get(destinationConfiguration) != null && details.get(destinationConfiguration).isStream()) {
            
            // if the source is a baseline, and the destination is a stream
            // then use the parent of the baseline as the source
            
            sourceConfiguration = configurationCacheService.getParentConfiguration(sourceConfiguration);
        }
        
        // This covers a null parent from the lookup above and a baseline that has no parent of its
        // own.
        if(sourceConfiguration == null)
            return;
        
        logger.debugf("handleRecentFeedsForConfigurationAdded found [grand]parent configuration: %s", sourceConfiguration);
        
        // The project is resolved from the chosen source configuration, not from the destination.
        String projectUri = configurationCacheService.findProjectForConfiguration(sourceConfiguration);
        
        logger.debugf("handleRecentFeedsForConfigurationAdded found project: %s", projectUri);

        RecentResourcesManager.copyRecentFeeds(projectUri, sourceConfiguration, destinationConfiguration, logger);
    }
    
 
    /**
     * Builds the new configuration's type system by cloning the parent's through the provider;
     * either URI being null makes this a no-op.
     */
    private void handleTypeHydrationForNewConfiguration(String parentConfiguration, String newConfiguration) {
        
        if(parentConfiguration == null || newConfiguration == null)
            return;
        
        IProjectTypeSystemProvider typesProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
        typesProvider.getTypeSystemByClone(newConfiguration, null, parentConfiguration);
    }

    
    @SuppressWarnings("unchecked")
	@Override
    public void handleConfigurationUpdated(String configuration, Map<String, String> affectedConcepts) {
        
        // affectedConcepts maps each concept URI to its new version URI, or to null when the
        // concept was deleted; a null map would fail here on size().
        logger.debugf("[HANDLING CONFIGURATION UPDATED] Configuration=<%s> * %d concepts", configuration, affectedConcepts.size());
        
        if (affectedConcepts.size() > 0) {
            
            // These two maps are captured by the task scheduled at the end, which reads them after
            // this method has returned.
            final Map<String, String> addReferencesForRecentFeeds = Maps.newHashMap();
            final Map<String, String> removeReferencesForRecentFeeds = Maps.newHashMap();

            Set<String> updatedTypeVersions	= Sets.newHashSet();
        	Set<String> updatedFolderVersions = Sets.newHashSet();
        	List<RRSEvent> typeEvents = new ArrayList<RRSEvent>();
        	
        	// The configuration cache service is taken from the VvcProxyActivator here, while the
        	// other lookups use Activator.
        	IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) VvcProxyActivator.getInstance().getService(IConfigurationCacheService.class);
        	
        	IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);;

            String projectURL = configurationCacheService.findProjectForConfiguration(configuration);
            // The type system is read before any invalidation so that rdf types of deleted or
            // updated types can still be resolved from it.
            IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectURL, configuration);
        	
        	 for(Map.Entry<String, String> pair : affectedConcepts.entrySet()) {
                 
                 final String concept = pair.getKey();

                 // only handle concepts served by this RM server
                 if(!isRMVersion(concept))
                	 continue;
                 
                 final String version = pair.getValue();
                 
                 // concept == version: resource created
                 
                 if(version != null) {

					// A concept URI equal to its version URI marks the first version, that is a
					// creation.
					final boolean firstVersion = concept.equals(version);

					logger.debugf("[HANDLING RESOURCE %s EVENT] versionEvent C=%s V=%s", firstVersion ? "CREATED" : "UPDATED", concept, version);

					addReferencesForRecentFeeds.put(concept, version);

                	String previousVersionURI = null;
                	if (!firstVersion){
						// search the version history to find the previous version
						final List<IVersionHistoryEntry> versionEntries = configurationCacheService.getVersionHistoryInConfiguration(configuration, concept);
						// With one entry or none there is no earlier version, so
						// previousVersionURI stays null and nothing is marked for removal.
						if (versionEntries.size() > 1) {
							List<IVersionHistoryEntry> reverseVersionEntries = Lists.reverse(versionEntries);
							// Lists.reverse gives a reversed view, so index size-2 of it is index
							// 1 of versionEntries; with three entries [v1, v2, v3] this yields v2.
							IVersionHistoryEntry previousVersionEntry = reverseVersionEntries.get(versionEntries.size() - 2);
							previousVersionURI = previousVersionEntry.getVersion();
							removeReferencesForRecentFeeds.put(concept, previousVersionURI);
						}
                	}else{
                		// For a creation the concept URI stands as the previous version handed to
                		// the type event, although TypeCreated does not take it.
                		previousVersionURI = concept;
                	}

					// update the type system set 
                	if(isType(version)) {
                    	updatedTypeVersions.add(version);
                    	// The rdf type is null when the type system does not contain the concept.
                    	String rdfType = getRDFType(typeSystem, concept); 
                		if (firstVersion)
                			typeEvents.add(new TypeCreated(concept, rdfType, projectURL, configuration));
                		else
                			typeEvents.add(new TypeUpdated(concept, rdfType, projectURL, configuration, previousVersionURI, version));
                	}
                	
                	// update the folder set
                	if(isFolder(version))
                		updatedFolderVersions.add(version);

                 } else {

                     logger.debugf("[HANDLING RESOURCE DELETED EVENT] versionEvent C=%s", concept);
                    		 
					// The value stored is null; createRecentEvents reads only the keys of this map
					// when building CHECK requests.
					removeReferencesForRecentFeeds.put(concept, version);

                	 if(isType(concept)) {

						 String componentUri = null;
						 // The component is looked up only when a configuration is given;
						 // otherwise TypeDeleted receives a null component URI.
						 IConfigurationCacheService lvService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
						 if (configuration != null)
							 componentUri = lvService.getComponent(configuration);

						 // For deletions the concept URI itself is added to the type set, so the
						 // bulk CHECK in refreshAssociatedTypeSystems runs against it.
						 updatedTypeVersions.add(concept);

						 String rdfTypeURI = getRDFType(typeSystem, concept); 
						 typeEvents.add(new TypeDeleted(concept, rdfTypeURI, projectURL, componentUri, configuration));
                		 
                	 }

                	 if(isFolder(concept))
                		 updatedFolderVersions.add(concept);

                 }
        	 }
        	 
            // One preauthorized RestParams is shared by the type refresh, folder refresh and the
            // scheduled task; its configuration URI is set here, before any of them use it.
            RestParams restParams = new RestParams().setPreauthorizedUser();
            restParams.setConfigurationUri(configuration);
            // This runs synchronously, before the type events are posted, so type system caches
            // are already invalidated when listeners handle those events.
            refreshAssociatedTypeSystems(restParams, configuration, updatedTypeVersions);
            
            refreshFolderCache(restParams, configuration, updatedFolderVersions);
            
            // Type events from the whole batch go to the dispatcher in one call, in the order in
            // which the concepts were iterated.
            if(typeEvents.size() > 0) {
            	RRSEventDispatcher dispatcher = (RRSEventDispatcher)VvcProxyActivator.getInstance().getService(RRSEventDispatcher.class);
            	dispatcher.postAllEvents(typeEvents);            	
            }
            
            // Recent-feed events are created in the background; schedule() returns at once and the
            // task reads the captured maps and restParams later.
            Task createRecentEvents = new Task() {
				@Override
				protected RDMStatus execute(IProgressMonitor monitor) throws Exception {
					// An update with no RM concepts leaves both maps empty, and the task then
					// finishes with OK without doing any work.
					if (addReferencesForRecentFeeds.size() > 0 || removeReferencesForRecentFeeds.size() > 0)
						createRecentEvents(restParams, configuration, projectURL, addReferencesForRecentFeeds, removeReferencesForRecentFeeds);
					return RDMStatus.OK;
				}

				@Override
				public String getName() {
					return "Creating recent events for configuration";
				}

				@Override
				public String getComment() {
					// The configuration URI serves as the task comment, telling concurrent runs
					// apart.
					return configuration;
				}
			};
			createRecentEvents.schedule();
        }
    }

	/**
	 * Maps a type concept to its rdf type URI, returning null when the type system does not know
	 * the concept.
	 */
	private static String getRDFType(IProjectTypeSystem typeSystem, String concept) {
		BaseType t = typeSystem.getType(concept);
		if (t != null)
			return t.getRdfType();
		return null;
	}
    
    /**
     * An empty set does nothing. Otherwise it waits for indexing, sends a bulk CHECK for every
     * type version, and invalidates the configuration's type systems once for each distinct
     * project context found in the responses.
     */
    private void refreshAssociatedTypeSystems(RestParams restParams, String configurationUri, Set<String> updatedTypeVersions) {
    	if(updatedTypeVersions.size() > 0) {
    		
            restParams.setConfigurationUri(configurationUri);
            
            IIndexingHelper indexingHelper = (IIndexingHelper) Activator.getInstance().getService(IIndexingHelper.class);
            // Blocks until pending indexing is done, so the CHECK requests below see freshly
            // stored type versions.
            indexingHelper.waitForIndexing();
    		 
	        StorageParams sp = restParams.init(new StorageParams());
	        
			List<IServiceRequest> typeVersionChecks = Lists.newArrayList();
	        for(String typeVersion : updatedTypeVersions) {
				// The same StorageParams object has its URI reset on each pass before a request is
				// built from it.
				typeVersionChecks.add(IStorageService.CHECK.create(sp.setURI(typeVersion)));
			}
			
            CoreParams cp = restParams.init(new CoreParams());
            Collection<IServiceExchange> exchanges = InternalCoreServices.getInstance().bulk(cp, typeVersionChecks);
            
            IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider)Activator.getInstance().getService(IProjectTypeSystemProvider.class);
            
            Set<String> updatedProjects = Sets.newHashSet();
           
			for(IServiceExchange isx : exchanges) {
				try {
					// once per project, invalidate the type systems of the configuration
					String projectUrl = isx.getResponse().getProjectContext();
					// Each project is handled once; since the same configuration URI is
					// invalidated every time, a second project context only repeats the call.
					if(updatedProjects.contains(projectUrl))
						continue;

					typeSystemProvider.invalidateTypeSystems(configurationUri);					
					updatedProjects.add(projectUrl);
					
				} catch (Exception e) {
					// Any failure, including a failed response, is rethrown unchecked and aborts
					// handleConfigurationUpdated before the folder refresh and event posting.
					throw Throwables.propagate(e);
				}
			}
			
    		
    	}
    }
    
    /**
     * Drops the folder cache of a configuration whose folders changed; only an empty set skips the
     * work, while a null set still clears the cache.
     */
    private void refreshFolderCache(RestParams restParams, String configurationUri, Set<String> updatedFolderVersions) {
    	// skip if no folders involved in the change
    	if(updatedFolderVersions != null && updatedFolderVersions.size() == 0)
    		return;

    	// remove all current content in the cache
    	IFolderCache<?> folderCache = FolderCache.getInstance();
    	folderCache.clear(configurationUri);

    	// local streams also have their children's caches cleared
    	IConfigurationCacheService confCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
    	// Only a local stream has its child configurations cleared as well, since their folder
    	// caches may have been filled from it.
    	if(confCacheService.isLocalConfiguration(configurationUri) && confCacheService.getIsStream(configurationUri)) {

    		Collection<String> children = confCacheService.getChildren(configurationUri, false, false, true);
    		for(String childConfig : children) {
        		folderCache.clear(childConfig);        			
    		}
    	}
    }
    
    
    /**
     * Posts deletion events for removed concepts and hands the added versions to background bulk
     * tasks, which raise the created and updated events. A concept counts as deleted only when its
     * CHECK succeeds and no bulk task reports it as updated.
     */
    private void createRecentEvents(RestParams restParams, String configuration, String projectURL, Map<String, String> addReferences, Map<String, String> removeReferences) {
        
        // Change sets get no recent events at all.
        if(updatedConfigurationIsAChangeset(configuration))
            return;

		PerfLog perf = PerfLog.getInstanceForLogger(logger, "createRecentEvents");

		int submittedCount = 0;

		List<IServiceRequest> bulkActions = Lists.newArrayList(); 
		List<Future<RDMStatus>> bulkFutures = Lists.newArrayList();

		// identify deleted resources
		Map<String, String> deletedConceptUrisToProjectContext = Maps.newHashMap();
        List<RRSEvent> deletedEvents = Lists.newArrayList();

		for(String conceptUri : removeReferences.keySet()) {
            
		    // Only resources and links are considered for deletion events; comments, types and
		    // folders are skipped.
		    if(!isResource(conceptUri) && !isLink(conceptUri))
		        continue;
		    
			if(ModuleResourceUris.isModuleStructureConcept(conceptUri) || ModuleResourceUris.isModuleSystemConcept(conceptUri))
				continue;

			// A concept that is both removed and added (an update whose older version was
			// recorded) is not treated as a deletion.
			if(addReferences.containsKey(conceptUri))
				continue;

			StorageParams sp = restParams.init(new StorageParams());
			sp.setConceptUri(conceptUri);
			sp.setURI(conceptUri);
			bulkActions.add(IStorageService.CHECK.create(sp));
		}
		// One bulk call covers every CHECK, with no chunking; an empty request list goes to the
		// same call.
		List<IServiceExchange> bulkResponses = CoreServices.bulk(restParams.init(new CoreParams()), bulkActions);
		perf.log("Completed processing %d bulk CHECK actions for removed references.", bulkActions.size());

		Set<String> modules = Sets.newHashSet();
		Map<String, String> bindings = Maps.newHashMap();
		
		for(IServiceExchange se : bulkResponses) {
		    
			String concept = null;

			try {
				// The concept URI is read back from the request parameters, because the response
				// URI may carry a query or differ.
				concept = ((CoreParams)se.getRequest().getParameters()).getConceptUri();
			
				IServiceResponse sr = se.getResponse();
				detectModulesBindings(sr, concept, modules, bindings);
				deletedConceptUrisToProjectContext.put(concept, sr.getProjectContext());
					

			} catch (Exception e) {
				// A failed exchange is logged and the concept is left out of the deletion map, so
				// no event is posted for it.
				perf.logError(logger, e, "%s (uri=%s)", ((ServerMessages)RRSNLS.getNLS(ServerMessages.class)).VvcEventReceiverService_CreateChangeEvent, concept);	
			}
		}

		bulkActions.clear();
		int resCountMB = 0;
		// Added versions are turned into RETRIEVE requests and handed off in chunks of
		// BulkPartitionSize; with 2500 versions this yields chunks of 1000, 1000 and 500.
		for(Map.Entry<String, String> pair : addReferences.entrySet()) {
		    
		    final String conceptUri = pair.getKey();
		    
			// Module system concepts are skipped before the version check because they raise no
			// ReqCreated or ReqUpdated events.
			if(ModuleResourceUris.isModuleSystemConcept(conceptUri)) {
				perf.log("Skiping retreive(%s) - unsupported resource for ReqCreated/ReqUpdated events", conceptUri);
				continue;
			}
			
			final String version = pair.getValue();
            if (!isResource(version) && !isComment(version) && !isLink(version))
            	continue;
            
            // The MB_ slug count only feeds the performance log below and is kept only when perf
            // logging is on.
            if (perf.isEnabled() && ModuleResourceUris.getSlug(conceptUri).startsWith("MB_"))
            	resCountMB += 1;
            
			StorageParams sp = restParams.init(new StorageParams());
			sp.setConceptUri(conceptUri);
			sp.setURI(version);
			bulkActions.add(IStorageService.RETRIEVE.create(sp));
			
			if (bulkActions.size() >= BulkPartitionSize){
				perf.log("Submitting a chunk of %d RETRIEVEs for vvc recent events processing", BulkPartitionSize);
				// process clears bulkActions, so the loop starts the next chunk on an empty list.
				submittedCount += process(bulkActions, restParams, configuration, projectURL, removeReferences, bulkFutures);
			}
		}
		if (bulkActions.size() > 0){
			perf.log("Submitting a last chunk of %d RETRIEVEs for vvc recent events. Total: %d", bulkActions.size(), bulkActions.size()+submittedCount);
			submittedCount += process(bulkActions, restParams, configuration, projectURL, removeReferences, bulkFutures);
		}

		// Blocks until every bulk task has finished; the result holds the concept URIs that the
		// tasks report as processed.
		List<String> updatedConceptUris = completeBulkTasks(bulkFutures);
		
		if(perf.isEnabled()) {
			if (resCountMB > 0) {
				perf.log("Looks like we've RETREIVEd %d module bindings for no reason. These have no Title, so no event will be raised - " +
						"see VvcEventBulkActionsTask.retreive()", resCountMB);
			}
			if (updatedConceptUris.size() != submittedCount)
			    perf.log(
			        "Not all RETREIVEd addReference[%d] concept uri's were processed[%d]. Can we remove some resource types from the bulk retrieve that are not rdf-xml?", 
			        submittedCount, updatedConceptUris.size());
		}

		// Removals that a bulk task also reports as updated are dropped before the deletion events
		// are built.
		if (!deletedConceptUrisToProjectContext.isEmpty()){
			for(String conceptUri : updatedConceptUris) {
				if (deletedConceptUrisToProjectContext.containsKey(conceptUri)){
					perf.log("Why did we have inserted in deletedConceptUrisToProjectContext collection a uri that was being updated? %s", conceptUri);
					deletedConceptUrisToProjectContext.remove(conceptUri);
				}
			}

			for(String removedConceptUri : deletedConceptUrisToProjectContext.keySet()) {
				String projectContext = deletedConceptUrisToProjectContext.get(removedConceptUri);
                // The event type is chosen in this order: binding, then module, then plain
                // resource, then link; a concept taken as a binding is never also reported as a
                // module.
                if (bindings.containsKey(removedConceptUri)) {
                    deletedEvents.add(new BindingDeletedEvent(removedConceptUri, 
                            projectContext, 
                            PubUtils.getInstance().getCurrentTimestamp(), 
                            configuration, 
                            bindings.get(removedConceptUri)));
                } else if (modules.contains(removedConceptUri)) {
					deletedEvents.add(new ModuleDeleted(removedConceptUri, 
					        projectContext, 
					        configuration,
					        true));					
				} else if(isResource(removedConceptUri)) {
				    deletedEvents.add(new ReqDeleted(removedConceptUri, 
				            projectContext, 
				            configuration,
				            true));
				    
				} else if(isLink(removedConceptUri)) {
				    deletedEvents.add(new LinkDeleted(removedConceptUri, 
				                                      projectContext, 
				                                      configuration));
				} else
					perf.log("Impossible conceptUri in deletedConceptUrisToProjectContext %s", removedConceptUri);
			}
			// All deletion events go to the dispatcher in a single call, after every bulk task has
			// completed.
			RRSEventDispatcher dispatcher = (RRSEventDispatcher)VvcProxyActivator.getInstance().getService(RRSEventDispatcher.class);
			dispatcher.postAllEvents(deletedEvents);
			
		}

		perf.endTiming();
    }

	/**
	 * Sorts a CHECK response's concept as a module binding (with its bound artifact) or a module,
	 * using the RDF model attached to the response. Responses with no model or URI are left
	 * unsorted.
	 */
	private void detectModulesBindings(IServiceResponse sr, String expectedConceptUri, Set<String> modules, Map<String, String> bindings) {
		Model model = (Model)sr.getAdapter(Model.class);
		String uri = sr.getURI();
		if (model != null && uri != null){
			// validate that the response is for the expected concept
			try {
				URIUtil.ParsedURI puri = URIUtil.parse(uri);
				// The query is stripped before comparing, so a URI with configuration parameters
				// still matches the bare concept URI.
				uri = puri.stripQuery().toString();
				if (!uri.equals(expectedConceptUri)){
					logger.warn(String.format("Unexpected URI %s resolved from response. Expected %s", uri, expectedConceptUri));
					return;
				}
			} catch (Exception e) {
				// A parse failure is only logged; the check then goes on with the unparsed
				// response URI.
				logger.error(e.getMessage(), e);
			}
			Resource r = model.getResource(uri);
			// A resource with a bound artifact counts as a binding even when it also has a
			// structure property.
			if (r.hasProperty(RRMModules.boundArtifact))
				bindings.put(uri, r.getPropertyResourceValue(RRMModules.boundArtifact).getURI());
			else if (r.hasProperty(RRMModules.structure))
				modules.add(uri);
		}
	}

	/**
	 * Submits the pending requests as one task and clears the caller's list, returning the number
	 * handed off so the caller can keep a running total.
	 */
	private int process(List<IServiceRequest> bulkActions, RestParams restParams, String configuration, String projectURL, Map<String, String> removeReferences, List<Future<RDMStatus>> bulkFutures) {
		// The copy is needed because bulkActions is cleared below and refilled by the caller while
		// the task may still be running.
		List<IServiceRequest> thisExchangeSet = new ArrayList<IServiceRequest>(bulkActions);
		VvcEventBulkActionsTask bulkTask = new VvcEventBulkActionsTask(thisExchangeSet, restParams, configuration, projectURL, removeReferences);
		bulkFutures.add(bulkTask.schedule(executor));
		int processed = bulkActions.size();
		bulkActions.clear();
		return processed;
	}


	/**
	 * Waits on each future in submission order and merges the concept URIs that each task stores
	 * under the "result" property.
	 */
	@SuppressWarnings("unchecked")
	private List<String> completeBulkTasks(List<Future<RDMStatus>> bulkFutures) {
		Iterator<Future<RDMStatus>> iterator = bulkFutures.iterator();
		List<String> allConceptUris = Lists.newArrayList();
		while (iterator.hasNext()){
			try {
				RDMStatus status = iterator.next().get();
				List<String> conceptUris = (List<String>)status.getProperty("result");
				allConceptUris.addAll(conceptUris);
			} catch (Exception e) {
				logger.error(((ServerMessages)RRSNLS.getNLS(ServerMessages.class)).VvcEventReceiverService_CreateChangeEvent, e);
			}
		}
		return allConceptUris;
	}
    
    /**
     * One pool, shared by every instance, runs all bulk RETRIEVE tasks.
     */
    private static final ExecutorService executor;
    static {
    	// Three core and three maximum threads with an unbounded queue: extra tasks wait in the
    	// queue instead of adding threads.
    	ExecutorService vvcEventExecutor = new ThreadPoolExecutor(3, 3, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), RRSConcurrency.makeThreadFactory("VvcEventReceiverService")); //$NON-NLS-1$
        ((ThreadPoolExecutor)vvcEventExecutor).setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        
        // Registration with RRSConcurrency returns the executor that tasks are actually scheduled
        // on.
        executor = RRSConcurrency.registerExecutor(vvcEventExecutor);
    }
    
    
    private boolean updatedConfigurationIsAChangeset(String configuration){
        IConfigurationCacheService vvcCache = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
        return vvcCache.getIsChangeSet(configuration);

    }
    
    private boolean isRMVersion(String version) {
    	String rdm = RRCConstants.Service.getRDMFrontSideURL();
    	
    	// For a front-side URL R, both R and R followed by "/..." match, while R followed by any
    	// other character does not, so a sibling path that merely starts with R is excluded.
    	if(version.startsWith(rdm) && (rdm.length() == version.length() || version.charAt(rdm.length())=='/'))
    		return true;
    	
    	return false;
    }
    
    private boolean isResource(String version) {
    	return RRCConstants.Service.Resources.isFrontingUrl(version);
    }
    
    private boolean isComment(String version) {
    	return RRCConstants.Service.Comments.isFrontingUrl(version);
    }
    
    private boolean isType(String version) {
      return RRCConstants.Service.Types.isFrontingUrl(version);
    }
    
    /**
     * Unlike the other URI checks this one is public and static.
     */
    public static boolean isLink(String version) {
        return RRCConstants.Service.Links.isFrontingUrl(version);
      }
    
    private boolean isFolder(String version) {
    	return RRCConstants.Service.Folders.isFrontingUrl(version);
    }
}
