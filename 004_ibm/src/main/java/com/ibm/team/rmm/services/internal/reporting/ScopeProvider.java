/*
 * Builds the set of model elements a report covers, from a single resource, a resource plus
 * everything it aggregates, one named component, or every component of the current context, and
 * caches related data for those elements. The constructor picks the scope and calls initScope,
 * which fills elementsInScope. Callers then run initByFilter to load aggregates, links and
 * relations into the caches in bulk, or they call getAggregates, getLinksFrom and getRelations,
 * which fall back to per-element loading on a cache miss. The link counts and link percentage
 * getters only mean something once links have been loaded.
 */
package com.ibm.team.rmm.services.internal.reporting;

import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.server.RestException;
import com.ibm.juno.server.RestRequest;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.rmm.common.domains.RMMLinkTypes;
import com.ibm.team.rmm.common.utils.URIUtils;
import com.ibm.team.rmm.models.context.RMMContext;
import com.ibm.team.rmm.models.context.RMMTeamServiceContext;
import com.ibm.team.rmm.models.queries.internal.IndexQuery;
import com.ibm.team.rmm.models.queries.internal.ServiceUtil;
import com.ibm.team.rmm.models.service.ILinksService;
import com.ibm.team.rmm.models.service.IRMMCounterService;
import com.ibm.team.rmm.models.service.IScmServicesProvider;
import com.ibm.team.rmm.models.service.ServicesProvider;
import com.ibm.team.rmm.models.service.internal.CommonQueryService;
import com.ibm.team.rmm.models.tables.model.IModelElementAggregateHandle;
import com.ibm.team.rmm.models.tables.rhpmodel.ModelElement;
import com.ibm.team.rmm.models.tables.rhpmodel.ModelElementAggregate;
import com.ibm.team.rmm.models.utils.BulkIterator;
import com.ibm.team.rmm.models.utils.IScopeProvider;
import com.ibm.team.rmm.services.IValidityService;
import com.ibm.team.rmm.services.internal.links.validity.ValidityParams;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

public class ScopeProvider implements IScopeProvider {

	/**
	 * Parameter names reported back to the client when validateFilterApplied rejects a request.
	 */
	private static final String FILTER_LINK_TYPES_PARAM = "filterLinkTypes";
	private static final String FILTER_TYPES_PARAM = "filterTypes";
	
	
	/**
	 * True only when the scope came from resourceScope. It then makes initScope walk the
	 * aggregates and makes applyTypeFilter() filter the whole scope.
	 */
	protected boolean recursively = false;
	
	/**
	 * Id or URI of the root element: the resourceScope argument if given, otherwise resourceUri.
	 * When it is set, componentScope is ignored.
	 */
	protected String resourceScope = null;
	
	/**
	 * Components whose model elements form the scope when no resource was given.
	 */
	protected Collection<IComponentHandle> componentScope = null;
	
	/**
	 * Elements the report is about. The statistics getters count and split this list.
	 */
	protected List<ModelElement> elementsInScope = new ArrayList<ModelElement>();
	
	/**
	 * Aggregates loaded by initAggregates. Links and relations are loaded for them too, but they
	 * are not counted as part of the scope.
	 */
	protected List<ModelElement> elementsToInitialize = new ArrayList<ModelElement>();
	
	/**
	 * Elements already fetched, keyed by element id. getModelElements checks it first so that each
	 * element is fetched at most once.
	 */
	protected Map<String, ModelElement> elementsCache = new HashMap<String, ModelElement>();
	
	/**
	 * Maps an aggregate handle's item id to the element id, so getAggregates can skip fetching
	 * handles it has already seen.
	 */
	protected Map<UUID, String> aggregatesCache = new HashMap<UUID, String>();
	
	/**
	 * Element id to the ids of its relation elements. A key whose value is the placeholder below
	 * has been queried but has no relations.
	 */
	protected Map<String, Collection<String>> relationsCache = new HashMap<String, Collection<String>>();
	
	//Just a randomly chosen object that will identify a value as a place holder for a value which is filled later on
	private static final Collection<String> intialCollectionCacheValue = new LinkedList<String>();
	
	//This map contains a collection of links for each one of the keys. That is only the links where the source id is a key in the map. 
	protected Map<String, List<ObjectMap>> linksCache = new HashMap<String, List<ObjectMap>>();
	
	//Just a counter of elements that have at least one link
	protected long elementsInScopeLinked = 0;
	
	/**
	 * The three flags below make the bulk init methods run at most once per instance.
	 */
	boolean aggregatesAreCached = false;
	
	boolean relationsAreCached = false;
	
	boolean linksAreCached = false;
	
	/**
	 * Allowed element types, or null when no type filter was requested.
	 */
	protected Set<String> filterTypes = null;
	
	/**
	 * Allowed link type URIs, passed to the links service. Null means no link type filter.
	 */
	protected Set<String> filterLinkTypes = null;

	/**
	 * File data of the component scope, kept after initScope fetches it.
	 */
	protected List<ObjectMap> ccmDataList;
	
	
	/**
	 * Checks in precedence order: resourceScope, then resourceUri, then componentName, then all
	 * components of the context. Only the first non-empty one is used.
	 */
	public ScopeProvider(String resourceUri, String resourceScope, String componentName, String projectArea, String filterType, String filterLinkTypes) throws TeamRepositoryException {
		
		//Get the rmm context from the current team service context
		RMMContext context = RMMTeamServiceContext.getCurrentContext().getRMMContext();
		// Every later branch depends on the context, so a request without one is rejected with 400
		// before any work is done.
		if(context == null) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "Unable to to resolve context. Don't forget to add oslc_config.context parameter");
		}
		
		//First handle the filter types
		if(filterType != null && !filterType.isEmpty()) {
			filterTypes = new HashSet<String>();
			// Comma-separated values are taken as they are, with no trimming. For example
			// "Class,Package" gives {"Class", "Package"}.
			filterTypes.addAll(Arrays.asList(filterType.split(",")));
		}
		
		if(filterLinkTypes != null && !filterLinkTypes.isEmpty()) {
			this.filterLinkTypes = new HashSet<String>();
			// The link type names are converted to URIs here because links are later matched and
			// filtered by URI.
			this.filterLinkTypes.addAll(RMMLinkTypes.convertToLinkTypeUris(filterLinkTypes.split(",")));
		}
		
		//Handle the resource scope
		if(resourceScope != null && !resourceScope.isEmpty()){
			//Export the whole scope if recursively
			this.resourceScope = resourceScope;
			// A resource scope means the root plus everything reachable through aggregates.
			this.recursively = true;
		} else if(resourceUri != null && !resourceUri.isEmpty()){
			//Export the artifact and all it's links
			this.resourceScope = resourceUri;
			// A single resource URI means only that element. There is no aggregate walk and no
			// type filtering.
			this.recursively = false;
			
		} else if(componentName != null && !componentName.isEmpty()){
			IComponentSearchCriteria criteria = IComponentSearchCriteria.FACTORY.newInstance().setExactName(componentName);
			IScmQueryService scmQueryService = RMMTeamServiceContext.getCurrentContext().getScmServicesProvider().getRequiredService(IScmQueryService.class);
			// Asks for an unbounded number of components whose name matches exactly.
			ItemQueryResult result = scmQueryService.findComponents(criteria, Integer.MAX_VALUE, null);
			IComponentHandle componentHandle = null;
			Collection<IComponentHandle> componentHandles = null;
			if(result != null) {
				componentHandles = new ArrayList<IComponentHandle>(result.getItemHandles().size());
				for(Object component : result.getItemHandles()) {
					if(component instanceof IComponentHandle) {
						// Non-component handles in the result are skipped.
						componentHandles.add((IComponentHandle)component);
					}
				}
			}
			//Make sure the found component is part of our context
			componentHandles = RMMTeamServiceContext.getCurrentContext().getRMMContext().getComponentsInContext(componentHandles);
			if(componentHandles != null && !componentHandles.isEmpty()) {
				// This handle is only used to test that at least one component was found. The
				// scope keeps every matching handle.
				componentHandle = componentHandles.iterator().next();
			}
			

			// A name that matches no component in the context gives 400 rather than an empty
			// report.
			if(componentHandle == null) {
				throw new RestException(HttpServletResponse.SC_BAD_REQUEST, 
										new StringBuilder("Unable to find component with name ").append(componentName).toString());
			}
			
			//Scope is the found components
			this.componentScope = componentHandles;
		}
		else {
			//Scope is all components of the context
			this.componentScope = context.getComponents();
		}
		
		// Loads the scope right away, so a constructed instance already holds its elements.
		initScope();
		
	}
	
	
	/**
	 * Collects every aggregate handle of the given elements and fetches them in one call.
	 * fetchModelElementAggregates also fills aggregatesCache as it goes.
	 */
	private List<String> getAggregatesNoCache(List<ModelElement> modelElements) throws TeamRepositoryException {
		LinkedList<IModelElementAggregateHandle> aggregatesList = new LinkedList<IModelElementAggregateHandle>();
		if(modelElements != null) {
			for(ModelElement element : modelElements) {
				aggregatesList.addAll(element.getAggregates());
			}
			return fetchModelElementAggregates(aggregatesList);
		} else {
			return Collections.EMPTY_LIST;
		}
	}
	
	
	/**
	 * Loads relations for a batch of elements into relationsCache. It runs one dependency query
	 * per batch of ids, then fetches the dependency elements and attaches each one to the element
	 * named as its source.
	 */
	private void initRelationsNoCache(Collection<ModelElement> modelElements) throws TeamRepositoryException {
		if(modelElements.isEmpty()){
			return;
		}
		long time = System.currentTimeMillis();
		IScmServicesProvider scmServiceProvider = RMMTeamServiceContext.getCurrentContext().getScmServicesProvider();
		try {
			
			HashSet<String> ids = new HashSet<String>();
			// The set removes duplicate ids, so each id is queried once.
			modelElements.forEach((final ModelElement modelElement) -> ids.add(modelElement.getId()));
			
			//---- init the relations cache with initial place holder value ----
			ids.forEach((String id) -> {
											// Marks every id as processed before querying. This
											// lets getRelations tell an element with no relations
											// from one that was never queried.
											relationsCache.put(id, intialCollectionCacheValue);
										} );

			
			//---- store the required cross reference of the ids in scope ----
			HashSet<String> relationsIds = new HashSet<String>();
			// Sends the ids in chunks of 512. For example, 1200 ids give three queries of 512, 512
			// and 176.
			BulkIterator<String> bulkIter = new BulkIterator<>(ids,512);
			while(bulkIter.hasNext()) {
				List<String> subList = bulkIter.next();
				//DEPENDENCIES
				List<Object> params = new ArrayList<>(); 
				IDataQuery ccmDataQuery = IndexQuery.getInstance().queryfindDependenciesFromSourceIDs(subList, params );
				IDataQueryPage page = scmServiceProvider.getQueryService().queryData(ccmDataQuery, params.toArray(), 512);
				// Each query returns the ids of dependency elements. They are pooled in a set so a
				// dependency shared by several sources is fetched once.
				relationsIds.addAll(ServiceUtil.getInstance().createResultListSingleStringColumn(page, scmServiceProvider));
			}
	
			
			//---- get the dependencies for the found relations ----
			List<ModelElement> dependencies = getModelElements(relationsIds);
			
			//---- put the dependency source target into the cache ----
			dependencies.forEach((final ModelElement dep) -> {
				// A dependency element names its source element in this string extension. That id
				// is the relationsCache key it is filed under.
				String sourceId = (String) dep.getStringExtensions().get("RELATION-SOURCE");
				if(sourceId != null ){
					Collection<String> relations = relationsCache.get(sourceId);
					// The placeholder is compared by identity and swapped for a fresh list before
					// the first add, so the shared placeholder stays empty.
					if(relations == intialCollectionCacheValue) {
						relations = new LinkedList<String>();
						relationsCache.put(sourceId, relations);
					}
					// A source id that was not in this batch has no cache entry, so its dependency
					// is dropped.
					if(relations != null){
						relations.add(dep.getId());
					}
				}
			});
		}
		finally {
			// Records the elapsed time in the counter service even when a query throws.
			RMMTeamServiceContext.getCurrentContext().getScmServicesProvider().getRMMCounterService().updateGroupCounter("Rhapsody State Resolution Services", new StringBuilder(getClass().getSimpleName()).append(".initRelationsNoCache()").toString(), time);

		}
		
	}
	
	
	/**
	 * Fetches the aggregate items, returns their element ids in fetch order and records
	 * handle-to-id pairs in aggregatesCache. An empty handle list returns an empty list without a
	 * query.
	 */
	private List<String> fetchModelElementAggregates(List<IModelElementAggregateHandle> aggregatesList) throws TeamRepositoryException {
		List<String> aggregatesIds = new LinkedList<String>();
		if(!aggregatesList.isEmpty()) {
			IItem[] items = CommonQueryService.fetchModelElementAggregates(aggregatesList);
			for(IItem item : items) {
				ModelElementAggregate aggregateItem = (ModelElementAggregate)item;
				String id = aggregateItem.getId();
				aggregatesIds.add(id);
				aggregatesCache.put(aggregateItem.getItemId(), id);
			}
			return aggregatesIds;
		} else
			return aggregatesIds;
		
	}
	
	
	/**
	 * Resolves an element's aggregates. Handles found in aggregatesCache give their id directly,
	 * only the rest are fetched, and all the ids are then turned into elements through
	 * elementsCache or the store.
	 */
	public List<ModelElement> getAggregates(ModelElement modelElement) throws TeamRepositoryException
	{
		if(modelElement != null) {
			long time = System.currentTimeMillis();
			try {
				List<String> aggregatesIds = new LinkedList<String>();
				
				List<IModelElementAggregateHandle> aggregatesHandles = modelElement.getAggregates();
				List<IModelElementAggregateHandle> noneCachedAggregatesHandles = new LinkedList<IModelElementAggregateHandle>();
				for(IModelElementAggregateHandle aggrHndl : aggregatesHandles) {
					if(aggregatesCache.containsKey(aggrHndl.getItemId())) { 
						aggregatesIds.add(aggregatesCache.get(aggrHndl.getItemId()));
					} else {
						noneCachedAggregatesHandles.add(aggrHndl);
					}
				}
				
				//---- get the aggregates for the not cached elements
				aggregatesIds.addAll(fetchModelElementAggregates(noneCachedAggregatesHandles));
				// Passes false so that elements already cached are also returned, not only newly
				// fetched ones.
				return getModelElements(aggregatesIds, false);
				
			}
			finally {
				getRMMCounterService().updateGroupCounter("Rhapsody Rest Services", "ScopeProvider.getAggregates()", time);
			}
		}
		return Collections.EMPTY_LIST;
		
	}
	

	
	/**
	 * Fetches the outgoing links of the given elements in one call and groups them in linksCache
	 * by source element id. It can also attach a validity status to each link.
	 */
	private List<ObjectMap> initLinksFromNoCache(List<ModelElement> modelElements, boolean includeLinksValidity) throws TeamRepositoryException, UnsupportedEncodingException 
	{
		if(modelElements != null && !modelElements.isEmpty()) {
			
			LinkedList<String> idList = new LinkedList<String>();
			for(ModelElement element : modelElements) {
				idList.add(element.getId());
				//add a null value to the cache. This will make sure it is recognized as already processed
				linksCache.put(element.getId(), null);
			}
				
			// The link type filter from the request is applied by the links service itself.
			List<ObjectMap> links = ((ILinksService)ServicesProvider.getServiceInTSC(ILinksService.class)).getLinksFrom(idList, filterLinkTypes);
			
			//Now fill the cache
			for(ObjectMap link : links) {
				// The key comes from getLinkSource, which for some link types is the link's target
				// end. A key may therefore be an element outside the given list.
				String id = URIUtils.getIdFromUri(getLinkSource(link));
				List<ObjectMap> cacheEntry = linksCache.get(id);
				// A null entry means the element has no links yet. The first link creates its list
				// and adds one to elementsInScopeLinked, so each element is counted once however
				// many links it has.
				if(cacheEntry == null) {
					cacheEntry = new LinkedList<ObjectMap>();
					linksCache.put(id, cacheEntry);
					elementsInScopeLinked++;
				}
				cacheEntry.add(link);
			}
			
			if(includeLinksValidity) {
				initLinkValidityNoCache(links);
			}
			
			return links;
		} else {
			return Collections.EMPTY_LIST;
		}
	}
	
	
	/**
	 * Adds the key names the bulk validity call expects to each link map and builds one
	 * ValidityParams per link. After the bulk call, it copies each status back onto the link at
	 * the same position.
	 */
	private void initLinkValidityNoCache(List<ObjectMap> links) throws TeamRepositoryException
	{
		List<ValidityParams> validityParams = new LinkedList<ValidityParams>();
		for(ObjectMap param : links) {
			if(param != null) {
				//The get validity status bulk requires the following parameters in the input
				param.append("linkType", param.get("linkTypeUri"));
				param.append("sourceConceptId", param.get("sourceUri"));
				param.append("targetConceptId", param.get("targetUri"));
				validityParams.add(new ValidityParams(param).init());
			}
		}
		// With no parameters there is nothing to validate, so the service is not called.
		if(validityParams.isEmpty()) {
			return;
		}
		else {
			//Now obtain the link validity vector
			IValidityService validityService = (IValidityService) ServicesProvider.getServiceInTSC(IValidityService.class);
			validityService.getValidityStatusBulk(validityParams);
		}
		//Now add the validity to the links
		for(int i =0; i< validityParams.size() && i <links.size(); i++) { 
			// Statuses are matched to links by position, up to the length of the shorter list.
			links.get(i).put("status", validityParams.get(i).getValidityStatus());
		}
	}
	
	/**
	 * Returns the URI of the end that counts as the architecture element. For two particular link
	 * types that end is the target, and for all other types it is the source.
	 */
	protected static String getLinkSource(ObjectMap link) {
		return (link.getString("linkTypeUri").equals("http://galbenia.net/ns/qm/rqm#validatesArchitectureElement") || 
				link.getString("linkTypeUri").equals("http://open-services.net/ns/cm#relatedArchitectureElement")) ? 
				link.getString("targetUri") : link.getString("sourceUri");
	}
	
	
	
	/**
	 * Answers from linksCache when this element was already processed, even if it had no links.
	 * Otherwise it loads the links for this one element.
	 */
	public List<ObjectMap> getLinksFrom(ModelElement modelElement, boolean includeLinksValidity) throws TeamRepositoryException, UnsupportedEncodingException
	{
		List<ObjectMap> links = null;
		if(modelElement != null) {
			long time = System.currentTimeMillis();
			try {
				//If the link cache is already filled, then just return it otherwise
				if(linksCache.containsKey(modelElement.getId())) {
					links = linksCache.get(modelElement.getId());
				}
				else 
					links = initLinksFromNoCache(Collections.singletonList(modelElement), includeLinksValidity);
			}
			finally {
				getRMMCounterService().updateGroupCounter("Rhapsody Rest Services", "ScopeProvider.getLinksFrom()", time);
			}
		}
		// A null result means the element was processed and has no links, so callers always get a
		// list.
		return links == null ? Collections.EMPTY_LIST : links;
	}
	
	
	/**
	 * Fills elementsInScope. A resource root is fetched by id, and a recursive root also pulls in
	 * its aggregates level by level. A component scope loads its elements either through a
	 * type-filtered query or all at once.
	 */
	public void initScope() throws TeamRepositoryException {
		long time = System.currentTimeMillis();
		try {
			if(resourceScope != null) {
				// The root is fetched through the cache-aware path, which also stores it in
				// elementsCache.
				List<ModelElement> scopeElement = getModelElements(Collections.singletonList(resourceScope), false);
				elementsInScope.addAll(scopeElement);
				if(recursively) {
					//Fill the initial elements and aggregates, then it is required to get the aggregates
					List<ModelElement> newModelElements = scopeElement;
					// Each pass fetches only aggregates not already cached, because onlyNewOnes is
					// true. The loop ends once a level yields nothing new, so cycles in the
					// aggregate graph cannot repeat it.
					while(!newModelElements.isEmpty()) {
						List<String> foundAggregates = getAggregatesNoCache(newModelElements);
						newModelElements = getModelElements(foundAggregates, true);
						// Each new level is type-filtered before it joins the scope. Unfiltered
						// elements still drive the next level, so matching elements below
						// non-matching ones are reached.
						elementsInScope.addAll(applyTypeFilter(newModelElements));
						
					}
					// The aggregates are already loaded, so initAggregates will skip its own walk.
					aggregatesAreCached = true;
				} 
			} else if(componentScope != null && !componentScope.isEmpty()) {
					
					// The file data is needed for the type-filtered query below, and it stays in
					// ccmDataList afterwards.
					ccmDataList = CommonQueryService.getCCMFileDatasForComponents(componentScope);
					
					//If the query filters for particular types, fetch only the matching elements
					IItem[] items = null;
					if(filterTypes != null && filterTypes.size()>0) {
						items = CommonQueryService.getModelElementsFromCCMFileHandlesWithFilter(ccmDataList, filterTypes);
					} else {
						items = CommonQueryService.getModelElementsForComponents(componentScope);
					}
					
					if(items != null) {
						for(IItem item : items){
							ModelElement topNodeElement = (ModelElement)item;
							elementsInScope.add(topNodeElement);
							// Caching these elements lets later lookups by id skip the store.
							elementsCache.put(topNodeElement.getId(), topNodeElement);
						}
					} 
			}
		}
		finally {
			getRMMCounterService().updateGroupCounter("Rhapsody Rest Services", "ScopeProvider.initScope()", time);
		}
		// Runs after the scope is built. It only acts on recursive resource scopes, where it also
		// removes the root if its type does not match.
		applyTypeFilter();
	}
	
	
	/**
	 * Apply a type filter on the elements in scope
	 */
	private void applyTypeFilter() {
		if(filterTypes == null) {
			return;
		}
		long time = System.currentTimeMillis();
		try { 
			// Component scopes were already filtered by the query, and a single-resource scope is
			// never type-filtered.
			if(resourceScope != null && recursively) {
					//Replace the elements in scope by the filtered ones
					List<ModelElement> filteredScopeList = new ArrayList<ModelElement>();
					for(ModelElement element : elementsInScope) {
						if(filterTypes.contains(element.getType()))
							filteredScopeList.add(element);
					}
					elementsInScope = filteredScopeList;
			} 
		}
		finally {
			getRMMCounterService().updateGroupCounter("Rhapsody Rest Services", "ScopeProvider.applyFilter()", time);
		}
	}
	
	
	/**
	 * Apply a type filter on the list of elements given as input
	 */
	private List<ModelElement> applyTypeFilter(List<ModelElement> elements) {
		// With no type filter, or a null list, the same list is returned unchanged.
		if(filterTypes == null || elements == null) {
			return elements;
		}
		long time = System.currentTimeMillis();
		try { 
				List<ModelElement> filteredScopeList = new ArrayList<ModelElement>();
				for(ModelElement element : elements) {
					if(filterTypes.contains(element.getType()))
						filteredScopeList.add(element);
				}
				return filteredScopeList; 
		}
		finally {
			getRMMCounterService().updateGroupCounter("Rhapsody Rest Services", "ScopeProvider.applyFilterOnList()", time);
		}
	}
	
	
	/**
	 * Looks up the timing counter service each time it is needed.
	 */
	private IRMMCounterService getRMMCounterService() {
		return ServicesProvider.getServiceInTSC(IRMMCounterService.class);
	}
	
	
	/** Get the model elements for the collection of ids. 
	 *    - This method will try to first find the objects in the cache and then to hit the DB only once for the ones
	 *      cache was missing.
	 *    
	 *  @param modelElementsIds - the model elements to get
	 *  
	 */
	public List<ModelElement> getModelElements(Collection<String> modelElementsIds) {
		return getModelElements(modelElementsIds, false);
	}
	
	
	/**
	 * Returns elements for the given ids, serving cached ones from elementsCache and fetching the
	 * rest in one query. With onlyNewOnes set, cached elements are left out of the result. For
	 * example, ids [a, b] with a cached return [a, b], or only [b] when onlyNewOnes is true.
	 */
	private List<ModelElement> getModelElements(Collection<String> modelElementsIds, boolean onlyNewOnes) { 
		
		//Prepare the list of model elements
		List<ModelElement> modelElements = new LinkedList<ModelElement>();
		
		// Passing null as the output list is what drops the cached elements. Otherwise they are
		// added to modelElements ahead of the fetched ones.
		List<String> newAggregates = filterOnlyNewElements(modelElementsIds, (onlyNewOnes ? null : modelElements) );
		
		IItem[] fetchedItems = CommonQueryService.getModelElementsForUris(newAggregates);
						
		if(fetchedItems != null) {
			for(IItem item : fetchedItems){
				ModelElement topNodeElement = (ModelElement)item;
				// Each fetched element is cached, so a later request for the same id costs no
				// query.
				elementsCache.put(topNodeElement.getId(), topNodeElement);
				modelElements.add(topNodeElement);
			}
			return modelElements;
		} else
			return modelElements;
	}

	
	/**
	 * Returns the ids missing from elementsCache and, when existingElements is given, adds the
	 * cached elements to it.
	 */
	private List<String> filterOnlyNewElements(Collection<String> foundAggregates, List<ModelElement> existingElements) {
		List<String> newAggregates = new LinkedList<String>();
		for(String aggrId : foundAggregates) {
			ModelElement existing = elementsCache.get(aggrId);
			if(existing == null) {
				newAggregates.add(aggrId);
			} else if(existingElements != null) {
				existingElements.add(existing);
			}
		}
		return newAggregates;
	}


	/**
	 * Returns the live scope list, not a copy.
	 */
	@Override
	public List<ModelElement> getResources() throws TeamRepositoryException, UnsupportedEncodingException {
		return this.elementsInScope;
	}


	/**
	 * Uses a ready-made element list as the scope. It sets no filters and does not call initScope.
	 */
	public ScopeProvider(List<ModelElement> elements, boolean recursively) {
		this.recursively = recursively;
		this.elementsInScope = elements;
	}
	
	/**
	 * Does nothing here, so extra elements are never loaded through this hook.
	 */
	@Override
	public void cacheAdditionalRequiredElements(List<ModelElement> nodeElements,
			ArchitectureElementFilter rmmFilter) {
		//Nothing to do in this implementation
	}


	/**
	 * Aggregates are loaded first because initLinks and initRelations also cover
	 * elementsToInitialize, which this step fills.
	 */
	@Override
	public void initByFilter(ArchitectureElementFilter rmmFilter) throws TeamRepositoryException, UnsupportedEncodingException {
		//first initialize the aggregates
		initAggregates(rmmFilter);
		if(rmmFilter.includesLinks()) 
			initLinks(rmmFilter.includesLinkValidity());
		if(rmmFilter.includesTags())
			initTags();
		if(rmmFilter.includesRelations()) 
			initRelations();
		
	}


	/**
	 * Walks down from the scope one aggregate level at a time for as long as the current filter
	 * asks for aggregates. The filter for each next level comes from the filter supplier, so the
	 * depth depends on the filter chain. Elements found go to elementsToInitialize, not to the
	 * scope.
	 */
	private void initAggregates(ArchitectureElementFilter rmmFilter) throws TeamRepositoryException {
		// Skipped after a recursive initScope, which already loaded every aggregate.
		if(!aggregatesAreCached) {
			long time = System.currentTimeMillis();
			try {
				//Fill the initial elements and aggregates, then it is required to get the aggregates
				List<ModelElement> newModelElements = elementsInScope;
				// A null filter, or one that excludes aggregates, stops the walk before it fetches
				// anything.
				while(!newModelElements.isEmpty() && rmmFilter != null && rmmFilter.includesAggregates()) {
					List<String> foundAggregates = getAggregatesNoCache(newModelElements);
					newModelElements = getModelElements(foundAggregates, true);
					elementsToInitialize.addAll(applyTypeFilter(newModelElements));
					rmmFilter = rmmFilter.getFilterSupplier().getAggregatesFilter();
				}
				
				aggregatesAreCached = true;
	
			}
			finally {
				getRMMCounterService().updateGroupCounter("Rhapsody Rest Services", "ScopeProvider.initAggregates()", time);
			}
		}
		
	}
	
	/**
	 * Loads relations in bulk for the scope and the extra aggregates once, so later getRelations
	 * calls hit the cache.
	 */
	private void initRelations() throws TeamRepositoryException {
		if(!relationsAreCached) {
			long time = System.currentTimeMillis();
			try {
				initRelationsNoCache(elementsInScope);
				initRelationsNoCache(elementsToInitialize);
	
				relationsAreCached = true;
			}
			finally {
				getRMMCounterService().updateGroupCounter("Rhapsody Rest Services", "ScopeProvider.initRelations()", time);
			}
		}
		
	}
	
	
	
	/**
	 * Loads relations for this one element if it was never queried, then resolves the cached
	 * relation ids to elements.
	 */
	public Collection<ModelElement> getRelations(ModelElement modelElement) throws TeamRepositoryException
	{
		if(modelElement != null) {
			long time = System.currentTimeMillis();
			try {
				if(!relationsCache.containsKey(modelElement.getId())) {
					initRelationsNoCache(Collections.singleton(modelElement));
				}
				Collection<String> relations = relationsCache.get(modelElement.getId());
				// A missing entry returns an empty list. The placeholder entry also gives an empty
				// result, because it holds no ids.
				if(relations == null){
					return Collections.EMPTY_LIST;
				}
				return getModelElements(relations);
			}
			finally {
				getRMMCounterService().updateGroupCounter("Rhapsody Rest Services", "ScopeProvider.getAggregates()", time);
			}
		}
		return Collections.EMPTY_LIST;
		
	}
	
	
	/**
	 * Loads links in bulk for the scope and the extra aggregates once. This also updates
	 * elementsInScopeLinked.
	 */
	private void initLinks(boolean includeLinksValidity) throws TeamRepositoryException, UnsupportedEncodingException {
		if(!linksAreCached) {
			long time = System.currentTimeMillis();
			try {
				
				initLinksFromNoCache(elementsInScope, includeLinksValidity);
				initLinksFromNoCache(elementsToInitialize, includeLinksValidity);
				
				linksAreCached = true;
				
			}
			finally {
				getRMMCounterService().updateGroupCounter("Rhapsody Rest Services", "ScopeProvider.initLinks()", time);
			}
		}
	}
	
	/**
	 * Does nothing yet, so tags are never loaded in bulk.
	 */
	private void initTags() throws TeamRepositoryException, UnsupportedEncodingException {
		// TODO Add tags initialization for non single object case.
	}


	/**
	 * @return the recursively
	 */
	public boolean isRecursively() {
		return recursively;
	}
	
	
	/**
	 * @return the number of elements in scope
	 */
	public long getNumberOfElements() {
		// A null scope counts as zero elements.
		return elementsInScope != null ? elementsInScope.size() : 0;
	}


	/**
	 * @return the percentageWithLinks
	 */
	public double getPercentageWithLinks() {
		// Divides the number of linked elements by the scope size, for example 4 linked out of 10
		// gives 0.4. An empty scope gives 0 instead of dividing by zero.
		return  (elementsInScope != null && elementsInScope.size() > 0) ? ((double)elementsInScopeLinked) / elementsInScope.size() : 0d;
	}
	
	
	/**
	 * @return the percentage of elements without links within the scope
	 */
	public double getPercentageWithoutLinks() {
		// The complement of the linked share, for example (10 - 4) / 10 = 0.6. An empty scope
		// gives 0.
		return (elementsInScope != null && elementsInScope.size() > 0) ? ((double)(elementsInScope.size() - elementsInScopeLinked)) / elementsInScope.size() : 0d;
	}
	
	
	/**
	 * @return the number of elements with links
	 */
	public long getNumberOfElementsWithLinks() {
		return elementsInScopeLinked;
	}
	
	
	/**
	 * @return the number of elements without links
	 */
	public long getNumberOfElementsWithoutLinks() {
		// Unlike the percentage getters, this has no null check on elementsInScope.
		return elementsInScope.size() - elementsInScopeLinked;
	}

	
	/**
	 * @return the elementsInScope that have links
	 */
	public List<ModelElement> getLinkedArchitectureElements() {
		ArrayList<ModelElement> linkedElementsInScope = new ArrayList<ModelElement>();
		for(ModelElement modelElement : elementsInScope) {
			// An id absent from linksCache and an id processed with no links both return null
			// here, so both count as not linked.
			if(linksCache.get(modelElement.getId()) != null) 
				linkedElementsInScope.add(modelElement);
		}
		return linkedElementsInScope;
	}
	
	/**
	 * @return the elementsInScope that do not have any links
	 */
	public List<ModelElement> getNotLinkedArchitectureElements() {
		ArrayList<ModelElement> notLinkedElementsInScope = new ArrayList<ModelElement>();
		for(ModelElement modelElement : elementsInScope) {
			if(linksCache.get(modelElement.getId()) == null) 
				notLinkedElementsInScope.add(modelElement);
		}
		return notLinkedElementsInScope;
	}


	/**
	 * A type filter is required, and if it is present, a link type filter is required too.
	 * Whichever is missing is named in a 412 response, and the type filter is checked first.
	 */
	@Override
	public void validateFilterApplied(RestRequest request) throws RestException {
		if(filterTypes != null && !filterTypes.isEmpty()) {
			if(filterLinkTypes == null || filterLinkTypes.isEmpty()) { 
				throw new RestException(HttpServletResponse.SC_PRECONDITION_FAILED, request.getMessage("ReportingRestService.MissingFilterParam", FILTER_LINK_TYPES_PARAM));
			}
		} else {
			throw new RestException(HttpServletResponse.SC_PRECONDITION_FAILED, request.getMessage("ReportingRestService.MissingFilterParam", FILTER_TYPES_PARAM));
		}
	}
	
}
