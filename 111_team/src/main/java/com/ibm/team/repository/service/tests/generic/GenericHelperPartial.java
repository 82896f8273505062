/*
 * A test helper that saves generated auditable items through the repository item service and
 * caches each saved state by item id and state id. It then fetches those items back with chosen
 * feature subsets (all attributes, single-valued, many-valued, and the even and odd feature sets)
 * and asserts that the fetched features are set and match the cached copies. The create methods
 * must run before any fetch-and-validate method, because validation walks only the caches those
 * create methods fill. createNewStates re-saves each cached auditable, which adds one state per
 * item for the state-history checks. The query tests run a plain query and a sorted query for each
 * item type, collect the names of failing types, and assert that the list is empty.
 */
package com.ibm.team.repository.service.tests.generic;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IUnmanagedItem;
import com.ibm.team.repository.common.IUnmanagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * <p>
 * Helps test executing repository server APIs with data descriptions formed 
 * dynamically, fetching and validating only selected subsets of features.
 * </p>
 */
public class GenericHelperPartial extends GenericHelper2
{
    /**
     * Latest cached state id per item id, filled by cacheAuditable and cacheVersionable. Because
     * it is a LinkedHashMap, iteration follows first-cache order. A later put for the same item
     * replaces the value but keeps the key's original position.
     */
    protected final Map itemIdToStateIdMap = new LinkedHashMap();
    
    public GenericHelperPartial(IUnlockedRepositoryItemService repo, ICounterService counterService, IQueryService query, IContentService content, IRepositoryImportService repoImport) 
    {
        super(repo, counterService, query, content, repoImport);
    }
    
    /**
     * Sends the inherited entry point to the partial-fetch sequence, so callers of the parent API
     * get feature-subset validation instead.
     */
    @Override
    public void testAuditableItemTypes(List auditableTypes) throws Exception
    {
        testAuditableItemTypesPartial(auditableTypes);
    }
    
    /**
     * Creates items of the specified types, then fetches and validates currents and states
     * using different subsets of features.
     * @param auditableTypes List of ({@link IItemType}) describing auditable item type definitions
     * @param versionableTypes List of ({@link IItemType}) describing versionable item type definitions; must be empty
     * @throws Exception
     */
    public void testItemTypesPartial(List auditableTypes, List versionableTypes) throws Exception
    {
        // The guard runs before any item is created, so nothing is saved when it throws. When it
        // passes, the versionable create calls below receive an empty list.
        if(!versionableTypes.isEmpty())
            throw new IllegalStateException("Can't test versionables without a persister on the helper");
        
        createAuditables(auditableTypes);
        createVersionables(versionableTypes);
        
        // Checks only the items cached so far. The call after the second creation round covers the
        // added items as well.
        fetchAndValidateCurrentsPartial();      
        
        createMoreAuditables(auditableTypes);
        createMoreVersionables(versionableTypes);
        
        fetchAndValidateCurrentsPartial();
        
        // state history
        createNewStates(); 
        // From here on, each auditable has an extra state from createNewStates, so both current
        // and historical states are checked.
        fetchAndValidateCurrentsPartial();
        fetchAndValidateAuditableStatesPartial();
        fetchAndValidateVersionableStatesPartial();
        fetchAndValidateAllStatesPartial();
        
        // Repeats the same four checks on caches the first pass left unchanged, since those
        // methods only fetch and assert.
        fetchAndValidateCurrentsPartial();
        fetchAndValidateAuditableStatesPartial();
        fetchAndValidateVersionableStatesPartial();
        fetchAndValidateAllStatesPartial();
    }

    /**
     * Resolves the registered item types for the namespace URIs. It then creates three rounds of
     * auditables and runs the plain and sorted query checks for every type.
     */
    public void testQueryPartial(Set nsURIs) throws Exception
    {
      // 1 make some registered auditables and versionables
      List auditableTypes = getAuditableItemTypes(nsURIs);
      List versionableTypes = getVersionableItemTypes(nsURIs);
      // Fails only when the namespaces register neither kind of type. Any versionable type is
      // rejected by the check just below.
      if(auditableTypes.isEmpty() && versionableTypes.isEmpty()) {
          fail(nsURIs + " has no registered item types");
      }

      // 2
      if(!versionableTypes.isEmpty())
          throw new IllegalStateException("Can't test unmanaged items");
      
      createAuditables(auditableTypes);
      createVersionables(versionableTypes);

      createMoreAuditables(auditableTypes);
      createMoreVersionables(versionableTypes);

      createMoreAuditables(auditableTypes);
      createMoreVersionables(versionableTypes);

      // 3
      List allItemTypes = new ArrayList();
      allItemTypes.addAll(auditableTypes);
      allItemTypes.addAll(versionableTypes);
      // The combined list holds only auditable types here, because a non-empty versionable list
      // has already thrown.
      fetchAndValidateItemQueryPartial(allItemTypes);
      
      // 4 sorted queries
      fetchAndValidateSortItemQueryPartial(allItemTypes);
    }
    
    
    /**
     * <ol>
     * <li>Create specified set of new auditables</li>
     * <li>Fetch and validate currents</li>
     * <li>Create more auditables and validate currents again</li>
     * <li>Create new states for already created items</li>
     * <li>Fetch and validate currents and states</li>
     * </ol>
     * @param auditableTypes List of ({@link IItemType}) describing auditable item type definitions
     * @throws Exception
     */
    public void testAuditableItemTypesPartial(List auditableTypes) throws Exception
    {
        createAuditables(auditableTypes);
        
        fetchAndValidateCurrentsPartial();      
        
        createMoreAuditables(auditableTypes);
        
        fetchAndValidateCurrentsPartial();      
        
        // state history
        createNewStates(); 
        fetchAndValidateCurrentsPartial();
        fetchAndValidateAuditableStatesPartial();
        // Covers every cached item id in itemIdToStateIdMap, using each item's latest cached
        // state.
        fetchAndValidateAllStatesPartial();
        
        fetchAndValidateCurrentsPartial();      
    }

    public void testVersionableItemTypesPartial(List versionableTypes) throws Exception
    {
        // Any non-empty list throws, so on the path that continues both create calls receive an
        // empty list. The state-history steps then act only on items already cached.
        if(!versionableTypes.isEmpty())
            throw new IllegalStateException("Can't test unmanaged items");
        
        createVersionables(versionableTypes);
        createMoreVersionables(versionableTypes);
        
        // state history
        createNewStates(); 
        fetchAndValidateVersionableStatesPartial();
        fetchAndValidateAllStatesPartial();
    }
    
    /**
     * For each item id that has a current state, the cached object for that state is fetched five
     * times, once per feature subset. getAllCurrentItemIds returns a copy of the keys.
     */
    protected void fetchAndValidateCurrentsPartial() throws Exception 
    {
        Iterator i = getAllCurrentItemIds().iterator();
        for(;i.hasNext();){
            UUID itemId = (UUID)i.next();
            UUID stateId = getCurrentStateId(itemId);
            // Returns the object cached when that state was saved, or null if the state id was
            // never cached.
            IItem item = getItem(stateId);
            
            List featuresToSelect = null;
  
          featuresToSelect = getAllAttributes(item);
          fetchAndValidateAuditableCurrentPartial(item, featuresToSelect);

          featuresToSelect = getAllSingleValuedFeatures(item);
          fetchAndValidateAuditableCurrentPartial(item, featuresToSelect);
  
          featuresToSelect = getAllManyValuedFeatures(item);
          fetchAndValidateAuditableCurrentPartial(item, featuresToSelect);
  
          featuresToSelect = getEvenFeatures(item);
          fetchAndValidateAuditableCurrentPartial(item, featuresToSelect);
  
          featuresToSelect = getOddFeatures(item);
          fetchAndValidateAuditableCurrentPartial(item, featuresToSelect);
      }
  }

    /**
     * Only IAuditable items are fetched and checked; other items return without any assertion.
     */
    protected void fetchAndValidateAuditableCurrentPartial(IItem item, List featuresToSelect)throws Exception 
    {
        if(item instanceof IAuditable)
        {
            IItem current = null;
            // With recordPerf set, the item is fetched twice and two times are stored in
            // readTimeData under its item type. Both times are measured from the same beginTime,
            // so they are cumulative. For example, fetches of 5 ms and then 3 ms record 5 and 8.
            if(recordPerf)
            {
                if(readTimeData==null)
                    readTimeData = new HashMap();
                        
                List aList = (List)readTimeData.get(item.getItemType());
                if(aList==null)
                {
                    // numberOfItems only presizes the list; each fetch still appends two entries.
                    aList = new ArrayList(numberOfItems);
                    readTimeData.put(item.getItemType(), aList);
                }
                
                
                long beginTime = System.currentTimeMillis();
                String[] properties = getProperties(featuresToSelect);
                current = itemService.fetchItem(item, properties);
                aList.add(Integer.valueOf((int)(System.currentTimeMillis() - beginTime)));
                
                current = itemService.fetchItem(item, properties);
                aList.add(Integer.valueOf((int)(System.currentTimeMillis() - beginTime)));              
            } else {
                String[] properties = getProperties(featuresToSelect);
                current = itemService.fetchItem(item, properties);
            }   
            
            // This runs after the properties were built, so any change it makes to
            // featuresToSelect affects only the checks below, not the fetch request.
            addRequiredFeatures(item, featuresToSelect);
            verifyFeaturesSet(current, (EObject)current, featuresToSelect);
            // Compares the fetched and cached items on the selected features only, through the
            // three-argument overload in this class. It fails at the first difference.
            verifySimilar(current, item, featuresToSelect);
        }
    }
   
    /**
     * Collects every cached current auditable and fetches them all in one permission-aware
     * COMPLETE call. It asserts that no item is missing or denied and that the counts match.
     */
    protected void fetchAndValidateMultipleCurrentsPartial() throws Exception
    {       
        List auditables = new ArrayList();
        Iterator i = getAllCurrentItemIds().iterator();
        for(;i.hasNext();) {
            UUID itemId = (UUID)i.next();
            UUID stateId = getCurrentStateId(itemId);
            IItem auditable = getItem(stateId);
            if(auditable instanceof IAuditable)
                auditables.add(auditable);
        }
        
        Object[] objects = auditables.toArray();
        IItemHandle[] handles = new IItemHandle[objects.length];
        // toArray() returns Object[], so each element is cast separately into the handle array the
        // service takes.
        for(int handleIndex =0; handleIndex < objects.length; handleIndex++) {
            handles[handleIndex] = (IItemHandle)objects[handleIndex];
        }
        
        IFetchResult result = itemService.fetchItemsPermissionAware(handles, IRepositoryItemService.COMPLETE);
        
        assertNotNull("Currents null for auditables", result);
        assertEquals("Unexpected item not found", 0, result.getNotFoundItems().size());
        assertEquals("Unexpected permission denied", 0,result.getPermissionDeniedItems().size());
        
        List<IAuditable> currents = result.getRetrievedItems();
        assertEquals("Currents size is wrong",auditables.size(),  currents.size());
        
        // Results are matched to cached items by position, so the checks expect results in the
        // same order as the handles.
        int index = 0;
        for(Iterator iterator = currents.iterator();iterator.hasNext();)
        {
            IAuditable current = (IAuditable)iterator.next();
            verifySimilar(current, (IItemHandle)auditables.get(index));
            index++;
        }
    }
    
    
    /**
     * For every auditable item type, every cached object of that type is checked with each of the
     * five feature subsets. The collection includes every saved state added by cacheAuditable.
     */
    protected void fetchAndValidateAuditableStatesPartial() throws Exception 
    {

      Iterator i = getAllItemTypes().iterator();
      for(;i.hasNext();) {
          IItemType itemType = (IItemType)i.next();
          Collection auditables = getAuditables(itemType);

          List featuresToSelect = null;
          
          IAuditable auditable = null;
          for(Iterator j = auditables.iterator();j.hasNext();) {
              auditable = (IAuditable)j.next();
              
              featuresToSelect = getAllAttributes(auditable);
              fetchAndValidateStatesPartial(auditable, featuresToSelect);
              
              featuresToSelect = getAllSingleValuedFeatures(auditable);
              fetchAndValidateStatesPartial(auditable, featuresToSelect);
              
              featuresToSelect = getAllManyValuedFeatures(auditable);
              fetchAndValidateStatesPartial(auditable, featuresToSelect);
              
              featuresToSelect = getEvenFeatures(auditable);
              fetchAndValidateStatesPartial(auditable, featuresToSelect);
              
              featuresToSelect = getOddFeatures(auditable);
              fetchAndValidateStatesPartial(auditable, featuresToSelect);
          }
      }
    }    

  /**
   * Versionables get the same five subsets, but fetchAndValidateStatesPartial fetches only
   * IAuditable items. A versionable is therefore checked only if it also implements that
   * interface.
   */
  protected void fetchAndValidateVersionableStatesPartial() throws Exception 
  {

      Iterator i = getAllVersionableItemTypes().iterator();
      for(;i.hasNext();) {
          IItemType itemType = (IItemType)i.next();
          Collection versionables = getVersionables(itemType);

          List featuresToSelect = null;
          
          IUnmanagedItem versionable = null;
          for(Iterator j = versionables.iterator();j.hasNext();) {

              versionable = (IUnmanagedItem)j.next();
              
              featuresToSelect = getAllAttributes(versionable);
              fetchAndValidateStatesPartial(versionable, featuresToSelect);
              
              featuresToSelect = getAllSingleValuedFeatures(versionable);
              fetchAndValidateStatesPartial(versionable, featuresToSelect);
              
              featuresToSelect = getAllManyValuedFeatures(versionable);
              fetchAndValidateStatesPartial(versionable, featuresToSelect);
              
              featuresToSelect = getEvenFeatures(versionable);
              fetchAndValidateStatesPartial(versionable, featuresToSelect);
              
              featuresToSelect = getOddFeatures(versionable);
              fetchAndValidateStatesPartial(versionable, featuresToSelect);
          }
      }
    }
  protected void fetchAndValidateStatesPartial(IItem item, List featuresToSelect) throws Exception
  {
      // An empty subset, such as a type with no many-valued features, returns before any request
      // is made.
      if(featuresToSelect.size() == 0)
          return;
      
      String[] properties = getProperties(featuresToSelect);
      
      // Items without a state id are skipped, so only saved states are fetched by their state
      // handle.
      if(item instanceof IAuditable && item.hasStateId()) {
          
          IAuditable retrievedItemState = itemService.fetchState((AuditableHandle)item, properties);
          
          addRequiredFeatures(item, featuresToSelect);
          verifyFeaturesSet(retrievedItemState, (EObject)retrievedItemState, featuresToSelect);
          verifySimilar(retrievedItemState, item, featuresToSelect);
      }
  }        
    
  
    /**
     * Uses itemIdToStateIdMap, so versionables with a state id are visited too, unlike the
     * current-state checks.
     */
    protected void fetchAndValidateAllStatesPartial() throws Exception    
    {
        // This is a live key-set view, not a copy. The loop body only fetches and asserts, so the
        // map is not modified while it is iterated.
        Iterator i = getAllItemIds2().iterator();
        
        for(;i.hasNext();){
            UUID itemId = (UUID)i.next();
            UUID stateId = getStateId(itemId);
            IItem item = getItem(stateId);
            
            List featuresToSelect = null;
            
            featuresToSelect = getAllAttributes(item);
            fetchAndValidateAllStatesPartial(item, featuresToSelect);
            
            featuresToSelect = getAllSingleValuedFeatures(item);
            fetchAndValidateAllStatesPartial(item, featuresToSelect);
            
            featuresToSelect = getAllManyValuedFeatures(item);
            fetchAndValidateAllStatesPartial(item, featuresToSelect);
            
            featuresToSelect = getEvenFeatures(item);
            fetchAndValidateAllStatesPartial(item, featuresToSelect);
            
            featuresToSelect = getOddFeatures(item);
            fetchAndValidateAllStatesPartial(item, featuresToSelect);
  
        }
    }

    /**
     * Requires item to be an AuditableHandle. The method lists every state handle of the item,
     * fetches all of them with the chosen properties in one permission-aware call, and requires
     * each returned state to be in the cache. For example, an item saved once and then re-saved by
     * createNewStates has two states, and cacheAuditable cached both.
     */
    protected void fetchAndValidateAllStatesPartial(IItem item, List featuresToRetrieve) throws Exception 
    {
      String[] properties = getProperties(featuresToRetrieve);
      IFetchResult result = null;
      if(recordPerf)
      {
          if(readStatesTimeData==null)
              readStatesTimeData = new HashMap();
              
          List aList = (List)readStatesTimeData.get(item.getItemType());
          if(aList==null)
          {
              aList = new ArrayList(numberOfItems);
              readStatesTimeData.put(item.getItemType(), aList);
          }
          // The recorded time covers both the state listing and the batch fetch, added to
          // readStatesTimeData under the item type.
          long beginTime = System.currentTimeMillis();
          IAuditableHandle[] handles = itemService.fetchAllStates((AuditableHandle)item);
          result = itemService.fetchStatesPermissionAware(handles, properties);
          aList.add(Integer.valueOf((int)(System.currentTimeMillis() - beginTime)));
      } else {
          IAuditableHandle[] handles = itemService.fetchAllStates((AuditableHandle)item);
          result = itemService.fetchStatesPermissionAware(handles, properties);
      }

      assertEquals("Unexpected item not found", 0, result.getNotFoundItems().size());
      assertEquals("Unexpected permission denied", 0,result.getPermissionDeniedItems().size());
      
      List<IAuditable> allStates = result.getRetrievedItems();
      for(Iterator iterator = allStates.iterator();iterator.hasNext();)
      {
          IItem retrievedState = (IItem)iterator.next();
          // Auditable states are looked up by state id. Any other item is looked up by item id.
          IItem cachedState = getItem((retrievedState instanceof IAuditable) ? ((IAuditable) retrievedState).getStateId() : retrievedState.getItemId());
          
          assertNotNull(new StringBuilder().append(item.getItemType().getName()).append(" unexpected state").toString(), cachedState);
          
          // The same featuresToRetrieve list is passed on every iteration. The properties were
          // built before the loop, so additions here never change the request.
          addRequiredFeatures(retrievedState, featuresToRetrieve);
          verifyFeaturesSet(retrievedState, (EObject)retrievedState, featuresToRetrieve);
          verifySimilar(retrievedState, cachedState, featuresToRetrieve);
      }
    }    
    
    /**
     * Each type's query is built and run against all five feature subsets of its EClass. Any
     * exception records the type name and moves on, so one failing type does not hide the others.
     */
    public void fetchAndValidateItemQueryPartial(List itemTypes) 
    {
        
        Iterator it = itemTypes.iterator();
        List failures = new ArrayList();
        while(it.hasNext())
        {
          ItemType itemType = (ItemType)it.next();
          EClass classz = ItemUtil.getTypeEClass(itemType);
          
          try
          {
              IItemQuery itemQuery = createGenericItemQuery(itemType);
              if(itemQuery != null && shouldShowData())
                  System.out.println(((AstQuery)itemQuery).toJavaString());
              
              executeAndValidateQuery(itemQuery, classz);
          }catch(Exception e)
          {
            failures.add(itemType.getName());
            if(shouldShowData())
              System.out.println(">>>>ERROR ->" +itemType.getName());
          }
        }
        // The assertion message lists every failed type name collected above.
        assertEquals("Queries failed for types: " + failures, 0, failures.size());
    }
    
    /**
     * Runs the same query once per feature subset of the class: all attributes, single-valued,
     * many-valued, odd, then even.
     */
    @Override
    protected void executeAndValidateQuery(IItemQuery query, EClass classz)throws TeamRepositoryException
    {
      List featuresToSelect = getAllAttributes(classz);
      executeAndValidateQuery(query, featuresToSelect);

      featuresToSelect = getAllSingleValuedFeatures(classz);
      executeAndValidateQuery(query, featuresToSelect);
      
        featuresToSelect = getAllManyValuedFeatures(classz);
        executeAndValidateQuery(query, featuresToSelect);

        featuresToSelect = getOddFeatures(classz);
        executeAndValidateQuery(query, featuresToSelect);
        
        featuresToSelect = getEvenFeatures(classz);
        executeAndValidateQuery(query, featuresToSelect);
    }
    
    /**
     * Issues the query twice with an empty parameter array and a page size of 50. Each run is
     * timed, and its page size and time are printed only when shouldShowData is true.
     */
    @Override
	protected void executeAndValidateQuery(IItemQuery query, List featuresToSelect)throws TeamRepositoryException {
		long start = System.currentTimeMillis();

        IItemQueryPage page1 = queryService.queryItems(query, new Object[0], 50);
		long stop = System.currentTimeMillis();
		
		if(shouldShowData()) {
			System.out.print(new StringBuilder().append("\n returned using partial => ").append(page1.getSize()).append(" items returned").toString());
			System.out.println(new StringBuilder().append("Time = ").append(stop-start).toString());
		}
		
		start = System.currentTimeMillis();
		IItemQueryPage page2 = queryService.queryItems(query, new Object[0], 50);
		stop = System.currentTimeMillis();
		
		if(shouldShowData()) {
			System.out.print(new StringBuilder().append("\n Full State returned => ").append(page2.getSize()).append(" items returned").toString());
			System.out.println(new StringBuilder().append("Time : ").append(stop-start).toString());
		}
	}
    
    /**
     * Sorted counterpart of fetchAndValidateItemQueryPartial. Types without a query model yield a
     * null query, which is skipped and not counted as a failure.
     */
    public void fetchAndValidateSortItemQueryPartial(List allItemTypes)
    {
        Iterator it = allItemTypes.iterator();
        List failures = new ArrayList();
        while(it.hasNext())
        {
          ItemType itemType = (ItemType)it.next();
          EClass classz = ItemUtil.getTypeEClass(itemType);
          
          try
          {
              IItemQuery query = createGenericItemQuery2(itemType);
              if(query != null)
              {
                  if(shouldShowData())
                      System.out.println(((AstQuery)query).toJavaString());

                  executeAndValidateQuery(query, classz);
              }
          }catch(Exception e)
          {
            failures.add(itemType.getName());
            if(shouldShowData())
              System.out.println(">>>>ERROR ->" +itemType.getName());
          }
        }
        assertEquals("Sorted queries failed for types: " + failures, 0, failures.size());
    }
    
    /**
     * Creates a query for the item type, ordered by the name of the "modifiedBy" reference when the type has one.
     */
    protected IItemQuery createGenericItemQuery2(ItemType itemType) 
    {
      IDynamicItemQueryModel qm = itemType.getQueryModel();
      
      // A type without a dynamic query model cannot be queried, so null is returned and the caller
      // skips it.
      if(qm==null) 
        return null;
      
      IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(qm);
      
      IDynamicQueryModel modifiedByModel = qm.getReference("modifiedBy");
      // If the model has no "modifiedBy" reference, the query is returned with no ordering.
      if(modifiedByModel!=null)
      {
        query.orderByAsc(modifiedByModel.getField("name"));
      }
      
      return query;
    }    
    /**
     * Gets the leaf item.  Selects all attributes
     */
    protected List getAllAttributes(IItem item) 
    {
        // The adapter result is cast directly, so every item passed in must adapt to EObject. The
        // feature lists come from the class-level overloads.
        EObject eObject = (EObject)item.getAdapter(EObject.class);
        return getAllAttributes(eObject.eClass());
    }

    /**
     * Selects all single valued features of the item's class.
     */
    protected List getAllSingleValuedFeatures(IItem item) 
    {
        EObject eObject = (EObject)item.getAdapter(EObject.class);
        return getAllSingleValuedFeatures(eObject.eClass());
    }

    /**
     * Selects all many valued features of the item's class.
     */
    protected List getAllManyValuedFeatures(IItem item) 
    {
        EObject eObject = (EObject)item.getAdapter(EObject.class);
        return getAllManyValuedFeatures(eObject.eClass());
    }
    
    /**
     * Gets every other feature
     */
    protected List getEvenFeatures(IItem item) 
    {
        EObject eObject = (EObject)item.getAdapter(EObject.class);
        return getEvenFeatures(eObject.eClass());
    }
    
    /**
     * Gets every other feature
     */
    protected List getOddFeatures(IItem item) 
    {
        EObject eObject = (EObject)item.getAdapter(EObject.class);
        return getOddFeatures(eObject.eClass());
    }
    
    @Override
    protected IItem getItem(UUID stateId) {
      return (IItem) stateIdToItemMap.get(stateId);
    }

    @Override
    protected Collection getAuditables(IItemType itemType) {
      // Creates and registers an empty LinkedHashSet on first use. Asking for an unseen type
      // therefore adds that type to the keys returned by getAllItemTypes and
      // getAllAuditableItemTypes.
      Collection auditables = (Collection) itemTypeToAuditablesMap.get(itemType);
      if(auditables==null) {
          auditables = new LinkedHashSet();
          itemTypeToAuditablesMap.put(itemType, auditables);
      }
      return auditables;
    }
    
    @Override
    protected Collection getVersionables(IItemType itemType) {
      Collection versionables = (Collection) itemTypeToVersionablesMap.get(itemType);
      if(versionables==null) {
          versionables = new LinkedHashSet();
          itemTypeToVersionablesMap.put(itemType, versionables);
      }
      return versionables;
    }
    
    @Override
    protected void cacheAuditable(IAuditable auditable) 
    {
      // Adds the saved object to its type's collection. Only objects with a state id enter the id
      // maps. There, a new state replaces the item's entries in itemIdToStateIdMap and
      // itemIdToCurrentStateIdMap, while stateIdToItemMap keeps every state.
      assertNotNull(new StringBuilder().append("null itemId for type:").append(auditable.getItemType().getName()).toString(), auditable);
      
      Collection auditables = getAuditables(auditable.getItemType());
      auditables.add(auditable);
      
      if(auditable.getStateId()!=null) 
      {
        itemIdToStateIdMap.put(auditable.getItemId(), auditable.getStateId());
        stateIdToItemMap.put(auditable.getStateId(), auditable);
        itemIdToCurrentStateIdMap.put(auditable.getItemId(), auditable.getStateId());
      }
    }

    @Override
    protected void cacheVersionable(IUnmanagedItem versionable) 
    {
      assertNotNull(new StringBuilder().append("null itemId for type:").append(versionable.getItemType().getName()).toString(), versionable);
      
      Collection versionables = getVersionables(versionable.getItemType());
      versionables.add(versionable);
      
      // Versionables are never put in itemIdToCurrentStateIdMap, so the current-state checks skip
      // them. createNewStates and the all-states checks still see them through itemIdToStateIdMap.
      if(versionable.getStateId()!=null) 
      {
        stateIdToItemMap.put(versionable.getStateId(), versionable);
        itemIdToStateIdMap.put(versionable.getItemId(), versionable.getStateId());
      }
    }
    
    /**
     * Treats both handles as EObjects and fails the test at the first differing feature.
     */
    protected void verifySimilar(IItemHandle actual, IItemHandle expected, List featuresToCompare) 
    {
        verifySimilar(actual, expected, (EObject)actual, (EObject)expected, featuresToCompare, true);
    }
    
    /**
     * Returns false instead of failing when failIfDifferent is false. comparingHandles is true
     * when the converted expected value is only a handle, not a full item. Matching EClasses with
     * an empty feature list return true.
     */
    protected boolean verifySimilar(IItemHandle actualItem, IItemHandle expectedItem, EObject actual, EObject eObjectExpected, List featuresToCompare, boolean failIfDifferent) 
    {
        boolean comparingHandles = false;
        EObject expected = convertToHandleIfNecessary(actual, eObjectExpected);
        
        if((expected instanceof IAuditableHandle && !(expected instanceof IAuditable)) ||
                (expected instanceof IUnmanagedItemHandle && !(expected instanceof IUnmanagedItem)) )
            comparingHandles = true;
        
        
        EClass actualEClass = actual.eClass();
        
        if(!expected.eClass().equals(actualEClass))
        {
            if(!failIfDifferent)
                return false;

            fail(new StringBuilder().append("EClasses different: ")
                .append(expected.eClass().getName())
                .append(" and ")
                .append(actualEClass.getName())
                .append(display(actualItem, expectedItem)).toString());
        }
        
        EStructuralFeature feature = null;

        for(int j = 0;j < featuresToCompare.size();j++)
        {
            feature = (EStructuralFeature)featuresToCompare.get(j);
            // Stops at the first feature that differs, so later features are not compared once one
            // mismatch is found.
            if(!verifySimilar(actualItem, expectedItem, actual, expected, comparingHandles, feature, failIfDifferent))
                return false;
        }
        
        return true;
    }
    
    /**
     * First creates numberOfItems objects per type; for example, 3 items and 2 types make 6
     * createAuditable calls. It then saves and caches every object in every type's collection,
     * including those cached by earlier calls.
     */
    @Override
    protected void createAuditables(List auditableTypes) throws Exception 
    {
        for(int i = 0;i < numberOfItems;i++) {
            for(Iterator j = auditableTypes.iterator();j.hasNext();) {
                IItemType itemType = (IItemType)j.next();
                createAuditable(itemType);
            }
        }
        
        // save and cache auditables
        for(Iterator i = getAllAuditableItemTypes().iterator();i.hasNext();) {
            IItemType itemType = (IItemType)i.next();
            Collection auditables = getAuditables(itemType);
            // The copy is needed because cacheAuditable adds the saved object to this same
            // collection. Changing the set while iterating it directly would throw
            // ConcurrentModificationException.
            auditables = new ArrayList(auditables);
            for(Iterator j = auditables.iterator();j.hasNext();) {
                IAuditable auditable = (IAuditable)j.next();

                try {
                IAuditable saved = (IAuditable)itemService.saveItem(auditable);
                cacheAuditable(saved);
                } catch(Exception e) {
                    // Wraps any save failure with the type's namespace URI and name, joined by
                    // '#', so the failing type is visible.
                    throw new RuntimeException(new StringBuilder().append("Failed to save auditable:").append(auditable.getItemType().getNamespaceURI()).append('#').append(auditable.getItemType().getName()).toString(), e);
                }
            }
        }
    }
    
    @Override
    protected void createNewStates() throws Exception {
        // Iterates the live key set while cacheAuditable puts new values for existing keys. In an
        // insertion-ordered LinkedHashMap that is not a structural change, so the iteration
        // continues.
        Iterator i = getAllItemIds2().iterator();
        for(;i.hasNext();) {
            UUID itemId = (UUID)i.next();
            UUID stateId = getStateId(itemId);
            IItem item = getItem(stateId);
            IAuditable current = null;
            IAuditable workingCopy = null;
            IAuditable saved = null;
            
            // Each auditable is fetched complete and its working copy is refilled and saved,
            // adding exactly one new state per auditable. Other items are left unchanged.
            if(item instanceof IAuditable) {
                current = (IAuditable)itemService.fetchItem(item, IRepositoryItemService.COMPLETE);
                workingCopy = (IAuditable)current.getWorkingCopy();
                fillItem(workingCopy);
                saved = (IAuditable)itemService.saveItem(workingCopy);
                cacheAuditable(saved);
            } 
        }
    }
    
    @Override
    protected UUID getCurrentStateId(UUID itemId) {
    	return (UUID) itemIdToCurrentStateIdMap.get(itemId);
    }
    
    protected UUID getStateId(UUID itemId) {
    	return (UUID)itemIdToStateIdMap.get(itemId);
    }
    
    protected Collection getAllCurrentItemIds() {
    	// Returns a copy, so later cache updates do not affect a caller's iteration.
    	return new ArrayList(itemIdToCurrentStateIdMap.keySet());
    }

    protected Collection getAllItemIds2() {
    	return itemIdToStateIdMap.keySet();
    }
    
    @Override
    protected Collection getAllItemTypes() {
      // Returns only auditable types, the same key set as getAllAuditableItemTypes.
      return itemTypeToAuditablesMap.keySet();
    }
      
    protected Collection getAllAuditableItemTypes() {
      return itemTypeToAuditablesMap.keySet();
    }
    
    protected Collection getAllVersionableItemTypes() {
        return itemTypeToVersionablesMap.keySet();
    }
    
    protected long now() {
        return System.currentTimeMillis();
    }
    
    protected void showTimePartial(long time) {
      // Timing output is printed only when shouldShowData is true; otherwise the value is dropped.
      if(shouldShowData())
        System.out.println(new StringBuilder().append("Partial Query Fetch   time: ").append(time).append(" ms").toString());
    }
    
    protected void showTimeFull(long time) {
      if(shouldShowData())
        System.out.println(new StringBuilder().append("Full Query Fetch   time: ").append(time).append(" ms").toString());
    }
}
