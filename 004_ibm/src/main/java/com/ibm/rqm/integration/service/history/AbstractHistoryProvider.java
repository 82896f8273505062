package com.ibm.rqm.integration.service.history;

import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.IOSLCItem;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.history.common.IAuditEvent;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.common.history.dto.ChangeEntry;
import com.ibm.rqm.integration.common.history.dto.ChangeEvent;
import com.ibm.rqm.integration.common.history.dto.ChangeEventType;
import com.ibm.rqm.integration.common.history.dto.ChangeLog;
import com.ibm.rqm.integration.common.history.dto.HistoryDTO;
import com.ibm.rqm.integration.common.history.dto.HistoryFactory;
import com.ibm.rqm.integration.service.Messages;
import com.ibm.team.foundation.common.internal.util.Dates;
import com.ibm.team.foundation.common.textdifferencer.TextDifferencer;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IHelper;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Base class implementing IHistoryProvider service
 *
 */
public abstract class AbstractHistoryProvider<K extends IAuditable> extends AbstractService implements IHistoryProvider<K> {

	protected static final ResolvedReference NULL_REFERENCE = new ResolvedReference (null, null);
	protected static final ResolvedReference UNASSIGNED_REFERENCE = new ResolvedReference (null, Messages.getClientString("History_Unassigned"));
	
	private static Log log;
	
	/**
	 * Maps each tracked attribute to the reference that owns it.
	 * The owner is used to resolve the object holding the attribute.
	 */
	protected HashMap<EAttribute, EReference> attributes = new HashMap<EAttribute, EReference> ();

	/**
	 * Maps each tracked reference (structural feature) to the reference that owns it.
	 * The owner is used to resolve the object holding the reference.
	 */
	protected HashMap<EReference, EReference> references = new HashMap<EReference, EReference> ();
	
	/**
	 * Each request thread sees its own Options; getHistory removes the value when it ends, so
	 * later calls on the same thread fall back to fresh defaults. Each thread gets its own
	 * default instance, so writing fields such as refererItem, afterDate or beforeDate without
	 * a caller-supplied Options affects only the current thread.
	 */
	protected static ThreadLocal<Options> _options = new ThreadLocal<Options>() {
		@Override
		protected Options initialValue() {
			return new Options ();
		}
	};
	
	@Override
	protected void activate() {
		log = LogFactory.getLog(getClass());
	}
	
	@Override
	protected void deactivate() {
		log = null;
	}
	
	/**
	 * Installs the caller's options for this thread only for the length of the call. With null
	 * options the current thread value stays in use. The finally block always clears it, even when
	 * the lookup throws.
	 */
	public HistoryDTO getHistory(IAuditableHandle itemHandle, Options options) throws TeamRepositoryException {
		try {
			if( options != null )
				_options.set(options);
			return doGetHistory(itemHandle);
		}finally {
			_options.remove();
		}
	}
	
	
	
	/**
	 * Convenience method returning the change logs of the item using the current options.
	 * @param itemHandle
	 * @return
	 */
	public ChangeLog[] getHistory(IAuditableHandle itemHandle) throws TeamRepositoryException {
	  // getHistory clears the thread's options on return, so a later call on this thread falls
	  // back to the defaults unless options are passed again.
	  Options option = _options.get();
	  HistoryDTO dto = getHistory(itemHandle, option);
	  return dto.getChangeLogs().toArray( new ChangeLog[dto.getChangeLogs().size()]);
	}


	/**
	 * Method to fetch a list of the audit events of all states of an item in chronological order 
	 * @param itemHandle the artifact to search for history on
	 * @param changeEventType the type of history to search for
	 * @param maxResults maximum number of results to return
	 */
	@SuppressWarnings("unchecked")
	public List<IAuditEvent> getAuditEvents (IAuditableHandle itemHandle, String changeEventType, int maxResults) throws TeamRepositoryException {
		List<IAuditEvent> changeEvents = new ArrayList<IAuditEvent>();
		
		List<IAuditableHandle> allStatesSorted = fetchAllStatesSorted(itemHandle);

		int resultCount = 0;		
		int stateIndex = 0;
		
		IRepositoryItemService rSvc = ((IRepositoryItemService)getService (IRepositoryItemService.class));

		for (IAuditableHandle stateHandle : allStatesSorted)
		{
			IAuditable state = getState (stateHandle, rSvc);
			// The next state's modified time bounds the event window, so each event is attributed
			// to one state; the newest state has an open end.
			IAuditableHandle nextH = stateIndex + 1 < allStatesSorted.size() ? allStatesSorted.get(stateIndex + 1) : null; 
			IAuditable next = getState (nextH, rSvc);
			IAuditEvent[] events = ((IAuditEventService)getService (IAuditEventService.class)).getAllEventsForItemState (state, state.modified(),  next != null ? next.modified() : null);
			for (IAuditEvent event : events)
			{					
				// if have an event filter check that this matches rather than returning all events
				if (changeEventType == null || changeEventType.equals (event.getEventType().getName()))
				{
					// The count goes up before the check, so exactly maxResults events are
					// returned. With maxResults of 0 or less the result is empty.
					if (++resultCount > maxResults)
					{
						return changeEvents;
					}
					changeEvents.add(event);
				}
			}
			stateIndex++;
		}		
		return changeEvents;
	}
	protected TimeZone getClientTimeZone() {
		
		Options options = _options.get();
		if( options.timezoneOffset != null ) {
			// The offset is in minutes with the sign inverted, in the JavaScript getTimezoneOffset
			// style; 300 gives -18,000,000 ms, which is UTC-5. The first zone ID with that raw
			// offset is used. Daylight rules of the chosen zone may differ from the client's.
			String ids[] = TimeZone.getAvailableIDs(options.timezoneOffset * -1 * 60 * 1000);
			if( ids == null || ids.length == 0 )
				return null;
			return TimeZone.getTimeZone(ids[0]);
		}		
		return null;
	}
	
	private static IAuditable getState(IAuditableHandle auditableHandle, IRepositoryItemService rSvc) throws TeamRepositoryException {
		if (auditableHandle == null)
			return null;
		if (auditableHandle instanceof IAuditable)
			return (IAuditable) auditableHandle;
		if( auditableHandle.hasStateId()) {
			return (IAuditable)rSvc.fetchState(auditableHandle, IRepositoryItemService.COMPLETE);
		}
		return (IAuditable)rSvc.fetchItem(auditableHandle, IRepositoryItemService.COMPLETE);
		
	}
	
	private HistoryDTO doGetHistory(IAuditableHandle itemHandle) throws TeamRepositoryException {
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		K item = RepositoryUtils.fetchItem( rSvc, itemHandle );

		@SuppressWarnings("unchecked")
		List<IAuditableHandle> allStatesSorted = fetchAllStatesSorted(itemHandle);
	
		List<IAuditableHandle> referenceStates = null;
		int size = allStatesSorted.size();
		List<IAuditableHandle> mergedStatesSorted = null;
		
		Options options = _options.get();
		
		//Merge the item's states with the states of its referenced items so that
		//both can be sorted together by modification time.
		if (supportsReferenceItemDetailedComparison () && ((!options.includeContentOldValue && !options.includeContentNewValue) || options.fromFeed)) {
			// The default hook returns null, so a subclass that enables detailed comparison must
			// also override this method, or size() will throw.
			referenceStates = getAllStatesOfReferenceItemOrderedByRefStates(itemHandle);
			// If there are referenced items need to sort states of itemHandle and associated referenced items.
			size += referenceStates.size();		
			mergedStatesSorted = new ArrayList<IAuditableHandle> (size);
			mergedStatesSorted.addAll (allStatesSorted);
			if (referenceStates.size() > 0) {
				mergedStatesSorted.addAll(referenceStates);
			}
			// Each comparison may fetch both states from the repository, so sorting costs repeated
			// fetches.
			Collections.sort (mergedStatesSorted, new CompareAuditables (rSvc));
		}
		else {
			mergedStatesSorted =  allStatesSorted;
		}
		
		//Apply filters to get the list of states to retrieve in the expected order.
		List<IAuditableHandle> timeFilteredStates = applyTimeFilters(itemHandle, mergedStatesSorted); //filter by time
		List<IAuditableHandle> pagingFilteredStates = applyPagedFilter(itemHandle, timeFilteredStates); //filter by paging
		// remaining counts the time-filtered states that come before the first state on this page,
		// for example 3 when the page starts at index 3.
		int remaining =  (pagingFilteredStates.size() > 0) ? timeFilteredStates.indexOf(pagingFilteredStates.get(0)) : 0 ;	
		HistoryDTO historyDTO = collectChangesFromItems( item, allStatesSorted, referenceStates, mergedStatesSorted, options,  pagingFilteredStates, remaining);
		
		if(itemHandle instanceof IConfigurationAwareItemHandle) {
			addMergeInfo(historyDTO, (IConfigurationAwareItemHandle)itemHandle);
		}
		
		return historyDTO;
	}
	
	private void addMergeInfo(HistoryDTO dto, IConfigurationAwareItemHandle item) throws TeamRepositoryException {
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		IConfiguration configuration = TeamServiceContext.getCurrent().getConfiguration();
		
		IConfigurationAwareRepositoryItemService itemServiceConfigAware = (IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class);
		Map<IConfigurationHandle, List<IConfigurationAwareRepositoryItemService.ItemHistoryRecord<IConfigurationAwareItemHandle>>> historyPerConfig = itemServiceConfigAware.getItemHistory(item, new IConfigurationHandle[] { configuration });
		
		List<IConfigurationAwareRepositoryItemService.ItemHistoryRecord<IConfigurationAwareItemHandle>> records = historyPerConfig.get(configuration);
		List<ChangeLog> changeLogs = dto.getChangeLogs();
		for(ChangeLog changeLog: changeLogs) {
			IConfigurationHandle mergedFromConfiguration = mergedFromConfiguration(changeLog.getItemStateId(), records);
			if(mergedFromConfiguration != null) {
				changeLog.setMergedFromConfigUUID(mergedFromConfiguration.getItemId());
				IConfiguration config = (IConfiguration)itemService.fetchItem(mergedFromConfiguration, IRepositoryItemService.COMPLETE);
				changeLog.setMergedFromConfigName(config.getName());			
			}
		}
	}
	
	private IConfigurationHandle mergedFromConfiguration(UUID stateId, List<IConfigurationAwareRepositoryItemService.ItemHistoryRecord<IConfigurationAwareItemHandle>> records) {
		for(IConfigurationAwareRepositoryItemService.ItemHistoryRecord<IConfigurationAwareItemHandle> record: records) {
			if(record.stateHandle.getStateId().equals(stateId)) {
				if(record.previousConfiguration != null) {
					return record.previousConfiguration;
				}
			}
		}
		return null;
	}
	
	private HistoryDTO collectChangesFromItems(K item, List<IAuditableHandle> allStatesSorted,
			List<IAuditableHandle> referenceStates,
			List<IAuditableHandle> mergedStatesSorted,
			Options options ,
			List<IAuditableHandle> pagingFilteredStates, int remaining) throws TeamRepositoryException {
		IAuditable predecessorState = null;
		IAuditable refPredecessorState = null;
		HistoryDTO historyDTO = HistoryFactory.eINSTANCE.createHistoryDTO();
		List<ChangeLog> historyLog = new ArrayList<ChangeLog>();
		historyDTO.setRemaining(remaining);
		
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		
		// A state found in the item's own list is diffed against the previous own state. A state
		// found only in the reference list is diffed against the previous state of the same
		// referenced item. Because the two predecessors are tracked apart, own and referenced
		// states can interleave in the merged order.
		for (IAuditableHandle filteredStateHandle : pagingFilteredStates) {
			IAuditable filteredState = getState(filteredStateHandle, rSvc);
			ChangeLog dto = null;
			int index = allStatesSorted.indexOf (filteredStateHandle);
			if (index >= 0) {
				options.refererItem = filteredState;
				// On the first own state of a page the predecessor is fetched from the full list,
				// so a page that starts mid-history still shows a true delta rather than a
				// creation.
				if (predecessorState == null) {
					int precIndex = allStatesSorted.indexOf (filteredStateHandle);
					if (precIndex > 0) {
						IAuditableHandle predecessorStateH = allStatesSorted.get(precIndex-1);
						predecessorState = getState(predecessorStateH, rSvc);
					}
				}
				IAuditableHandle nextH = index + 1 < allStatesSorted.size() ? allStatesSorted.get(index + 1) : null;
				IAuditable next = getState(nextH, rSvc);
				dto = computeChanges( (K)predecessorState, (K)filteredState, (K)next);
				predecessorState = filteredState;
			} else {
				//make sure we know which is the referrer item for referred item events 
				if (options.refererItem == null) {
					for (IAuditableHandle stateH : mergedStatesSorted) {
						IAuditable state = getState(stateH, rSvc);
						int indexState = allStatesSorted.indexOf (stateH);
						if (indexState >= 0) {
							options.refererItem = state;
						} else {
							//we found the next referred state we can exit now
							if (state.getItemId().equals(filteredState.getItemId()) && state.getStateId().equals(filteredState.getStateId())) {
								break;
							}
						}
					}
				}
				int currentStateIndex = referenceStates.indexOf(filteredStateHandle);
				//predecessor exists is null OR reference to another item
				if ((refPredecessorState == null || !refPredecessorState.sameItemId(filteredState)) && currentStateIndex > 0) {
					//get latest previous state we can have gaps (not consecutive states)
					IAuditableHandle mayBePreviousStateHandle = referenceStates.get(currentStateIndex-1);
					IAuditable mayBePreviousState = getState(mayBePreviousStateHandle, rSvc);
					if (mayBePreviousState.sameItemId(filteredState)) {
						refPredecessorState = mayBePreviousState;
					}
					else {
						refPredecessorState = null;
					}
				}
				IAuditable refNext = null;
				if (currentStateIndex + 1 < referenceStates.size () ) {
					IAuditableHandle mayBeNextStateHandle = referenceStates.get(currentStateIndex+1);
					IAuditable mayBeNextState = getState(mayBeNextStateHandle, rSvc);
					if (mayBeNextState.sameItemId(filteredState)) {
						refNext = mayBeNextState;
					}
				}
				dto = computeChangesForReferencedItems (item, refPredecessorState, filteredState, refNext);
				refPredecessorState = filteredState;
			}
 			// Every state yields a log entry; a save that changed nothing gets an "unmodified
 			// save" event so it still shows. This assumes getChangeEvents() is never null.
 			if ((dto.getChangeEntries() == null || dto.getChangeEntries().isEmpty()) &&
		       	( dto.getChangeEvents() == null || dto.getChangeEvents().isEmpty()))
		    {
		      dto.getChangeEvents().add(
		          HistoryUtils.createChangeEvent(
		              ChangeEventType.OTHER_LITERAL,
		              com.ibm.rqm.process.deployment.internal.Messages
		               .getClientString("Unmodified_Save")));
		    }
  
		    historyLog.add(dto);
		}
		
		historyDTO.getChangeLogs().addAll(historyLog);
		return historyDTO;
	}

	@SuppressWarnings("unchecked")
	public List<IAuditableHandle> fetchAllStatesSorted (IAuditableHandle handle) throws TeamRepositoryException {
		IRepositoryItemService service = getService(IRepositoryItemService.class);
		IAuditableHandle[] statesHandles = service.fetchAllStates(handle);
		// fetchAllStates apparently returns newest first; reversing gives oldest first, which the
		// predecessor and next lookups and the binary searches depend on.
		List<IAuditableHandle> result = removeNulls (Arrays.asList(statesHandles));
		Collections.reverse(result);
		return result;
	}

	/**
	 * The token is a modified time marking the previous page's boundary. The list is cut just
	 * before the state found there, or just after it when both old and new content values are
	 * wanted or the request is from a feed, so the next page's delta can be computed. The result
	 * is then capped at maxStatesPerPage.
	 */
	private List<IAuditableHandle> applyPagedFilter(IAuditableHandle handle, List<IAuditableHandle> result) {
		Options options = _options.get();
		if(options.token == null) {
			return HistoryUtils.limitResult(result, options.maxStatesPerPage);
		}
		
		// A throwaway item of the same type with only its modified time set acts as the search
		// key. CompareAuditables treats it as an IAuditable, so it is never fetched.
		@SuppressWarnings("unchecked")
		K key = (K) handle.getItemType().createItem();
		((Auditable)key).setModified(options.token);

		int searchResult = Collections.binarySearch(result, key, new CompareAuditables((IRepositoryItemService) getService(IRepositoryItemService.class)));
		// Assumes the token matches an existing state exactly; with assertions off, a negative
		// miss result would give a negative subList end and throw.
		assert (searchResult > 0 );
		
		//If we hit the end of data, return an empty list rather than repeat the last state.
		if (searchResult == result.size() - 1
				&&  options.maxStatesPerPage != 1 ) {
			return Collections.emptyList();
		}
		
		//If we're including old and new state values, we need to be able to pass back the paged token to get the delta between them
		if( (options.includeContentOldValue && options.includeContentNewValue) || options.fromFeed) {
			result = result.subList(0, searchResult + 1);
		}
		else {
			result = result.subList(0, searchResult);
		}

		return HistoryUtils.limitResult(result, options.maxStatesPerPage);
	}
	
	/**
	 * This does filtering based on presence of time filters
	 * @param handle The item to get the history for
	 * @param result The result set to filter by time
	 * @return Filtered list or original list based on time criteria
	 */
	private List<IAuditableHandle> applyTimeFilters(IAuditableHandle handle, List<IAuditableHandle> result) {
			result = applySnapshotFilter(handle, result);
			return applyUserTimeFilter(handle,result);
	}
	
	/**
	 * Apply a filter time filter based on the snapshot's creation date. null means disabled
	 * @param handle The item to get the history for
	 * @param result The result set to filter
	 * @return Filtered list or original list if time is null
	 */
	private List<IAuditableHandle> applySnapshotFilter(IAuditableHandle handle, List<IAuditableHandle> result) {
		Options options = _options.get();
		IRepositoryItemService rSvc = ((IRepositoryItemService)getService(IRepositoryItemService.class));
		
		if (options.maxTime != null )
		{
			@SuppressWarnings("unchecked")
			K key = (K) handle.getItemType().createItem();
			((Auditable)key).setModified(new Timestamp(options.maxTime));
			
			// States modified at or after maxTime are dropped. An exact match excludes that state,
			// and a miss gives the insertion point.
			int searchResult = Collections.binarySearch(result, key,  new CompareAuditables(rSvc));
			if( searchResult < 0 ) {
				searchResult = Math.abs(searchResult+1); //get the insertion point
			}
			
			return result.subList(0,searchResult);
		}
		
		return result;
	}

	/**
	 * Apply a filter time filter based on user input. 0 or null means disabled
	 * @param handle The item to get the history for
	 * @param result The result set to filter
	 * @return Filtered list or original list
	 */
	private List<IAuditableHandle> applyUserTimeFilter(IAuditableHandle handle, List<IAuditableHandle> result) {
		Options options = _options.get();
		if( options.filter == null)
			return result;
		
		if (Filter.TODAY.equals(options.filter)
				|| Filter.YESTERDAY.equals(options.filter)
				|| Filter.PAST_WEEK.equals(options.filter)) {
			Long currentTimeMillis = System.currentTimeMillis();

			Timestamp timest = Timestamp.valueOf("1970-01-01 00:00:00.0");
			Long diffTimeSet = timest.getTime();
			// Milliseconds elapsed since midnight, measured in the server's default zone, because
			// valueOf parses the epoch string in local time. Today starts at now minus this value;
			// yesterday and the past week step back whole 86,400,000 ms days.
			long msPortion = (currentTimeMillis - diffTimeSet) % (1000 * 60 * 60 * 24);

			if (Filter.TODAY.equals(options.filter)) {
				options.afterDate = currentTimeMillis - msPortion;
			} else if (Filter.YESTERDAY.equals(options.filter)) {
				options.beforeDate = currentTimeMillis - msPortion - (1000 * 60 * 60 * 24);
				// For yesterday both bounds start at the same midnight; beforeDate is later pushed
				// to the end of that day, giving a one-day window.
				options.afterDate = options.beforeDate;
			} else if (Filter.PAST_WEEK.equals(options.filter)) {
				options.afterDate = currentTimeMillis - msPortion - (1000 * 60 * 60 * 24 * 7);
			}
		}

		// From here a value of 0 means no bound on that side; at least one bound must be set.
		if (options.afterDate == null) {
			options.afterDate = 0L;
		}

		if (options.beforeDate == null) {
			options.beforeDate = 0L;
		}

		//Assert that one or more dates is not 0
		assert (options.beforeDate != 0 || options.afterDate != 0);
		
		if (options.beforeDate != 0)
		{
			assert (options.beforeDate > options.afterDate);
		}
		
		boolean calculateIntersection = (options.beforeDate != 0 && options.afterDate != 0);
		
		List<IAuditableHandle> beforeDateList = new ArrayList<IAuditableHandle>();
		if ( options.beforeDate != 0 )
		{
			//include all records for the date
			options.beforeDate = options.beforeDate + (1000 * 60 * 60 * 24) - 1;
			
			@SuppressWarnings("unchecked")
			K key = (K) handle.getItemType().createItem();
			((Auditable)key).setModified(new Timestamp(options.beforeDate));
			
			int searchResult = Collections.binarySearch(result, key,  new CompareAuditables((IRepositoryItemService) getService(IRepositoryItemService.class)));
			if( searchResult < 0 ) {
				searchResult = Math.abs(searchResult+1); //get the insertion point
			}
			
			beforeDateList = result.subList(0,searchResult);
		}
		
		List<IAuditableHandle> afterDateList = new ArrayList<IAuditableHandle>();
		if ( options.afterDate != 0 )
		{
			@SuppressWarnings("unchecked")
			K key = (K) handle.getItemType().createItem();
			((Auditable)key).setModified(new Timestamp(options.afterDate));
			
			int searchResult = Collections.binarySearch(result, key,  new CompareAuditables((IRepositoryItemService) getService(IRepositoryItemService.class)));
			if( searchResult < 0 ) {
				searchResult = Math.abs(searchResult+1); //get the insertion point
			}
			
			afterDateList = result.subList(searchResult, result.size());
		}
		
		// When both bounds are set the result keeps states in both lists, and it is sorted again
		// because the intersection may lose order.
		if (calculateIntersection)
			result = new ArrayList<IAuditableHandle>(HistoryUtils.intersection(beforeDateList, afterDateList));
		else if (options.beforeDate != 0)
			result = beforeDateList;
		else // (afterDate != 0)
			result = afterDateList;
			
		Collections.sort(result, new CompareAuditables((IRepositoryItemService) getService(IRepositoryItemService.class)));
 
    return result;
	}

	/**
	 * Simple public wrapper per interface contract.
 	 */
	public final ChangeLog computeAuditableChanges(IAuditable kPredecessor, IAuditable kItem, IAuditable kNext) throws TeamRepositoryException {
	    return computeChanges((K)kPredecessor, (K)kItem,(K) kNext);
	}
	
	/**
	 * We use the following mechanism to implement compute changes:
	 * <ul>
	 * <li>Allocate and initialize a ChangeLog object</li>
	 * <li>Compute attribute and reference changes between the states</li>
	 * <li>Add the audit events recorded for the state</li>
	 * </ul>
	 */
	public ChangeLog computeChanges(K predecessor, K item, K next) throws TeamRepositoryException {
		// With no predecessor a synthetic one from createPredecessor stands in, so the first state
		// reports its values as newly set.
		ChangeLog dto = createInitializedChangeLog(item);
 		//if predecessor was null, create a new one on the fly
    if (predecessor == null) {
    	predecessor =  createPredecessor(item);
    }
   
    List<ChangeEntry> entries = new ArrayList<ChangeEntry>();
    List<ChangeEvent> changeEvents = new ArrayList<ChangeEvent>();
  
    addHistoryChangesByItemStateDiff(predecessor, item, entries, changeEvents);  
    addHistoryChangesFromAuditEvents(item, next, changeEvents);
    
    if (!entries.isEmpty())
    {
    	dto.getChangeEntries().addAll(entries);
    }
    if (!changeEvents.isEmpty())
    {
    	dto.getChangeEvents().addAll(changeEvents);
    }       
        
    return dto;
	}

	private void addHistoryChangesFromAuditEvents(K item,  K next,List<ChangeEvent> changeEvents) throws TeamRepositoryException {
		IAuditEvent[] events = ((IAuditEventService)getService(IAuditEventService.class)).getAllEventsForItemState(item, item.modified(),  next != null ? next.modified() : null);
		for (IAuditEvent event : events) {
			ChangeEventType type = ChangeEventType.OTHER_LITERAL;
			if (((Object) com.ibm.rqm.history.common.model.ChangeEventType.SIGNATURE_LITERAL).equals(event.getEventType()))
				type = ChangeEventType.SIGNATURE_LITERAL;
			else if( ((Object) com.ibm.rqm.history.common.model.ChangeEventType.ITEM_RESTORED_LITERAL).equals(event.getEventType()))
				type = ChangeEventType.RESTORED_LITERAL;
			else if( ((Object) com.ibm.rqm.history.common.model.ChangeEventType.ITEM_ARCHIVED_LITERAL).equals(event.getEventType()))
				type = ChangeEventType.DELETED_LITERAL;

			ChangeEvent changeEvent = HistoryUtils.createChangeEvent(type, event.getDescription());
			changeEvents.add(changeEvent);
		}
	}

	private void addHistoryChangesByItemStateDiff( K predecessor, K item, List<ChangeEntry> entries, List<ChangeEvent> changeEvents) throws TeamRepositoryException {
		//Attribute changes are computed first, then the changes of each mapped reference.
  
		entries.addAll(computeAttributes(predecessor, item));
        
	    for( EReference reference : getReferenceMappings().keySet()) {
	        EReference owner = getReferenceMappings().get(reference);
	        IItem oldItem =  resolveFeatureToOwningItem(predecessor, owner);
	        IItem newItem =  resolveFeatureToOwningItem(item, owner);
	        Object oldResolvedRef = ((EObject) oldItem).eGet(reference);
	        Object newResolvedRef = ((EObject) newItem).eGet(reference);
	        
	        // Multi-valued references are compared by identity: item id for handles, internal id
	        // for helpers, toString otherwise. Added and removed members each become events, and
	        // members present on both sides are checked for modification.
	        if( reference.isMany()) {
	        	
	            List<Object> resolvedPredRefs = (List<Object>)oldResolvedRef;
	            List<Object> resolvedItemRefs = (List<Object>)newResolvedRef;
	            
	            Object [] referencesAdded = difference (resolvedItemRefs, resolvedPredRefs);	            
	            Object [] referencesRemoved = difference (resolvedPredRefs, resolvedItemRefs);
	            
	            for (Object referenceAdded : referencesAdded) {
	            	if (referenceAdded instanceof IHelper) {
	            		List<Object> auditEvents = helperAdded( (IHelper)referenceAdded);
	            		addHelperEvents(entries, changeEvents, auditEvents);
	            	}
	            	else if (referenceAdded instanceof IItemHandle && supportEventForReferencedItem(referenceAdded)) {
	            		List<Object> auditEvents = referenceItemAdded((IItemHandle)referenceAdded, newItem);
	            		addHelperEvents(entries, changeEvents, auditEvents);
	            	}
	            	else {
	                    ResolvedReference resolved = resolveItemReference((IItemHandle)referenceAdded);
	                    resolved.enhanceWithRefOwnerInfo(newItem);
	                    changeEvents.add( HistoryUtils.createChangeEvent(ChangeEventType.ADDED_LITERAL, resolved.name + " " + resolved.getValue()));
	            	}
	            }
	            
	            for (Object referenceRemoved : referencesRemoved) {
	            	if (referenceRemoved instanceof IHelper) {
	            		List<Object> auditEvents = helperRemoved( (IHelper)referenceRemoved);
	            		addHelperEvents(entries, changeEvents, auditEvents);
	            	}
	            	else if (referenceRemoved instanceof IItemHandle && supportEventForReferencedItem(referenceRemoved)) {
	            		// The referrer is switched to the old owner while the removal hook runs,
	            		// then set to the new owner.
	            		Options options = _options.get();
	            		options.refererItem = oldItem;
	            		List<Object> auditEvents = referenceItemRemoved((IItemHandle)referenceRemoved, newItem);
	            		addHelperEvents(entries, changeEvents, auditEvents);
	            		options.refererItem = newItem;
	            	}
	            	else {
	                    ResolvedReference resolved = resolveItemReference((IItemHandle)referenceRemoved);
                        resolved.enhanceWithRefOwnerInfo(oldItem);
	                    changeEvents.add(HistoryUtils.createChangeEvent(ChangeEventType.REMOVED_LITERAL, resolved.name + " " + resolved.getValue()));
	            	}
	            }

	            // The element type is taken from the first new element only, so a list is assumed
	            // to hold all helpers or all item handles. isHelperModified compares ids, so each
	            // pair of helpers with the same id is passed on to helperModified.
	            if (resolvedItemRefs.size() > 0) {
		            Object obj = resolvedItemRefs.get(0);
		            if ( obj instanceof IHelper) {
		            	for (Object ref : resolvedItemRefs ) {
		            		IHelper newHelper = (IHelper) ref;
		            		for (Object predRef : resolvedPredRefs) {
		            			IHelper oldHelper = (IHelper) predRef;
		            			if( isHelperModified(oldHelper, newHelper)) {
		            				List<Object> auditEvents = helperModified(oldHelper, newHelper);
		                    		addHelperEvents(entries, changeEvents, auditEvents);
		            			}
		            		}
		            	}
		            } else {
		            	if( supportsReferenceItemComparison(reference)) {
			            	for (Object ref : resolvedItemRefs ) {
			            		Object newRefItem = ref;
			            		for (Object oldRefItem : resolvedPredRefs) {
			            			if( isSameItemReference (oldRefItem, newRefItem)) {
				                		List<Object> auditEvents = referenceItemModified (oldItem, oldRefItem, newItem, newRefItem);
			                    		addHelperEvents(entries, changeEvents, auditEvents);
			            			}
			            		}
			            	}
		            	}
		            }
	            }
                if (supportsOrderChanges(reference) && reference.isOrdered() && resolvedItemRefs.size() > 0) {
                    boolean orderChanged =
                        detectReferenceItemsOrderChanged(resolvedPredRefs, resolvedItemRefs, referencesAdded,
                            referencesRemoved);
                    if (orderChanged) {
                        changeEvents
                            .add(HistoryUtils
                                .createChangeEvent(ChangeEventType.OTHER_LITERAL, "'" + getDisplayName(reference) + "' " + Messages.getClientString("History_OrderChanged")));
                    }
                }
	        }
	        else {
	        	ChangeEntry entry = null;
	        	// The facade type name picks content handling; large content is reported by an
	        	// event instead of a diff, and content is only read when its hash or presence
	        	// differs.
	        	if (reference.getEReferenceType().getName().equals("ContentFacade")) {
	        	    IContent oldStateContent = (IContent)oldResolvedRef;
	        	    IContent newStateContent = (IContent)newResolvedRef;
                    if (shouldResolveContent (oldStateContent, newStateContent)) {
                        if (!exceedsContentSizeLimit(oldStateContent, newStateContent)) {
                            String oldContent = fromIContent(oldStateContent);
                            String newContent = fromIContent(newStateContent);
                            entry = HistoryUtils.doCreateEntryUnescaped(
                            		reference.getName(), oldContent, newContent);
                            if( entry != null ) {
                                applyContentOptions(entry);
                            }                            
                        } else {
                          changeEvents.add(createMaxContentSizeLimitExceededEvent (getDisplayName(reference), getContentMaxSizeLimit ()));
                        }
                    }	        		
	        	} 
	        	else if( reference.getEReferenceType().getName().equals("DatapoolRecordSelectionCriteriaHandleFacade")) {
	            	entry = getDatapoolRecordSelectionCriteriaChangeEntry (oldResolvedRef, newResolvedRef);
	        	}
	        	else {	        	
		            ResolvedReference oldResolved = resolveItemReference((IItemHandle)oldResolvedRef);
                    oldResolved.enhanceWithRefOwnerInfo(oldItem);
		            ResolvedReference newResolved = resolveItemReference((IItemHandle)newResolvedRef);
                    newResolved.enhanceWithRefOwnerInfo(newItem);
		            entry = HistoryUtils.doCreateEntry(getDisplayName(reference), oldResolved.getValue(), newResolved.getValue());
	        	}
	            if( entry != null )
	                entries.add(entry);
	        }
	    }
	}

    private boolean detectReferenceItemsOrderChanged(List<Object> resolvedPredRefs, List<Object> resolvedItemRefs,
                                                     Object[] referencesAdded, Object[] referencesRemoved) {
        // Added and removed members are set aside on each side so that only the relative order of
        // kept members is compared.
        final boolean isHelper = resolvedItemRefs.get(0) instanceof IHelper;

        OrderedList.Mapper mapper = new OrderedList.Mapper() {
            public String call(Object o) {
                if (isHelper) {
                    return ((Helper) o).getInternalId().getUuidValue();
                } else {
                    return ((IItemHandle) o).getItemId().getUuidValue();
                }
            }
        };

        OrderedList oldList = new OrderedList(resolvedPredRefs, referencesRemoved, mapper);
        OrderedList newList = new OrderedList(resolvedItemRefs, referencesAdded, mapper);
        return !oldList.isEqual(newList);
    }
	
	
	protected boolean isHelperModified (IHelper oldHelper, IHelper newHelper) {
		return ((Helper) newHelper).getInternalId().getUuidValue().equals(
		  ((Helper) oldHelper).getInternalId().getUuidValue());
	}

	/**
	 * Computes the change entry for DatapoolRecordSelectionCriteriaHandle references.
	 */
	public ChangeEntry getDatapoolRecordSelectionCriteriaChangeEntry(
			Object oldResolvedRef, Object newResolvedRef) throws TeamRepositoryException {
		//Default does nothing
		return null;
	}

	protected void applyContentOptions(ChangeEntry entry) {
		Options options = _options.get();
		
		if (options.includeContentDiff)
		{
			String diff = TextDifferencer.diff ( 
					HistoryUtils.removeHtml(entry.getOldValue()),
						HistoryUtils.removeHtml(entry.getNewValue()), new NullProgressMonitor() );
			entry.setDiff( diff);
		}
		
		if (!options.includeContentOldValue)
		{
			entry.setOldValue(null);
		}
		
		if (!options.includeContentNewValue)
		{
			entry.setNewValue(null);
		}
	}	
	
	protected final long getContentMaxSizeLimit () {
		return ((IAuditEventService)getService (IAuditEventService.class)).getMaxContentSize();
	}
	
	/**
	 * Sets the item's creation date to the current time.
	 * @param item
	 */
	protected final void setCreationDate(IOSLCItem item) {
		item.setCreationDate( new Timestamp(System.currentTimeMillis()));
	}

	protected boolean exceedsContentSizeLimit(IContent prevState, IContent state) {
		
		Options options = _options.get();
		
		// For this special case where they choose one result per page we'll special case this.
		// There's no upper size limit here.
		if( options.maxStatesPerPage == 1 ) {
			return false;
		}
		
		// The limit applies to each side separately: one side over the limit gives a size event
		// and no diff.
		long max = getContentMaxSizeLimit();
		if( (prevState != null  && prevState.getRawLength() > max) ||
			(state != null && state.getRawLength() > max)) {
			return true;
		}
		else {
			return false;
		}
	}	

	protected boolean shouldResolveContent(IContent prevState, IContent state) {
		if( prevState == null && state == null )
			return false;

		// When both sides exist, the contents are compared by raw hash. A side with no hash counts
		// as modified, so it is never dereferenced.
		boolean modified = (state != null && prevState == null) || (prevState != null && state == null);
		
		if( !modified ) {
			HashCode oldHs = prevState != null ? prevState.getRawHashCode() : null;
			HashCode newHs = state != null ? state.getRawHashCode() : null;
	
			modified = (prevState != null && oldHs == null) || (state != null && newHs == null);
			modified = modified ? modified : !oldHs.equalsHash(newHs.getValue());
		}

		return modified;
	}
	
	protected static ChangeEvent createMaxContentSizeLimitExceededEvent (String resolvedReferenceName, long maxSize) {
		ChangeEvent changeEvent = HistoryUtils.createChangeEvent(
				ChangeEventType.CONTENT_EXCEEDED_LITERAL,
				 Messages.getClientString ("History_ContentMaxSizeExceeded", new Object [] {resolvedReferenceName, maxSize }),
				 resolvedReferenceName);
		return changeEvent;
	}

	private void addHelperEvents(List<ChangeEntry> entries,
			List<ChangeEvent> changeEvents, List<Object> auditEvents) {
		for (Object o : auditEvents) {
			if (o instanceof ChangeEntry ) {
				entries.add((ChangeEntry)o);
			}
			else if( o instanceof ChangeEvent ) {
				changeEvents.add((ChangeEvent)o);				
			}
		}
	}

	protected List<ChangeEntry> computeAttributes( K predecessor, K item) throws TeamRepositoryException {
	    List<ChangeEntry> entries = new ArrayList<ChangeEntry>();
       
	    for( EAttribute attribute : getAttributeMappings().keySet()) {
	        EReference owner = getAttributeMappings().get(attribute);
	        EObject oldObject = (EObject)resolveFeatureToOwningItem(predecessor, owner);
	        EObject newObject = (EObject)resolveFeatureToOwningItem(item, owner);
	        // For a synthetic new predecessor the old value is cleared, so creation shows only the
	        // new value.
	        ChangeEntry entry = createAttributeChangeEntry(oldObject, newObject, attribute, predecessor.isNewItem(), item );

			if (entry != null) {
				entries.add(entry);
			}
	    }
	    return entries;
	}
	
	protected ChangeEntry createAttributeChangeEntry(EObject oldObject, EObject newObject, EAttribute attribute, boolean newItem, K item) {

	    ChangeEntry entry = HistoryUtils.createChangeEntry(oldObject, newObject, attribute );
	    if( entry != null ) {
	    	String displayName = getDisplayName(attribute);
	    	if( displayName != null )
	    		entry.setName(displayName);
	    	
	    	//Convert attribute value to display value
	    	//Note: attribute.getName() gives us the actual attribute name such as 'priority' for example
	    	String oldValueDisplayName = getValueDisplayName (attribute.getName(), entry.getOldValue(), item);
	    	String newValueDisplayName = getValueDisplayName (attribute.getName(), entry.getNewValue(), item);

	    	// When the old display value is null the entry's old value is cleared, but a null new
	    	// value leaves the raw new value in place.
	    	if( oldValueDisplayName != null )
	    		entry.setOldValue(HistoryUtils.encodeHTMLTags(oldValueDisplayName));
	    	else
	    		entry.setOldValue(null);
	    	
	    	if( newValueDisplayName != null )
	    		entry.setNewValue(HistoryUtils.encodeHTMLTags(newValueDisplayName));
	    	
	    	if(newItem) {
	    		entry.setOldValue(null);
	    	}
	    }
	    
			return entry;
	}

	public ResolvedReference resolveItemReference(IItemHandle itemHandle) throws TeamRepositoryException {

	 	// A project area reads as unassigned, and a team area is fetched to show its name. Any
	 	// other item shows its type name and UUID.
	 	if( itemHandle == null )
	 		return NULL_REFERENCE;
	 	else if( ItemUtil.isSameItemType(IProjectArea.ITEM_TYPE, itemHandle.getItemType()) ) {
	 		return UNASSIGNED_REFERENCE;
	 	} else if( ItemUtil.isSameItemType(ITeamArea.ITEM_TYPE, itemHandle.getItemType()) ) {
	 		ITeamArea teamArea =
	 		    RepositoryUtils.fetchItem(getService(IRepositoryItemService.class), itemHandle, IRepositoryItemService.COMPLETE);
	 		return new ResolvedReference("Team Area", teamArea.getName() );
	 	} 
	 	
 		return new ResolvedReference( itemHandle.getItemType().getName(), itemHandle.getItemId().getUuidValue());
	}

	
	protected List<Object> helperAdded( IHelper helper) throws TeamRepositoryException {
		return Collections.emptyList();
	}

    protected List<Object> helperRemoved( IHelper helper) throws TeamRepositoryException {
    		return Collections.emptyList();
    	}

    /**
     * Method to be overriden in case of history on referenced items has to be done.
     * @param itemHandle
     * @return
     * @throws TeamRepositoryException
     */
    protected List<IAuditableHandle> getAllStatesOfReferenceItemOrderedByRefStates (IAuditableHandle itemHandle) throws TeamRepositoryException{
    	return null;
    }
    
    /**
     * Method to be overriden in case of history on referenced items has to be done.
     * @param item
     * @param refPredecessor
     * @param refItem
     * @param refNext
     * @return
     * @throws TeamRepositoryException
     */
    protected ChangeLog computeChangesForReferencedItems (K item, IAuditable  refPredecessor, IAuditable refItem, IAuditable refNext) throws TeamRepositoryException{
    	return null;
    }
    
    /**
     * This produces changes for a modified helper, this must be overriden increase the value
     * of history.
     *
     * @param oldHelper
     * @param newHelper
     * @return list of ChangeEntry or ChangeEvent objects
     * @throws TeamRepositoryException
     */
    protected List<Object> helperModified (IHelper oldHelper, IHelper newHelper) throws TeamRepositoryException {
        return Collections.emptyList();
    }

    /**
     * This produces a ChangeEvent for an added item, this must be overriden increase the value of history
     * @param referenceItemH
     * @return A list containing ChangeLog object to be inserted in the log or empty list 
     * @throws TeamRepositoryException
     */
	protected List<Object> referenceItemAdded(IItemHandle referenceItemH, IItem item) throws TeamRepositoryException {
		return Collections.emptyList();
	}

    /**
     * This produces changes for a removed reference item, this must be overriden increase the value
     * of history.
     * 
     * @param referenceItemH
     * @param item
     * @return list of ChangeEntry or ChangeEvent objects
     * @throws TeamRepositoryException
     */
    protected List<Object> referenceItemRemoved(IItemHandle referenceItemH, IItem item) throws TeamRepositoryException {
        return Collections.emptyList();
    }

    /**
     * This is a hook to produce ChangeEntry for a modified reference item.
     * It is typically when a reference item changed state and reference set is exactly the same
     * eg. item A was in state 1 referencing item B, item A is in state 2 still referencing item B,
     * item B changed state from 1 to 2.
     * 
     * here we may detect that [B,1] => [B,2]
     * 
     * @param oldRefItem
     * @param newRefItem
     * @return
     * @throws TeamRepositoryException
     */
    protected List<Object> referenceItemModified(IItem oldRefOwner, Object oldRefItem, IItem newRefOwner,Object newRefItem) throws TeamRepositoryException {
        return Collections.emptyList();
    }
	
	protected String fromIContent (IContent content) throws TeamRepositoryException {
		if( content != null ) {
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream ();
			if (CommonUtils.isXHTMLContent (content)) {
				((IMappingContentService)getService(IMappingContentService.class)).retrieveContent(content, outputStream);
			} else {
				((IContentService)getService(IContentService.class)).retrieveContent(content, outputStream);
			}

			try {
				// Bytes are decoded with the content's declared encoding; an unknown encoding is
				// rethrown as a repository exception.
				return outputStream.toString(content.getCharacterEncoding());
			} catch (UnsupportedEncodingException u) {
			  throw new TeamRepositoryException (u);
			}
		}
		return null;
	}

	
	
	protected ChangeLog createInitializedChangeLog(K newItem)
			throws TeamRepositoryException {
		ChangeLog dto = HistoryFactory.eINSTANCE.createChangeLog();
		
		// The contributor is fetched with null profile; its name, user id and the state's modified
		// time label the log.
		IContributor contributor = RepositoryUtils.fetchItem(getService(IRepositoryItemService.class), newItem.getModifiedBy(), null);
        dto.setModifiedBy(contributor.getName());
        dto.setModifiedByUserId(contributor.getUserId());
        dto.setModifiedDate( new Timestamp(newItem.modified().getTime()));
        dto.setItemStateId(newItem.getStateId());
        return dto;
	}
	
	
	protected HashMap<EAttribute, EReference> getAttributeMappings() {
		return attributes;
	}
	
	protected HashMap<EReference, EReference> getReferenceMappings() {
		return references;
	}
	
	/**
	 * Fetch the full state of the item unless it is already available.
	 */
  public IAuditableHandle initializeItem(IAuditableHandle itemHandle) throws TeamRepositoryException {
    // A handle that already carries its full state is returned unchanged and nothing is fetched.
    if (((IAuditableHandle) itemHandle).getFullState() != null)
      return itemHandle;
    return (IAuditableHandle) RepositoryUtils.fetchItem(getService(IRepositoryItemService.class), itemHandle, IRepositoryItemService.COMPLETE);
  }
  
  public IAuditableHandle initializeItem(IAuditableHandle itemHandle,Options options) throws TeamRepositoryException {
  	return initializeItem(itemHandle);
  }

  /**
   * Calculates the difference a \ b.
   * Returns array required to update B to be equal to A
   * @param a
   * @param b
   * @return
   */
  protected Object[] difference( List<?> a, List<?> b  ) {
  	List<Object> result = new ArrayList( a );
    for( Object o : b ) {
    	for( Object canidate : result ) {
    		
    		if( o instanceof IItemHandle ) {
    			if( canidate instanceof IItemHandle &&
    				((IItemHandle)canidate).getItemId().getUuidValue().equals(((IItemHandle)o).getItemId().getUuidValue()) ) {
    				result.remove(canidate);
    				break;
    			}
    		} else if( o instanceof IHelper ) {
    			if( canidate instanceof IHelper &&
        			((Helper)canidate).getInternalId().equals(((Helper)o).getInternalId()) ) {
        			result.remove(canidate);
        			break;
        		}
    		} else {
    			if( canidate.toString().equals(o.toString())) {
    				result.remove(canidate);
    				break;
    			}
    		}
    	}
    }
    return result.toArray( new Object[ result.size()]);
  }
 
  /**
   * Overridable method for application specific mapping
   * 
   * @return Messages class used for a specific application
   */
  public Class<?> getMessagesClass() {
	return Messages.class;
  }
  
  protected String getMessagesClassMethodName() {
	  return "getClientString";
  }
  
  protected String getValueDisplayName (String key, String value, IAuditable item) 
  {
	  return value;
  }
  
  protected String getDisplayName(EAttribute eAttribute) {
    return getClientString(eAttribute.getName());
  }
  
  protected String getDisplayName(EReference eReference) {
    return getClientString(eReference.getName());
  }
  
  protected String getDisplayName(IItemHandle itemHandle) {
    return itemHandle != null ?  getClientString(itemHandle.getItemType().getName()) : null;
  }
  
  protected String getDisplayName(IHelper helper) {
    return helper != null ?  getClientString(helper.getHelperType().getName()) : null;
  }
  
 /**
  * The key is "History_" plus the name, looked up first in the subclass's messages class and then
  * in this bundle. A result of null or one wrapped in "!" counts as missing. On a reflection
  * failure it logs and returns "!Error!".
  */
 protected String getClientString(String value) {
    try {
      Method mainMethod = getMessagesClass().getMethod(getMessagesClassMethodName(), String.class);
      String result = (String) mainMethod.invoke(null, "History_"+value);
      
      // No value found in the application specific messages,
      // fall back to this plug-in's Messages.getClientString() method
      if (isUndefined(result)) 
      {
    	  mainMethod = Messages.class.getMethod("getClientString", String.class);
    	  result = (String) mainMethod.invoke(null, "History_"+value);
      }
      
      return result;
    }
    catch (Exception e) {
    	log.error("", e);
    }
    return "!Error!";
  }


  private static boolean isUndefined(String value) 
  {
	  return value == null || (value.startsWith("!") && value.endsWith("!") );
  }

  /**
   * The input list is returned unchanged when it has no nulls; otherwise a new filtered copy is
   * returned.
   */
  protected static <T>List<T> removeNulls(List<T> toFilter) {
    boolean hasNulls = false;
    Iterator<T> iter = toFilter.iterator();
    while( iter.hasNext() && !hasNulls ) {
        Object next = iter.next();
        if( next == null ) {
          hasNulls = true;
        }
    }
    if( !hasNulls ) {
      return toFilter;
    }
    
    ArrayList<T> result = new ArrayList<T>();
    for( T next : toFilter ) {
      if( next != null ) {
    	  result.add( next );
      }
    }
    return result;
  }
  
  private static class CompareAuditables implements Comparator<IAuditableHandle> {
	  IRepositoryItemService rSvc;
	  
	  public CompareAuditables(IRepositoryItemService rSvc) {
		super();
		this.rSvc = rSvc;
	}


	/**
	 * Orders states oldest first by modified time; for equal times of the same item, the
	 * predecessor-state link decides the order. States of different items with equal times compare
	 * as equal, so order among them is left to the sort. A fetch failure returns 1, so such a
	 * comparison is not symmetric and sort results may then vary.
	 */
	@Override
	public int compare(IAuditableHandle oh1, IAuditableHandle oh2) {
		  try {
			  
			  IAuditable o1 = getState(oh1, rSvc);
			  IAuditable o2 = getState(oh2, rSvc);

			  // first base result on the date
			  int c = Dates.compareTo(o1.modified(), o2.modified());
			  if (c != 0)
			  {
				  return c;
			  }

			  UUID itemId2 = o2.getItemId();
			  if(itemId2 == null || !itemId2.equals(o1.getItemId())) {
				  // the rest of the logic assumes they are the same item
				  return 0;
			  }
			  
			  // A state with no predecessor is the first state, so with equal times the one
			  // lacking a predecessor is placed first.
			  IItemHandle o2p = o2.getPredecessorState();
				if (o2p == null) // o2 is the first state
					return 1;
				IItemHandle o1p = o1.getPredecessorState();
				if (o1p == null)
					return -1;
				
				// same timestamp: order by predecessor relation
				if (o1.getStateId().equals(o2p.getStateId()))
					return -1;
				// Neither state names the other as predecessor, so their order can't be decided; c
				// is 0 here, so they compare as equal.
				if (!o2.getStateId().equals(o1p.getStateId())) {
					System.out.println("Warning item has 2 states with same timestamp " + 
                            o1.getItemId().getUuidValue() + 
                            " states " + o1.getStateId().getUuidValue() + " and " + o2.getStateId().getUuidValue());
					return c;
				}
			  return 1;
		  } catch (TeamRepositoryException e) {
			  log.debug("Exception occurs while fetching state", e);
			  // The failure is only logged at debug level; the result of 1 places oh1 after oh2.
			  return 1;
		  }
	  }
  }

  /**
   * Special method that indicates this provider supports or does not support order
   * change events for the particular ereference.
   * The default is false.
   * 
   * @param reference
   * @return
   */
  protected boolean supportsOrderChanges(EReference reference) {
	  return false;
  }
  
  protected boolean supportsReferenceItemComparison(EReference reference) {
	  return false;
  }
  
  protected boolean supportsReferenceItemDetailedComparison() {
	  return false;
  }
  
  protected boolean isSameItemReference (Object oldRefItem, Object newRefItem) {
      if (newRefItem instanceof IItemHandle && oldRefItem instanceof IItemHandle ) {
		return ((IItemHandle)newRefItem).getItemId().equals(((IItemHandle)oldRefItem).getItemId());
	}
      return false;
  }

  /**
   * Specifies whether referenced item changes can be tracked in this item  
   * @return
   */
  protected boolean supportEventForReferencedItem (Object item) {
	  return false;
  }
  
  /**
   * @param rawString
   * @return unescaped string
   */
  protected static String unEscapeAll(String rawString) {
	if (rawString == null) {
		return rawString;
	}
	String newString = CommonUtils.unEscapeURL(rawString);
	newString = CommonUtils.unEscapeUnicode(newString);
	return newString;
  }
  
  public static class ResolvedReference {
	  
	  protected String name;
	  protected String value;
	  
	  public ResolvedReference( String name, String value ) {
		this.name = name;
		this.value = value;
	  }
	  
	  public String getName() {
		return name;
	  }
	  
	  public String getValue() {
		return value;
	  }
    
    public void enhanceWithRefOwnerInfo(IItem refOwner) {
    
    }
	} 

    protected abstract K createPredecessor(K item);

    protected IItem resolveFeatureToOwningItem( K item, EStructuralFeature feature ) throws TeamRepositoryException {
        return item;
    }

    /**
     * Overridable behavior, this result is displayed in our summary messages.
     *
     * @param itemHandle The item whose type name is returned
     * @return e.g. Project or Test Case or Data Set
     */
    public String getArtifactTypeName(IAuditableHandle itemHandle) {
        return getClientString( itemHandle.getItemType().getName() );
    }

    /**
     * Indicates whether history is supported for the given item. The default is true.
     * @param item
     * @return
     */
    public boolean isSupportedItem(IItemHandle item) {
    	return true;
    }
    
    protected void add( ChangeEntry entry, List<ChangeEntry> entries ) throws TeamRepositoryException {
        if( entry != null ) {
			entries.add( entry );
        }
    }

	public Options getOptions () {
		return _options.get();
	}
}
