/*
 * Builds the Jena RDF models served as the version 2 Tracked Resource Set documents: the TRS root,
 * the paged base and the change log pages, each in a fresh model from createModel. The three
 * protected overrides are the entry points. The root and change log builders both hand their event
 * list to createChangeList, which sorts it newest first and emits one trs:change resource per
 * supported event; for membership events it adds trspatch before and after etags and an rdfPatch
 * text. The base builder fetches one stored base page and passes it to addMembersToBase. No
 * mutable fields are shared; caches live only for one call.
 */
package com.ibm.rqm.oslc.trs.service;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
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
import com.ibm.rqm.history.common.model.query.BaseTrsChangeEventQueryModel;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.ITrsServiceUri;
import com.ibm.rqm.oslc.common.ITrsV2Service;
import com.ibm.rqm.oslc.common.TrsServiceUriException;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Helpers such as createModel, createBaseUri, createChangeLogUri, getService and logger are
 * inherited, not declared here; this class only supplies the version 2 document bodies.
 */
public class TrsV2Service extends TrsService implements ITrsV2Service { // NO_UCD

    /**
     * Passed as the source class to the logger calls below.
     */
    private static final Class<TrsV2Service> CLAZZ = TrsV2Service.class;

    /* (non-Javadoc)
     * @see com.ibm.rqm.oslc.trs.service.TrsService#getTrsModelDocument(com.ibm.rqm.oslc.common.ITrsServiceUri, java.util.List, boolean)
     */
    @Override
    protected Model getTrsModelDocument(ITrsServiceUri trsServicUrl, List<IItem> changeLogEntries, boolean previousChangeLogExists) throws TeamRepositoryException {
		// Start time for the elapsed milliseconds logged at the end, which PerfLog records only
		// when OSLC performance logging is on.
		long start = System.currentTimeMillis();

    	Model model = createModel();
    	// The root resource is named by the requested URI itself and typed trs:TrackedResourceSet.
    	Resource trsResource = model.createResource(trsServicUrl.toString());

    	Resource root = model.createResource("http://open-services.net/ns/core/trs#TrackedResourceSet");
    	trsResource.addProperty(RDF.type, root);
    	
    	// The trs:base link is built without a specific base or page (null and -1), keeping the
    	// LDX flag of the request, the same way getBaseModelDocument names its base resource.
    	ITrsServiceUri baseUri = createBaseUri(null, -1, ITrsServiceUri.TrsVersion.V2, trsServicUrl.isLDX());
    	Resource baseResource = model.createResource(baseUri.toString());
    	
    	Property baseProperty = model.createProperty("http://open-services.net/ns/core/trs#", "base");
    	trsResource.addProperty(baseProperty, baseResource);
    	
    	// Here the change log is a blank node embedded in the root document, unlike
    	// getChangelogModelDocument, where it is named by its own URI.
    	Resource changeLogResource = model.createResource();
    	Resource changeLogResourceRootResource = model.createResource("http://open-services.net/ns/core/trs#ChangeLog");
    			
    	changeLogResource.addProperty(RDF.type, changeLogResourceRootResource);
    	trsResource.addProperty(model.createProperty("http://open-services.net/ns/core/trs#", "changeLog"), changeLogResource);

        // createChangeList sorts changeLogEntries in place into descending order, so the list must
        // be mutable; after this call its last element holds the lowest order.
        createChangeList(changeLogResource, changeLogEntries);
        
        // add in previous changelog entry
        if (changeLogEntries.size() > 0) {
        	// Example: orders 12, 10, 11 come back as 12, 11, 10, so lastEntry has order 10 and
        	// the trs:previous URI is built from 10.
        	ITrsChangeEvent lastEntry = (ITrsChangeEvent)changeLogEntries.get(changeLogEntries.size() -1);
        	long lastOrder = lastEntry.getOrder();
        	// When the lowest order is 1 or less, no trs:previous is written.
        	if (lastOrder > 1) {
        		ITrsServiceUri previousUri = createChangeLogUri(lastOrder, ITrsServiceUri.TrsVersion.V2, trsServicUrl.isLDX());
        		Resource previousChangeLogResource = model.createResource(previousUri.toString());

        		Property previousProperty = model.createProperty("http://open-services.net/ns/core/trs#", "previous");
        		changeLogResource.addProperty(previousProperty, previousChangeLogResource);
        	}
        }    	

        if (PerfLog.isOslcEnabled())
        {
        	PerfLog.log_oslc("TrsV2Service.getTrsModelDocument", System.currentTimeMillis()-start);
        }
                
        return model;
    }
    
    /* (non-Javadoc)
	 * @see com.ibm.rqm.oslc.trs.service.TrsService#getBaseModelDocument(com.ibm.rqm.oslc.common.ITrsServiceUri, com.ibm.rqm.history.common.ITrsBase, int)
     */
    @Override
    protected Model getBaseModelDocument(ITrsServiceUri uri, ITrsBase base, int pageNum)
    throws TeamRepositoryException
    {
		long start = System.currentTimeMillis();

    	Model model = createModel();
    	
    	// Same base URI call as in the root document, so members from every page attach to the
    	// subject that trs:base points at.
    	ITrsServiceUri baseUri = createBaseUri(null, -1, ITrsServiceUri.TrsVersion.V2, uri.isLDX());
    	Resource baseResource = model.createResource(baseUri.toString());
    	
    	IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
    	List<ITrsBasePageHandle> basePages = base.getBasePages();
    	// Page bounds are enforced only when the base has items; an empty base can be served as
    	// page 0 even with no stored pages.
    	if(base.getTotalItems() > 0) {
	    	// Integer.MAX_VALUE is tested before pageNum + 1 is evaluated, so the sum cannot
	    	// overflow to a negative value. Example: with 3 stored pages, pages 0 to 2 pass and
	    	// page 3 fails because 3 + 1 > 3.
	    	if(pageNum < 0 || pageNum == Integer.MAX_VALUE || pageNum + 1 > basePages.size()) {
	    		Object[] variables = new Object[]{Integer.valueOf(pageNum),uri.toString()};
	    		logger.error(CLAZZ, "getBaseModelDocument", "CALM_OSLC_INVALID_TRS_BASE_PAGE_ERROR", variables);
	    		throw new TrsServiceUriException("Invalid page number: " + pageNum);
	    	}
	    	ITrsBasePageHandle basePageHandle = basePages.get(pageNum);
	    	// The page handle is resolved to the complete stored page before its members are
	    	// written.
	    	ITrsBasePage basePage = (ITrsBasePage) itemService.fetchItem(basePageHandle, IRepositoryItemService.COMPLETE);
	    	addMembersToBase(basePage, baseResource, uri.isLDX());
    	}
    	// Only page 0 carries trs:cutoffEvent; its value is rdf:nil when the base records no
    	// cutoff change event.
    	if(pageNum == 0) {
	    	RDFNode cutoffResource = RDF.nil;
	    	ITrsChangeEventHandle lastChangelogEntry = base.getCutoffEntry();
	    	if(lastChangelogEntry != null) {
		    	URI cutoffUri = createEventUri(lastChangelogEntry);
		    	cutoffResource = model.createResource(cutoffUri.toString());
	    	}
	    	Property cutoffProperty = model.createProperty("http://open-services.net/ns/core/trs#", "cutoffEvent");
	    	baseResource.addProperty(cutoffProperty, cutoffResource);	    	
    	}
    	RDFNode nextPageResource = null;
    	// The paging triple hangs off the requested page URI, not off the shared base resource.
    	Resource pagingResource = model.createResource(uri.toString());
    	// Example: with 3 pages, page 1 links to page 2 and page 2 gets rdf:nil. With no stored
    	// pages the size is 0, so page 0 tests 0 < -1, is treated as last and gets rdf:nil.
    	if(pageNum < basePages.size() - 1) {
    		ITrsServiceUri nextPageUri = createBaseUri(base, pageNum + 1, ITrsServiceUri.TrsVersion.V2, uri.isLDX());
    		nextPageResource = model.createResource(nextPageUri.toString());
    	} else {
    		nextPageResource = RDF.nil;
    		
    		// this is the last page.  add link to the resource shapes container
        	if (!uri.isLDX()) {
        		List<URI> resourceShapeURIs = getAllResourceShapeURIs();
            	Property memberProperty = model.createProperty("http://www.w3.org/ns/ldp#", "member");
            	Resource shapeResource;
            	
            	for (URI resourceShapeURI : resourceShapeURIs) {
            		shapeResource = model.createResource(resourceShapeURI.toString());
            		baseResource.addProperty(memberProperty, shapeResource);
            	}
        	}
    		
    	}
    	Property nextPageProperty = model.createProperty("http://www.w3.org/ns/ldp#", "nextPage");
    	pagingResource.addProperty(nextPageProperty,nextPageResource);

        if (PerfLog.isOslcEnabled())
        {
        	PerfLog.log_oslc("TrsV2Service.getBaseModelDocument", System.currentTimeMillis()-start);
        }
    	
    	return model;
    }
    
    /**
     * Writes one page of base members. The page's items, project area ids and configurations are
     * parallel lists read by the same index, so they must be aligned and of equal length; null
     * items are skipped.
     */
    private void addMembersToBase(ITrsBasePage basePage, Resource base, boolean isLDX) throws TeamRepositoryException {
		long start = System.currentTimeMillis();

    	List<IItemHandle> items = basePage.getItems();
    	List<UUID> projectAreaIds = basePage.getProjectAreaIds();
    	List<UUID> stateIds = basePage.getConfigurations();
    	IQueryService queryService = (IQueryService) getService(IQueryService.class);
    	// Statements go into the base resource's own model, the one getBaseModelDocument created.
    	Model model = base.getModel();
    	// cache for PLE
    	Map<UUID, Boolean> projectsMap = new HashMap<>();
    	
    	// Types the base as an LDP direct container whose membership resource is itself and whose
    	// member relation is ldp:member; each page document gets these three triples.
    	base.addProperty(RDF.type,model.createResource("http://www.w3.org/ns/ldp#DirectContainer"));
    	base.addProperty(model.createProperty("http://www.w3.org/ns/ldp#", "membershipResource"),model.createResource(base.getURI()));
    	base.addProperty(model.createProperty("http://www.w3.org/ns/ldp#", "hasMemberRelation"),model.createResource("http://www.w3.org/ns/ldp#member"));

    	long startQueryLink = System.currentTimeMillis();
    	// Link data per item type is queried once per page and reused for every item.
    	Map<IItemType,Boolean> hasQMLinkData = hasQMLinkData(queryService);
        if (PerfLog.isOslcEnabled())
        {
        	PerfLog.log_oslc("TrsV2Service.addMembersToBase.queryLink", System.currentTimeMillis()-startQueryLink);
        }
    	
    	for (int i = 0; i < items.size(); i++) {
    		long startProcessItem = System.currentTimeMillis();

    		IItemHandle item = items.get(i);
    		
    		if (item != null) {
	    		// The project area handle is built from the stored id alone, without fetching the
	    		// project area.
	    		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(projectAreaIds.get(i), null);
	    		IItemType itemType = item.getItemType();
    	    	// cache for PLE
    			boolean isPLEEnabled = getProjectAreaIsMultiStreamEnabledFromLocalCache(projectsMap, projectArea);
    	    	
	    		// An item is kept only when both tests hold. In the LDX form, its type must have
	    		// QM link data as reported by itemTypeHasQMLinks, while the non-LDX form keeps all
	    		// types. Configurations and components are kept only when isPLEEnabled is true for
	    		// the item's project area.
	    		if((!isLDX || itemTypeHasQMLinks(itemType, hasQMLinkData)) && (isPLEEnabled || (!itemType.equals(IConfiguration.ITEM_TYPE) && !itemType.equals(IComponent.ITEM_TYPE)))) {
		    		ITrsBaseContributor baseContributor = getTrsBaseContributor(itemType);
		    		UUID stateId = stateIds.get(i);
		    		// The stored configuration id at the same index is passed as the state
		    		// argument, and the contributor chosen for the item type builds the member
		    		// URI.
		    		URI oslcUri = baseContributor.createUriForTrs(projectArea, itemType, item.getItemId(), stateId);
		    	    Property memberProperty = model.createProperty("http://www.w3.org/ns/ldp#", "member");
		    		Resource oslcResource = model.createResource(oslcUri.toString());
		    		base.addProperty(memberProperty, oslcResource);
		    		
	    	    	// A configuration also publishes its selections resource, its URI plus
	    	    	// /selections, as a second member.
	    	    	if(isPLEEnabled && itemType.equals(IConfiguration.ITEM_TYPE)) {
	    				String selectionUri = oslcUri.toString() + "/" + "selections";
	    		    	Resource selectionResource = model.createResource(selectionUri);
	    		    	base.addProperty(memberProperty, selectionResource);
	    	    	}
	    	    	
	    	        // Per-item timing is logged only for items that were added.
	    	        if (PerfLog.isOslcEnabled())
	    	        {
	    	        	PerfLog.log_oslc("TrsV2Service.addMembersToBase.processItem", System.currentTimeMillis()-startProcessItem);
	    	        }
	    		}
    		}
    	}

        if (PerfLog.isOslcEnabled())
        {
        	PerfLog.log_oslc("TrsV2Service.addMembersToBase", System.currentTimeMillis()-start);
        }
    }

    /* (non-Javadoc)
	 * @see com.ibm.rqm.oslc.trs.service.TrsService#getChangelogModelDocument(com.ibm.rqm.oslc.common.ITrsServiceUri, java.util.List, boolean)
     */
    @Override
    protected Model getChangelogModelDocument(ITrsServiceUri trsUri, List<IItem> changeLogEntries, boolean previousChangeLogExists) throws TeamRepositoryException {
		long start = System.currentTimeMillis();

    	Model model = createModel();
        // Unlike the root document, the change log here is named by the requested URI.
        Resource changeLogResource = model.createResource(trsUri.toString());

    	Resource root = model.createResource("http://open-services.net/ns/core/trs#ChangeLog");
    	changeLogResource.addProperty(RDF.type, root);

        createChangeList(changeLogResource, changeLogEntries);
        
        // add in previous changelog entry
        if (previousChangeLogExists && changeLogEntries.size() > 0) {
        	ITrsChangeEvent lastEntry = (ITrsChangeEvent)changeLogEntries.get(changeLogEntries.size() -1);
        	long lastOrder = lastEntry.getOrder();
        	if (lastOrder > 1) {
        		ITrsServiceUri previousUri = createChangeLogUri(lastOrder, ITrsServiceUri.TrsVersion.V2, trsUri.isLDX());
        		Resource previousChangeLogResource = model.createResource(previousUri.toString());

        		Property previousProperty = model.createProperty("http://open-services.net/ns/core/trs#", "previous");
        		changeLogResource.addProperty(previousProperty, previousChangeLogResource);
        	}
        }    	

        if (PerfLog.isOslcEnabled())
        {
        	PerfLog.log_oslc("TrsV2Service.getChangelogModelDocument", System.currentTimeMillis()-start);
        }

        return model;
    }
   
    /**
     * Adds one trs:change per supported event to changeLogResource and returns that same resource.
     * As a side effect, the caller's list is sorted in place, newest order first; the beforeEtag
     * scan below relies on that order.
     */
    private Resource createChangeList(Resource changeLogResource, List<IItem> changeLogEntries) throws TeamRepositoryException {
		long start = System.currentTimeMillis();

    	IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
    	Model model = changeLogResource.getModel();
    	// caches for PLE
		Map<UUID, Boolean> projectsMap = new HashMap<>();
    	
    	// Default configuration per project area id, filled the first time an event in that area
    	// has no explicit configuration. A null default is cached as well, because the check is
    	// containsKey, not a null test.
    	Map<UUID,IConfiguration> projectAreaDefaultConfigurationCache = new HashMap<>();

    	// Sum of the time spent deriving beforeEtag over all membership events, logged once after
    	// the loop.
    	long calculateBeforeETagTotalTime = 0;

		long sortChangeEventsStartTime = System.currentTimeMillis();
		if (logger.isTraceEnabled()) {
			logger.trace(CLAZZ, "createChangeList", "Sorting change events.");
		}
		// Sorts descending by order through orderTwo.compareTo(orderOne). Example: orders 3, 9, 5
		// become 9, 5, 3.
		Collections.sort(changeLogEntries, new Comparator<IItem>() {
			@Override
			public int compare(IItem itemOne, IItem itemTwo) {

				if (itemOne == null) {
					return Integer.MIN_VALUE;
				}

				if (itemTwo == null) {
					return Integer.MAX_VALUE;
				}

				Long orderOne = ((ITrsChangeEvent) itemOne).getOrder();
				Long orderTwo = ((ITrsChangeEvent) itemTwo).getOrder();

				return orderTwo.compareTo(orderOne);
			}
		});
		if (logger.isTraceEnabled()) {
			logger.trace(CLAZZ, "createChangeList", "Sorted change events.");
		}

		if (PerfLog.isOslcEnabled())
		{
			PerfLog.log_oslc("TrsV2Service.createChangeList.sortChangeEvents", System.currentTimeMillis() - sortChangeEventsStartTime);
		}

		for (int index = 0; index < changeLogEntries.size(); index++) { // only process changeLogEntries with supported EventItemType
			IItem item = changeLogEntries.get(index);
			
    		long startProcessItem = System.currentTimeMillis();

			if (logger.isTraceEnabled()) {
				logger.trace(CLAZZ, "createChangeList", "Processing ITrsChangeEvent: " + item);
			}
    		if (item != null) {
				ITrsChangeEvent changeLogEntry = (ITrsChangeEvent) item;
    			// The change resource is named by the event's own URI.
    			URI changeUri = createEventUri(changeLogEntry);
    			
    			Resource change = model.createResource(changeUri.toString());
        		int changeType = changeLogEntry.getChangeType();
        		IItemHandle eventItem = changeLogEntry.getEventItem();
        		IItemType itemType = eventItem.getItemType();
        		UUID stateId = changeLogEntry.getEventStateId();
        		//Change events for configurations and components do not have a state id
        		if(itemType == IConfiguration.ITEM_TYPE || itemType == IComponent.ITEM_TYPE) {
        			stateId = null;
        		}
        		IConfigurationHandle configurationH = changeLogEntry.getConfiguration();
        		IProjectAreaHandle projectArea = changeLogEntry.getProjectArea();
    			long order = changeLogEntry.getOrder();
    	    	// cache for PLE
    			boolean isPLEEnabled = getProjectAreaIsMultiStreamEnabledFromLocalCache(projectsMap, projectArea);

        		// Events with a null item, or whose item is a test plan, test case, test suite or
        		// execution script, skip to the trace at the end and are not emitted.
        		if (isValidChangeEvent(changeLogEntry)) {
            		IConfiguration configuration = null;

            		// Get the default stream/baseline for the project area when necessary
        			if (logger.isTraceEnabled()) {
        				logger.trace(CLAZZ, "createChangeList", "Resolving the project area '" + projectArea.getItemId() + "' default configuration");
        			}
        			// Resolution order: an explicit configuration handle is fetched in full;
        			// otherwise the project area default comes from the per-call cache or, on a
        			// miss, from getDefaultStream.
        			if(configurationH == null) {
        				if (!projectAreaDefaultConfigurationCache.containsKey(projectArea.getItemId())) {
            				if(logger.isTraceEnabled()) {
                				logger.trace(CLAZZ, "createChangeList", "Resolving the project area '" + projectArea.getItemId() + "' default configuration from IQualityManagerConfigurationService");
            				}
                			IQualityManagerConfigurationService qmConfigService = (IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class);
                			configuration = qmConfigService.getDefaultStream(projectArea, null);
                        	if(logger.isTraceEnabled()) {
                				logger.trace(CLAZZ, "createChangeList", "Resolved the project area '" + projectArea.getItemId() + "' default configuration from IQualityManagerConfigurationService: " + configuration);
                        	}
        				} else {
        					if(logger.isTraceEnabled()) {
                				logger.trace(CLAZZ, "createChangeList", "Resolving the project area '" + projectArea.getItemId() + "' default configuration from the cache");
            				}
        					configuration = projectAreaDefaultConfigurationCache.get(projectArea.getItemId());
                        	if(logger.isTraceEnabled()) {
                				logger.trace(CLAZZ, "createChangeList", "Resolved the project area '" + projectArea.getItemId() + "' default configuration from the cache: " + configuration);
                        	}
        				}
        			} else {
            			configuration = (IConfiguration) repositoryItemService.fetchItem(configurationH, IRepositoryItemService.COMPLETE);
        			}
                	if(logger.isTraceEnabled()) {
        				logger.trace(CLAZZ, "createChangeList", "Resolved the project area '" + projectArea.getItemId() + "' default configuration: " + configuration);
                	}
        			// The default stream resolved for a project area is cached; explicit
        			// configurations are not. Later events
        			// with no configuration in that area reuse it, and so does the beforeEtag scan
        			// below.
        			if (configurationH == null && !projectAreaDefaultConfigurationCache.containsKey(projectArea.getItemId())) {
            			projectAreaDefaultConfigurationCache.put(projectArea.getItemId(), configuration);
        			}
	        		
        			if (logger.isTraceEnabled()) {
        				logger.trace(CLAZZ, "createChangeList", "Processing change type");
        			}
        			// Membership events, types 5, 6 and 7, change a configuration's selections, so
        			// trs:changed points at a /selections resource rather than at the item.
        			if(isMembershipChangeEvent(changeLogEntry)) {
        				// attach the configuration selections to trs:changed
        				if (itemType != IConfiguration.ITEM_TYPE) {
        					// membership changes of components are skipped
        					if (itemType == IComponent.ITEM_TYPE) {
        						// continue also bypasses typing, trs:order and the trs:change
        						// link, so component membership events never appear in the log.
        						continue;
        					}
	        				// For a member item, the changed resource is the selections of the
	        				// resolved configuration, whether explicit or the project default.
	        				URI configurationUri = getConfigurationUri(projectArea, configuration);
		    	    		Resource configurationResource = model.createResource(configurationUri.toString() + "/" + "selections");
			                
		    	    		Property changedProperty = model.createProperty("http://open-services.net/ns/core/trs#", "changed");
		    	    		change.addProperty(changedProperty, configurationResource);
		    	    		
		    				Property beforeETagProperty = model.createProperty("http://open-services.net/ns/core/trspatch#", "beforeEtag");
		    				Property afterETagProperty = model.createProperty("http://open-services.net/ns/core/trspatch#", "afterEtag");
		    				Property rdfPatchProperty = model.createProperty("http://open-services.net/ns/core/trspatch#", "rdfPatch");
		    				
    	    				// afterEtag is this event's order; beforeEtag is the order of the
    	    				// closest older membership event on the same configuration.
    	    				long afterETag = order;

		    				// -1 marks that the scan over the given entries found no match.
		    				final long UNKNOWN_ORDER_VALUE = -1l;
    	    				long beforeETag = UNKNOWN_ORDER_VALUE;

	    					long calculateBeforeETagStartTime = System.currentTimeMillis();

	    					if (logger.isTraceEnabled()) {
			    				logger.trace(CLAZZ, "createChangeList", "Calculating a new value for beforeEtag.");
	    					}
	    					// scan the change events starting at the present change event down to the oldest for a previous change event that is for the target configuration.
	    					for (int counter = index + 1; counter < changeLogEntries.size(); counter++) { // take advantage of the sorted order to start where the outer loop left off
	    						IItem previousItem = changeLogEntries.get(counter);

	    						if (previousItem != null) {
	    	        				ITrsChangeEvent previousTrsChangeEvent = (ITrsChangeEvent) previousItem;
	    	    	    			long previousOrder = previousTrsChangeEvent.getOrder();
	    	    	    			
	    							// The strict comparison also skips events that share this
	    							// event's order.
	    							if (previousOrder < order && isValidChangeEvent(previousTrsChangeEvent)) { // only consider older change events with a valid change event type
	    								if (isMembershipChangeEvent(previousTrsChangeEvent)) { // only consider membership change events
		    	    	    				IItemHandle previousEventItem = previousTrsChangeEvent.getEventItem();
		    	    	    				IItemType previousEventItemType = previousEventItem.getItemType();
		    	    	    				
		    	    	    				IConfigurationHandle previousConfiguration = null;
		    	    	    				
		    	    	    				// Finds the configuration an older event targets: a
		    	    	    				// configuration event targets itself, a component
		    	    	    				// event targets none, and any other event uses its
		    	    	    				// recorded configuration or else its project area's
		    	    	    				// cached default.
		    	    	    				if (previousEventItemType == IConfiguration.ITEM_TYPE) {
		    	    	    					previousConfiguration = (IConfigurationHandle) previousEventItem;
		    	    	    				} else if (previousEventItemType != IComponent.ITEM_TYPE) {
		    	        						previousConfiguration = previousTrsChangeEvent.getConfiguration();
		    	        						if(previousConfiguration == null) { 
		    	        							// The cache only holds project areas already
		    	        							// resolved for newer events; for any other area this
		    	        							// returns null and the event cannot match.
		    	        							previousConfiguration = projectAreaDefaultConfigurationCache.get(previousTrsChangeEvent.getProjectArea().getItemId());
		    	        						}
		    	    	    				}
		    								
		    								if (previousConfiguration != null && previousConfiguration.sameItemId(configuration)) { // only consider previous change events that have the same configuration that our native recorded change event has.
		    	    							if (logger.isTraceEnabled()) {
                    								// The beforeEtag stored on the event is only read
                    								// here, for tracing; the value written out comes
                    								// from the scan or from computeBeforeETag.
                    								if (previousOrder != changeLogEntry.getBeforeEtag()) {
		    	    	    							logger.trace(CLAZZ, "createChangeList", "Note: The existing value for beforeEtag (" + changeLogEntry.getBeforeEtag() + ") was incorrect.");
		    	    	    						}
			    	    						}
		    	    			    				beforeETag = previousOrder;
		    	    			    				break;
		    	    			    			}
											}
										}
									}
								}

								if (logger.isTraceEnabled()) {
									logger.trace(CLAZZ, "createChangeList", "Calculated a new value for beforeEtag: " + beforeETag);
								}
								// Falls back to computeBeforeETag when the scan found no match
								// among the given entries, or when the value found is not below
								// afterEtag.
								if ((beforeETag == UNKNOWN_ORDER_VALUE) || (beforeETag >= afterETag)) {
									if (logger.isTraceEnabled()) {
										logger.trace(CLAZZ, "createChangeList", "Re-calculating a new value for beforeEtag: " + beforeETag);
									}
									beforeETag = computeBeforeETag(configuration, order);
									if (logger.isTraceEnabled()) {
										logger.trace(CLAZZ, "createChangeList", "Re-calculated a new value for beforeEtag: " + beforeETag);
									}
								}
	
								calculateBeforeETagTotalTime += System.currentTimeMillis() - calculateBeforeETagStartTime;
	
							// Both etags are written as typed long literals on the change
							// resource.
							Statement beforeETagStatement = model.createLiteralStatement(change, beforeETagProperty, beforeETag);
							model.add(beforeETagStatement);
							
							Statement afterETagStatement = model.createLiteralStatement(change, afterETagProperty, afterETag);
							model.add(afterETagStatement);
							
							// changeType is always 5, 6 or 7 on this path, so the patch builder
							// returns text here rather than its null result for other types.
							String patchEvent = createPatchEventStatementObject(changeType, configuration, eventItem,
    	        					changeLogEntry.getProjectArea(), stateId);
							Statement patchEventStatement = model.createLiteralStatement(change, rdfPatchProperty, patchEvent);
							model.add(patchEventStatement);
        				} else {
        					// A configuration's own membership event points trs:changed at that
        					// configuration's selections; unlike member items, it carries no etags
        					// and no patch.
        					URI configurationUri = getConfigurationUri(projectArea, (IConfigurationHandle)eventItem);
		    	    		Resource configurationResource = model.createResource(configurationUri.toString() + "/" + "selections");
			    	    		
        		    		Property changedProperty = model.createProperty("http://open-services.net/ns/core/trs#", "changed");
        		    		change.addProperty(changedProperty, configurationResource);
        				}
        			} else { // not a membership change so handle the other change types
        				// resource shape change
        				if (changeType == 8) {
        					URI[] resourceShapeURIs = getResourceShapeChangeURIs(eventItem, projectArea, repositoryItemService);
        					if (resourceShapeURIs != null) {
        		    			if (logger.isTraceEnabled()) {
        		    				logger.trace(CLAZZ, "createChangeList", "Processing resourceShapeURIs: " + Arrays.asList(resourceShapeURIs));
        		    			}
                			    for (URI resourceShapeURI : resourceShapeURIs) {
            	            		Resource changedResource = model.createResource(resourceShapeURI.toString());
                			    	
                			    	Property changedProperty = model.createProperty("http://open-services.net/ns/core/trs#", "changed");
                			    	change.addProperty(changedProperty,changedResource);
                			    }
        					} else {
        		    			if (logger.isTraceEnabled()) {
        		    				logger.trace(CLAZZ, "createChangeList", "Empty resourceShapeURIs");
        		    			}
        					}
        				} else {
	        	    		// stateId was cleared for configurations and components, so their URIs
	        	    		// are built without a state.
	        	    		URI eventItemUri = getEventItemUri(projectArea, eventItem, stateId);
	        	    		Resource changedResource = model.createResource(eventItemUri.toString());
	        	    		
		        			Property changedProperty = model.createProperty("http://open-services.net/ns/core/trs#", "changed");
		        			change.addProperty(changedProperty,changedResource);
        				}
        			}
        			// add the change to the change log
        			
        			Resource changeTypeResource = getChangeTypeResource(changeLogEntry, isPLEEnabled, model, ITrsServiceUri.TrsVersion.V2);
        			// Only when a change type resource exists is the change typed, given trs:order
        			// (written as an int literal) and linked to the log under trs:change.
        			if (changeTypeResource != null) {
	        			if (logger.isTraceEnabled()) {
	        				logger.trace(CLAZZ, "createChangeList", "Processing changeTypeResource: " + changeTypeResource);
	        			}
	        			change.addProperty(RDF.type, changeTypeResource);
	        			Property orderProperty = model.createProperty("http://open-services.net/ns/core/trs#", "order");
	        			Statement orderStatement = model.createLiteralStatement(change, orderProperty, (int) order);
	        			model.add(orderStatement);	
	        	    	
	        			Property changesProperty = model.createProperty("http://open-services.net/ns/core/trs#", "change");
	        			changeLogResource.addProperty(changesProperty,change);
	                } else {
	        			if (logger.isTraceEnabled()) {
	        				logger.trace(CLAZZ, "createChangeList", "Null changeTypeResource");
	        			}
                	}
        		} else {
        			if (logger.isTraceEnabled()) {
        				logger.trace(CLAZZ, "createChangeList", "Skipping ITrsChangeEvent with an unsupported event item type: " + itemType.toString());
        			}
        		}
    		}
    		
	        if (PerfLog.isOslcEnabled())
	        {
	        	PerfLog.log_oslc("TrsV2Service.createChangeList.processItem", System.currentTimeMillis()-startProcessItem);
	        }
		}
        
        if (PerfLog.isOslcEnabled())
        {
        	PerfLog.log_oslc("TrsV2Service.createChangeList.processItem.calculateBeforeETag", calculateBeforeETagTotalTime);
        }

        if (PerfLog.isOslcEnabled())
        {
        	PerfLog.log_oslc("TrsV2Service.createChangeList", System.currentTimeMillis()-start);
        }
        
        return changeLogResource;
    }

	/**
	 * Returns true for a non-null event whose item is non-null and not one of the five excluded
	 * planning item types; the type test uses equals.
	 */
	private boolean isValidChangeEvent(ITrsChangeEvent trsChangeEvent) {
		// this performs a null check on the argument
		if (trsChangeEvent != null) {
			IItemHandle eventItem = trsChangeEvent.getEventItem();

			// null check
			if (eventItem != null) {
				IItemType itemType = eventItem.getItemType();

				// these are the currently unsupported trs:ChangeEvent item types
				if (!itemType.equals(ITestPlan.ITEM_TYPE) &&
						!itemType.equals(ITestCase.ITEM_TYPE) &&
						!itemType.equals(ITestSuite.ITEM_TYPE) &&
						!itemType.equals(IManualExecutionScript.ITEM_TYPE) &&
						!itemType.equals(IRemoteExecutionScript.ITEM_TYPE)
						) {
	        				return true;
	        			}
	        		}
        		}
		return false;
	}

	/**
	 * True only for change types 5, 6 and 7, which createPatchEventStatementObject renders as an
	 * add, a delete, and a delete followed by an add.
	 */
	private boolean isMembershipChangeEvent(ITrsChangeEvent trsChangeEvent) {
		// this performs a null check on the argument
		if (trsChangeEvent != null) {
			int changeType = trsChangeEvent.getChangeType();
			// added, deleted or modified
			if (changeType == 5 || changeType == 6 || changeType == 7) {
				return true;
			}
		}
		return false;
	}
		    			
    /**
     * Builds the trspatch:rdfPatch text. Each line is an operation letter, then the subject, the
     * config selects predicate and a version URI in angle brackets, ending with " .". Type 5
     * writes one A line for the current version. Type 6 writes one D line for the predecessor
     * version. Type 7 writes the D line followed by the A line. When no predecessor state is
     * found, type 6 returns an empty string and type 7 only the A line. Any other type is logged
     * as an error and yields null.
     */
    private String createPatchEventStatementObject(int changeEventType, IConfiguration configuration, IItemHandle eventItem, IProjectAreaHandle projectArea,
    		UUID stateId) throws TeamRepositoryException {
		long start = System.currentTimeMillis();

		StringBuilder sb = new StringBuilder();

    	// The subject is the same /selections URI that createChangeList uses for trs:changed, and
    	// currentVersion carries the event's state id.
    	String subject = getConfigurationUri(projectArea, configuration).toString() + "/" + "selections";
    	String currentVersion = getEventItemUri(projectArea, eventItem, stateId).toString();
		
		if(changeEventType == 5) {
			sb.append("A");
			sb.append(" <");
			sb.append(subject);
			sb.append("> <");
			sb.append("http://open-services.net/ns/config#selects");
			sb.append("> <");
			sb.append(currentVersion);
			sb.append("> .");
		} else if (changeEventType == 6){
			IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			IAuditableHandle previousState = getPreviousVersion(eventItem, stateId, configuration, repositoryItemService);
			if(previousState != null && previousState.getStateId() != null) {
				String oldVersion = getEventItemUri(projectArea, eventItem, previousState.getStateId()).toString();
				sb.append("D");
				sb.append(" <");
				sb.append(subject);
				sb.append("> <");
				sb.append("http://open-services.net/ns/config#selects");
				sb.append("> <");
				sb.append(oldVersion);
				sb.append("> .");
			}
		} else if (changeEventType == 7) {
			IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			IAuditableHandle previousState = getPreviousVersion(eventItem, stateId, configuration, repositoryItemService);
			if(previousState != null && previousState.getStateId() != null) {
				String oldVersion = getEventItemUri(projectArea, eventItem, previousState.getStateId()).toString();
				sb.append("D");
				sb.append(" <");
				sb.append(subject);
				sb.append("> <");
				sb.append("http://open-services.net/ns/config#selects");
				sb.append("> <");
				sb.append(oldVersion);
				sb.append("> .");
			}
			sb.append("A");
			sb.append(" <");
			sb.append(subject);
			sb.append("> <");
			sb.append("http://open-services.net/ns/config#selects");
			sb.append("> <");
			sb.append(currentVersion);
			sb.append("> .");
		} else {
			getLog().error(Messages.getClientString("TRSUnkownChangeType"));
			return null;
		}

        if (PerfLog.isOslcEnabled())
        {
        	PerfLog.log_oslc("TrsV2Service.createPatchEventStatementObject", System.currentTimeMillis()-start);
        }

		return sb.toString();
	}

	/**
	 * Returns the handle of the state that preceded stateId for the event item. It returns null
	 * when the item is not auditable or that state cannot be fetched; fetch errors are logged as
	 * warnings and not rethrown.
	 */
	private IAuditableHandle getPreviousVersion(IItemHandle eventItem, UUID stateId, IConfiguration configuration,
			final IRepositoryItemService repositoryItemService)
					throws TeamRepositoryException {
		long start = System.currentTimeMillis();

		// The fetch runs through runWithActiveConfiguration with the given configuration; the
		// callback reads eventItem and stateId from the enclosing parameters.
		IAuditable auditable = runWithActiveConfiguration(new Callable<IAuditable>() {
			@Override
			public IAuditable call() throws Exception {
				if(eventItem.isAuditable()) {
					// A state-specific handle targets the exact version named by the event, not
					// the item's current state.
					IAuditableHandle auditableH = (IAuditableHandle) eventItem.getItemType().createItemHandle(eventItem.getItemId(), stateId);
					IAuditable auditable;
					try {
						auditable = (IAuditable) repositoryItemService.fetchState(auditableH, IRepositoryItemService.COMPLETE);
					} catch (Exception e) {
						logger.warning(CLAZZ, "getPreviousVersion", "CALM_OSLC_ITEM_NOT_FOUND_ERROR", new Object[]{"itemType=" + auditableH.getItemType().getName() + ", itemId=" + auditableH.getItemId() + ", stateId=" + auditableH.getStateId()});
						return null;
					}
					return auditable;
				}
				return null;
			}
		},
		configuration);

        if (PerfLog.isOslcEnabled())
        {
        	PerfLog.log_oslc("TrsV2Service.getPreviousVersion", System.currentTimeMillis()-start);
        }

		if(auditable != null)
			return auditable.getPredecessorState();
		return null;
	}

	/**
	 * Fallback for beforeEtag. It runs two repository queries for the highest membership order
	 * below order on this configuration, treats an empty result as 0, and returns the larger
	 * value. Example: 14 from the configuration query and 16 from the member query give 16; no
	 * rows from either gives 0.
	 */
	private long computeBeforeETag(IConfigurationHandle configuration, long order) throws TeamRepositoryException {
        long start = System.currentTimeMillis();

		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		// Arguments bind in the order the placeholders were created in each query: the
		// configuration handle first, then the order. A page size of 1 suffices for the single max
		// row.
		IDataQueryPage page = querySvc.queryData(getBeforeETagQueryForConfiguration(), new Object[] {configuration, order}, 1);
		long previousOrder = page.getResultSize() == 0 ? 0 : ((Long) page.getRow(0).getLong(0)).longValue();
		IDataQueryPage page2 = querySvc.queryData(getBeforeETagQueryForNonConfiguration(), new Object[] {configuration, order}, 1);
		long previousOrder2 = page2.getResultSize() == 0 ? 0 : ((Long) page2.getRow(0).getLong(0)).longValue();

        if (PerfLog.isOslcEnabled())
        {
        	PerfLog.log_oslc("TrsV2Service.computeBeforeETag", System.currentTimeMillis()-start);
        }

        return (previousOrder2 >= previousOrder) ? previousOrder2 : previousOrder;
	}
	
    /**
     * Selects max(order) over membership change events (types 5, 6 and 7) whose event item is the
     * given configuration itself and whose order is below the given value.
     */
    private static IDataQuery getBeforeETagQueryForConfiguration() {
        BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel queryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(queryModel);
		
		IPredicate predicate = queryModel.eventItem()._isTypeOf(IConfiguration.ITEM_TYPE);
		predicate = predicate._and(queryModel.eventItem()._eq(query.newItemHandleArg()));
        predicate = predicate._and(queryModel.eventItem()._isTypeOf(IComponent.ITEM_TYPE)._not());
        predicate = predicate._and(queryModel.order()._lt(query.newLongArg()));
        predicate = predicate._and(queryModel.changeType()._in(new Number[]{Integer.valueOf(5),Integer.valueOf(6),Integer.valueOf(7)}));
        query.filter(predicate);
		query.select(query.max(queryModel.order()));
		return query;
	}

    /**
     * Selects max(order) over membership events about non-configuration items whose recorded
     * configuration is the given one and whose order is below the given value.
     */
    private static IDataQuery getBeforeETagQueryForNonConfiguration() {
        BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel queryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(queryModel);
		
		IPredicate predicate = queryModel.eventItem()._isTypeOf(IConfiguration.ITEM_TYPE)._not();
		predicate = predicate._and(queryModel.configuration()._eq(query.newItemHandleArg()));
        predicate = predicate._and(queryModel.order()._lt(query.newLongArg()));
        predicate = predicate._and(queryModel.changeType()._in(new Number[]{Integer.valueOf(5),Integer.valueOf(6),Integer.valueOf(7)}));
        query.filter(predicate);
		query.select(query.max(queryModel.order()));
		return query;
	}

}
