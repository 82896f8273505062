/*
 * Keeps track of which contributors belong to which read-permission contexts, which contexts are
 * public, and which URLs map to which contexts, and decides whether the current user may read a
 * context. Each write validates its arguments and then runs a transaction that first changes the
 * database through the item context mediator and then updates one of two caches in the same
 * runnable. Read checks pass through the read-permission switch and a chain of shortcuts before
 * asking the members cache. Both caches are built in activate, so any method that touches them
 * needs activation to have run first.
 */
package com.ibm.team.repository.service.internal.permission.read.impl;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.permission.read.ContextManagerUtil;
import com.ibm.team.repository.service.internal.permission.read.IInternalDbContextManagerService;
import com.ibm.team.repository.service.internal.permission.read.IInternalReadOnlyContextManagerService;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.IItemContextMediator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of manager service to maintain contribution membership in contexts.
 */
public class ContextManagerService extends AbstractService implements IInternalDbContextManagerService, IContextManagerService, IInternalReadOnlyContextManagerService {
	
    /**
     * Name of the configuration property that isReadPermissionEnabled reads when neither override
     * is set.
     */
    public static final String PROPERTY_READ_PERMISSION_ENABLED = "readPermissionEnabled";
	/**
	 * Per-thread override; each thread sees only its own value, and a non-null value wins over
	 * both readPermissionOverride and the configuration property.
	 */
	private ThreadLocal<Boolean> threadPermissionOverride = new ThreadLocal<Boolean>();
	/**
	 * Service-wide override; null means the configuration property decides.
	 */
	private Boolean readPermissionOverride;
	/**
	 * Holds context membership plus the public and valid flags per context; created in activate
	 * and null before it.
	 */
	private ContextMembersCache cache;
	private ContextURLMappingCache contextURLMappingCache;

	/**
	 * Default constructor
	 */
	public ContextManagerService() {
		super();
	}

	/**
	 * Creates both caches, wraps a checked failure so that activation itself fails, and registers
	 * this instance with ContextManagerUtil only after both caches exist.
	 */
	@Override
	protected void activate() {
		super.activate();
		IDistributedOperationService distributedOperationService = getService(IDistributedOperationService.class);
		try {
			// Each cache is named after this class plus a suffix, for example the class name
			// followed by ".cache".
			cache = new ContextMembersCache(this, distributedOperationService, getClass().getName()+".cache"); //$NON-NLS-1$
			contextURLMappingCache = new ContextURLMappingCache(this, distributedOperationService, getClass().getName()+".contextURLMappingCache"); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			throw new RuntimeException(e);
		}
		ContextManagerUtil.INSTANCE.setContextManagerService(this);
	}

	/**
	 * The cache is updated inside the same runnable and after the mediator call, so a mediator
	 * exception leaves the cache untouched.
	 */
	public void addUserToContext(final IContributorHandle contributor, final UUID contextId) throws TeamRepositoryException {
		if (contributor == null) {
			throw new IllegalArgumentException("Contributor must not be null"); //$NON-NLS-1$
		}
		if (contextId == null) {
			throw new IllegalArgumentException("Context must not be null"); //$NON-NLS-1$
		}
		final IInternalTransactionService internalTransactionService = getInternalTransactionService();
		internalTransactionService.runInTransaction(false, new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				doAddUserToContext(txMediator, contributor, contextId);
				cache.addContextMember(contextId, contributor.getItemId());
				return null;
			}
		});
	}

	private void doAddUserToContext(IRepositoryDataMediator txMediator, IContributorHandle contributor, UUID contextId) throws TeamRepositoryException {
		IItemContextMediator itemContextMediator = (IItemContextMediator) txMediator;
		itemContextMediator.addUserToContext(contributor, contextId);
	}

	/**
	 * Only the array reference is checked for null; null elements reach the mediator and the cache
	 * unchecked.
	 */
	public void addUsersToContext(final IContributorHandle[] contributors, final UUID contextId) throws TeamRepositoryException {
		if (contributors == null) {
			throw new IllegalArgumentException("Contributor must not be null"); //$NON-NLS-1$
		}
		if (contextId == null) {
			throw new IllegalArgumentException("Context must not be null"); //$NON-NLS-1$
		}
		final IInternalTransactionService internalTransactionService = getInternalTransactionService();
		internalTransactionService.runInTransaction(false, new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				doAddUsersToContext(txMediator, contributors, contextId);
				// Reached only after the database insert returned normally.
				cache.addContextMembers(contextId, contributors);
				return null;
			}
		});
	}

	private void doAddUsersToContext(IRepositoryDataMediator txMediator, IContributorHandle[] contributors, UUID contextId) throws TeamRepositoryException {
		IItemContextMediator itemContextMediator = (IItemContextMediator) txMediator;
		itemContextMediator.addUsersToContext(contributors, contextId);
	}

	/**
	 * Same database-then-cache order as addUserToContext, with the public context rejected before
	 * any transaction starts.
	 */
	public void removeUserFromContext(final IContributorHandle contributor, final UUID contextId) throws TeamRepositoryException {
		if (contributor == null) {
			throw new IllegalArgumentException("Contributor must not be null"); //$NON-NLS-1$
		}
		if (contextId == null) {
			throw new IllegalArgumentException("Context must not be null"); //$NON-NLS-1$
		}
		// Membership of the public context is not edited through this method, so this is rejected
		// up front.
		if (contextId.equals(IContext.PUBLIC)) {
			throw new IllegalArgumentException("Public context members cannot be modified using removeUserFromContext"); //$NON-NLS-1$
		}
		final IInternalTransactionService internalTransactionService = getInternalTransactionService();
		internalTransactionService.runInTransaction(false, new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				doRemoveUserFromContext(txMediator, contributor, contextId);
				cache.removeContextMember(contextId, contributor.getItemId());
				return null;
			}
		});
	}

	private void doRemoveUserFromContext(IRepositoryDataMediator txMediator, IContributorHandle contributor, UUID contextId) throws TeamRepositoryException {
		IItemContextMediator itemContextMediator = (IItemContextMediator) txMediator;
		itemContextMediator.removeUserFromContext(contributor, contextId);
	}

	/**
	 * Batch form of removeUserFromContext; the error text names the single-contributor method.
	 */
	public void removeUsersFromContext(final IContributorHandle[] contributors, final UUID contextId) throws TeamRepositoryException {
		if (contributors == null) {
			throw new IllegalArgumentException("Contributor must not be null"); //$NON-NLS-1$
		}
		if (contextId == null) {
			throw new IllegalArgumentException("Context must not be null"); //$NON-NLS-1$
		}
		if (contextId.equals(IContext.PUBLIC)) {
			throw new IllegalArgumentException("Public context members cannot be modified using removeUserFromContext"); //$NON-NLS-1$
		}
		final IInternalTransactionService internalTransactionService = getInternalTransactionService();
		internalTransactionService.runInTransaction(false, new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				doRemoveUsersFromContext(txMediator, contributors, contextId);
				cache.removeContextMembers(contextId, contributors);
				return null;
			}
		});
	}

	private void doRemoveUsersFromContext(IRepositoryDataMediator txMediator, IContributorHandle[] contributors, UUID contextId) throws TeamRepositoryException {
		IItemContextMediator itemContextMediator = (IItemContextMediator) txMediator;
		itemContextMediator.removeUsersFromContext(contributors, contextId);
	}

	/**
	 * Answered from the members cache alone, without a transaction.
	 */
	public boolean isPublic(UUID contextId) throws TeamRepositoryException {
		return cache.isPublic(contextId);
	}

	/**
	 * Only the request to make an already public context public again is skipped; a request to
	 * make a context non-public always runs the transaction, even if it is already non-public.
	 */
	public void setPublic(final UUID contextId, final boolean isPublic) throws TeamRepositoryException {
		if (isPublic && isPublic(contextId)) {
			// already public
			return;
		}
		final IInternalTransactionService internalTransactionService = getInternalTransactionService();
		internalTransactionService.runInTransaction(false, new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
	        	doSetPublic(txMediator, contextId, isPublic);
	        	return null;
			}
		}); 
	}
	
    private void doSetPublic(IRepositoryDataMediator txMediator, UUID contextId, boolean isPublic) throws TeamRepositoryException {
    	IItemContextMediator itemContextMediator = (IItemContextMediator) txMediator;
    	// The mediator returns the member ids it removed as strings, and the cache takes these
    	// together with the new flag so that it can drop those entries.
    	List<String> removedMembers = itemContextMediator.setPublic(contextId, isPublic);
    	cache.setPublic(contextId, isPublic, removedMembers);
    }

	/**
	 * The capacity keeps the map below the default 0.75 load factor without rehashing, for example
	 * 6 ids give 6 * 4 / 3 + 1 = 9 slots; a null set throws a NullPointerException here.
	 */
	public Map<UUID, Boolean> isUserInContexts(Set<UUID> contextIds) throws TeamRepositoryException {
		Map<UUID, Boolean> result = new HashMap<UUID, Boolean>(contextIds.size() * 4 / 3 + 1);
		for (UUID contextId : contextIds) {
			result.put(contextId, Boolean.valueOf(isUserInContext(contextId)));
		}
		return result;
	}

	/**
	 * The cheap checks run first and the cache is consulted last; with read permission disabled
	 * the answer is true even for a null id.
	 */
	public boolean isUserInContext(UUID contextId) throws TeamRepositoryException {
		if (!isReadPermissionEnabled()) {
			return true;
		}
		if (contextId == null) {
			return false;
		}
		if (contextId.equals(IContext.PUBLIC)) {
			return true;
		}
        // Either the admin record or the JazzAdmins role grants access to every non-null context.
        if (isAdminUserLoggedIn()) {
        	return true;
		}
        if (userHasJazzAdminsRole()) {
        	return true;
		}
		// A contributor's own identity UUIDs count as contexts that contributor is in.
		if (isLoggedInContributorContext(contextId)) {
			return true;
		}
		// A public context is visible to everyone once the shortcuts above have failed.
		if (isPublic(contextId)) {
			return true;
		}
		return doIsUserInContext(contextId);
	}

	/**
	 * Determine if the Admin user is currently 
	 * logged.
	 * 
	 * @return boolean true if Admin user is logged 
	 * in, otherwise false.
	 */
	private boolean isAdminUserLoggedIn()
	{
		// The contributor record UUID must be non-null, or equals throws.
		UUID loggedInContributorId = TeamServiceContext.getCurrent().getContributorRecordUUID();
        return loggedInContributorId.equals(ContributorRecord.ADMIN_UUID);		
	}
	
	/**
	 * Determine if the user has the JazzAdmins
	 * role.
	 * 
	 * @return boolean true if user has Jazz admins
	 * role, otherwise false.
	 */
	private boolean userHasJazzAdminsRole()
	{
        ITeamServiceContext context = TeamServiceContext.getCurrent();
		return context.isUserInRole("JazzAdmins");		
	}
	
	/**
	 * Linear scan over the identities of the current thread's service context.
	 */
	private boolean isLoggedInContributorContext(UUID contextId) {
		for (final UUID id : getLoggedInContributorIdentities()) {
			if (contextId.equals(id)) {
				return true;
			}
		}
		return false;
	}

    private UUID[] getLoggedInContributorIdentities() {
        TeamServiceContext context = TeamServiceContext.getCurrent();
		return context.getContributorIdentities();
    }

    /**
     * Returns true as soon as any identity of the current user is a member according to the cache.
     */
    private boolean doIsUserInContext(UUID contextId) throws TeamRepositoryException {
        for (UUID id : getLoggedInContributorIdentities()) {
        	if (cache.isUserInContext(id, contextId)) {
        		return true;
        	}
        }
		return false;
	}

	/**
	 * The admin checks run before the URL lookup, so admins pass even for unmapped URLs; other
	 * users get false for an unmapped URL, and a mapped one repeats the full isUserInContext
	 * chain.
	 */
	public boolean isUserInContextURL(String contextURL) throws TeamRepositoryException {
		if (!isReadPermissionEnabled()) {
			return true;
		}
		if (contextURL == null) {
			return false;
		}
		if (isAdminUserLoggedIn()) {
        	return true;
		}
        if (userHasJazzAdminsRole()) {
        	return true;
		}
		UUID contextId = contextURLMappingCache.getContextId(contextURL);
		if (contextId == null) {
			return false;
		}
		return isUserInContext(contextId);
	}
	
	/**
	 * Checks an arbitrary contributor directly against the database in a read-only transaction,
	 * skipping the cache, the read-permission switch and every shortcut; any
	 * TeamRepositoryException yields false.
	 */
	public boolean isUserInContext2(final UUID contributorId, final UUID contextId) {
		final IInternalTransactionService internalTransactionService = getInternalTransactionService();
		try {
	        Object finalResult = internalTransactionService.runInTransaction(true, new IRepositoryRunnable() {
	                public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {	                	
	                	return doIsUserInContext(txMediator, contributorId, contextId);
	                }
	            });        
	      // The runnable always returns a Boolean, so the cast and unboxing hold.
	      return ((Boolean) finalResult).booleanValue();
		}
		catch (TeamRepositoryException e) {
			return false;
		}
	}

	private Boolean doIsUserInContext(IRepositoryDataMediator txMediator, UUID contributorId, UUID contextId)
			throws TeamRepositoryException {
		IItemContextMediator itemContextMediator = (IItemContextMediator) txMediator;
		boolean isUserInContext = itemContextMediator.isUserInContext(contributorId, contextId);
		return isUserInContext;
	}

	/**
	 * Obtain an internal transaction service.
	 */
	IInternalTransactionService getInternalTransactionService() {
		return getService(IInternalTransactionService.class);
	}

	/**
	 * Precedence is thread override first, then service-wide override, then the configuration
	 * property.
	 */
	public boolean isReadPermissionEnabled() {
		Boolean threadOverride = threadPermissionOverride.get();
		if (threadOverride != null) {
			return threadOverride;
		}
		if (readPermissionOverride == null) {
			return getBooleanConfigProperty(PROPERTY_READ_PERMISSION_ENABLED);
		} else {
			return readPermissionOverride;
		}
	}

	/**
	 * Returns the effective value before the change, which may come from a thread override, not
	 * the previous field value; passing null hands control back to the configuration.
	 */
	public boolean overrideReadPermissionConfiguration(Boolean enabled) {
		boolean oldValue = isReadPermissionEnabled();
		this.readPermissionOverride = enabled;
		return oldValue;
	}

	/**
	 * Returns the previous raw thread value, possibly null, so the caller can restore it by
	 * passing it back.
	 */
	public Boolean overrideReadPermissionConfigurationForThisThread(Boolean enabled) {
		Boolean oldValue = threadPermissionOverride.get();
		threadPermissionOverride.set(enabled);
		return oldValue;
	}
	
	/**
	 * Union over all identities; the HashSet drops duplicates, so the order of the result is
	 * undefined.
	 */
	public UUID[] getUserContexts() throws TeamRepositoryException {
		final UUID[] loggedInContributorIdentities = getLoggedInContributorIdentities();
		HashSet<UUID> result = new HashSet<UUID>();
		for (UUID id : loggedInContributorIdentities) {
			result.addAll(Arrays.asList(getUserContexts(id)));
		}
		return result.toArray(new UUID[result.size()]);
	}
	
	/**
	 * The public id is looked up as if it were a contributor, so the result is whatever contexts
	 * the cache lists for it.
	 */
	public UUID[] getPublicContexts() throws TeamRepositoryException {
		return getUserContexts(IContext.PUBLIC);
	}
	
	private UUID[] getUserContexts(UUID contributorId) throws TeamRepositoryException {
		Collection<String> userContexts = cache.getUserContexts(contributorId);
		return convertToUUIDArray(userContexts);
	}

	/**
	 * A null collection gives an empty array; each string is parsed with UUID.valueOf.
	 */
	private UUID[] convertToUUIDArray(Collection<String> values) {
		if (values == null) {
			return new UUID[0];
		}
		List<UUID> uuids = new ArrayList<UUID>(values.size());
		for (String value : values) {
			uuids.add(UUID.valueOf(value));
		}
		return uuids.toArray(new UUID[uuids.size()]);
	}

	/**
	 * Adds the user's own identities to their contexts, for example identities {A} and contexts
	 * {C1, C2} give {A, C1, C2}.
	 */
	public UUID[] getAllUserContexts() throws TeamRepositoryException {
		HashSet<UUID> result = new HashSet<UUID>(Arrays.asList(getUserContexts()));
		result.addAll(Arrays.asList(getLoggedInContributorIdentities()));
		return result.toArray(new UUID[result.size()]);
	}
	
	/**
	 * Reads the members straight from the database in a read-only transaction; the result is null
	 * when the mediator returns null.
	 */
	public IContributorHandle[] fetchMembersInContext(final UUID contextId)
			throws TeamRepositoryException {
		final IInternalTransactionService internalTransactionService = getInternalTransactionService();
		Object finalResult = internalTransactionService.runInTransaction(true,
				new IRepositoryRunnable() {
					public Object run(IRepositoryDataMediator txMediator)
							throws TeamRepositoryException {
						return doFetchMembersInContext(txMediator, contextId);
					}
				});
		return (IContributorHandle[]) finalResult;
	}
	
    private IContributorHandle[] doFetchMembersInContext(
			IRepositoryDataMediator txMediator, UUID contextId)
			throws TeamRepositoryException {
		IItemContextMediator itemContextMediator = (IItemContextMediator) txMediator;
		List<IContributorHandle> contributorHandles = itemContextMediator.fetchContextMembers(contextId);
		// A null list from the mediator is passed on as null rather than turned into an empty
		// array.
		if(contributorHandles == null)
		{
			return null;
		}
		return contributorHandles.toArray(new IContributorHandle[contributorHandles.size()]);
	}

	/**
	 * Answered from the members cache only.
	 */
	public boolean isValidContext(UUID context) throws TeamRepositoryException {
		return cache.isValidContext(context);
	}
	
	/**
	 * Rejects the public URL string and the public id, then writes the mapping, caches it, and
	 * marks the context valid in the members cache, all after the database call succeeds.
	 */
	public void addContextURLMapping(final String contextURL, final UUID contextId)
			throws TeamRepositoryException {
		if (contextURL == null) {
			throw new IllegalArgumentException("Context URL must not be null"); //$NON-NLS-1$
		}
		if (contextId == null) {
			throw new IllegalArgumentException("Context must not be null"); //$NON-NLS-1$
		}
		if (contextURL.equals("_PUBLIC_CONTEXT") || contextId.equals(IContext.PUBLIC)) { //$NON-NLS-1$
			throw new IllegalArgumentException("Public context mapping cannot be modified"); //$NON-NLS-1$
		}
		final IInternalTransactionService internalTransactionService = getInternalTransactionService();
		internalTransactionService.runInTransaction(false,
				new IRepositoryRunnable() {
					public Object run(IRepositoryDataMediator txMediator)
							throws TeamRepositoryException {
						IItemContextMediator itemContextMediator = (IItemContextMediator) txMediator;
						itemContextMediator.addContextURLMapping(contextURL, contextId);
						contextURLMappingCache.addContextURLMapping(contextURL, contextId);
						cache.setValidContext(contextId);
						return null;
					}
				});
	}
	
	/**
	 * Only the URL string is checked against the public entry; the context it maps to is not
	 * examined.
	 */
	public void removeContextURLMapping(final String contextURL)
			throws TeamRepositoryException {
		if (contextURL == null) {
			throw new IllegalArgumentException("Context URL must not be null"); //$NON-NLS-1$
		}
		if (contextURL.equals("_PUBLIC_CONTEXT")) { //$NON-NLS-1$
			throw new IllegalArgumentException("Public context URL mapping cannot be removed"); //$NON-NLS-1$
		}
		final IInternalTransactionService internalTransactionService = getInternalTransactionService();
		internalTransactionService.runInTransaction(false,
				new IRepositoryRunnable() {
					public Object run(IRepositoryDataMediator txMediator)
							throws TeamRepositoryException {
						IItemContextMediator itemContextMediator = (IItemContextMediator) txMediator;
						itemContextMediator.removeContextURLMapping(contextURL);
						contextURLMappingCache.removeContextURLMapping(contextURL);
						return null;
					}
				});
	}
	
	/**
	 * The mediator returns every URL it removed for the context, and each of them is evicted from
	 * the URL cache so that the cache matches the database.
	 */
	public void removeContextURLMappingForContext(final UUID contextId)
			throws TeamRepositoryException {
		if (contextId == null) {
			throw new IllegalArgumentException("Context must not be null"); //$NON-NLS-1$
		}
		if (contextId.equals(IContext.PUBLIC)) {
			throw new IllegalArgumentException("Public context URL mapping cannot be removed"); //$NON-NLS-1$
		}
		final IInternalTransactionService internalTransactionService = getInternalTransactionService();
		internalTransactionService.runInTransaction(false,
				new IRepositoryRunnable() {
					public Object run(IRepositoryDataMediator txMediator)
							throws TeamRepositoryException {
						IItemContextMediator itemContextMediator = (IItemContextMediator) txMediator;
						List<String> urls = itemContextMediator.removeContextURLMapping(contextId);
						for (String url : urls) {
							contextURLMappingCache.removeContextURLMapping(url);
						}
						return null;
					}
				});
	}
	
	/**
	 * Answered from the URL mapping cache only; null is returned when no mapping is found.
	 */
	public UUID getContextIDFor(String contextURL) throws TeamRepositoryException {
        return contextURLMappingCache.getContextId(contextURL);
	}

	/**
	 * Unlike getContextIDFor, this reads from the database in a read-only transaction and does not
	 * use the cache.
	 */
	public List<String> getContextURLsForID(final UUID contextId)
			throws TeamRepositoryException {
		final IInternalTransactionService internalTransactionService = getInternalTransactionService();
		return internalTransactionService.runInTransaction(true,
				new IRepositoryRunnable<List<String>>() {
					public List<String> run(IRepositoryDataMediator txMediator)
							throws TeamRepositoryException {
						IItemContextMediator itemContextMediator = (IItemContextMediator) txMediator;
						return itemContextMediator.fetchContextURLsForID(contextId);
					}
				});
	}
	
}
