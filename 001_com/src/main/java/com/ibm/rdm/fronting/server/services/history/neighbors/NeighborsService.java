/*
 * Stores, fetches and deletes per-artifact neighbour records through the storage service, and
 * builds and saves those records in the background. The four public request methods go through
 * createRequestSequence, which turns each action into one storage request whose parameters come
 * from createStorageParams. addNeighbors filters the incoming records and hands the rest to an
 * AddToNeighborsTask on the shared executor. getNeighbors bulk-fetches the records and uses an
 * empty one for any that is missing. For each record not yet flagged as legacy-processed at model
 * version 2, it rebuilds neighbours from the change-log feed and from module structure revisions,
 * then queues them for saving. The static block registers the ServiceResponse-to-Neighbors adapter
 * that those fetches depend on.
 */
package com.ibm.rdm.fronting.server.services.history.neighbors;

import com.google.common.collect.Lists;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.ChangeLog;
import com.ibm.rdm.fronting.server.common.history.History;
import com.ibm.rdm.fronting.server.common.history.Neighbor;
import com.ibm.rdm.fronting.server.common.history.Neighbors;
import com.ibm.rdm.fronting.server.common.history.VvcRevision;
import com.ibm.rdm.fronting.server.common.history.VvcRevisions;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IRequestType;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService;
import com.ibm.rdm.fronting.server.core.spi.BaseServiceRequest;
import com.ibm.rdm.fronting.server.core.spi.RequestSequence;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingExpander;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleResourceUris;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.structure.ModuleStructureSerialiser;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.history.internal.ChangeLogRetrievalFromFeed;
import com.ibm.rdm.fronting.server.services.history.internal.ChangeLogRetrievalFromVVC;
import com.ibm.rdm.fronting.server.services.history.internal.HistoryParams;
import com.ibm.rdm.fronting.server.services.history.internal.diff.ChangeLogDiffer;
import com.ibm.rdm.fronting.server.services.history.internal.loader.ChangeLogLoader;
import com.ibm.rdm.fronting.server.services.history.internal.loader.IChangeLogLoader;
import com.ibm.rdm.fronting.server.services.history.internal.loader.ILoaderContext;
import com.ibm.rdm.fronting.server.services.history.internal.loader.LoaderContext;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IVvcRevisionsService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.services.vvc.VvcRevisionsParams;
import com.ibm.rdm.fronting.server.services.vvc.VvcRevisionsResponse;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.repository.common.AdapterManagerFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IAdapterFactory;

public class NeighborsService extends AbstractOrdinaryService<NeighborsParams> implements INeighborsService
{
  private static Log logger;
  
  /**
   * Runs at class load, so any getAdapter(Neighbors.class) call made by getNeighbors finds the
   * adapter factory once this class has been touched.
   */
  static
  {
    registerAdapters();
    logger = LogFactory.getLog(NeighborsService.class);
  }
  
  /**
   * Request types compared by identity in createRequestSequence and createStorageParams to choose
   * the storage operation and how the target URI is formed.
   */
  public static enum NeighborServiceAction implements IRequestType
  {
    GET,
    DELETE,
    UPDATE,
    CREATE
  }
  
  /**
   * Static, so every instance shares one executor, created with a limit of 1. AddToNeighborsTask
   * jobs from both addNeighbors and getNeighbors are queued here.
   */
  private static final ExecutorService executor = RRSConcurrency.createLimitedExecutorService("NeighborsService", 1); 
  
  @Override
  protected String getServiceName()
  {
    return INeighborsService.class.getSimpleName();
  }
  
  /**
   * The four request methods each create a request of their action and execute it at once; the
   * storage work they trigger is chosen in createRequestSequence.
   */
  @Override
  public IServiceResponse createNeighbors(NeighborsParams params)
  {
    return CREATE.create(params).execute();
  }
  
  @Override
  public IServiceResponse updateNeighbors(NeighborsParams params)
  {
    return UPDATE.create(params).execute();
  }
  
  @Override
  public IServiceResponse getNeighbors(NeighborsParams params)
  {
    return GET.create(params).execute();
  }
  
  @Override
  public IServiceResponse deleteNeighbors(NeighborsParams params)
  {
    return DELETE.create(params).execute();
  }

  /**
   * Each of the four known actions adds exactly one storage request (RETRIEVE, DELETE, UPDATE or
   * CREATE) that uses the same converted parameters. A request type outside these four gets an
   * empty sequence.
   */
  @Override
  protected RequestSequence createRequestSequence(
      BaseServiceRequest<NeighborsParams> params)
  {
    RequestSequence seq = new RequestSequence();
    
    if(params.getRequestType() == NeighborServiceAction.GET)
    {
      IServiceRequest get = IStorageService.RETRIEVE.create(createStorageParams(params));
      seq.addSequential(get);
    }
    else if(params.getRequestType() == NeighborServiceAction.DELETE)
    {
      IServiceRequest del = IStorageService.DELETE.create(createStorageParams(params));
      seq.addSequential(del);
    }
    else if(params.getRequestType() == NeighborServiceAction.UPDATE)
    {
      IServiceRequest update = IStorageService.UPDATE.create(createStorageParams(params));
      seq.addSequential(update);
    }
    else if(params.getRequestType() == NeighborServiceAction.CREATE)
    {
      IServiceRequest create = IStorageService.CREATE.create(createStorageParams(params));
      seq.addSequential(create);
    }

    return seq;
  }
  
  /**
   * Always true, so every request of this service uses the sequence built by
   * createRequestSequence.
   */
  @Override
  protected boolean hasRequestSequence(BaseServiceRequest<NeighborsParams> params)
  {
    return true;
  }

  /**
   * Varargs entry point that only wraps the array as a list for the collection overload.
   */
  @Override
  public void addNeighbors(final CoreParams params, @SuppressWarnings("unchecked") final Neighbors ... neighbors)
  {
    addNeighbors(params, Arrays.asList(neighbors));
  }
  
  /**
   * Returns before anything is written, because the storage write happens later in an
   * AddToNeighborsTask. Storage failures therefore never reach the caller.
   */
  public void addNeighbors(CoreParams coreParams, Collection<Neighbors> neighbors)
  {
	  if(logger.isDebugEnabled()){
		  logger.debug("addNeighbors() passed this many neighbors (not yet filtered): " + neighbors.size());
	  }
    // The result is keyed by neighbours URL and holds copies only. Records with an invalid source
    // URI, or with no valid neighbour left, are absent.
    Map<String, Neighbors> neighborsToAdd = filterNeighbors(neighbors);
    
    if(logger.isDebugEnabled()){
    	logger.debug("    addNeighbors() filtered neighbors, '" + neighborsToAdd.size() + "' remain. Complete list:");
    	Neighbors n;
    	for (Iterator iter = neighborsToAdd.values().iterator(); iter.hasNext();) {
			n = (Neighbors) iter.next();
			logger.debug("    URL: " + n.getUrl());
		    Object[] neighborArray = n.getNeighbors().toArray();
		    Neighbor neighbor;
		    for(int i = 0; i < neighborArray.length; i++)
		    {
		      neighbor = (Neighbor) neighborArray[i];
		      logger.debug("        Neighbor: " + neighbor.getUrl());
		    }
		}
    }
    
    // No task is scheduled when filtering removed everything, for example when every record's URL
    // fails isValidFrontUri.
    if(neighborsToAdd.isEmpty())
    {
      return;
    }
    
    /*
     * Queue up an asynchronous Job to add this List of Neighbors 
     */
    AddToNeighborsTask task = new AddToNeighborsTask(coreParams, neighborsToAdd);
    task.schedule(executor);
  }
  
  /**
   * The result is keyed by artifact URL. Concepts whose mapping does not belong to the Resources
   * service are never requested and do not appear in it. Records lacking the legacy flag or model
   * version 2 are enriched in place and queued for asynchronous saving.
   */
  @Override
  public Map<String, Neighbors> getNeighbors(CoreParams coreParams, Collection<String> concepts)
  {
     Map<String, Neighbors> results = new HashMap<String, Neighbors>(concepts.size());

     // Returning early skips the registry lookup and avoids issuing an empty bulk request.
     if(concepts.size() == 0)
     {
       return results;
     }
     
     if(logger.isDebugEnabled()){
    	 logger.debug("Building bulk GET for the neighbors resources, this many: " + concepts.size());
     }
     // build a bulk request:
     List<IServiceRequest> bulkRequests = new ArrayList<IServiceRequest>();

     IServiceInfoRegistry serviceInfoRegistry =
         (IServiceInfoRegistry) ServiceManager.getService(this, IServiceInfoRegistry.class);
     String resourceServiceName = RRCConstants.Service.Resources.getFrontingName();

     for(String concept : concepts)
     {
       // Check to see if the concept is a valid resource artifact or not
       IRRSResourceMapping thisMapping = serviceInfoRegistry.getResourceMapping(concept);
       // A concept with no mapping, or one mapped to any other service, is skipped.
       if(thisMapping != null && thisMapping.getAssociatedServiceInfo().getFrontingName().equals(resourceServiceName))
       {
         NeighborsParams params = coreParams.init(new NeighborsParams());
         // The GET is addressed by the neighbours URL derived from the artifact URL; results are
         // converted back with neighborsToResourcesUrl when stored in the map.
         params.setConceptUri(
             Neighbors.resourcesToNeighborsUrl(concept));
         if(logger.isDebugEnabled()){
        	 logger.debug("    Bulk GET request for the neighbor resource: " + params.getConceptUri() + " (artifact " + concept + ")");
         }
         IServiceRequest serviceRequest = INeighborsService.GET.create(params);

         bulkRequests.add(serviceRequest);
       }
     }
     
     logger.debug("Done building bulk GET for the neighbors resources, now executing it:");
     
     // Both branches run the same bulk request and the same per-exchange processing; this branch
     // only adds logging around it.
     if(logger.isDebugEnabled()){
    	// execute the bulk request:
    	 java.util.List<IServiceExchange> exchanges = CoreServices.bulk(coreParams, bulkRequests);
    	
    	 logger.debug("Executed bulk request for neighbors resources. Iterating the responses:");
     
    	 // go through responses and add legacy neighbors using the VVC structure resource to see if we have this saved yet, otherwise
    	 // queue up an asynch AddToNeighborsTask to add the neighbors we find:
    	 Map<String, Neighbors> legacyNeighborsToAdd = new HashMap<String, Neighbors>();
    	 Neighbors neighbors;
    	 for(IServiceExchange exchange : exchanges)
         {
    		 neighbors = null;
           NeighborsParams params = (NeighborsParams)exchange.getRequest().getParameters();
           try
           {
             IServiceResponse neighborsResponse = exchange.getResponse();
             // Uses the adapter from registerAdapters, which builds the Neighbors from the
             // response's Jena Model and location.
             neighbors = neighborsResponse.getAdapter(Neighbors.class);
             if(logger.isDebugEnabled()){
            	 logger.debug("    Bulk GET found neighbors resource: " + params.getConceptUri() + ", neighbors.getUrl() is " + neighbors.getUrl() + ", existing neighbors:");
                 for (Iterator iter = neighbors.getNeighbors().iterator(); iter.hasNext();) {
					Neighbor elem = (Neighbor) iter.next();
					logger.debug("        Existing Neighbor: " + elem.getUrl());
				}
             }
           } 
           catch (NotFoundException e)
           {
        	  // When no stored record exists, a fresh Neighbors for the artifact URL takes its
        	  // place and then goes through the same legacy check as a stored one.
        	  String artifactConceptUri = Neighbors.neighborsToResourcesUrl(params.getConceptUri());
        	  neighbors = new Neighbors(artifactConceptUri);
        	  if(logger.isDebugEnabled()){
        		  logger.debug("    Bulk GET did not find neighbors resource, creating Neighbors: " + params.getConceptUri() + ", neighbors.getUrl() is " + neighbors.getUrl());
        	  }
           }
           
           // A record is rebuilt from history unless both conditions hold. For example, a record
           // with the flag set but model version 1 is processed again.
           if(neighbors.isLegacyChangeLogsProcessed() && neighbors.getNeighborsModelVersion() >= 2){
        	   if(logger.isDebugEnabled()){
        		   logger.debug("    Legacy ChangeLogs already processed for: " + params.getConceptUri() );
        	   }
           }
           else{
        	   Neighbors legacyNeighbors = processLegacyChangeLogs(coreParams, neighbors);
        	   // Keyed by neighbours URL, the same key form filterNeighbors produces, so
        	   // AddToNeighborsTask gets the same map shape from both callers.
        	   legacyNeighborsToAdd.put (Neighbors.resourcesToNeighborsUrl(neighbors.getUrl()), legacyNeighbors);
           }
           // Runs after legacy processing, which has already copied its found neighbours into this
           // record. The filtering applies only to the record returned to the caller, not to the
           // legacyNeighbors copy queued for saving.
           filterBadLinkNeighbors(neighbors);
           results.put(Neighbors.neighborsToResourcesUrl(neighbors.getUrl()), neighbors);
    	
         }
    	 
    	 if(legacyNeighborsToAdd.size() > 0){
    		 if(logger.isDebugEnabled()){
    			 logger.debug("getNeighbors() found Neighbors resources needing updating, saving these via AddToNeighborsTask:");
    			 java.util.Iterator<Map.Entry<String, Neighbors>> iter = legacyNeighborsToAdd.entrySet().iterator();
    			 while(iter.hasNext()){
    				 Map.Entry<String, Neighbors> entry = iter.next();
    				 if(logger.isDebugEnabled()){
    					 logger.debug("    Neighbors:" + entry.getKey() + ", Neighbor URI: " + entry.getValue().getUrl());
    				 }
    			 }
    		 }
    		 // Saving is asynchronous, so the map returned below already holds the legacy
    		 // neighbours before they are stored.
    		 AddToNeighborsTask task = new AddToNeighborsTask(coreParams, legacyNeighborsToAdd);
		     task.schedule(executor);
    	 }
     }
     else{
    	 java.util.List<IServiceExchange> exchanges = CoreServices.bulk(coreParams, bulkRequests);
         
    	 // go through responses and add legacy neighbors using the VVC structure resource to see if we have this saved yet, otherwise
    	 // queue up an asynch AddToNeighborsTask to add the neighbors we find:
    	 Map<String, Neighbors> legacyNeighborsToAdd = new HashMap<String, Neighbors>();
    	 Neighbors neighbors;
    	 for(IServiceExchange exchange : exchanges)
         {
    		 neighbors = null;
           NeighborsParams params = (NeighborsParams)exchange.getRequest().getParameters();
           try
           {
             IServiceResponse neighborsResponse = exchange.getResponse();
             neighbors = neighborsResponse.getAdapter(Neighbors.class);
           } 
           catch (NotFoundException e)
           {
        	  String artifactConceptUri = Neighbors.neighborsToResourcesUrl(params.getConceptUri());
        	  neighbors = new Neighbors(artifactConceptUri);
           }
           
           // The then-branch is an empty statement. Only records missing the flag or below version
           // 2 reach processLegacyChangeLogs.
           if(neighbors.isLegacyChangeLogsProcessed() && neighbors.getNeighborsModelVersion() >= 2);
           else{
	           Neighbors legacyNeighbors = processLegacyChangeLogs(coreParams, neighbors);
	           legacyNeighborsToAdd.put (Neighbors.resourcesToNeighborsUrl(neighbors.getUrl()), legacyNeighbors);
           }
           filterBadLinkNeighbors(neighbors);
           results.put(Neighbors.neighborsToResourcesUrl(neighbors.getUrl()), neighbors);
    	
         }
    	 
    	 if(legacyNeighborsToAdd.size() > 0){
    		 AddToNeighborsTask task = new AddToNeighborsTask(coreParams, legacyNeighborsToAdd);
		     task.schedule(executor);
    	 }
     }
     
     return results;
  }
    
  /**
   * Removes from the map given by getNeighborsMap every neighbour URI under the Links service URL
   * for which the local configuration service reports no concept mapping. URIs elsewhere and null
   * keys are left alone.
   */
  private void filterBadLinkNeighbors(Neighbors neighbors){
	  Map<String, Neighbor> individualNeighbors = neighbors.getNeighborsMap();
	  ILocalConfigurationManagementService localConfig = (ILocalConfigurationManagementService) ServiceManager.getService(this, ILocalConfigurationManagementService.class);
      // The trailing slash limits matches to URIs below the Links service path, so a sibling path
      // sharing the prefix (for example "links2/x") does not match.
      String linksServiceUri = RRCConstants.Service.Links.getFrontingUrl() + '/';
	  Set<String> uris= individualNeighbors.keySet();
	  Iterator<String> iter = uris.iterator();
	  List<String> toRemove = null;
	  while(iter.hasNext()){
		  String uri = iter.next();
		  if(uri != null && uri.startsWith(linksServiceUri)){
			  // Starts true, so a TeamRepositoryException from the lookup leaves the neighbour in
			  // place.
			  boolean isConcept = true;
			  try {
				isConcept = localConfig.doesMappingForConceptExist(uri);
			} catch (TeamRepositoryException e) {
				e.printStackTrace();
			}
			  if(!isConcept){
				  // Removals are collected and applied after the loop, because removing keys while
				  // iterating the key set would invalidate the iterator.
				  if(toRemove == null){
					  toRemove = new ArrayList<String>();
				  }
			      logger.debug("    Removing bad neighbor (link is a version) from neighbors resource: " + uri);
				  toRemove.add(uri);
			  }
		  }
	  }
	  
	  if(toRemove != null){
		  for(String uri: toRemove){
			  individualNeighbors.remove(uri);
		  }
	  }
  }
  
  /**
   * 
   * @param currentNeighbors - the existing neighbors resource, either retrieved from JFS or else a blank Neighbors.
   * @return a Neighbors with found neighbors from the change (to add to JFS). 
   */
  private Neighbors processLegacyChangeLogs(CoreParams coreParams, Neighbors currentNeighbors){
	  String conceptUri = currentNeighbors.getUrl();
	  if(logger.isDebugEnabled()){
		  logger.debug("Processing legacy neighbors, because flag not set true yet, for neighbors of: " + conceptUri);
	  }
	  Neighbors legacyNeighbors = new Neighbors(conceptUri);
	  legacyNeighbors.setLegacyChangeLogsProcessed(true);
	  legacyNeighbors.setNeighborsModelVersion(2);
	  // One context built from coreParams is shared by the feed loader here and by the VVC
	  // retrieval further down.
	  FakeContext fakeContext = FakeContext.fakeContext(coreParams, null);
      ILoaderContext loaderContext = LoaderContext.create(fakeContext);
      IChangeLogLoader loader = new ChangeLogLoader(loaderContext);
      HistoryParams historyParams = new HistoryParams(coreParams);
      historyParams.setConceptUri(conceptUri);
      // The concept and artifact URIs are the same value for this history fetch.
      historyParams.setArtifactUri(conceptUri);
      Model historyModel;
      History history;
      List<ChangeLog> changeLogs;
      ChangeLog changeLog;
      List<ChangeEntry> changeEntries;
      ChangeEntry changeEntry;
      RRMHistory.CHANGE_EVENT changeEvent;
      String sourceUri;
      Neighbor changeNeighbor;
      int queryPart;
      try{
      	historyModel = new ChangeLogRetrievalFromFeed(
                  fakeContext).fetch(historyParams, loader);
          history = History.deserializeHistoryFromModel(historyModel);
          changeLogs = history.getChangeLogs();
          for(java.util.Iterator<ChangeLog> i = changeLogs.iterator(); i.hasNext();)
          {
            changeLog = i.next();
            changeEntries = changeLog.getChangeEntries();

            for(Iterator<ChangeEntry> j = changeEntries.iterator(); j.hasNext();)
            {
              changeEntry = j.next();
              changeEvent = changeEntry.getChangeEvent();
              if(logger.isDebugEnabled()){
            	  logger.debug("Handling change event of type: " + changeEvent.toString());
            	  logger.debug("URL this one is about is: " + changeEntry.getSourceUri());
              }
              // Only these four event kinds produce neighbours; the entry's source URI becomes a
              // neighbour of the concept.
              if(changeEvent.equals(RRMHistory.CHANGE_EVENT.FOLDER) || changeEvent.equals(RRMHistory.CHANGE_EVENT.LINK) || 
            		  changeEvent.equals(RRMHistory.CHANGE_EVENT.TAG) || changeEvent.equals(RRMHistory.CHANGE_EVENT.COMMENT)){
            	  sourceUri = changeEntry.getSourceUri();
            	  queryPart = sourceUri.indexOf('?');
            	  if(queryPart > 0){
            		  sourceUri = sourceUri.substring(0, queryPart);
            	  }
            	  // Added to both records: legacyNeighbors is what gets saved, and
            	  // currentNeighbors is what getNeighbors returns right away.
            	  changeNeighbor = new Neighbor(sourceUri, conceptUri);
	              legacyNeighbors.add(changeNeighbor);
	              currentNeighbors.add(changeNeighbor);
              }

            }
          }
          
          StorageParams retrieveConceptParams = coreParams.init(new StorageParams());
          retrieveConceptParams.setURI(conceptUri);
          IServiceRequest retrieveConceptRequest = IStorageService.RETRIEVE.create(retrieveConceptParams);
          Model model;
          // Retrieves the concept's own stored model. Only a concept whose resource carries the
          // RRMModules.structure property goes on to the module-structure step.
          IServiceResponse retrieveResponse = retrieveConceptRequest.execute();
          model = retrieveResponse.getAdapter(Model.class);
          Resource resource = model.getResource(conceptUri);
          Statement structureStatement = resource.getProperty(RRMModules.structure);
          if(structureStatement != null){
        	  IConfigurationCacheService service = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
              QueryScopeParameters queryScope = (QueryScopeParameters)historyParams.init(new QueryScopeParameters());
              List<VvcRevision> structureRevision = new ArrayList<VvcRevision>();
              Set<String> allConfigurations = new HashSet<String>();
              List<String> localConfigurations;
              // Copied into a set, so a configuration returned more than once is queried only
              // once.
              localConfigurations = Lists.newArrayList(service.findConfigurationsForComponent(coreParams.getComponent(),true,false,true));
              allConfigurations.addAll(localConfigurations);
              ChangeLogRetrievalFromVVC changeRetrieval = new ChangeLogRetrievalFromVVC(fakeContext);
              for(String config : allConfigurations){
            	  // The same queryScope object is re-targeted on each pass before the membership
            	  // check, and the revisions parameters are initialised from it after that change.
            	  queryScope.setConfigurationUri(config);
            	  if (service.isConceptInConfiguration(queryScope)){
            		  // we will retrieve the structure
            		  String structureUri = ModuleResourceUris.getStructureConceptFromModuleUrl(conceptUri);
            	      VvcRevisionsParams revs = queryScope.init(new VvcRevisionsParams());
            	      revs.setIncludeRevisions(true);
            	      revs.setConceptUri(structureUri);
            	      IVvcRevisionsService vvcRevisionsService = (IVvcRevisionsService) Activator.getInstance().getService(IVvcRevisionsService.class);
            	      VvcRevisionsResponse resp = vvcRevisionsService.getRevisions(revs);
            	      VvcRevisions revisions = resp.getVvcRevisions();
            	      List<VvcRevision> revisionList = revisions.getRevisions();
            	      structureRevision.addAll(revisionList);
            	  }
              }
              List<ChangeLogDiffer.RevisionDetails> structureRevList;
              if(structureRevision.size() > 0){
            	  // de-duplicate the revisions by URL, dropping their chain links
            	  Map<String, VvcRevision> revMap = new HashMap<String, VvcRevision>();
            	  for(VvcRevision r: structureRevision){
            		  r.setPredecessor(null);
            		  r.setSuccessor(null);
            		  revMap.put(r.getRevisionUrl(), r);
            	  }
            	  structureRevision = new ArrayList<VvcRevision>(revMap.values());
            	  structureRevList = changeRetrieval.batchRetrieveRevisions(historyParams, structureRevision);    	  
		          Set<Binding> historyModMembers;
		          historyModMembers = findAllHistoricalModuleMembers(structureRevList);
		          Neighbor bindingNeighbor;
		          Neighbor boundNeighbor;
		          for(Binding bind : historyModMembers){
		        	  // The root binding is skipped. Every other binding yields two neighbours:
		        	  // one for the binding URL with its bound artifact, and one for the bound
		        	  // artifact itself.
		        	  if(bind.isRoot());
		        	  else{
			              bindingNeighbor = new Neighbor(bind.getUrl(), bind.getBoundArtifact(), conceptUri);
			              boundNeighbor = new Neighbor(bind.getBoundArtifact(), conceptUri);
			              legacyNeighbors.add(bindingNeighbor);
			              legacyNeighbors.add(boundNeighbor);
			              currentNeighbors.add(bindingNeighbor);
			              currentNeighbors.add(boundNeighbor);
		        	  }
		          }
            	  
              }
          }
          
          // get all the revisions of the concept for each config,
          // pass each to change log loader to get diff,
          // go through each findAllHistoricalModuleMembers(module) for each change event
          // add Neighbors:
      } catch (Exception ignored){
    	  ignored.printStackTrace();
      }
      
	  if(logger.isDebugEnabled()){
		  for(Iterator<Neighbor> i = legacyNeighbors.getNeighbors().iterator(); i.hasNext();){
			  Neighbor neighbor = i.next();
			  logger.debug("    Found legacy neighbor: " + neighbor.getUrl());
		  }
	  }
	  
	  return legacyNeighbors;

  }
  
  /**
   *  Drop any not valid Front uri and strip the query part
   *  (e.g. ?slug=100%) from neighbor uris
   *  before persisting them to the triple store
   */
  private Map<String, Neighbors> filterNeighbors(Collection<Neighbors> neighborsCollection){
    Map<String, Neighbors> filtered = new HashMap<String, Neighbors>(neighborsCollection.size());
    
    IConfig config = (IConfig) ServiceManager.getService(this, IConfig.class);
    Neighbors nCopy;
    Set<Neighbor> filteredNeighbors;
    for(Neighbors n : neighborsCollection)
    {
      if(config.isValidFrontUri(n.getUrl()))
      {
        filteredNeighbors = new HashSet<Neighbor>();
        for(Neighbor neighbor : n.getNeighbors())
        {
          String neighborUrl = neighbor.getUrl();
          
          if(config.isValidFrontUri(neighborUrl))
          {
        	int queryIdx = neighborUrl.indexOf("?");
        	Neighbor temp;
        	// Unlike processLegacyChangeLogs, this test is greater than or equal to zero, so even
        	// a '?' at position 0 cuts the URL.
        	if(queryIdx >= 0){
        		neighborUrl = neighborUrl.substring(0, queryIdx);
        		
        		temp = new Neighbor(neighborUrl, neighbor.getBoundArtifact(), n.getUrl());
        		filteredNeighbors.add(temp);
        	}
        	else{
                filteredNeighbors.add(neighbor);
        	}
          }
        }
        
        if(!filteredNeighbors.isEmpty())
        {
          nCopy = new Neighbors(n.getUrl());
          nCopy.addNeighbors(filteredNeighbors);
          
          filtered.put(Neighbors.resourcesToNeighborsUrl(nCopy.getUrl()), nCopy);
        }
      }
    }
    
    return filtered;
  }
  
  /**
   * Deserialises each revision response as a module structure and expands the bindings from its
   * root. Collecting into a HashSet means members that are equal under Binding's equals appear
   * once across all revisions. IOException from deserialisation propagates to
   * processLegacyChangeLogs, whose catch-all absorbs it.
   */
  private Set<Binding> findAllHistoricalModuleMembers(List<ChangeLogDiffer.RevisionDetails> structureRevList )throws IOException {
  
	  Set<Binding> moduleMemberUrls = new HashSet<Binding>();
	  BindingExpander expander = new BindingExpander();
	  ModuleStructureSerialiser mss = new ModuleStructureSerialiser();
	  Module structure;
	  List<Binding> members;
	  Boolean found = false;
	  for(ChangeLogDiffer.RevisionDetails rev : structureRevList){
		  structure = mss.deserialise(rev.getResponse());
		  members = expander.expandBindings(structure.getRoot(), true);
		  for(Binding member : members){
			  if(moduleMemberUrls.size() > 0){
				  for(Binding b : moduleMemberUrls){
					  String memberUrl = member.getBoundArtifact();
					  String bUrl = b.getBoundArtifact();
				  }
			  }
			  if(!found)moduleMemberUrls.add(member);
		  }
	  }
	  return moduleMemberUrls;
  	  
  }
  
  /**
   * Converts the service parameters into storage parameters and carries over the If-Match value.
   * When a Neighbors model is present, it is serialised as UTF-8 RDF/XML with the concept URI as
   * base and sent as the stream.
   */
  private StorageParams createStorageParams(BaseServiceRequest<NeighborsParams> params)
  {
    NeighborsParams p = params.getParameters();
    StorageParams storageParams = p.as(StorageParams.class);
    storageParams.setIfMatches(p.getIfMatches());

    if(p.getNeighbors() != null)
    {
      Model model = p.getNeighbors().getModel();
      if(logger.isDebugEnabled()){
    	  // With debug logging on, the model is also written to standard output in abbreviated
    	  // RDF/XML before serialisation.
    	  System.out.println("The Neighbors model to write out: " + p.getConceptUri());
    	  model.write(System.out, "RDF/XML-ABBREV");
      }
      byte[] bytes = RDFWriterUtil.serializeModelToUTF8(model.getWriter("RDF/XML"), model, p.getConceptUri());
      
      storageParams.setStream(new ByteArrayInputStream(bytes));
    }
    
    String uri = Config.getInstance().getJFSStorageUrl() +
    RRCConstants.Service.Neighbors.getStorageName();
    
    // The name is the text after the last slash of the concept URI. For example,
    // ".../neighbors/abc" gives "abc"; with no slash, the whole URI is used.
    String name = p.getConceptUri().substring(p.getConceptUri().lastIndexOf("/") + 1);
    // CREATE targets the collection URI and passes the name separately. Every other action appends
    // the name, so it targets storage URL + storage name + "/abc".
    if(params.getRequestType() == NeighborServiceAction.CREATE)
    {
      storageParams.setName(name);
    }
    else
    {
      uri = uri + "/" + name;
    }
    
    storageParams.setURI(uri);
    
    return storageParams;
  }

  /**
   * Registers a factory on ServiceResponse that yields Neighbors built from the response's Model
   * and location. It returns null when the response has no Model or when any other type is
   * requested.
   */
  private static void registerAdapters(){
    AdapterManagerFactory.getAdapterManager().registerAdapters(new IAdapterFactory() {
      
      @SuppressWarnings("rawtypes")
      @Override
      public Class[] getAdapterList() {
        return new Class[]{Neighbors.class};
      }
      
      @SuppressWarnings("rawtypes")
      @Override
      public Object getAdapter(Object adaptableObject, Class adapterType) {
        ServiceResponse response = (ServiceResponse) adaptableObject ;
        if (adapterType == Neighbors.class) {
          Model model = response.getAdapter(Model.class);
          Neighbors neighbors = null;
          if(model != null){
            neighbors = Neighbors.fromModel(model, response.getLocation());
          }
          
          return neighbors;
        }
        
        return null;
      }
    }, ServiceResponse.class);
  }
  
}
