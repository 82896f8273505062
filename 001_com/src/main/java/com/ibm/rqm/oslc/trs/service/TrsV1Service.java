/*
 * Builds the Jena RDF models for version 1 of a tracked resource set feed: the top-level document,
 * the paged base that lists member resources, and the change log pages. The top-level document and
 * the change log pages both pass their events to createChangeList. For each event it builds a
 * resource with its changed targets, type and order, and links these in an RDF list under the
 * changes property. A base page loads a stored page item, and addMembersToBase adds an rdfs member
 * for each item that passes the LDX and configuration filters. Within each call, a map caches
 * whether each project area is multi-stream, so each one is looked up once.
 */
package com.ibm.rqm.oslc.trs.service;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFList;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.common.trs.ITrsBaseContributor;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.history.common.ITrsBase;
import com.ibm.rqm.history.common.ITrsBasePage;
import com.ibm.rqm.history.common.ITrsBasePageHandle;
import com.ibm.rqm.history.common.ITrsChangeEvent;
import com.ibm.rqm.history.common.ITrsChangeEventHandle;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.common.ITrsServiceUri;
import com.ibm.rqm.oslc.common.ITrsV1Service;
import com.ibm.rqm.oslc.common.TrsServiceUriException;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrsV1Service extends TrsService
    implements ITrsV1Service
{

  /**
   * Class handed to the logger in the error and trace calls below.
   */
  private static final Class<TrsV1Service> CLAZZ = TrsV1Service.class;

  @SuppressWarnings("unchecked")
protected Model getTrsModelDocument(ITrsServiceUri trsServicUrl, List<IItem> changeLogEntries, boolean previousChangeLogExists) throws TeamRepositoryException{
  	long start = System.currentTimeMillis();
    
      Model model = createModel();
      Resource trsResource = model.createResource(trsServicUrl.toString());
      
      //Add the TRSResourceSet declaration statement
      String trsPrefix = "http://galbenia.net/ns/trs#";
      String trackedResource = "TrackedResourceSet";
      Resource TrackedResource = model.createResource(trsPrefix + trackedResource);
      trsResource.addProperty(RDF.type, TrackedResource);
      
      //Add the base statement
      ITrsServiceUri baseUri = createBaseUri(null, -1, ITrsServiceUri.TrsVersion.V1, trsServicUrl.isLDX());
      Resource trsBaseResource = model.createResource(baseUri.toString());
      String trsBase = "base";
      Property trsBaseProp = model.createProperty(trsPrefix, trsBase);
      trsResource.addProperty(trsBaseProp, trsBaseResource);
      
      //Add the changelog statement
      Resource trsChangeLogResource = model.createResource();
      String trsChangeLog = "ChangeLog";
      Resource trsChangeLogRootResource = model.createResource(trsPrefix + trsChangeLog);
      trsChangeLogResource.addProperty(RDF.type, trsChangeLogRootResource);
      
      String changeLog = "changeLog";
      Property changeLogProp = model.createProperty(trsPrefix, changeLog);
      trsResource.addProperty(changeLogProp, trsChangeLogResource);
     
      createChangeList(trsChangeLogResource, changeLogEntries);
      if (changeLogEntries.size() > 0){
      	ITrsChangeEvent lastEntry = (ITrsChangeEvent) changeLogEntries.get(changeLogEntries.size() - 1);
	    	long lastOrder = lastEntry.getOrder();
	    	//Add the previous statement
	    	if (lastOrder > 1){
	    		// The previous page is keyed by the order of the last event listed. For example,
	    		// if the last entry has order 6, the link is built from 6. An order of 1 or less
	    		// gets no link.
	    		ITrsServiceUri previousUri = createChangeLogUri(lastOrder, ITrsServiceUri.TrsVersion.V1, trsServicUrl.isLDX());
	  	    Resource trsPreviousResource = model.createResource(previousUri.toString());
	        String trsPrevious = "previous";
	        Property trsPreviousProp = model.createProperty(trsPrefix, trsPrevious);
	        trsChangeLogResource.addProperty(trsPreviousProp, trsPreviousResource);
	      }
      }  
    if(PerfLog.isOslcEnabled()) {
      PerfLog.log_oslc("TrsV1Service.getTrsModelDocument", System.currentTimeMillis()-start );
      
    }
      return model;
  }

  @SuppressWarnings("unchecked")
protected Model getBaseModelDocument(ITrsServiceUri uri, ITrsBase base, int pageNum) throws TeamRepositoryException{
  	long start = System.currentTimeMillis();
    
    Model model = createModel();
    ITrsServiceUri baseUri = createBaseUri(null, -1, ITrsServiceUri.TrsVersion.V1, uri.isLDX());
    Resource trsBaseResource = model.createResource(baseUri.toString());
    IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
    List<ITrsBasePageHandle> basePages = base.getBasePages();
    //only add if there are actually base items, the first pages may be empty
    if (base.getTotalItems() > 0) {
      
      // With 3 pages, valid numbers are 0 to 2, and pageNum 3 fails because 4 > 3. MAX_VALUE is
      // rejected explicitly because pageNum + 1 would overflow to a negative value and pass the
      // size test. Validation runs only when the base has items, so an empty base never throws
      // here.
      if ( pageNum < 0 || pageNum == Integer.MAX_VALUE || (pageNum + 1) > basePages.size()) {
        Object [] variables = { pageNum, uri.toString() };
        logger.error(CLAZZ, "getBaseModelDocument", "CALM_OSLC_INVALID_TRS_BASE_PAGE_ERROR", variables);
        throw new TrsServiceUriException("Invalid page number: " + pageNum);
      }

      
   
      ITrsBasePageHandle basePageHandle = basePages.get(pageNum);
      // Fetched COMPLETE so the page's parallel lists of items, project area ids and
      // configurations can be read in addMembersToBase.
      ITrsBasePage basePage = (ITrsBasePage)itemService.fetchItem(basePageHandle, IRepositoryItemService.COMPLETE);
  
  
      addMembersToBase(basePage, trsBaseResource, uri.isLDX());    
    }
    
    // Only the first page names the cutoff event. It is RDF.nil when the base has no cutoff entry.
    if (pageNum == 0) {
      RDFNode trsCutoffNode = RDF.nil;
      ITrsChangeEventHandle cutoffHandle = base.getCutoffEntry();
      if (cutoffHandle != null) {
      	URI cutoffEventUri = createEventUri(cutoffHandle);
        trsCutoffNode = model.createResource(cutoffEventUri.toString());
      }
      String trsCutoffString = "cutoffEvent";
      Property trsCutoffProp = model.createProperty("http://galbenia.net/ns/trs#", trsCutoffString);
      trsBaseResource.addProperty(trsCutoffProp, trsCutoffNode);
    }
    
    //Add paging link
    Resource trsBaseRootResource = model.createResource(uri.toString());
    Resource trsNextPageResource = null;
    // With 3 pages, page 1 links to page 2 and page 2 gets RDF.nil. When there are no pages, size
    // - 1 is -1, so page 0 takes the last-page branch.
    if (pageNum < (basePages.size() - 1)){
      ITrsServiceUri nextPageUri = createBaseUri(base, pageNum + 1, ITrsServiceUri.TrsVersion.V1, uri.isLDX());
      trsNextPageResource = model.createResource(nextPageUri.toString());
    }else{
      trsNextPageResource = RDF.nil;
      // type shapes are listed on the last page only; LDX does not have type shapes
      if (!uri.isLDX()) {
        // Resource shape URIs are added as rdfs members of the base on the final page only.
        List<URI> resourceShapeURIs = getAllResourceShapeURIs();
        String rsString = "member";
        Property typeShapeProp = model.createProperty("http://www.w3.org/2000/01/rdf-schema#", rsString);
        for (URI uriObj: resourceShapeURIs){
          Resource typeShapeResource = model.createResource(uriObj.toString());
          trsBaseResource.addProperty(typeShapeProp, typeShapeResource);
        }
      }
    }
    String nextPageString = "nextPage";
    Property trsNextPageProp = model.createProperty("http://galbenia.net/ns/trs#", nextPageString);
    trsBaseRootResource.addProperty(trsNextPageProp, trsNextPageResource);

    if(PerfLog.isOslcEnabled()) {
      PerfLog.log_oslc("TrsV1Service.getBaseModelDocument", System.currentTimeMillis()-start );
      
    }
      
    return model;
  }
  
  
  /**
   * items, projectAreaIds and stateIds are parallel lists read at the same index i, so they must
   * have equal lengths. Triples go into the model that owns the base resource.
   */
  private void addMembersToBase(ITrsBasePage basePage, Resource base, boolean isLDX) throws TeamRepositoryException{
  	
  	long start = System.currentTimeMillis();
  	
    List<IItemHandle> items = basePage.getItems();
    List<UUID> projectAreaIds = basePage.getProjectAreaIds();
    List<UUID> stateIds = basePage.getConfigurations();
    Model model = base.getModel();
    
    IQueryService queryService = (IQueryService) getService(IQueryService.class);
    long startQueryLink = System.currentTimeMillis();
    // Link-data availability per item type is queried once per page and reused for every item.
    Map<IItemType, Boolean> hasQMLinkData = hasQMLinkData(queryService); 
    Map<UUID, Boolean> projectsMap = new HashMap<UUID, Boolean>();
	  if(PerfLog.isOslcEnabled()) {
	      PerfLog.log_oslc("TrsV1Service.addMembersToBase.queryLink", System.currentTimeMillis()-startQueryLink );
	  }
    
    for (int i = 0; i < items.size(); ++i){
    	
    	long startProcessItem = System.currentTimeMillis();
    	
      IItemHandle item = items.get(i);
      //skip missing items
      if (item != null){
    	URI target;
    	IProjectAreaHandle projectArea = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(projectAreaIds.get(i), null);
    	IItemType itemType = item.getItemType();
    	boolean isPLEEnabled = getProjectAreaIsMultiStreamEnabledFromLocalCache(projectsMap, projectArea);
        // In LDX mode, only item types with QM link data are listed. Configuration items are
        // listed only for multi-stream project areas. For example, a configuration in a
        // non-multi-stream area is left out even when not in LDX mode.
        if ((!isLDX || itemTypeHasQMLinks(itemType, hasQMLinkData)) 
               && (isPLEEnabled || !itemType.equals(IConfiguration.ITEM_TYPE))){
    		
    	  ITrsBaseContributor baseContributor = getTrsBaseContributor(itemType);
     
        UUID stateId = stateIds.get(i);
        // The state id goes into the URI only when the project is multi-stream. Otherwise null
        // gives the unversioned URI.
        if (isPLEEnabled){
          target = baseContributor.createUriForTrs(projectArea, itemType, item.getItemId(), stateId);
        } else {
          target = baseContributor.createUriForTrs(projectArea, itemType, item.getItemId(), null);
        }

        String memberString = "member";
        Property typeMemberProp = model.createProperty("http://www.w3.org/2000/01/rdf-schema#", memberString);
        Resource typeMemberResource = model.createResource(target.toString());
        base.addProperty(typeMemberProp, typeMemberResource);
        // A configuration in a multi-stream project also contributes its "<uri>/selections"
        // resource as a second member.
        if (isPLEEnabled && itemType.equals(IConfiguration.ITEM_TYPE)){
          String targetSelections = target.toString() + "/" + "selections";
          Resource typeSelectionMemberResource = model.createResource(targetSelections);
          base.addProperty(typeMemberProp, typeSelectionMemberResource);
        }
        
        if(PerfLog.isOslcEnabled()) {
        	// Per-item timing is logged only for items that were emitted.
        	PerfLog.log_oslc("TrsV1Service.addMembersToBase.processItem", System.currentTimeMillis()-startProcessItem );
        }
      }
    }
    }
    
    
    if(PerfLog.isOslcEnabled()) {
    	PerfLog.log_oslc("TrsV1Service.addMembersToBase", System.currentTimeMillis()-start );
    }
  }
  
   

  @SuppressWarnings("unchecked")
protected Model getChangelogModelDocument(ITrsServiceUri trsUri, List<IItem> changeLogEntries, boolean previousChangeLogExists) throws TeamRepositoryException{
	  long start = System.currentTimeMillis();
    Model model = createModel();

    //Add the change log declaration statement
    Resource changeLogResource = model.createResource(trsUri.toString());
    String trsPrefix = "http://galbenia.net/ns/trs#";
    String ChangeLog = "ChangeLog";
    Resource trsChangeLogResource = model.createResource(trsPrefix + ChangeLog);
    changeLogResource.addProperty(RDF.type, trsChangeLogResource);

    createChangeList(changeLogResource, changeLogEntries);
    //if previousChangeLogExists is false then it has either the cutoff or it is empty
    if (previousChangeLogExists && changeLogEntries.size() > 0){
    	ITrsChangeEvent lastEntry = (ITrsChangeEvent) changeLogEntries.get(changeLogEntries.size() - 1);
      long lastOrder = lastEntry.getOrder();
    	//Add the previous statement
    	if (lastOrder > 1){
    		// Same keying as the top-level document: the order of the last entry in the list
    		// selects the older page.
    		ITrsServiceUri previousUri = createChangeLogUri(lastOrder, ITrsServiceUri.TrsVersion.V1, trsUri.isLDX());
  	    Resource trsPreviousResource = model.createResource(previousUri.toString());
        String trsPrevious = "previous";
        Property trsPreviousProp = model.createProperty(trsPrefix, trsPrevious);
        changeLogResource.addProperty(trsPreviousProp, trsPreviousResource);
      }
    }  
    if(PerfLog.isOslcEnabled()) {
      PerfLog.log_oslc("TrsV1Service.getChangelogModelDocument", System.currentTimeMillis()-start );
      
    }
      
    return model;
  }
 

  @SuppressWarnings("unchecked")
   private RDFList createChangeList(Resource changeLogResource, List<IItem> changeLogEntries) throws TeamRepositoryException{

  	long start = System.currentTimeMillis();
    IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
    Model model = changeLogResource.getModel();
    RDFList changeList = model.createList(); 
    Map<UUID, Boolean> projectsMap = new HashMap<UUID, Boolean>();
    for (Object entryObj: changeLogEntries){
    	long startProcessItem = System.currentTimeMillis();
    	// Null entries are skipped without affecting the other events.
    	if (entryObj == null) {
        continue;
      }
    	ITrsChangeEvent changeLogEntry = (ITrsChangeEvent)entryObj;
    	URI changeUri = createEventUri(changeLogEntry);
      Resource change = model.createResource(changeUri.toString());
      int changeType = changeLogEntry.getChangeType();
      IItemHandle eventItem = changeLogEntry.getEventItem();
      UUID stateId = changeLogEntry.getEventStateId();
      IConfigurationHandle configuration = changeLogEntry.getConfiguration();
      IProjectAreaHandle projectArea = changeLogEntry.getProjectArea();
      long order = changeLogEntry.getOrder();
      // Cached per call in projectsMap, so events from the same project area share one lookup.
      boolean isPLEEnabled = getProjectAreaIsMultiStreamEnabledFromLocalCache(projectsMap, projectArea); 
      
      IItemType itemType = eventItem.getItemType();
      
			// Events on test plans, test cases, test suites, manual scripts and remote scripts are
			// dropped from this feed, with a trace message when tracing is on. No triple has been
			// added to the change resource yet at this point.
			if (itemType.equals(ITestPlan.ITEM_TYPE) ||
					itemType.equals(ITestCase.ITEM_TYPE) ||
					itemType.equals(ITestSuite.ITEM_TYPE) ||
					itemType.equals(IManualExecutionScript.ITEM_TYPE) ||
					itemType.equals(IRemoteExecutionScript.ITEM_TYPE) ){
				
				if(logger.isTraceEnabled()) {
						logger.trace(CLAZZ, "createChangeList", "skip wrong item type:" + itemType.toString());
				}
						continue;
			}

      // An event without a configuration falls back to its project area's default stream. That
      // value is used only by the selections branch for types 5 to 7.
      if (configuration == null){
          IQualityManagerConfigurationService cofigService = (IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class);
          configuration = cofigService.getDefaultStream(projectArea, null);
      }

      // change types 5, 6 and 7 point at a configuration's selections, 8 at changed resource shapes
      if (changeType == 5 || changeType == 6 || changeType == 7 ){
        // If the event item is itself a configuration, that configuration's selections are the
        // changed resource. Otherwise the event's configuration, or the default stream, supplies
        // the selections URI.
        if (eventItem.getItemType() == IConfiguration.ITEM_TYPE ){
          URI configurationUri = getConfigurationUri(projectArea, (IConfigurationHandle)eventItem);
          Resource changedResource = model.createResource(configurationUri.toString() + "/" + "selections");
          String changedString = "changed";
          Property changedProp = model.createProperty("http://galbenia.net/ns/trs#", changedString);
          change.addProperty(changedProp, changedResource);
        }else{
      	  URI configurationUri = getConfigurationUri(projectArea, configuration);
            Resource changedResource = model.createResource(configurationUri.toString() + "/" + "selections");
            String changedString = "changed";
            Property changedProp = model.createProperty("http://galbenia.net/ns/trs#", changedString);
            change.addProperty(changedProp, changedResource);
        }
      }else if (changeType == 8){
    	  // Type 8 adds one changed link per shape URI. A null or empty array skips the whole
    	  // event.
    	  URI[] resourceShapeURIs = getResourceShapeChangeURIs(eventItem, projectArea, repositoryItemService);
        if (resourceShapeURIs == null || resourceShapeURIs.length == 0) { 
          continue;
        }
        for (URI resourceShapeURI: resourceShapeURIs){
          Resource changedResource = model.createResource(resourceShapeURI.toString());
          String changedString = "changed";
          Property changedProp = model.createProperty("http://galbenia.net/ns/trs#", changedString);
          change.addProperty(changedProp, changedResource);
        }
      }else{
    	  URI eventItemUri;
        // The state id is included only for multi-stream projects, as in the base members.
        if (isPLEEnabled){
          eventItemUri = getEventItemUri(projectArea, eventItem, stateId);
          } else {
          eventItemUri = getEventItemUri(projectArea, eventItem, null);
        }
        Resource changedResource = model.createResource(eventItemUri.toString());
        String changedString = "changed";
        Property changedProp = model.createProperty("http://galbenia.net/ns/trs#", changedString);
        change.addProperty(changedProp, changedResource);
      }

      Resource typeResource = getChangeTypeResource(changeLogEntry, isPLEEnabled, model, ITrsServiceUri.TrsVersion.V1);
      // Without a type resource the event is left out of the list, though its changed triples stay
      // in the model.
      if (typeResource == null) {
        continue;
      }
      change.addProperty(RDF.type, typeResource);
      String orderString = "order";
      Property orderProperty = model.createProperty("http://galbenia.net/ns/trs#", orderString);
      // The long order is cast to int for the literal, so orders above Integer.MAX_VALUE wrap.
      Statement orderStatement = model.createLiteralStatement(change, orderProperty, (int) order);
      model.add(orderStatement);
      
      // Jena does not allow add on an empty RDFList, so the first change is prepended with cons
      // and the variable takes the new head. Later changes are appended in place.
      if (changeList.isEmpty()){
        changeList = changeList.cons(change);   
      }else{
        changeList.add(change);
      }
    if(PerfLog.isOslcEnabled()) {
    	PerfLog.log_oslc("TrsV1Service.createChangeList.processItem", System.currentTimeMillis()-startProcessItem );
      }
    }
    
        String changesString = "changes";
        Property changesProperty = model.createProperty("http://galbenia.net/ns/trs#", changesString);
        // The list is attached after the loop, so it holds only the events that reached the end of
        // each iteration.
        changeLogResource.addProperty(changesProperty, changeList);
      if(PerfLog.isOslcEnabled()) {
        PerfLog.log_oslc("TrsV1Service.createChangeList", System.currentTimeMillis()-start );
      }
        return changeList;
  }
 
}
