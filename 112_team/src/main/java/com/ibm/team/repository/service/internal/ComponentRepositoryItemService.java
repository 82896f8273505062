/*
 * Wraps another item service so that saves and deletes go through only for item types that the
 * component registry maps to this service's component, and so that fetched items are screened for
 * read access before they reach the caller. Write paths run checkComponentPermission, which caches
 * per item type either an empty string (allowed) or an error text, and then forward to the
 * delegate. Read paths fetch through the delegate first and then sort each item into readable,
 * denied or application managed. Application-managed items are grouped by their component's
 * permission participant, so each participant is asked once per batch. A single fetch throws
 * PermissionDeniedException on denial, array fetches set denied slots to null, and
 * permission-aware fetches move denied handles into the result's denied list.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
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
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.permission.read.ReadPermissionHelpers;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.ComponentPermissionParticipantRegistry;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import java.util.ArrayList;
import java.util.Arrays;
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
 * An {@link IRepositoryItemService} implementation that ensures that any {@link IItemType}
 * it saves are registered in {@link ComponentRegistry}
 * for the current component.
 * 
 */
public class ComponentRepositoryItemService implements IRepositoryItemService {
	
	/**
	 * Model classes used by isHandle and getFirstSubTypeOfUnmanagedItem to tell handle classes
	 * from item classes and to find where the walk up the supertype chain stops.
	 */
	private static final EClass ITEM_HANDLE = RepositoryPackage.eINSTANCE.getItemHandle();
	
	private static final EClass ITEM = RepositoryPackage.eINSTANCE.getItem();
	
	private static final EClass UNMANAGED_ITEM = RepositoryPackage.eINSTANCE.getUnmanagedItem();

	/**
	 * Categories returned by checkReadPermissionCategory; APPLICATION_MANAGED means the decision
	 * is left to the owning component's permission participant.
	 */
	private static final int READ_ALLOWED = 0;

	private static final int READ_DENIED = 1;

	private static final int APPLICATION_MANAGED = 2;

	/**
	 * Does all the actual storage work; every public method forwards to it, with checks before a
	 * write or after a fetch.
	 */
	private final IRepositoryItemService delegate;
	
	/**
	 * Compared with the registry's component for each item type on writes, and for
	 * application-managed types on reads.
	 */
	private final String componentId;
	
	/**
	 * Caches the outcome of checkComponentPermission per item type: an empty string means the type
	 * belongs to this component, and any other text is the exception message. Entries are only
	 * added, never removed, so a later registry change is not picked up for a type already
	 * checked.
	 */
	private final ConcurrentMap<IItemType, String> okToSave = new ConcurrentHashMap<IItemType, String>();

    /**
     * Decides whether read permission enforcement is on, whether the user belongs to an item's
     * context, and whether a type is treated as application managed.
     */
    private final IReadOnlyContextManagerService contextManager;
	
	private static Log logger = LogFactory.getLog(ComponentRepositoryItemService.class);

	/**
	 * Denied reads are written at trace level to this named logger, apart from the class logger
	 * that is used for configuration warnings.
	 */
	private static Log securityLogger = LogFactory.getLog("readAccessPermissionsLogger");

		
	/**
	 * Creates an {@link IRepositoryItemService} instance.
	 * @param delegate   The {@link IRepositoryItemService} being replaced.
	 * @param contextManager  An IReadOnlyContextManagerService instance to use to determine whether a 
	 * 				given user can access a given context
	 * @param componentId  The id of the component registering this service.
	 * @see ComponentRegistry
	 */
	public ComponentRepositoryItemService(IRepositoryItemService delegate, IReadOnlyContextManagerService contextManager, String componentId) {
		// All three arguments are required, so a missing one fails here rather than on the first
		// delegated call.
		if (delegate == null) {
			throw new IllegalArgumentException("Failed to initialize repository item service - check server logs");
		}
		if (contextManager == null) {
			throw new IllegalArgumentException("Context manager must not be null");
		}
		if (componentId == null) {
			throw new IllegalArgumentException("Component id must not be null");
		}
		this.delegate = delegate;
		this.componentId = componentId;
		this.contextManager = contextManager;
	}
	
	
	/**
	 * Throws InternalRepositoryException when the type belongs to another component, and
	 * IllegalStateException when the registry knows no component for it. Only matches and
	 * mismatches are cached; an unknown type throws before putIfAbsent, so it is resolved again on
	 * every call.
	 */
	private void checkComponentPermission(IItemType itemType) throws TeamRepositoryException {
		String msg = okToSave.get(itemType);
		if (msg == null) {
			String componentIdForType = getEffectiveComponentId(itemType);
			if (componentIdForType == null) {
				StringBuffer buf = new StringBuffer("Unknown component id for the item type: ");
				buf.append(itemType.getNamespaceURI());
				buf.append('#');
				buf.append(itemType.getName());
				throw new IllegalStateException(buf.toString());
			}
			if (!componentIdForType.equals(componentId)) {
				StringBuffer buf = new StringBuffer("Access violation in component item service.  Service component: ");
				buf.append(componentId);
				buf.append(", Model component: ");
				buf.append(componentIdForType);
				buf.append(", Item type: ");
				// With a null type name the message ends with the namespace and a bare '#'.
				buf.append(itemType.getName() == null ? itemType.getNamespaceURI() + '#' : itemType.getNamespaceURI() + '#' + itemType.getName());
				msg = buf.toString();
			}
			else {
				msg = "";
			}
			// putIfAbsent keeps whichever answer was stored first when threads race, so all later
			// callers see one cached value.
			String msg2 = okToSave.putIfAbsent(itemType, msg);
			if (msg2 != null) {// a concurrent caller stored a value first
				msg = msg2;
			}
		}
		// An empty string is the cached marker for an allowed type.
		if (msg.length() > 0) {
			throw new InternalRepositoryException(msg);
		}
		
	}

    /**
     * For state fetches of auditable items, the item is fetched again from the delegate with just
     * the context id property before that id is read. The user may read the item only if the
     * context manager puts them in that context.
     */
    private boolean allowedToRead(IItem item, boolean fetchingStates) throws TeamRepositoryException {
    	if (fetchingStates && item.isAuditable())
    		item = delegate.fetchItem(item, CONTEXT_ID_PROPERTY);
		UUID contextId = item.getContextId();
		return contextManager.isUserInContext(contextId);
	}

	/**
	 * Checks whether the authenticated user in this context is a member of
	 * the Jazz Administrators role
	 * @return          <code>true</code> if the authenticated user is a member of this role, <code>false</code> otherwise
	 */
	private boolean userHasJazzAdminsRole(){
		ITeamServiceContext context = TeamServiceContext.getCurrent();
		return context.isUserInRole("JazzAdmins");
	}

	/**
	 * The order of checks matters: application-managed types are decided first, even when read
	 * permission enforcement is off. Only other types consult isReadPermissionEnabled and then
	 * context membership.
	 */
	private int checkReadPermissionCategory(IItem item, boolean fetchingStates) throws TeamRepositoryException{
		final IItemType itemType= item.getItemType();

		if (ReadPermissionHelpers.treatAsApplicationManaged(contextManager, itemType)) {
			String componentIdForType = getEffectiveComponentId(item.getItemType());
			// check if the user has the JazzAdmins role and item type allows admin access
			if (userHasJazzAdminsRole()) {
				boolean allowAdminsToReadItems = shouldAllowAdminsToReadAppManagedItems(componentIdForType);
				if (allowAdminsToReadItems){
					return READ_ALLOWED;
				}
			}
			// Types of this hard-coded component id are always left to the participant, even when
			// this service belongs to that same component, because this test comes before the
			// own-component test.
			if (componentIdForType.equals("com.ibm.team.repository")) {
				return APPLICATION_MANAGED;
			}
			// A service reading types of its own component is allowed without asking the
			// participant.
			if (componentId.equals(componentIdForType)) {
				return READ_ALLOWED;
			}

			return APPLICATION_MANAGED;

		} else if (!contextManager.isReadPermissionEnabled()) {
			return READ_ALLOWED;
		}
		return allowedToRead(item, fetchingStates) ? READ_ALLOWED : READ_DENIED; 
	}

	private boolean shouldAllowAdminsToReadAppManagedItems(String componentIdForType) {
		IComponentPermissionParticipant permissionParticipant = getPermissionParticipant(componentIdForType);
		if (permissionParticipant == null) {
			return true; // admins may read when no participant is registered
		}
		return permissionParticipant.allowAdminsToFetchItems();
	}
		
	/**
	 * Single-item form of the check. APPLICATION_MANAGED is settled by passing a one-element array
	 * to the participant; when no participant is registered, it logs a warning and denies.
	 */
	private boolean checkReadPermission(IManagedItem item, boolean fetchingStates) throws TeamRepositoryException {
		int permissionCategory = checkReadPermissionCategory(item, fetchingStates);
		if (permissionCategory == READ_ALLOWED) {
			return true;
		}
		if (permissionCategory == READ_DENIED) {
			return false;
		}
		// APPLICATION_MANAGED
		String componentIdForType = getEffectiveComponentId(item.getItemType());
		IComponentPermissionParticipant permissionParticipant = getPermissionParticipant(componentIdForType);
		if (permissionParticipant == null) {
			logger.warn(NLS.bind(NO_PERMISSION_PARTICIPANT_WARNING, componentIdForType));
			return false;
		}
		
		boolean[] perm = permissionParticipant.isAuthorizedItems(new IManagedItem[] { item } );
		return perm[0];
	}

	/**
	 * Changes the array passed in: each element that equals a denied item is set to null, so
	 * positions still line up with the requested handles. The same array object is returned, which
	 * lets fetchStates cast it back to IAuditable[]. Logging happens only when something was
	 * denied.
	 */
	private IItem[] checkReadPermissions(IItem[] items, boolean fetchingStates) throws TeamRepositoryException {
		List<IItem> denied = findPermissionDeniedItems(Arrays.asList(items), fetchingStates);
		if (!denied.isEmpty()) {
			for (int i = 0; i < items.length; i++) {
				if (denied.contains(items[i])) {
					items[i] = null;
				}
			}
			securityLogger.trace(buildMultiPermissionDeniedServerMessage(denied));
			return items;
		}
		return items;
	}

	/**
	 * Null entries are skipped. Example: items [A readable, B denied, C and D of one participant's
	 * type]. B is added during the loop; then the participant gets {C, D} in one call and returns
	 * [true, false], so D is added and the result is [B, D]. The participant's answers are read by
	 * position, so they must follow the input order.
	 */
	private List<IItem> findPermissionDeniedItems(List<IItem> items, boolean fetchingStates) throws TeamRepositoryException {
		// Keep the instances of application managed types in a map, the keys are the participants and the values are lists of indexes into the items list
		Map<IComponentPermissionParticipant, List<Integer>> byComponent = new HashMap<IComponentPermissionParticipant, List<Integer>>();
		List<IItem> denied = new ArrayList<IItem>();
		for (int i = 0; i < items.size(); i++) {
			IItem item = items.get(i);
			if (item != null) {
				int permissionCategory = checkReadPermissionCategory(item, fetchingStates);
				if (permissionCategory == READ_DENIED) {
					denied.add(item);
				} else if (permissionCategory == APPLICATION_MANAGED) {
					String componentIdForType = getEffectiveComponentId(item.getItemType());
					IComponentPermissionParticipant participant = getPermissionParticipant(componentIdForType);
					if (participant == null) {
						logger.warn(NLS.bind(NO_PERMISSION_PARTICIPANT_WARNING, componentIdForType));
						denied.add(item);
					}
					else {
						// Grouping is keyed by participant instance, so types of different
						// components that share a participant go into one call.
						if (!byComponent.containsKey(participant)) {
							byComponent.put(participant, new ArrayList<Integer>());
						}
						byComponent.get(participant).add(i);
					}
				}
			}
		}
		// Now do the queries
		Iterator<Map.Entry<IComponentPermissionParticipant, List<Integer>>> iter = byComponent.entrySet().iterator(); 
		while (iter.hasNext()) {
			Map.Entry<IComponentPermissionParticipant, List<Integer>> entry = iter.next();
			List<Integer> indices = entry.getValue();
			IManagedItem[] checked = new IManagedItem[indices.size()];
			for (int i = 0; i < checked.length; i++) {
				// The stored index points back into the original list, so each participant sees
				// exactly the items that were routed to it.
				checked[i] = (IManagedItem) items.get(indices.get(i));
			}
			boolean[] perms = entry.getKey().isAuthorizedItems(checked);
			for (int i = 0; i < perms.length; i++) {
				if (!perms[i]) {
					denied.add(checked[i]);
				}
			}
		}
		return denied;
	}

	/**
	 * Removes denied items from the result's retrieved list through the iterator. For each one it
	 * adds the first requested handle that matches it, by state id for state fetches and by item
	 * id otherwise, to the result's permission-denied list. A denied item that matches no handle
	 * is still removed but is not reported.
	 */
	private IFetchResult checkReadPermissions(IItemHandle[] origHandles, IFetchResult result, boolean fetchingStates) throws TeamRepositoryException {
		List<IItem> denied = findPermissionDeniedItems(result.getRetrievedItems(), fetchingStates);
		for (Iterator it = result.getRetrievedItems().iterator(); it.hasNext();) {
			IItem item = (IItem) it.next();
			if (denied.contains(item)) {
				for (int i = 0; i < origHandles.length; i++) {
					boolean sameItem;
					if (fetchingStates) {
						sameItem = origHandles[i].sameStateId(item);
					}
					else {
						sameItem = origHandles[i].sameItemId(item);
					}
					if (sameItem) {
						result.getPermissionDeniedItems().add(origHandles[i]);
						// Only the first matching handle is reported, even if the same item was
						// requested twice.
						break;
					}
				}
				it.remove();
			}
		}
		return result;
	}

	private IComponentPermissionParticipant getPermissionParticipant(String componentIdForType) {
		return ComponentPermissionParticipantRegistry.INSTANCE.getPermissionParticipantByComponent(componentIdForType);
	}

	/**
	 * Returns the component ID for the given IItemType.  If the IItemType is an
	 * unmanaged item, then the real IItemType (first subtype of unmanaged item in its inheritance hierarchy) is 
	 * used to resolve to a component ID.
	 * 
	 * @param itemType
	 * @return
	 */
	private static String getEffectiveComponentId(IItemType itemType) throws InternalRepositoryException
	{
		// For unmanaged types the registry is asked about the first subtype of UnmanagedItem,
		// because that is the type the component registered.
		if (itemType.isUnmanaged()) {
			IItemType effectiveItemType = getFirstSubTypeOfUnmanagedItem(itemType);
			return ComponentRegistry.INSTANCE.getComponentId(effectiveItemType);
		} else {
			return ComponentRegistry.INSTANCE.getComponentId(itemType);
		}
	}

	/**
	 * Returns the first subtype of the UnmanagedItem class along the inheritance hierarchy
	 * from the given IItemType.
	 * 
	 * @param itemType
	 * @return
	 * @throws MappingException
	 */
	private static IItemType getFirstSubTypeOfUnmanagedItem(IItemType itemType) throws InternalRepositoryException
	{
		// Example: for a chain MyItem -> Base -> UnmanagedItem, the loop stops with eClass at
		// UnmanagedItem and ePrevClass at Base, so Base's item type is returned. The comparison is
		// by identity against the model's UnmanagedItem class.
		EClass eClass = (EClass) itemType.getAdapter(EClass.class);

		EClass ePrevClass = null;
		while (eClass != null && eClass != UNMANAGED_ITEM )
		{
			ePrevClass = eClass;
			eClass = getLogicalSupertype(eClass);
		}
		// A null eClass means the walk reached a root class without passing UnmanagedItem.
		if (eClass == null)
		{
			throw new MappingException(NLS.bind("Unable to find UnmanagedItem in the superclasses of {0}",itemType.getName()));
		}

		IItemType type = ItemUtil.itemTypeFor(ePrevClass);
		if (type == null)
		{
			throw new InternalRepositoryException(NLS.bind("Unable to find the IItemType for {0}",ePrevClass.getName()));
		}

		return type;
	}

	/**
	 * Skips handle classes and interfaces among the supertypes, so with EMF multiple inheritance
	 * only the single concrete item superclass is followed. It returns null at a root and throws
	 * MappingException if two candidates remain.
	 */
	private static EClass getLogicalSupertype(EClass eClass) throws MappingException
	{
		List<EClass> supertypes = eClass.getESuperTypes();

		EClass supertype = null;
		for (int i = 0; i < supertypes.size(); i++)
		{
			EClass possibleSupertype = supertypes.get(i);
			if (!isHandle(possibleSupertype) && !possibleSupertype.isInterface())
			{
				if (supertype != null)
				{
					throw new MappingException(
							NLS.bind(
									"The class ''{0}'' has more than one supertype: ({1}) and ({2})",
									eClass.getName(), supertype.getName(), possibleSupertype.getName()));
				}

				supertype = possibleSupertype;
			}
		}
		return supertype;
	}

	private static boolean isHandle(EClass eClass)	{

		// A class counts as a handle only if it inherits from ItemHandle but not from Item, so
		// item classes that also extend ItemHandle are not skipped.
		if (ITEM_HANDLE.isSuperTypeOf(eClass)
				&& !ITEM.isSuperTypeOf(eClass)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds an english (English_United_States) message for logging purpose.
	 */
	private String buildPermissionDeniedServerMessage(IItemHandle handle) {
		// The server-side pattern goes to the log, while the client-side pattern below goes into
		// the exception the caller sees; both take the user id and the item type name.
		String pattern = Messages.getServerString("ComponentRepositoryItemService.IllegalReadAccessAttempted");
		return buildPermissionDeniedMessage(pattern, handle);
	}

	/**
	 * Builds a message in the locale of the client to show in the UI.
	 */
	private String buildPermissionDeniedClientMessage(IItemHandle handle) {
		String pattern = Messages.getClientString("ComponentRepositoryItemService.IllegalReadAccessAttempted");
		return buildPermissionDeniedMessage(pattern, handle);
	}

	private String buildPermissionDeniedMessage(String pattern, IItemHandle handle) {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		String userid = context.getUserid();
		return NLS.bind(pattern, userid, handle.getItemType().getName());
	}

	/**
	 * Type names are gathered into a set, so each denied type appears once and the order of names
	 * is unspecified.
	 */
	private String buildMultiPermissionDeniedServerMessage(List<IItem> handles) {
		TeamServiceContext context = TeamServiceContext.getCurrent();
		String userid = context.getUserid();
		Set<String> names = new HashSet<String>();
		for (IItem handle : handles) {
			names.add(handle.getItemType().getName());
		}
		StringBuilder b = new StringBuilder();
		for (String name : names) {
			b.append(name);
			b.append(", ");
		}

		// Drops the trailing comma and space; this needs at least one name, which holds because
		// the only caller runs it just when the denied list is not empty.
		b.delete(b.length() - 2, b.length());
		String joined = b.toString();

		String pattern = Messages.getServerString("ComponentRepositoryItemService.IllegalReadAccessAttempted");
		return NLS.bind(pattern, userid, joined);
	}


	// delegate methods.
	public IRepositoryRoot getRepositoryRoot() throws TeamRepositoryException {
		// Forwarded unchanged; no component or read check applies.
		return delegate.getRepositoryRoot();
	}

	/**
	 * Deletes go through only after the handle's type is confirmed as belonging to this component.
	 */
	public void deleteItem(IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException("Item handle must not be null");
		}
		checkComponentPermission(itemHandle.getItemType());
		delegate.deleteItem(itemHandle);
	}

	/**
	 * Returns the delegate's state handles without any read check.
	 */
	public IAuditableHandle[] fetchAllStates(IAuditableHandle itemHandle) throws TeamRepositoryException {
		return delegate.fetchAllStates(itemHandle);
	}

    /**
     * The read check runs after the delegate fetch. On denial the server-locale text is logged and
     * the client-locale text is thrown in PermissionDeniedException.
     */
    public IItem fetchItem(IItemHandle itemHandle, String[] properties) throws TeamRepositoryException {
        IItem result = delegate.fetchItem(itemHandle, properties);
        if (!checkReadPermission((IManagedItem)result, false)) {
			String serverMessage = buildPermissionDeniedServerMessage(itemHandle);
			securityLogger.trace(serverMessage);
			
			String clientMessage = buildPermissionDeniedClientMessage(itemHandle);
			throw new PermissionDeniedException(clientMessage);
		}
		return result;
    }

	public IItem[] fetchItems(IItemHandle[] itemHandles, String[] properties) throws TeamRepositoryException {
		IItem[] result = delegate.fetchItems(itemHandles, properties);
		// Denied entries come back as nulls in the returned array.
		return checkReadPermissions(result, false);
	}

	public IFetchResult fetchItemsPermissionAware(IItemHandle[] itemHandles, String[] properties) throws TeamRepositoryException {
		IFetchResult result = delegate.fetchItemsPermissionAware(itemHandles, properties);
	    // The handles are passed along so denied items can be reported by the handle the caller
	    // used.
	    return checkReadPermissions(itemHandles, result, false);
	}

	public IAuditable fetchState(IAuditableHandle itemStateHandle, String[] properties) throws TeamRepositoryException {
		IAuditable result = delegate.fetchState(itemStateHandle, properties);
		// With fetchingStates set, auditable items are fetched again for their context id before
		// the membership check.
		if (!checkReadPermission(result, true)) {
			String serverMessage = buildPermissionDeniedServerMessage(itemStateHandle);
			securityLogger.trace(serverMessage);
			
			String clientMessage = buildPermissionDeniedClientMessage(itemStateHandle);
			throw new PermissionDeniedException(clientMessage);
		}
		return result;
	}

	public IAuditable[] fetchStates(IAuditableHandle[] itemStateHandles, String[] properties) throws TeamRepositoryException {
		IAuditable[] result = delegate.fetchStates(itemStateHandles, properties);
		// The cast holds because checkReadPermissions returns the same IAuditable[] array it was
		// given.
		return (IAuditable[])checkReadPermissions(result, true);		
	}
	
	@Deprecated
	public IItem[] fetchStates2(IItemHandle[] itemStateHandles, String[] properties) throws TeamRepositoryException {
		IItem[] result = delegate.fetchStates2(itemStateHandles, properties);
		return checkReadPermissions(result, true);
	}
	
	public IFetchResult fetchStatesPermissionAware(IAuditableHandle[] itemStateHandles, String[] properties) throws TeamRepositoryException {
		IFetchResult result = delegate.fetchStatesPermissionAware(itemStateHandles, properties);
		// States are matched to the requested handles by state id instead of item id.
		return checkReadPermissions(itemStateHandles, result, true);
	}

	public boolean itemExists(IItemHandle itemHandle) throws TeamRepositoryException {
		return delegate.itemExists(itemHandle);
	}

	/**
	 * Same component check as deleteItem, applied to the working copy's type before the delegate
	 * saves it.
	 */
	public IManagedItem saveItem(IManagedItem itemWorkingCopy) throws TeamRepositoryException {
		if (itemWorkingCopy == null) {
			throw new IllegalArgumentException("Working copy must not be null");
		}
		checkComponentPermission(itemWorkingCopy.getItemType());
		return delegate.saveItem(itemWorkingCopy);
	}

	public IItemHandle saveItemInTxn(IItem workingCopy) throws TeamRepositoryException {
		if (workingCopy == null) {
			throw new IllegalArgumentException("Working copy must not be null");
		}
		// The component check happens before the item joins the transaction, so a foreign type
		// never reaches the delegate.
		checkComponentPermission(workingCopy.getItemType());
		return delegate.saveItemInTxn(workingCopy);
	}

	public void deleteItemInTxn(IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			throw new IllegalArgumentException("Item handle must not be null");
		}
		checkComponentPermission(itemHandle.getItemType());
		delegate.deleteItemInTxn(itemHandle);
	}

	public void abortTxnIfModified(IManagedItemHandle requiredItemState) throws TeamRepositoryException {
		// Forwarded without a component check.
		delegate.abortTxnIfModified(requiredItemState);
	}

	public void itemsModifiedInTxn(Object filter, List<IItemHandle> itemsSaved, List<IItemHandle> itemsDeleted)
			throws TeamRepositoryException {
		
		// no permission check here
		delegate.itemsModifiedInTxn(filter, itemsSaved, itemsDeleted);
	}

	public List<IItemHandle> statesSavedInTxn()
			throws TeamRepositoryException {
		
		// no permission check here
		return delegate.statesSavedInTxn();
	}
	
    /**
     * Property list for the extra fetch in allowedToRead, so that fetch asks only for the context
     * id.
     */
    private static final String[] CONTEXT_ID_PROPERTY = { IItem.CONTEXT_ID_PROPERTY };
 
	/**
	 * Message pattern whose single placeholder is the component id; logged when an
	 * application-managed type has no participant.
	 */
	private static final String NO_PERMISSION_PARTICIPANT_WARNING = "The component \"{0}\" contains an APPLICATION_MANAGED type without a registered IComponentPermissionParticipant.";
    
	

}
