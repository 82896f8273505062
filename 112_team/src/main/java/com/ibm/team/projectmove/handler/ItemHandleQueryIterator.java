/*
 * Walks a list of item types in order and turns each matching item into one or more ItemHandleDTOs
 * to be copied. For each type it runs a query whose filter depends on the type's visibility, then
 * takes handles from that result one at a time. A simple item yields one DTO. An auditable item
 * yields one DTO per historied state, ordered so that every state follows its predecessor. The
 * DTOs wait in a FIFO buffer: hasNext refills it on demand and next drains it from the front,
 * while queryResult and numberOfItemTypesProcessed record how far the walk has got.
 */
package com.ibm.team.projectmove.handler;

import com.ibm.team.projectmove.internal.handler.ItemHandleDTO;
import com.ibm.team.projectmove.service.IProjectMoveHelperService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ItemHandleQueryIterator<T extends ItemHandleDTO> extends
		AbstractItemHandleQueryIterator<T> {
	
	/**
	 * FIFO buffer of pending DTOs. It is appended to by processNextItemHandle and taken from index
	 * 0 by next, so the states of an auditable item keep their arranged order.
	 */
	private List<ItemHandleDTO> itemStatesToBeProcessed = new ArrayList<ItemHandleDTO>();
	protected IItemQueryResult queryResult;
	protected IItemType currentItemType;
	/**
	 * Index in itemTypes of the next type to query. It reaches itemTypes.size() once every type
	 * has been started.
	 */
	private int numberOfItemTypesProcessed;
	protected IProjectMoveHelperService projectMoveHelperService;
    /**
     * Only item id, state id and predecessor are read for each historied state;
     * arrangeAuditableStates needs the predecessor to order the states.
     */
    private static final String[] PROPERTIES_TO_FETCH = {
        RepositoryPackage.eINSTANCE.getItemHandle_ItemId().getName(),
        RepositoryPackage.eINSTANCE.getItemHandle_StateId().getName(),
        RepositoryPackage.eINSTANCE.getAuditable_Predecessor().getName()};
	
	public ItemHandleQueryIterator(IServerQueryService queryService, IProjectMoveHelperService projectMoveHelperService,
			List<IItemType> itemTypes, List<IItemHandle> projectAreasToMove) {
		super(queryService, itemTypes, projectAreasToMove);
		this.projectMoveHelperService = projectMoveHelperService;
	}
	
	protected IProjectMoveHelperService getProjectMoveHelperService(){
		return projectMoveHelperService;
	}
	
	/**
	 * Keeps filling the buffer until it holds at least one state or every handle and type is
	 * exhausted.
	 */
	public boolean hasNext() throws TeamRepositoryException {
		// A loop is needed because one refresh may add nothing: the handle can be neither simple
		// nor auditable, or the next type can be empty. Each pass either consumes a handle or
		// advances the type index, so the loop ends.
		while(itemStatesToBeProcessed.size() == 0 && (hasMoreItemsInCurrentType() || numberOfItemTypesProcessed < itemTypes.size())){
			refreshItemsToMove();
		}
		return itemStatesToBeProcessed.size() != 0;
	}

	@SuppressWarnings("unchecked")
	public T next() throws TeamRepositoryException {
		// hasNext refills an empty buffer; false from it means every type is exhausted.
		if(!hasNext()){
			throw new TeamRepositoryException("No more items to move to target");
		}
		// The head is read before it is removed, so callers receive DTOs in the order they were
		// buffered.
		ItemHandleDTO itemHandleDTO = itemStatesToBeProcessed.get(0);
		itemStatesToBeProcessed.remove(0);
		return (T) itemHandleDTO;
	}
	
	protected void refreshItemsToMove() throws TeamRepositoryException {
		// Consumes at most one query handle per call; it moves to the next type only when the
		// current result is used up.
		if (hasMoreItemsInCurrentType()) {
			processNextItemHandle();
		} else {
			boolean hasElements = processNextItemType();
			if (hasElements) {
				processNextItemHandle();
			}
		}
	}
	
	/**
	 * Recursion skips types whose query returns nothing. It returns false only when the type index
	 * has reached the end of itemTypes.
	 */
	protected boolean processNextItemType() throws TeamRepositoryException {
		if (numberOfItemTypesProcessed == itemTypes.size()) {
			return false;
		}

		currentItemType = itemTypes.get(numberOfItemTypesProcessed);
		numberOfItemTypesProcessed++;
		
		fetchItemsForType(currentItemType);
		
		if(!hasMoreItemsInCurrentType()){
			return processNextItemType();
		}

		return true;
	}
	
	/**
	 * queryResult is null until the first type has been fetched.
	 */
	protected boolean hasMoreItemsInCurrentType() throws TeamRepositoryException {
		if (queryResult != null && queryResult.hasNext()) {
			return true;
		}
		return false;
	}
	
	protected void fetchItemsForType(IItemType itemType) throws TeamRepositoryException {

		// Application-managed and internal types, and types that match no branch, leave
		// queryResult as it was. Because the previous result is already exhausted when a new type
		// starts, such types produce no items.
		if (itemType.isPublic()) {
			fetchItemsForPublicType(itemType);
		} else if (itemType.isProtected()) {
			fetchItemsForProtectedType(itemType);
		} else if (itemType.isApplicationManaged()) {
			fetchItemsForApplicationManagedType(itemType);
		} else if (itemType.isInternal()) {
			fetchItemsForInternalType(itemType);
		}

	}

	protected void fetchItemsForPublicType(IItemType itemType) throws TeamRepositoryException {

	    IItemQuery itemQuery = createAllItemsOfTypeQuery(itemType);
	    
	    // Public types are queried with no context filter, so every item of the type is returned,
	    // not only those in the moved project areas.
	    queryResult = queryService.queryItemsInContext(itemQuery, IServerQueryService.EMPTY_PARAMETERS,
	            new UUID[0]);
	}

	protected void fetchItemsForProtectedType(IItemType itemType) throws TeamRepositoryException {
		IDynamicItemQueryModel queryModel = itemType.getQueryModel();
		// The query model's "contextId" field is used to keep only items whose context is one of
		// the project areas being moved.
		IUUIDField contentIdField = (IUUIDField) queryModel.getField("contextId"); //$NON-NLS-1$
	
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		
		List<UUID> contextIds = new ArrayList<UUID>(projectAreasToMove.size());
		for (IItemHandle projectArea : projectAreasToMove) {
			contextIds.add(projectArea.getItemId());
		}
		// For example, two project areas A and B give the predicate contextId in {A.itemId,
		// B.itemId}.
		IPredicate predicate = contentIdField._in(contextIds.toArray(new UUID[contextIds.size()]));
		
		query.filter(predicate);
		queryResult = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
	
	}

	protected IItemQuery createAllItemsOfTypeQuery(IItemType itemType) {
		
        IDynamicItemQueryModel queryModel = itemType.getQueryModel();
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel); // All items of this type
        return query;
	}

	protected void fetchItemsForApplicationManagedType(IItemType itemType) throws TeamRepositoryException {

	}

	protected void fetchItemsForInternalType(IItemType itemType) throws TeamRepositoryException {

	}

	protected void processNextItemHandle() throws TeamRepositoryException {
		// Precondition: queryResult has a next handle; both callers check
		// hasMoreItemsInCurrentType first. A handle that is neither simple nor auditable is
		// consumed without adding anything.
		IItemHandle itemHandle = queryResult.nextHandle();
		if (itemHandle.isSimple()) {
			// A simple item has only one state, so it is always marked as current.
			ItemHandleDTO itemHandleDTO = new ItemHandleDTO(itemHandle, true);
			itemStatesToBeProcessed.add(itemHandleDTO);
		} else if (itemHandle.isAuditable()) {
			List<ItemHandleDTO> itemHandleDTOs = fetchAuditableStates(itemHandle);
			itemStatesToBeProcessed.addAll(itemHandleDTOs);
		}
	}

	protected List<ItemHandleDTO> fetchAuditableStates(IItemHandle itemHandle) throws TeamRepositoryException {
		// The first returned handle is taken as the current state. An empty array would raise
		// ArrayIndexOutOfBoundsException at the next step.
		IItemHandle[] allStateHandles = projectMoveHelperService.fetchModifiedStates(itemHandle.getItemType(), itemHandle.getItemId());
		
		
        String currentStateId = allStateHandles[0].getStateId().getUuidValue();

        List<IItem> allStates = new ArrayList<IItem>(allStateHandles.length);
        for (IItemHandle stateHandle : allStateHandles) {
        	allStates.add(projectMoveHelperService.fetchHistoriedItemState(stateHandle, PROPERTIES_TO_FETCH));
        }
        // This map is filled by arrangeAuditableStates and later maps each ordered state id back
        // to its fetched state.
        Map<String,IItem> stateIdAuditableMap = new HashMap<String, IItem>(allStates.size() * 2 + 1);
        List<String> statesInSortedOrder = arrangeAuditableStates(allStates, stateIdAuditableMap);

        // Convert itemHandles to item handles that include state id
        List<ItemHandleDTO> sortedItemStateHandles = new ArrayList<ItemHandleDTO>(statesInSortedOrder.size());
		for (String stateId : statesInSortedOrder) {
            // Exactly one DTO per item is marked current: the one whose state id matches the first
            // handle returned by fetchModifiedStates.
            boolean isCurrent = currentStateId.equals(stateId);
            IItem itemState = stateIdAuditableMap.get(stateId);
			ItemHandleDTO itemHandleDTO = new ItemHandleDTO(itemState.getStateHandle(), isCurrent);
			sortedItemStateHandles.add(itemHandleDTO);
        }
        
		return sortedItemStateHandles;
	}

    /**
     * This method takes all the states of an auditable and arranges them in order in which they must be
     * cloned at the target.
     * 
     * @param allStatesOfAuditable
     * @param stateIdAuditableMap filled with the states keyed by their state id
     * @return the state ids in the order in which they must be cloned
     */
    protected List arrangeAuditableStates(List allStatesOfAuditable, Map<String, IItem> stateIdAuditableMap) {
        // Maps each predecessor UUID to the state ids that follow it; states with no predecessor
        // are stored under the null key, which HashMap allows. Sizing the map as n / 0.75 keeps it
        // from rehashing at the default load factor.
        Map descGraph = new HashMap((int) (allStatesOfAuditable.size() / 0.75));
        for (Iterator i = allStatesOfAuditable.iterator(); i.hasNext();) {
            Auditable auditable = (Auditable) i.next();
            UUID predecessor = auditable.getPredecessor();
            List descendents = (List) descGraph.get(predecessor);
            if (descendents == null) {
                descendents = new LinkedList();
                descGraph.put(predecessor, descendents);
            }
            // Prepending reverses sibling order. If S2 and then S3 both follow S1, the list for S1
            // becomes [S3, S2].
            descendents.add(0, auditable.getStateId()); // use UUID instead of String
            stateIdAuditableMap.put(auditable.getStateId().getUuidValue(), auditable);
        }

        List arrangedAuditableStateIds = new ArrayList(allStatesOfAuditable.size());
        // States with a null predecessor are the roots. If there are none, the result is empty.
        // States whose predecessor is not in the list are never reached and are left out.
        List current = (List) descGraph.get(null);
        if (current == null) {
            current = Collections.EMPTY_LIST;
        }
        // Depth-first walk. Given S1 (no predecessor), S2 (after S1) and S3 (after S2), the output
        // is S1, S2, S3, so every state comes after the state it derives from.
        LinkedList todo = new LinkedList(current);
        while (todo.size() != 0) {
            UUID id = (UUID) todo.removeFirst();
            arrangedAuditableStateIds.add(id.getUuidValue());
            List desc = (List) descGraph.get(id);
            if (desc != null) {
                // Inserting the descendants at the front finishes one branch completely before its
                // sibling. With siblings [S3, S2] under S1, the order is S1, S3, then all of S3's
                // descendants, then S2.
                todo.addAll(0, desc);
            }
        }
        return arrangedAuditableStateIds;
    }
	
	
}
