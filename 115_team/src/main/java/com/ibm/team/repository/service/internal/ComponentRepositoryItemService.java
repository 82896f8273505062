/*
 * Wraps a repository item service for one component, checking writes and filtering reads before or
 * after handing each call to a delegate. Each write (save, delete, remove content,
 * common-configuration save) first runs checkComponentPermission, which rejects item types that
 * map to another component and caches that verdict per type. Reads are fetched from the delegate
 * first and then filtered. Each item is sorted into a permission category, decided quickly where
 * possible, then by one batched context-membership lookup, then by the owning component's
 * registered permission participant. Single fetches throw PermissionDeniedException, array fetches
 * null out denied entries, and permission-aware fetches move denied handles into the result's
 * denied list.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IComponentPermissionParticipant;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.permission.read.IInternalReadOnlyContextManagerService;
import com.ibm.team.repository.service.internal.permission.read.ReadPermissionHelpers;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ComponentPermissionParticipantRegistry;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EClass;

/**
 * Implements both the plain and the configuration-aware item service contracts, but each instance
 * holds only one delegate: plain methods use delegate and configuration methods use
 * configurationAwareDelegate, so which constructor was used decides which group of methods can
 * run.
 */
public class ComponentRepositoryItemService implements IRepositoryItemService, IConfigurationAwareRepositoryItemService {

	/**
	 * EMF classes used by the supertype walk: ITEM_HANDLE and ITEM tell handle classes apart, and
	 * UNMANAGED_ITEM is where the walk stops.
	 */
	private static final EClass ITEM_HANDLE = RepositoryPackage.eINSTANCE.getItemHandle();
	private static final EClass ITEM = RepositoryPackage.eINSTANCE.getItem();
	private static final EClass UNMANAGED_ITEM = RepositoryPackage.eINSTANCE.getUnmanagedItem();
	/**
	 * Read permission categories shared by the single-item and batch checks; APPLICATION_MANAGED
	 * means the owning component's participant must decide.
	 */
	private static final int READ_ALLOWED=0;
	private static final int READ_DENIED=1;
	private static final int APPLICATION_MANAGED=2;
	
	private final IRepositoryItemService delegate;
	private final IConfigurationAwareRepositoryItemService configurationAwareDelegate;
	private final String componentId;
	/**
	 * Caches the outcome of checkComponentPermission per item type: an empty string marks the type
	 * as writable, any other string is the error message thrown on every later write of that type.
	 */
	private final ConcurrentMap<IItemType, String> okToSave = new ConcurrentHashMap<IItemType, String>();  // empty string means OK
	private final IReadOnlyContextManagerService contextManager;
	private final IInternalReadOnlyContextManagerService internalContextManager;
	
	private static Log logger = LogFactory.getLog(ComponentRepositoryItemService.class);
	/**
	 * Separate named logger that receives trace messages for denied read attempts.
	 */
	private static Log securityLogger = LogFactory.getLog("readAccessPermissionsLogger");
	
	/**
	 * Property list that makes the delegate fetch only the context id when it re-reads an
	 * auditable item.
	 */
	private static final String[] CONTEXT_ID_PROPERTY={IItem.CONTEXT_ID_PROPERTY}; 
	
	private static final String NO_PERMISSION_PARTICIPANT_WARNING = "The component \"{0}\" contains an APPLICATION_MANAGED type without a registered IComponentPermissionParticipant.";
			
	/**
	 * Plain-service constructor; configurationAwareDelegate stays null, so the configuration-aware
	 * methods below need the other constructor.
	 */
	public ComponentRepositoryItemService(IRepositoryItemService delegate, IReadOnlyContextManagerService contextManager, IInternalReadOnlyContextManagerService internalContextManager, String componentId) {
		if (delegate == null)
			throw new IllegalArgumentException ("Failed to initialize repository item service - check server logs"); //$NON-NLS-1$
		if (contextManager == null)
			throw new IllegalArgumentException("Context manager must not be null");
		if (internalContextManager == null)
			throw new IllegalArgumentException("Internal context manager must not be null");
		if (componentId == null)
			throw new IllegalArgumentException("Component id must not be null");
		this.delegate = delegate;
		this.configurationAwareDelegate = null;
		this.componentId = componentId;
		this.contextManager = contextManager;
		this.internalContextManager = internalContextManager;
	}

	/**
	 * Configuration-aware constructor; delegate stays null here, so the configuration-aware
	 * service is kept only in configurationAwareDelegate.
	 */
	public ComponentRepositoryItemService(IConfigurationAwareRepositoryItemService delegate, IReadOnlyContextManagerService contextManager, IInternalReadOnlyContextManagerService internalContextManager, String componentId) {
		if (delegate == null)
			throw new IllegalArgumentException ("Failed to initialize repository item service - check server logs"); //$NON-NLS-1$
		if (contextManager == null)
			throw new IllegalArgumentException("Context manager must not be null");
		if (internalContextManager == null)
			throw new IllegalArgumentException("Internal context manager must not be null");
		if (componentId == null)
			throw new IllegalArgumentException("Component id must not be null");		
		this.delegate = null;
		this.configurationAwareDelegate = delegate;
		this.componentId = componentId;
		this.contextManager = contextManager;
		this.internalContextManager = internalContextManager;
	}
	
	/**
	 * Allows a write only when the item type belongs to this service's component. Example: with
	 * componentId "A" and a type registered to "B", the first call builds and caches the violation
	 * message, and every later call throws InternalRepositoryException without another registry
	 * lookup.
	 */
	private void checkComponentPermission(IItemType itemType) throws TeamRepositoryException {
		String msg = okToSave.get(itemType);
		if (msg == null) { // not cached yet
			String componentIdForType = getEffectiveComponentId(itemType);
			// A type with no registered component throws IllegalStateException and is not cached,
			// so the lookup repeats on the next call.
			if (componentIdForType == null) {
				StringBuffer buf = new StringBuffer("Unknown component id for the item type: ");
				buf.append(itemType.getNamespaceURI());
				buf.append('#');
				buf.append(itemType.getName());
				throw new IllegalStateException(buf.toString());
			} else if (! componentIdForType.equals(componentId)) {
				StringBuffer buf = new StringBuffer("Access violation in component item service.  Service component: ");
				buf.append(componentId);
				buf.append(", Model component: ");
				buf.append(componentIdForType);
				buf.append(", Item type: ");
				buf.append(itemType.getNamespaceURI());
				buf.append('#');
				buf.append(itemType.getName());
				msg = buf.toString();
			} else
				msg = ""; //$NON-NLS-1$
			// putIfAbsent keeps the first stored verdict when two threads race, and this thread
			// then uses that stored value so all callers agree.
			String msg2 = okToSave.putIfAbsent(itemType, msg);
			if (msg2 != null)
				msg = msg2;
		}
		if (msg.length() > 0)
			throw new InternalRepositoryException(msg);
	}

	/**
	 * Decides a single undecided item by asking whether the current user is in the item's context.
	 */
	private boolean allowedToRead(IItem item, boolean fetchingStates) throws TeamRepositoryException
	{
		// When states are fetched, an auditable item is fetched again with only the context id
		// property, so the decision uses the context id returned by that fetch rather than the one
		// on the fetched state.
		if (fetchingStates && item.isAuditable()) item = delegate.fetchItem(item, CONTEXT_ID_PROPERTY);
		UUID contextId = item.getContextId();
		return contextManager.isUserInContext(contextId);
	}

	/**
	 * Batch form: gathers each item's context id, asks the internal context manager once for the
	 * whole set of distinct contexts, then maps each answer back to its item. Example: 30 items
	 * spread over 3 contexts cost one lookup with 3 ids.
	 */
	private Map<IItem,Boolean> allowedToRead(Set<IItem> items, boolean fetchingStates) throws TeamRepositoryException {
		if (items == null) return null;
		if (items.size()==0) return Collections.emptyMap();
		
		// Capacities of size*4/3 let the maps hold every item under the default 0.75 load factor
		// without rehashing.
		Map<IItem,UUID> contextIdMap = new HashMap<IItem, UUID>(items.size()*4/3);
		Set<UUID> contextsToFetch = new HashSet<UUID>(items.size()*4/3);
		for (IItem item : items) {
			IItem contextIdSource = item;
			if (item.isAuditable() && fetchingStates) {
				contextIdSource =  delegate.fetchItem(item, CONTEXT_ID_PROPERTY);
			}
			UUID currentContextId = contextIdSource.getContextId();
			contextIdMap.put(item, currentContextId);
			contextsToFetch.add(currentContextId);
		}

		// The answer map is keyed by context id, and several items can share one id, so each item
		// reads its verdict through contextIdMap.
		Map<UUID,Boolean> inContexts = internalContextManager.isUserInContexts(contextsToFetch);
		Map<IItem,Boolean> results = new HashMap<IItem, Boolean>(items.size()*4/3);
		for (IItem item : items) {
			UUID contextId = contextIdMap.get(item);
			results.put(item, inContexts.get(contextId));			
		}
		
		return results;
	}
	
	/**
	 * JazzAdmins members skip context checks, and skip application-managed checks when the owning
	 * participant allows it.
	 */
	private boolean userHasJazzAdminsRole(){
		ITeamServiceContext context = TeamServiceContext.getCurrent();
		return context.isUserInRole("JazzAdmins");
	}
	
	/**
	 * Returns one category per list position, in list order, so callers can index it alongside the
	 * same list.
	 */
	private int[] checkReadPermissionCategories(List<IItem> items, boolean fetchingStates) throws InternalRepositoryException, TeamRepositoryException{
		if (items == null) return null;
		if (items.size()==0) return new int[0];

		/* Call {@link findEasyReadPermissionCategory} for every item and record the results,
		 * then call {@link allowedToRead} in one batch for the items it couldn't decide,
		 * and finally return the categories in the order of the given list.
		 */
		
		Map<IItem,Integer> results = new HashMap<IItem, Integer>(items.size()*4/3);
		// A set is walked, so duplicate list entries are decided once and share one category; the
		// easy path removes items it decides, leaving only context lookups for the batch call.
		Set<IItem> leftToLookup = new HashSet<IItem>(items);
		
		Iterator<IItem> iter = leftToLookup.iterator();
		while (iter.hasNext()) {
			IItem item = iter.next();
			Integer easyCategory = findEasyReadPermissionCategory(item, fetchingStates);
			if (easyCategory != null) {
				iter.remove();
				results.put(item, easyCategory);
				}
			}
		
		Map<IItem,Boolean> allowedToRead = allowedToRead(leftToLookup, fetchingStates);
		for (Map.Entry<IItem, Boolean> entry : allowedToRead.entrySet()) {
			IItem item = entry.getKey();
			Boolean value = entry.getValue();
			// Anything other than a TRUE answer, including a missing one, counts as READ_DENIED.
			results.put(item, (value == Boolean.TRUE) ? READ_ALLOWED : READ_DENIED);
		}
		
		int[] returnArray = new int[items.size()];
		for (int i = 0; i < items.size(); i++){
			// Unboxes each stored category; every item in the list got an entry in one of the two
			// passes above.
			returnArray[i] = results.get(items.get(i));
		}
		return returnArray;
	} 
	
	/**
	 * Single-item form of the same two-stage decision: easy category first, then the context
	 * check.
	 */
	private int checkReadPermissionCategory(IItem item, boolean fetchingStates) throws TeamRepositoryException{
		Integer easyCategory = findEasyReadPermissionCategory(item, fetchingStates);
		if (easyCategory != null) return easyCategory;
		return allowedToRead(item, fetchingStates) ? READ_ALLOWED : READ_DENIED;
	} 
	
	/**
	 * Returns a category when it can be decided without a context lookup, or null when the context
	 * must decide. A null item is READ_ALLOWED, which also lets batch callers pass sparse lists.
	 */
	private Integer findEasyReadPermissionCategory(IItem item, boolean fetchingStates) throws InternalRepositoryException, TeamRepositoryException{
		if (item==null) return READ_ALLOWED;
		IItemType itemType = item.getItemType();
		// Application-managed types are decided here and never reach the context check.
		if (ReadPermissionHelpers.treatAsApplicationManaged(contextManager, itemType)) {
			String componentIdForType = getEffectiveComponentId(item.getItemType());
			
			// Admins get READ_ALLOWED only if the owning component has no participant or its
			// participant allows admin fetches; otherwise they fall through like other users.
			if (userHasJazzAdminsRole()){
				boolean allowAdminsToReadItems = shouldAllowAdminsToReadAppManagedItems(componentIdForType);
					if (allowAdminsToReadItems){
					return READ_ALLOWED;
				}
			}

			// Types of the core repository component always go to a participant, even when this
			// service is that component; other types are readable only by the service of their own
			// component.
			if (componentIdForType.equals("com.ibm.team.repository")) {
				return APPLICATION_MANAGED;
			} else if (componentId.equals(componentIdForType)) {
				return READ_ALLOWED;  // component represents us 
			} else {
				return APPLICATION_MANAGED;
			}
		}
		// With read permissions switched off, every non-application-managed item is readable.
		if (! contextManager.isReadPermissionEnabled()){
			return READ_ALLOWED;
		}
		if (userHasJazzAdminsRole()){
			return READ_ALLOWED;
				}
		// Null tells the caller to decide by context membership.
		return null;
	}

    /**
     * No registered participant means admins are allowed.
     */
    private boolean shouldAllowAdminsToReadAppManagedItems(String componentIdForType) {
		IComponentPermissionParticipant permissionParticipant =	getPermissionParticipant(componentIdForType);
		if (permissionParticipant == null)
			return true;
		return permissionParticipant.allowAdminsToFetchItems();
	}

	/**
	 * Maps the category to a yes or no for one item; application-managed items ask the owning
	 * component's participant with a one-element array.
	 */
	private boolean checkReadPermission(IManagedItem item, boolean fetchingStates) throws TeamRepositoryException {
		int permissionCategory = checkReadPermissionCategory(item, fetchingStates);
		if (permissionCategory == READ_ALLOWED){
			return true;
		}
		if (permissionCategory == READ_DENIED)
			return false;
		
		// Must be APPLICATION_MANAGED to get here
		String componentIdForType = getEffectiveComponentId(item.getItemType());
		IComponentPermissionParticipant permissionParticipant =
				getPermissionParticipant(componentIdForType);
		// A missing participant denies the read and logs a warning naming the component.
		if (permissionParticipant == null) {
			logger.warn(NLS.bind(NO_PERMISSION_PARTICIPANT_WARNING, componentIdForType));
			return false;
		}
		
		boolean[] perm = permissionParticipant.isAuthorizedItems(new IManagedItem[]{item});
		return perm[0];  // only one item was checked
	}

	/**
	 * Filters a fetched array in place: denied entries become null so the remaining entries keep
	 * their positions against the requested handles, and the same array is returned.
	 */
	private IItem[] checkReadPermissions(IItem[] items, boolean fetchingStates) throws TeamRepositoryException {
		List<IItem> denied = findPermissionDeniedItems(Arrays.asList(items), fetchingStates);
		
		// No need to build result if nothing got filtered out
		if (! denied.isEmpty()) {
			for (int i=0; i<items.length; i++)
				if (denied.contains(items[i]))
					items[i] = null;
			// Logs the distinct type names of the denied items once for the whole batch.
			securityLogger.trace(buildMultiPermissionDeniedServerMessage(denied));
			return items;
		}
		return items;
	}
	
	/**
	 * Collects denied items for the whole list: READ_DENIED items directly, application-managed
	 * items through their component participant, with null entries skipped.
	 */
	private List<IItem> findPermissionDeniedItems(List<IItem> items, boolean fetchingStates) throws TeamRepositoryException {
		// Groups positions of application-managed items per participant so each participant is
		// asked once for all of its items.
		Map<IComponentPermissionParticipant, List<Integer>> byComponent = new HashMap<IComponentPermissionParticipant, List<Integer>>();
		
		int[] permissionCategories = checkReadPermissionCategories(items, fetchingStates);
		List<IItem> denied = new ArrayList<IItem>();
		for (int i=0; i<items.size(); i++) {
			IItem item = items.get(i);
			if (item == null)
				continue;
			
			int permissionCategory = permissionCategories[i];
			if (permissionCategory == READ_DENIED) {
				denied.add(item);
			} else if (permissionCategory == APPLICATION_MANAGED) {
			
				String componentIdForType = getEffectiveComponentId(item.getItemType());
				IComponentPermissionParticipant participant = getPermissionParticipant(componentIdForType);
				// Items whose component has no participant are denied at once and left out of the
				// grouping.
				if (participant == null) {
					logger.warn(NLS.bind(NO_PERMISSION_PARTICIPANT_WARNING, componentIdForType));
					denied.add(item);
					continue;
				}
				
				if (! byComponent.containsKey(participant))
					byComponent.put(participant, new ArrayList<Integer>());
				byComponent.get(participant).add(i);
				
			}
		}
		
		// The participant's answer array lines up with the checked array, so index i in perms
		// refers to checked[i].
		Iterator<Map.Entry<IComponentPermissionParticipant, List<Integer>>> iter = byComponent.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<IComponentPermissionParticipant, List<Integer>> entry = iter.next();
			List<Integer> indices = entry.getValue();
			IManagedItem[] checked = new IManagedItem[indices.size()];
			for (int i=0; i<checked.length; i++)
				checked[i] = (IManagedItem)items.get(indices.get(i));
			
			// The cast in the loop above relies on application-managed items being managed items.
			boolean[] perms = entry.getKey().isAuthorizedItems(checked);
			for (int i=0; i<perms.length; i++) {
				if (! perms[i]) {
					// cause the item to get filtered out
					denied.add(checked[i]);
				}
			}
		}
		return denied;
	}
	
	/**
	 * Permission-aware form: removes denied items from the retrieved list and records the
	 * requested handle each came from in the result's permission-denied list.
	 */
	private IFetchResult checkReadPermissions(IItemHandle[] origHandles, IFetchResult result, boolean fetchingStates) throws TeamRepositoryException {
		List<IItem> denied = findPermissionDeniedItems(result.getRetrievedItems(), fetchingStates);
		Iterator it = result.getRetrievedItems().iterator();
		while (it.hasNext()) {
			IItem item = (IItem) it.next();
			if (denied.contains(item)) {
				for (int i=0; i<origHandles.length; i++) {
					boolean sameItem;
					// State fetches match handles by state id and item fetches by item id; the
					// first matching handle is recorded and the search stops.
					if (fetchingStates) {
						sameItem = origHandles[i].sameStateId(item);
					} else {
						sameItem = origHandles[i].sameItemId(item);
					}
					if (sameItem) {
						result.getPermissionDeniedItems().add(origHandles[i]);
						break;
					}
				}
				// Removal goes through the iterator so the live retrieved list can be changed
				// while it is walked.
				it.remove();
			}
		}
		return result;
	}
	
	/**
	 * Looks up the participant registered for a component id; a null return is handled by each
	 * caller.
	 */
	private IComponentPermissionParticipant getPermissionParticipant(String componentIdForType) {
		return ComponentPermissionParticipantRegistry.INSTANCE.getPermissionParticipantByComponent(componentIdForType);
	}
	
	/**
	 * Unmanaged types are looked up in the component registry under the type just below
	 * UnmanagedItem in their hierarchy, rather than under their own type.
	 */
	private static String getEffectiveComponentId(IItemType itemType) throws InternalRepositoryException{
		if (itemType.isUnmanaged()) {
			IItemType effectiveItemType = getFirstSubTypeOfUnmanagedItem(itemType);
			return ComponentRegistry.INSTANCE.getComponentId(effectiveItemType);
		} else {
			return ComponentRegistry.INSTANCE.getComponentId(itemType);
		}
	}

	
    /**
     * Walks up logical supertypes until UnmanagedItem and returns the class one step below it.
     * Example: for C extending B extending UnmanagedItem, the walk passes C then B and returns the
     * item type for B.
     */
    private static IItemType getFirstSubTypeOfUnmanagedItem(IItemType itemType) throws InternalRepositoryException {
    	EClass eClass = (EClass) itemType.getAdapter(EClass.class);
    	EClass ePrevClass = null;
    	
    	while (eClass != null && eClass != UNMANAGED_ITEM) {
            ePrevClass = eClass;
            eClass = getLogicalSupertype(eClass);
        }
        // Reaching the top of the hierarchy without meeting UnmanagedItem is a mapping error.
        if (eClass == null)
            throw new MappingException(NLS.bind("Unable to find UnmanagedItem in the superclasses of {0}", itemType.getName()));

        IItemType type = ItemUtil.itemTypeFor(ePrevClass);
        if (type == null)
            throw new InternalRepositoryException(NLS.bind("Unable to find the IItemType for {0}", ePrevClass.getName()));
        return type;
    }

    
    /**
     * Picks the single supertype that is neither a handle class nor an interface; a second such
     * supertype throws MappingException, and none returns null, which ends the caller's walk.
     */
    private static EClass getLogicalSupertype(EClass eClass) throws MappingException {
        List<EClass> supertypes = eClass.getESuperTypes();
        EClass supertype = null;
        for (int i = 0; i < supertypes.size(); i++) {
            EClass possibleSupertype = supertypes.get(i);
            if (!isHandle(possibleSupertype) && !possibleSupertype.isInterface()) {
                if (supertype != null)
                    throw new MappingException(NLS.bind("The class ''{0}'' has more than one supertype: ({1}) and ({2})", eClass.getName(),
                                    new Object[] {supertype.getName(), possibleSupertype.getName()}));
                supertype = possibleSupertype;
            }
        }
        return supertype;
    }

    /**
     * A handle class is a subtype of ItemHandle that is not also a subtype of Item.
     */
    private static boolean isHandle(EClass eClass) {
        if (ITEM_HANDLE.isSuperTypeOf(eClass) && !ITEM.isSuperTypeOf(eClass))
            return true;
        return false;
    }
    
	/**
	 * Server text goes to the security trace log and client text goes into the thrown exception;
	 * both share one message key and are filled with the user id and type name.
	 */
	private String buildPermissionDeniedServerMessage(IItemHandle handle){
		String pattern = com.ibm.team.repository.service.internal.nls.Messages.getServerString("ComponentRepositoryItemService.IllegalReadAccessAttempted");
		return buildPermissionDeniedMessage(pattern, handle);
	}
	
	private String buildPermissionDeniedClientMessage(IItemHandle handle){
		String pattern = com.ibm.team.repository.service.internal.nls.Messages.getClientString("ComponentRepositoryItemService.IllegalReadAccessAttempted");
		return buildPermissionDeniedMessage(pattern, handle);
	}

	private String buildPermissionDeniedMessage(String pattern, IItemHandle handle) {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		String userid = context.getUserid();
		return NLS.bind(pattern, userid, handle.getItemType().getName());
	}
	
	/* Creates a message to be logged in the trace log when dealing with permission denied of multiple items, message combines no more than one occurrence of each item type
	*/
	private String buildMultiPermissionDeniedServerMessage(List<IItem> handles){
		TeamServiceContext context = TeamServiceContext.getCurrent();
		String userid = context.getUserid();
		Set<String> names = new HashSet<String>();
		for (IItem handle : handles) {
			names.add(handle.getItemType().getName());
		}

		// Join the type names
		StringBuilder b = new StringBuilder();
		for (String name : names) {
			b.append(name);
			b.append(", ");
		}
		// Removes the last comma of the joined names; a non-empty list is assumed, which holds
		// because the only caller passes a non-empty denied list.
		b.delete(b.length()-2, b.length()-1);
		String joined = b.toString();
		
		String pattern = com.ibm.team.repository.service.internal.nls.Messages.getServerString("ComponentRepositoryItemService.IllegalReadAccessAttempted");
		return NLS.bind(pattern, userid, joined);
	}
	
	/**
	 * Calls with no component check or read filter simply forward to the delegate, as several
	 * methods below do.
	 */
	@Override
	public IRepositoryRoot getRepositoryRoot() throws TeamRepositoryException {
		return delegate.getRepositoryRoot();
	}

	@Override
	public void deleteItem(IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null)
			throw new IllegalArgumentException("Item handle must not be null");
		checkComponentPermission(itemHandle.getItemType());
		delegate.deleteItem(itemHandle);
	}

	@Override
	public IAuditable deleteHistory(IAuditableHandle auditableHandle) throws TeamRepositoryException {
		if (auditableHandle == null)
			throw new IllegalArgumentException("Auditable handle must not be null");
		checkComponentPermission(auditableHandle.getItemType());
		return delegate.deleteHistory(auditableHandle);
	}

	@Override
	public IAuditableHandle[] fetchAllStates(IAuditableHandle itemHandle) throws TeamRepositoryException {
		return delegate.fetchAllStates(itemHandle);
	}

	@Override
	public IItem fetchItem(IItemHandle itemHandle, String[] properties) throws TeamRepositoryException {
		IItem result = delegate.fetchItem(itemHandle, properties);
		if (! checkReadPermission((IManagedItem) result, false)) {
			String serverMessage = buildPermissionDeniedServerMessage(itemHandle);
			securityLogger.trace(serverMessage);
			
			String clientMessage = buildPermissionDeniedClientMessage(itemHandle);
			throw new PermissionDeniedException(clientMessage);
		}
		return result;
	}

	@Override
	public IItem[] fetchItems(IItemHandle[] itemHandles, String[] properties) throws TeamRepositoryException {
		IItem[] result = delegate.fetchItems(itemHandles, properties);
		return checkReadPermissions(result, false);
	}

	@Override
	public IFetchResult fetchItemsPermissionAware(IItemHandle[] itemHandles, String[] properties) throws TeamRepositoryException {
		IFetchResult result = delegate.fetchItemsPermissionAware(itemHandles, properties);
		return checkReadPermissions(itemHandles, result, false);
	}
	
	@Override
	public IAuditable fetchState(IAuditableHandle itemStateHandle, String[] properties) throws TeamRepositoryException {
		IAuditable result = delegate.fetchState(itemStateHandle, properties);
		if (! checkReadPermission((IManagedItem) result, true)) {
			String serverMessage = buildPermissionDeniedServerMessage(itemStateHandle);
			securityLogger.trace(serverMessage);
			
			String clientMessage = buildPermissionDeniedClientMessage(itemStateHandle);
			throw new PermissionDeniedException(clientMessage);			
		}
		
		return result;
	}

	@Override
	public IAuditable[] fetchStates(IAuditableHandle[] itemStateHandles, String[] properties) throws TeamRepositoryException {
		IAuditable[] result = delegate.fetchStates(itemStateHandles, properties);
		// The cast holds because checkReadPermissions returns the same array the delegate
		// produced.
		return (IAuditable[])checkReadPermissions(result, true);
	}

	@Deprecated
	@Override
	public IItem[] fetchStates2(IItemHandle[] itemStateHandles, String[] properties) throws TeamRepositoryException {
		IItem[] result = delegate.fetchStates2(itemStateHandles, properties);
		return checkReadPermissions(result, true);

	}
	
	@Override
	public IFetchResult fetchStatesPermissionAware(IAuditableHandle[] itemStateHandles, String[] properties) throws TeamRepositoryException {
		IFetchResult result = delegate.fetchStatesPermissionAware(itemStateHandles, properties);
		return checkReadPermissions(itemStateHandles, result, true);
	}
	
	@Override
	public boolean itemExists(IItemHandle itemHandle) throws TeamRepositoryException {
		return delegate.itemExists(itemHandle);
	}

	@Override
	public IManagedItem saveItem(IManagedItem itemWorkingCopy) throws TeamRepositoryException {
		if (itemWorkingCopy == null)
			throw new IllegalArgumentException("Working copy must not be null");
		checkComponentPermission(itemWorkingCopy.getItemType());
		return delegate.saveItem(itemWorkingCopy);
	}

	@Override
	public IItemHandle saveItemInTxn(IItem workingCopy) throws TeamRepositoryException {
		if (workingCopy == null)
			throw new IllegalArgumentException("Working copy must not be null");
		checkComponentPermission(workingCopy.getItemType());
		return delegate.saveItemInTxn(workingCopy);
	}

	@Override
	public void deleteItemInTxn(IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null)
			throw new IllegalArgumentException("Item handle must not be null");
		checkComponentPermission(itemHandle.getItemType());
		delegate.deleteItemInTxn(itemHandle);
	}

	@Override
	public void abortTxnIfModified(IManagedItemHandle requiredItemState) throws TeamRepositoryException {
		delegate.abortTxnIfModified(requiredItemState);
	}

	@Override
	public void itemsModifiedInTxn(Object filter, List<IItemHandle> itemsSaved, List<IItemHandle> itemsDeleted) throws TeamRepositoryException {
		delegate.itemsModifiedInTxn(filter, itemsSaved, itemsDeleted);
	}

	@Override
	public List<IItemHandle> statesSavedInTxn() throws TeamRepositoryException {
		return delegate.statesSavedInTxn();
	}

	@Override
	public IManagedItem removeContentFromItem(IManagedItem itemWorkingCopy, IContent content) throws TeamRepositoryException {
		if (itemWorkingCopy == null)
			throw new IllegalArgumentException("itemWorkingCopy must not be null");
		checkComponentPermission(itemWorkingCopy.getItemType());
		return delegate.removeContentFromItem(itemWorkingCopy, content);
	}

	@Override
	public IItemQueryResult fetchDeletedItems(IItemType itemType, Timestamp deletedAfter, Timestamp deletedBefore) throws TeamRepositoryException {
		return delegate.fetchDeletedItems(itemType, deletedAfter, deletedBefore);
	}

	@Override
	public void deleteAllStates(IConfigurationAwareItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null)
			throw new IllegalArgumentException("Item handle must not be null");
		checkComponentPermission(itemHandle.getItemType());
		configurationAwareDelegate.deleteAllStates(itemHandle);
	}

	@Override
	public List<ConfigurationAndTimestamp> getPredecessorConfigurations(IConfigurationAwareItemHandle stateHandle, IConfiguration configuration)
			throws TeamRepositoryException {
		return configurationAwareDelegate.getPredecessorConfigurations(stateHandle, configuration);
	}

	@Override
	public void setPredecessorConfiguration(IConfigurationAwareItemHandle itemHandle, IConfigurationHandle predecessorConfiguration) throws TeamRepositoryException {
		configurationAwareDelegate.setPredecessorConfiguration(itemHandle, predecessorConfiguration);
	}

	@Override
	public IConfigurationHandle getOriginalStreamForState(IConfigurationAwareItemHandle stateHandle) throws TeamRepositoryException {
		return configurationAwareDelegate.getOriginalStreamForState(stateHandle);
	}

	@Override
	public List<IConfigurationHandle> getConfigurationsContainingItem(IConfigurationAwareItemHandle itemHandle, boolean includeBaselines) throws TeamRepositoryException {
		return configurationAwareDelegate.getConfigurationsContainingItem(itemHandle, includeBaselines);
	}

	@Override
	public List<IConfigurationHandle> getConfigurationsContainingState(IConfigurationAwareItemHandle stateHandle, boolean includeBaselines) throws TeamRepositoryException {
		return configurationAwareDelegate.getConfigurationsContainingState(stateHandle, includeBaselines);
	}

	@Override
	public List<IConfigurationHandle> getConfigurationsForConfigurationTypesContainingState(IConfigurationAwareItemHandle stateHandle,
			java.util.Set<com.ibm.team.repository.service.ConfigurationQueryType> configurationTypes) throws TeamRepositoryException {
		return configurationAwareDelegate.getConfigurationsForConfigurationTypesContainingState(stateHandle, configurationTypes);
	}

	@Override
	public IConfigurationAwareItemHandle[] fetchStateHandlesInChangeSet(com.ibm.team.repository.service.vvc.model.IChangeSet changeSet) throws TeamRepositoryException {
		return configurationAwareDelegate.fetchStateHandlesInChangeSet(changeSet);
	}

	@Override
	public <T extends IConfigurationAwareItem> T saveItemInCommonConfiguration(T itemWorkingCopy) throws TeamRepositoryException {
		if (itemWorkingCopy == null)
			throw new IllegalArgumentException("Working copy must not be null");
		checkComponentPermission(itemWorkingCopy.getItemType());
		return configurationAwareDelegate.saveItemInCommonConfiguration(itemWorkingCopy);
	}

	@Override
	public IConfigurationAwareItemHandle saveItemInCommonConfigurationInTxn(IConfigurationAwareItem workingCopy) throws TeamRepositoryException {
		if (workingCopy == null)
			throw new IllegalArgumentException("Working copy must not be null");
		checkComponentPermission(workingCopy.getItemType());
		return configurationAwareDelegate.saveItemInCommonConfigurationInTxn(workingCopy);
	}

	@Override
	public boolean isStateInConfiguration(IConfigurationAwareItemHandle stateHandle, IConfiguration configuration) throws TeamRepositoryException {
		return configurationAwareDelegate.isStateInConfiguration(stateHandle, configuration);
	}
}
