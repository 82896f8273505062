/*
 * Keeps contributors, which callers see, and contributor records, which are the stored items
 * behind them, in step. It maps user ids and contributor identities to record item ids through a
 * shared cache. Public operations check arguments and permissions, then do their work inside a
 * repository transaction whose runnable calls a private do-method; plain lookups go straight to
 * the cache. Each write also updates the cache entries for the user ids and identities it adds or
 * drops, setting dropped keys to null, so later lookups match the saved records. activate must run
 * before any other method, because it sets the transaction service, query service, case mode and
 * cache that nearly every method reads.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ContributorRecordHandle;
import com.ibm.team.repository.common.model.ContributorUserId;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Works on two item types: contributors, addressed by their own item id, which the cache resolves
 * to a record, and contributor records, addressed directly by record handle.
 */
public class ContributorService extends AbstractService implements
        IInternalDbContributorService {

    private static final String NLS_EXISTING_USER = "ContributorService.ExistingUser"; //$NON-NLS-1$
    private static final String NLS_NEW_USER = "ContributorService.NewUser"; //$NON-NLS-1$
    private static final String NLS_OPERATION_DESCRIPTION_DELETE_CONTRIBUTOR = "ContributorService.OperationDescriptionDeleteContributor"; //$NON-NLS-1$
    private static final String NLS_OPERATION_DESCRIPTION_SET_OTHER_CONTRIB_DETAILS = "ContributorService.OperationDescriptionSetOtherContribDetails"; //$NON-NLS-1$
    private static final String NLS_USER_ALREADY_EXISTS = "ContributorService.UserAlreadyExists"; //$NON-NLS-1$
    /**
     * Name of the boolean configuration property read in activate. When it is true, user ids are
     * compared and cached in case-folded form, and isCaseSensitiveLoginSupported reports false.
     */
    public static final String PROPERTY_INSENSITIVE_USERIDS = "caseInsensitiveUserIds"; //$NON-NLS-1$
    /**
     * Path segment between the server URI and the encoded user id. getURIForUserId appends it and
     * getContributorForURI strips it, so both must use the same value.
     */
    private static final String PUBLIC_CONTRIBUTOR_URI_SECTION = "users/"; //$NON-NLS-1$

    /**
     * Set in activate and cleared in deactivate; handed to every cache lookup.
     */
    private IServerQueryService queryService;

    /**
     * Set once in activate and passed to every cache get and replace, so cache changes go through
     * this one service reference.
     */
    private IInternalPrimitiveTransactionService txnSvc;

    private Log LOGGER = LogFactory.getLog(ContributorService.class);

    /**
     * Shared by all reads and writes. Its keys are user id strings and contributor identity UUIDs,
     * and its values are record item ids. A null from get means no record is known.
     */
    private ContributorCache contributorCache;

    /**
     * Fixed at activation. It decides whether user ids are folded to lower case before they are
     * compared or used as cache keys in the record update paths.
     */
    private boolean caseInsensitive;

    @Override
	protected void activate() {
        // super.activate runs first so the service lookups below can resolve.
        super.activate();
        txnSvc = getInternalTransactionService();
        queryService = getServerQueryService();
        // Must be read before the cache is built, because the cache constructor takes the flag.
        caseInsensitive = getBooleanConfigProperty(PROPERTY_INSENSITIVE_USERIDS);
        try {
            contributorCache = new ContributorCache(caseInsensitive,
                getClass().getName(), getDistributedOperationService());
        } catch (TeamRepositoryException e) {
            // A failure to build the cache is rethrown unchecked, so activation fails instead of
            // leaving contributorCache null.
            throw new RuntimeException(e);
        }
    }

    public boolean isCaseSensitiveLoginSupported() {
       // Returns the inverse of the configured property, so login is case-sensitive unless the
       // property is set.
       return !caseInsensitive;
    }

    /**
     * Asserts that the contributor has the given permission. If that permission
     * is denied an exception will be thrown.
     * 
     * @param roleName
     * @param operationDescription
     * @throws PermissionDeniedException
     */
    private void assertPermission(String roleName, String operationDescription)
            throws PermissionDeniedException {
        // Looks up the permission service on each call and lets it throw PermissionDeniedException
        // with the given description when the caller lacks the role.
        IPermissionService permissionService = getPermissionService();
        permissionService.assertPermissionWithMessage(roleName,
                operationDescription);
    }

    // Throws if the new user id is already mapped to another contributor record.
    private void checkForUserIdCollision(IContributor contributorWorkingCopy, String newUserId) throws TeamRepositoryException, StaleDataException {
        // Resolves the record that currently owns the new user id. If no record owns it, there is
        // no collision.
        UUID itemId = getInfoFromCache(newUserId);
        if (itemId == null)
            return;
        // Resolves the working copy's own record through its identity. If the user id already
        // belongs to that same record, this is an unchanged or reclaimed id. For a new item this
        // lookup is normally null, so the equals check fails and a mapped id is treated as a
        // collision.
        final UUID myItemId = getItemIdFromCache(contributorWorkingCopy.getItemId());
        if(itemId.equals(myItemId)) {
            return;
        }
        // Builds a three-line message: the id already exists, the owning record id, and the
        // contributor being saved. The capacity of 90 is only a starting size; the builder grows
        // as needed.
        StringBuilder buffer = new StringBuilder(90);
        String pattern = Messages.getClientString(NLS_USER_ALREADY_EXISTS);
        String message = NLS.bind(pattern, newUserId);
        buffer.append(message).append('\n');
        buffer.append('\t');
        pattern = Messages.getClientString(NLS_EXISTING_USER);
        message = NLS.bind(pattern, itemId);
        buffer.append(message).append('\n');
        buffer.append('\t');
        pattern = Messages.getClientString(NLS_NEW_USER);
        message = NLS.bind(pattern, contributorWorkingCopy);
        buffer.append(message);
        String msg = buffer.toString();
        StaleDataException e = new StaleDataException(msg);
        // Attaches the rejected working copy to the exception so the caller can see which save
        // failed.
        e.setData(contributorWorkingCopy);
        throw e;
    }

    @Override
	protected void deactivate() {
        // Drops the references set in activate before the superclass deactivates; any call after
        // this fails when it reaches the null cache or services.
        contributorCache = null;
        txnSvc = null;
        queryService = null;
        super.deactivate();
    }

    private void assertContributorNotNull(IContributorHandle contrib) {
        if (contrib == null) {
            throw new IllegalArgumentException(
                    "Contributor must not be null");
        }

    }

	/**
	 * Rejects null handles and the admin and guest ids before the permission check, then requires
	 * the administrators role before anything is changed in the repository.
	 */
	public void deleteContributor(final IContributorHandle contributorHandle) throws TeamRepositoryException {

		assertContributorNotNull(contributorHandle);

		if (isAdminOrGuest(contributorHandle)) {
			throw new IllegalArgumentException("Guest and Admin contributor cannot be deleted");
		}

		final String operationDescription = Messages.getClientString(NLS_OPERATION_DESCRIPTION_DELETE_CONTRIBUTOR);
		assertPermission("JazzAdmins", operationDescription);

		// Runs the removal inside a transaction with the flag false, as every updating method here
		// does; only the identity lookup in fetchContributorRecordsByIdentities passes true.
		getInternalTransactionService().runInTransaction(false,
				new IRepositoryRunnable() {
					public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
						doDeleteContributor(contributorHandle);
						return null;
					}
				});
	}

	private void doDeleteContributor(final IContributorHandle contributorHandle) throws TeamRepositoryException {
		// The contributor's item id is one identity inside a record. The cache maps that identity
		// to the record's item id.
		UUID identity = contributorHandle.getItemId();

		UUID itemId = getItemIdFromCache(identity);
        if (itemId == null) {
            throw new ItemNotFoundException(contributorHandle);
        }
        // Licenses are unassigned for this contributor before its identity is taken off the
        // record.
        getLicenseAdminService().unassignAllLicenses(contributorHandle);
		ContributorRecordHandle crh = (ContributorRecordHandle) IContributorRecord.ITEM_TYPE
				.createItemHandle(itemId, null);
		ContributorRecord contributor = (ContributorRecord) getRepositoryItemService().fetchItem(crh,
				IRepositoryItemService.COMPLETE);
		// The fetched state is read-only here, so edits go on a working copy that is saved or
		// deleted at the end.
		contributor = (ContributorRecord) contributor.getWorkingCopy();

		// Only the first user id is removed. doSaveContributor keeps the contributor's current id
		// at index 0, and the cache entry for that id is cleared.
		if (!contributor.getUserIds().isEmpty()) {
			String userId = ((ContributorUserId)contributor.getUserIds().remove(0)).getUserId();
			contributorCache.replace(userId, null, txnSvc);
		}

		// Remove the contribution with the corresponding UUID.
		boolean found = false;
		for (Iterator<Object> it = contributor.getIdentities().iterator(); it.hasNext();) {
			ContributorIdentity contributorIdentity = (ContributorIdentity) it.next();
			if (contributorIdentity.getId().equals(identity)) {
				it.remove();
				found = true;
				break;
			}
		}
		// If the record no longer lists this identity, the caller's view is out of date and a
		// StaleDataException is thrown.
		if (!found) {
			throw new StaleDataException(crh, crh);
		}
		contributorCache.replace(identity, null, txnSvc);
		// The record and its details are deleted only when no identities and no user ids remain.
		// For example, a record with identities [A, B] and user ids [u1] loses A and u1, keeps B,
		// and is saved instead of deleted.
		if (contributor.getIdentities().isEmpty() && contributor.getUserIds().isEmpty()) {
			getRepositoryItemService().deleteItemInTxn(contributor);
			if (contributor.getDetails() != null) {
				getRepositoryItemService().deleteItemInTxn(contributor.getDetails());
			}
		} else {
			getRepositoryItemService().saveItemInTxn(contributor);
		}
	}

    /**
     * Called by saveContributor inside its transaction. It turns a contributor working copy into
     * an update of its contributor record, then refreshes the cache and returns the newly stored
     * contributor.
     */
    private IContributor doSaveContributor(IContributor contributorWorkingCopy) throws TeamRepositoryException
    {
        //Check for user ID collision
        String newUserId = contributorWorkingCopy.getUserId();
        // Runs before anything is fetched or written, so a clashing user id aborts the save with
        // no side effects.
        checkForUserIdCollision(contributorWorkingCopy, newUserId);

        ContributorRecord predecessor;
        if (!contributorWorkingCopy.isNewItem()) {
            // An existing contributor must still resolve to a record through its identity;
            // otherwise ItemNotFoundException is thrown.
            UUID itemId = getItemIdFromCache(contributorWorkingCopy.getItemId());
            if (itemId == null) {
                throw new ItemNotFoundException(contributorWorkingCopy);
            }
            ContributorRecordHandle ch = (ContributorRecordHandle)IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
            predecessor = (ContributorRecord)getRepositoryItemService().fetchItem(ch,
                    IRepositoryItemService.COMPLETE);
            UUID state = null;
            UUID cItemId = contributorWorkingCopy.getItemId();
            // The contributor's current state id is kept on the matching identity entry of the
            // record. If no identity matches, state stays null and the comparison below fails.
            for (Object o1 : predecessor.getIdentities()) {
                ContributorIdentity id = (ContributorIdentity)o1;
                if (id.getId().equals(cItemId)) {
                    state = id.getStateId();
                    break;
                }
            }
            // Optimistic concurrency check: the working copy must be based on the state stored for
            // its identity. Otherwise the exception carries a handle to the current state.
            if (!((Contributor)contributorWorkingCopy).getWorkingCopyPredecessor().equals(state)) {
                IContributorHandle currentCH = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(cItemId, state);
                throw new StaleDataException(contributorWorkingCopy, currentCH);
            }

        } else {
            predecessor = null;
        }

        // Create or validate the details
        if (contributorWorkingCopy.getDetails() == null) {
            // Create new empty details
            IContributorDetails details = createEmptyContributorDetail();
            // New empty details are saved first, and then the predecessor's old details are
            // deleted, so the record never points at missing details.
            getRepositoryItemService().saveItem(details);
            if (predecessor != null) {
                IContributorDetailsHandle detailsHandle = predecessor.getDetails();
                if (detailsHandle != null) {
                    getRepositoryItemService().deleteItemInTxn(detailsHandle);
                }
            }
            contributorWorkingCopy.setDetails((IContributorDetailsHandle)details.getItemHandle());
        } else {
            // Check the details do not belong to another contributor

            if (predecessor == null || !contributorWorkingCopy.getDetails().sameItemId(predecessor.getDetails())) {
                // Supplied details must be the same item the record already points to. A new
                // contributor that arrives with details is therefore always rejected here.
                throw new IllegalArgumentException(
                    "Contributor references another contributor's details");
            }
        }
        //Save contributor
        ContributorRecord cr;
        if (predecessor != null) {
            // An update edits a working copy of the stored record, while a new contributor gets a
            // fresh record. Both receive the plain fields copied below.
            cr = (ContributorRecord)predecessor.getWorkingCopy();
        } else {
            cr = (ContributorRecord)IContributorRecord.ITEM_TYPE.createItem();
        }
        cr.setArchived(contributorWorkingCopy.isArchived());
        cr.setContextId(contributorWorkingCopy.getContextId());
        cr.setDetails(contributorWorkingCopy.getDetails());
        cr.setEmailAddress(contributorWorkingCopy.getEmailAddress());
        cr.setName(contributorWorkingCopy.getName());
        String removedUserId;
        boolean userIdAdded;
        if (predecessor != null) {
            //Update case
            int idx = 0;
            // Finds the index of newUserId using exact string equality. idx ends equal to the list
            // size when the id is absent.
            for (Iterator<Object> it = cr.getUserIds().iterator(); it.hasNext();) {
                ContributorUserId cuid = (ContributorUserId)it.next();
                if (cuid.getUserId().equals(newUserId)) {
                    break;
                }
                idx++;
            }
            // When the id is absent, the old primary id at index 0 is dropped if there is one and
            // the new id is inserted at index 0. For example, [old] becomes [new] and
            // removedUserId is old.
            if (idx == cr.getUserIds().size()) {
                if (idx != 0) {
                    removedUserId = ((ContributorUserId)cr.getUserIds().remove(0)).getUserId();
                } else {
                    removedUserId = null;
                }
                ContributorUserId cuid = RepositoryFactory.eINSTANCE.createContributorUserId();
                cuid.setUserId(contributorWorkingCopy.getUserId());
                cr.getUserIds().add(0,cuid);
                userIdAdded = true;
            } else {
                // When the id is already present, it is moved to index 0 and the old primary id is
                // dropped. For [a, new, c], idx 1: removing a gives [new, c]. For [a, b, new], idx
                // 2: removing a gives [b, new], removing index 1 gives [b], and inserting gives
                // [new, b]. At idx 0 nothing changes.
                if (idx != 0) {
                    removedUserId = ((ContributorUserId)cr.getUserIds().remove(0)).getUserId();
                    if (idx != 1) {
                        cr.getUserIds().remove((idx-1));
                        ContributorUserId cuid = RepositoryFactory.eINSTANCE.createContributorUserId();
                        cuid.setUserId(contributorWorkingCopy.getUserId());
                        cr.getUserIds().add(0,cuid);
                    }
                } else {
                    removedUserId = null;
                }
                // The id was already in the list, so its cache entry already points to this record
                // and is not rewritten.
                userIdAdded = false;
            }
        } else {
            // A new record starts with exactly one identity, the contributor's own item id, and
            // one user id.
            ContributorIdentity cid = RepositoryFactory.eINSTANCE.createContributorIdentity();
            cid.setId(contributorWorkingCopy.getItemId());
            cr.getIdentities().add(cid);
            ContributorUserId cuid = RepositoryFactory.eINSTANCE.createContributorUserId();
            cuid.setUserId(contributorWorkingCopy.getUserId());
            cr.getUserIds().add(cuid);
            removedUserId = null;
            userIdAdded = true;
        }
        getRepositoryItemService().saveItem(cr);

        //Update caches
        if (removedUserId != null) {
            // Cache entries are updated only after the record is saved. The dropped id is set to
            // null and the added id is pointed at the record.
            contributorCache.replace(removedUserId, null, txnSvc);
        }
        if (userIdAdded) {
            contributorCache.replace(newUserId, cr.getItemId(), txnSvc);
        }
        if (predecessor == null) {
            // Only a new record needs its identity mapped; an existing identity already maps to
            // this record.
            contributorCache.replace(contributorWorkingCopy.getItemId(), cr.getItemId(), txnSvc);
        } else {
            //If archived, unassign licenses
            if (cr.isArchived()) {
                // Archiving unassigns licenses from every identity on the record, not only the one
                // being saved.
                for (Object o : cr.getIdentities()) {
                    IContributorIdentity id = (IContributorIdentity)o;
                    IContributorHandle ch = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(id.getId(), null);
                    getLicenseAdminService().unassignAllLicenses(ch);
                }
            }
        }
        // The working copy serves as the handle here, so the result is the latest stored state of
        // the contributor.
        return (IContributor)getRepositoryItemService().fetchItem(
                contributorWorkingCopy, IRepositoryItemService.COMPLETE);
    }

    private IContributorDetails createEmptyContributorDetail() {
        // New details always get the public context before they are saved.
        IContributorDetails details = (IContributorDetails)IContributorDetails.ITEM_TYPE.createItem();
        setContext(details);
        return details;
    }

    private IContributorDetails doSetContributorDetails(
            final IContributorHandle contributorHandle,
            final IContributorDetails detailsWorkingCopy) throws TeamRepositoryException
    {
        // The contributor handle is resolved to its record through the identity cache, and the
        // record's current details handle is read.
        UUID itemId = getItemIdFromCache(contributorHandle.getItemId());
        if (itemId == null) {
            throw new ItemNotFoundException(contributorHandle);
        }
        ContributorRecordHandle crh = (ContributorRecordHandle) IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
        IContributorRecord contributor = (IContributorRecord)getRepositoryItemService().fetchItem(crh,
                IRepositoryItemService.COMPLETE);
        IContributorDetailsHandle detailsHandle = contributor.getDetails();

        // An existing details item may only be saved over the record's own details. A new details
        // item is accepted and replaces them.
        if (!detailsWorkingCopy.isNewItem() &&
            !detailsWorkingCopy.sameItemId(detailsHandle))
        {
            throw new IllegalArgumentException(
                    "Contributor cannot reference another contributor's details");
        }
        // When the record's details differ from the ones being saved, for example D1 on the record
        // and a new D2, D1 is deleted before D2 is saved.
        if (detailsHandle != null &&
            !detailsHandle.sameItemId(detailsWorkingCopy))
        {
            getRepositoryItemService().deleteItemInTxn(detailsHandle);
        }

        getRepositoryItemService().saveItem(detailsWorkingCopy);

        IContributorDetails details = (IContributorDetails)getRepositoryItemService().fetchItem(
                detailsWorkingCopy, IRepositoryItemService.COMPLETE);
        // After the details are saved and refetched, a working copy of the record is pointed at
        // them and saved, so the record and its details change in the same transaction.
        contributor = (IContributorRecord)contributor.getWorkingCopy();
        contributor.setDetails((IContributorDetailsHandle)details.getItemHandle());
        getRepositoryItemService().saveItem(contributor);
        return details;
    }

    /**
     * @see com.ibm.team.repository.service.internal.IInternalDbContributorService#fetchContributorByUserId(java.lang.String)
     */
    public IContributorHandle fetchContributorByUserId(String userId)
            throws TeamRepositoryException {
        // Builds a contributor handle without a state id from the first identity of the record
        // that owns the user id. It returns null when the user id is unknown or the record has no
        // identities.
        UUID itemId = fetchContributorItemIdByUserId(userId);
        if (itemId == null) {
            LOGGER.trace("ContributorService#fetchContributorByUserId(): Unable to find a contributor for userId " + userId);
            return null;
        }
        ContributorHandle handle = (ContributorHandle) IContributor.ITEM_TYPE.createItemHandle(itemId, null);

        LOGGER.trace("ContributorService#fetchContributorByUserId() returning handle:" + handle.getItemId() + " for userId " + userId);

        return handle;
    }

    /**
     * @see com.ibm.team.repository.service.internal.IInternalDbContributorService#fetchContributorItemIdByUserId(java.lang.String)
     */
    public UUID fetchContributorItemIdByUserId(String userId)
            throws TeamRepositoryException {
        // The user id is trimmed and checked before the lookup, so " bob " and "bob" find the same
        // entry.
        userId = checkUserIdArg(userId);

        UUID itemId = getInfoFromCache(userId);
        if (itemId == null) {
            LOGGER.trace("ContributorService#fetchContributorItemIdByUserId() Unable to find a user cache info for userId " + userId);
            return null;
        }

        // The cache gives the record's item id, not the contributor's, so the record is fetched to
        // read its identities.
        IContributorRecordHandle crh = (IContributorRecordHandle) IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
        IContributorRecord record = (IContributorRecord) getRepositoryItemService().fetchItem(crh,
                IRepositoryItemService.COMPLETE);
        if (record.getIdentities().isEmpty()) {
            LOGGER.trace("ContributorService#fetchContributorItemIdByUserId() Unable to find a identities for userId " + userId);
            return null;
        }
        // The first identity is taken as the contributor id for this user.
        UUID uuid = ((ContributorIdentity) record.getIdentities().get(0)).getId();

        LOGGER.trace("ContributorService#fetchContributorItemIdByUserId() returning UUID: " + uuid + " for userId " + userId);

        return uuid;
    }

    private UUID getInfoFromCache(String userId)
            throws TeamRepositoryException, InternalRepositoryException
    {
        UUID itemid =  null;
        try {
            // Cache lookup by user id; it may query the repository through queryService.
            itemid = contributorCache.get(userId, txnSvc, queryService);


        } catch (InterruptedException e) {
            // An interrupted lookup is reported as InternalRepositoryException, the only failure
            // type callers of this helper see.
            throw new InternalRepositoryException(e);
        }
        return itemid;
    }

    private UUID getItemIdFromCache(UUID identity)
            throws TeamRepositoryException
    {
        UUID itemid =  null;
        try {
            // Same lookup as getInfoFromCache, but keyed by a contributor identity UUID instead of
            // a user id.
            itemid = contributorCache.get(identity, txnSvc, queryService);
        } catch (InterruptedException e) {
            throw new InternalRepositoryException(e);
        }
        return itemid;
    }

    /**
     * Rejects null and returns the trimmed id. For example, "  bob " becomes "bob", while "   "
     * trims to empty and is rejected.
     */
    private String checkUserIdArg(String userId) {
        if (userId == null) {
            throw new IllegalArgumentException(
                    "Contributor userId must not be null.");
        }
        userId = userId.trim();
        if (userId.length() == 0) {
            throw new IllegalArgumentException(
                    "Invalid Contributor User Id. Contributor userId must not be empty");
        }
        return userId;
    }

    /**
     * @see com.ibm.team.repository.service.internal.IInternalDbContributorService#fetchIsArchived(java.lang.String)
     */
    public boolean fetchIsArchived(String userId)
            throws TeamRepositoryException {
        // Unlike the fetch methods, an unknown user id is an error here, not a null result.
        userId = checkUserIdArg(userId);

        UUID itemId = getInfoFromCache(userId);
        if (itemId == null) {
            String message = NLS.bind("Unknown user id: {0}", userId);
            throw new TeamRepositoryException(message);
        }

        IContributorRecordHandle crh = (IContributorRecordHandle) IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
        IContributorRecord record = (IContributorRecord) getRepositoryItemService().fetchItem(crh,
                IRepositoryItemService.COMPLETE);

        // Archived state lives on the record, so it is shared by every identity of that record.
        return record.isArchived();
    }

    private boolean isAdminOrGuest(IContributorHandle contributorHandle) {
        // Compares against the two fixed contributor ids that deleteContributor refuses to remove.
        UUID itemId = contributorHandle.getItemId();
        if (itemId.equals(Contributor.ADMIN_UUID) || itemId.equals(Contributor.GUEST_UUID))
            return true;
        else
            return false;
    }

    private void setContext(IContributor contributor) {
        // Every contributor, details item and record saved here gets the public context through
        // these overloads before it is stored.
        contributor.setContextId(IContext.PUBLIC);
    }

    private void setContext(IContributorDetails details) {
        details.setContextId(IContext.PUBLIC);
    }

    private void setContext(IContributorRecord contributorRecord) {
        contributorRecord.setContextId(IContext.PUBLIC);
    }

    public IContributor saveContributor(final IContributor contributorWorkingCopy)
            throws TeamRepositoryException {
        // Validation, predecessor lookup and the save all run in one transaction, so a failed
        // check leaves nothing written.
        return getInternalTransactionService().runInTransaction(false,
            new IRepositoryRunnable<IContributor>() {

                public IContributor run(IRepositoryDataMediator txMediator)
                        throws TeamRepositoryException {

                    ContributorUtils
                            .validateContributorInitialChecks(contributorWorkingCopy);

                    // Get the predecessor.
                    IContributor predecessor;
                    // A null predecessor state id marks a new contributor. Otherwise that exact
                    // earlier state is fetched for the final validation.
                    UUID predecessorStateId = ((Contributor)contributorWorkingCopy)
                            .getWorkingCopyPredecessor();
                    if (predecessorStateId == null) {
                        predecessor = null;
                    } else {
                        IContributorHandle ch = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(
                        		contributorWorkingCopy.getItemId(),
                                predecessorStateId);
                        predecessor = (IContributor)getRepositoryItemService().fetchState(ch,
                                IRepositoryItemService.COMPLETE);
                    }

                    // Validate and normalize the contributor.
                    ContributorUtils.validateAndNormalizeContributorFinalChecks(
                            contributorWorkingCopy, predecessor,
                            getAuthenticatedContributorIdentities(),
                            getPermissionService());

                    // The context is forced to public after validation and just before the save.
                    setContext(contributorWorkingCopy);

                    return doSaveContributor(contributorWorkingCopy);
                }
            });
    }

	public IContributorDetails setContributorDetails(final IContributorHandle contributorHandle,
			final IContributorDetails detailsWorkingCopy) throws TeamRepositoryException {
        // Argument and permission checks run before the transaction starts, and the permission
        // check is made against the target contributor's item id and the caller's authenticated
        // identities.
        assertContributorNotNull(contributorHandle);
        if (detailsWorkingCopy == null) {
            throw new IllegalArgumentException(
            "Contributor Details must not be null");
        }
		String operationDescription = Messages.getClientString(NLS_OPERATION_DESCRIPTION_SET_OTHER_CONTRIB_DETAILS);
		List<IContributorIdentity> authenticatedContributorIds = getAuthenticatedContributorIdentities();
		ContributorUtils.validatePermissions(contributorHandle.getItemId(), authenticatedContributorIds,
				operationDescription, getPermissionService());

		// The context is set on the caller's details object before it is saved.
		setContext(detailsWorkingCopy);

		Object finalResult = getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {

			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {

				return doSetContributorDetails(contributorHandle, detailsWorkingCopy);

			}
		});
		// The untyped runnable returns Object, so the result is cast back to details here.
		return (IContributorDetails) finalResult;
	}

    public IContributorRecord saveContributorRecordAndDetails(
            IContributorRecord contributorRecordWorkingCopy,
            IContributorDetails detailsWorkingCopy)
            throws TeamRepositoryException {

        // The handle is taken before the save so the final fetch can return the record's latest
        // state.
        IContributorRecordHandle contribHandle = (IContributorRecordHandle)contributorRecordWorkingCopy.getItemHandle();

        // Save the contributor record.
        IContributorRecord[] contributorRecordWorkingCopiesToSave = {contributorRecordWorkingCopy};
        // The record is saved through the batch update with no deletions, so it gets the same
        // collision checks, validation and cache updates as any batch.
        updateContributorRecords(contributorRecordWorkingCopiesToSave, new IContributorRecordHandle[0]);

        // Save the contributor details.
        setContributorRecordDetails(contribHandle, detailsWorkingCopy);

        // The record is refetched because setting the details saves the record again, leaving the
        // working copy's state behind.
        return (IContributorRecord)getRepositoryItemService().fetchItem(contribHandle, IRepositoryItemService.COMPLETE);
    }

    /**
     * @see com.ibm.team.repository.service.internal.IInternalDbContributorService#getURIForContributor(com.ibm.team.repository.common.IContributorHandle)
     */
    public String getURIForContributor(IContributorHandle contributorHandle)
            throws TeamRepositoryException {
        if (contributorHandle == null) {
            throw new IllegalArgumentException(
                    "contributorHandle must not be null");
        }

        // Fetches the contributor with only the property list built from its item type's id
        // property name, then reads its user id.
        String[] properties = { ((ItemType) contributorHandle.getItemType())
                .idPropertyName() };
        IContributor contrib = (IContributor) getRepositoryItemService().fetchItem(contributorHandle, properties);
        return getURIForUserId(contrib.getUserId());
    }

    public String getURIForUserId(String userId) {
        if (userId == null) {
            throw new IllegalArgumentException("contributorHandle must not be null");
        }
        // The public URI is the server URI, then the users segment, then the encoded user id;
        // getContributorForURI reverses this.
        return getServerDescriptionService().getJazzTeamServerURI() +
               PUBLIC_CONTRIBUTOR_URI_SECTION + UriUtil.encode(userId);
    }

    public IContributorHandle getContributorForURI(String uri)
            throws TeamRepositoryException {
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }

        // First check if the URI is of the public (rooted) form.

        String expectedUriBase = getServerDescriptionService().getJazzTeamServerURI() + PUBLIC_CONTRIBUTOR_URI_SECTION;
        // Any URI not under this server's users section returns null rather than throwing.
        if (!uri.startsWith(expectedUriBase)) {
            return null;
        }

        // The rest of the URI is decoded back to a user id. A URI equal to the base alone yields
        // an empty id, which checkUserIdArg rejects with IllegalArgumentException.
        String userId = uri.substring(expectedUriBase.length());
        userId = UriUtil.decode(userId);

        return fetchContributorByUserId(userId);
    }

    // Service lookup methods
    private IDistributedOperationService getDistributedOperationService() {
        // These helpers look up the service on each call; only the transaction and query services
        // are stored, in activate.
        return getService(IDistributedOperationService.class);
    }

    private IInternalPrimitiveTransactionService getInternalTransactionService() {
        return getService(IInternalPrimitiveTransactionService.class);
    }

    private ILicenseAssignmentService getLicenseAdminService() {
        return getService(ILicenseAssignmentService.class);
    }

    private IPermissionService getPermissionService() {
        return getService(IPermissionService.class);
    }

    private IRepositoryItemService getRepositoryItemService() {
        return getService(IRepositoryItemService.class);
    }

    private IServerDescriptionService getServerDescriptionService() {
        return getService(IServerDescriptionService.class);
    }

    private IServerQueryService getServerQueryService() {
        return getService(IServerQueryService.class);
    }

    public IContributorRecordHandle[] fetchContributorRecordsByIdentities(
            final IContributorIdentity[] identities) throws TeamRepositoryException {
        if (identities == null) {
            throw new IllegalArgumentException("identities is null");
        }

        // Passes true, unlike the updating methods, and resolves every identity through the cache
        // inside that transaction.
        return getInternalTransactionService().runInTransaction(true,
                new IRepositoryRunnable<IContributorRecordHandle[]>() {

                    public IContributorRecordHandle[] run(
                            IRepositoryDataMediator txMediator)
                            throws TeamRepositoryException {
                        // There may be duplicates in the identities list, avoid fetching them multiple times.
                        HashSet<UUID> fetched = new HashSet<UUID>();

                        // There may be multiple ID's for the same record, avoid duplication.
                        ArrayList<IContributorRecordHandle> result = new ArrayList<IContributorRecordHandle>();

                        // Use the cache for each identity.
                        for (IContributorIdentity ident : identities) {
                            // Null identities and null ids fail the whole call instead of being
                            // skipped.
                            if (ident == null) {
                                throw new IllegalArgumentException("identity is null");
                            }
                            UUID id = ident.getId();
                            if (id == null) {
                                throw new IllegalArgumentException("identity is null");
                            }
                            // One set holds both identity ids and record ids. A repeated identity
                            // is skipped, and a record reached through a second identity is not
                            // added again. For example, identities A and B on record R give the
                            // result [R].
                            if (fetched.add(id)) {
                                UUID itemId = getItemIdFromCache(id);
                                // Identities with no record are skipped, so the result can be
                                // shorter than the input. Records appear in the order they are
                                // first reached.
                                if (itemId != null && fetched.add(itemId)) {
                                    result.add((IContributorRecordHandle)IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null));
                                }
                            }
                        }
                        return result.toArray(new IContributorRecordHandle[result.size()]);
                    }

                }
        );
    }

    public IContributorRecordHandle fetchContributorRecordByIdentity(
            IContributorIdentity identity)
            throws TeamRepositoryException {
        if (identity == null) {
            throw new IllegalArgumentException("identity is null");
        }
        UUID id = identity.getId();
        if (id == null) {
            throw new IllegalArgumentException("identity is null");
        }
        // Returns null for an unknown identity, and a stateless record handle otherwise.
        UUID itemId = getItemIdFromCache(id);
        if (itemId == null) {
            return null;
        }
        return (IContributorRecordHandle)IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
    }

    public IContributorRecordHandle fetchContributorRecordByUserId(IContributorUserId userId)
            throws TeamRepositoryException {
        if (userId == null) {
            throw new IllegalArgumentException("userId is null");
        }

        // Unwraps the user id string and delegates, which trims and checks it.
        UUID itemId = fetchContributorRecordItemIdByUserId(userId.getUserId());
        if (itemId == null)
            return null;
        return (IContributorRecordHandle) IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
    }

    public IContributorRecord[] updateContributorRecords(
            final IContributorRecord[] contributorRecordWorkingCopiesToSave,
            final IContributorRecordHandle[] contributorRecordsToDelete)
            throws TeamRepositoryException {


        // Check that no two of the contributor record working copies to save have the same user id.
        if (contributorRecordWorkingCopiesToSave != null) {
            // Duplicate user ids among the records to save are rejected before the transaction
            // starts, since this check needs no repository access.
            checkForUserIdCollisionsBetweenItemsToSave(contributorRecordWorkingCopiesToSave);
        }

        // Now run the update in a transaction.
        return getInternalTransactionService().runInTransaction(false,
                new IRepositoryRunnable<IContributorRecord[]>() {

                    public IContributorRecord[] run(
                            IRepositoryDataMediator txMediator)
                            throws TeamRepositoryException {

                        // Check that there are no collisions between the items to save and items not being saved,
                        // and that the items being saved/deleted are valid, and
                        // collect the final user ids.

                        HashSet<String> finalUserIds = new HashSet<String>();
                        // Checks the request against records outside it and fills finalUserIds
                        // with the user ids held by the saved records after the update.
                        checkForUserIdCollisionsOutsideItemsToSave(contributorRecordWorkingCopiesToSave,
                                                                   contributorRecordsToDelete,
                                                                   finalUserIds);


                        // Compute the final set of contributor identities after the update.
                        // Identities not in this set are effectively removed
                        // so their caches should be cleaned up.
                        HashSet<UUID> finalIdentities = computeFinalIdentities(contributorRecordWorkingCopiesToSave);


                        // Contributor identities removed across all contributors due to either an
                        // update or a contributor being deleted or archived.
                        HashSet<UUID> removedOrArchivedIdentities = new HashSet<UUID>();

                        // Do the deletions.
                        if (contributorRecordsToDelete != null) {
                            // Deletions run before saves. A user id moved from a deleted record to
                            // a saved one is left alone by the delete, since it is in
                            // finalUserIds, and is then mapped to its new record by the save.
                            for (IContributorRecordHandle r : contributorRecordsToDelete) {
                                doDeleteContributorRecord(r,
                                                          finalIdentities,
                                                          finalUserIds, removedOrArchivedIdentities);
                            }
                        }

                        // The result has one slot per record to save, filled in input order; a
                        // null save array gives an empty result.
                        int rSize = contributorRecordWorkingCopiesToSave == null ?
                                            0 :
                                            contributorRecordWorkingCopiesToSave.length;
                        IContributorRecord[] result = new IContributorRecord[rSize];

                        // Do the saves.
                        if (contributorRecordWorkingCopiesToSave != null) {
                            int resultIndex = 0;
                            for (IContributorRecord r : contributorRecordWorkingCopiesToSave) {
                                // Get the predecessor.
                                IContributorRecord predecessor;
                                // A null predecessor state id means a new record. Otherwise that
                                // exact earlier state is fetched for validation.
                                UUID predecessorStateId = ((ContributorRecord)r).getWorkingCopyPredecessor();
                                if (predecessorStateId == null) {
                                    predecessor = null;
                                } else {
                                    IContributorRecordHandle crh = (IContributorRecordHandle)IContributorRecord.ITEM_TYPE.createItemHandle(
                                            r.getItemId(),
                                            predecessorStateId);
                                    predecessor = (IContributorRecord)getRepositoryItemService().fetchState(crh,
                                            IRepositoryItemService.COMPLETE);
                                }

                                // Each record is validated against its predecessor and the
                                // caller's record and identities before its context is set and it
                                // is saved.
                                ContributorUtils.validateAndNormalizeContributor(r,
                                                                                 predecessor,
                                                                                 getAuthenticatedContributorRecord(),
                                                                                 getAuthenticatedContributorIdentities(),
                                                                                 getPermissionService());

                                setContext(r);
                                result[resultIndex++] = doSaveContributorRecord(r,
                                                                                predecessor,
                                                                                finalIdentities,
                                                                                finalUserIds,
                                                                                removedOrArchivedIdentities);
                            }
                            return result;
                        }
                        return result;
                    }

                }
        );
    }

    /**
     * Computes and returns the final set of contributor identities after the update.
     * This is used to help know which contributor identities of saved or deleted
     * records were removed and thus caches should be invalidated.
     *
     * @param toSave Records being saved. Can be <code>null</code>.
     * @return The final set of contributor identity UUID's. Will not be <code>null</code>.
     */
    private HashSet<UUID> computeFinalIdentities(IContributorRecord[] toSave) {
        // Flattens the identity ids of all records to save into one set. A null array gives an
        // empty set.
        HashSet<UUID> result = new HashSet<UUID>();
        if (toSave != null) {
            for (IContributorRecord r : toSave) {
                for (Object o : r.getIdentities()) {
                    IContributorIdentity id = (IContributorIdentity)o;
                    result.add(id.getId());
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Validation run before the updates are performed.
     * <p>
     * Checks:
     * <ul>
     * <li> The caller may delete contributors, if any are to be deleted.
     * <li> No delete request is <code>null</code>, has a <code>null</code> state id, or is issued on GUEST or ADMIN.
     * <li> No contributor record is listed twice among the saved and deleted records.
     * <li> No user id of a saved record is already used by a record outside the saved and deleted records.
     * </ul>
     * <p>
     * Adds the user ids of the saved records (lower-cased when user ids are case insensitive) to
     * <code>finalUserIds</code>.
     *
     * @param toSave Records being saved. Can be <code>null</code>.
     * @param toDelete Records being deleted. Can be <code>null</code>.
     * @param finalUserIds Out parameter receiving the user ids of the saved records
     * @throws StaleDataException If any collisions; reported on the first offence
     * @throws TeamRepositoryException
     */
    private void checkForUserIdCollisionsOutsideItemsToSave(IContributorRecord[] toSave,
                                                            IContributorRecordHandle[] toDelete,
                                                            HashSet<String> finalUserIds) throws TeamRepositoryException
    {
        // This method checks for various errors. When it finds one, it throws an exception.

        // Add the IDs to the changed set and check over all the ids for null.
        int toSaveCnt = toSave == null ?
                                0 :
                                toSave.length;
        // Sizes the set for all affected records at a load factor of 3/4. For example, 3 saves and
        // 1 delete give a capacity of 4 * 4 / 3 = 5.
        int toDeleteCnt = toDelete == null ?
                                0 :
                                toDelete.length;
        // Use loadfactor of 3/4.
        HashSet<UUID> affectedIds = new HashSet<UUID>((toSaveCnt + toDeleteCnt) * 4 / 3);

        // Check the delete list.
        if (toDelete != null && toDelete.length != 0) {
            // The administrators role is required only when at least one record is to be deleted.
            String operationDescription = Messages.getClientString(NLS_OPERATION_DESCRIPTION_DELETE_CONTRIBUTOR);
            assertPermission("JazzAdmins", operationDescription);

            for (IContributorRecordHandle r : toDelete) {
                if (r == null) {
                    throw new IllegalArgumentException(
                            "Contributor record handle must not be null");
                }
                UUID contribId = r.getItemId();
                // The checks run in order: null handle, repeated record, null state id, guest,
                // then admin. The first failure throws.
                if (!affectedIds.add(contribId)) {
                    throw new IllegalArgumentException(
                            "Cannot specify the same contributor record twice: "
                                    + contribId.getUuidValue());
                }
                if (r.getStateId() == null) {
                    throw new IllegalArgumentException(
                            "State id cannot be null");
                }
                if (contribId.equals(ContributorRecord.GUEST_UUID)) {
                    throw new IllegalArgumentException(
                        "Guest contributor cannot be deleted");
                }
                if (contribId.equals(ContributorRecord.ADMIN_UUID)) {
                    throw new IllegalArgumentException(
                        "Admin contributor cannot be deleted");
                }
            }
        }

        // Add the IDs of the items to save and also check for collisions in there.
        if (toSave != null) {
            for (IContributorRecord r : toSave) {
                // Saved records go into the same set as deleted ones, so a record listed both to
                // save and to delete is rejected as a duplicate.
                if (!affectedIds.add(r.getItemId())) {
                    throw new IllegalArgumentException(
                        "Cannot specify the same contributor record twice: "
                                + r.getItemId().getUuidValue());
                }
            }

            // Check the user ids in the list don't collide with the ids of the non-changed set.
            for (IContributorRecord r : toSave) {
                for (Object o : r.getUserIds()) {
                    IContributorUserId uid = (IContributorUserId)o;
                    String userId = uid.getUserId();

                    // Folding to upper and then lower case with the root locale gives one key per
                    // spelling. For example, "Bob" becomes "BOB" and then "bob".
                    if (caseInsensitive)
                        finalUserIds.add(userId.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT));
                    else
                        finalUserIds.add(userId);

                    // A user id already mapped to a record outside the affected set is a collision.
                    UUID itemId = getInfoFromCache(userId);
                    // A user id whose record is part of this request is allowed. For example,
                    // saving R1 with "bob" while the cache maps "bob" to R2 throws, unless R2 is
                    // also being saved or deleted.
                    if (itemId != null && !affectedIds.contains(itemId)) {
                        String pattern = Messages.getClientString(NLS_USER_ALREADY_EXISTS);
                        String message = NLS.bind(pattern, userId);
                        StaleDataException e = new StaleDataException(message);
                        e.setData(r);
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Checks for various error conditions. If it finds one it throws an exception.
     * The conditions to check are the following:
     * <ul>
     * <li> Any null contributor value is encountered
     * <li> A save request specifies any duplicate userId with another save request
     * </ul>
     *
     * @param toSave Records being saved
     * @throws StaleDataException If any collisions; reported on the first offence
     */
    private void checkForUserIdCollisionsBetweenItemsToSave(IContributorRecord[] toSave) throws StaleDataException
    {
        // This method checks for various user ID collisions. When it finds one, it throws an exception.

        HashSet<String> userIds = new HashSet<String>(toSave.length * 4 / 3);

        // Check the user ids of the records to save don't collide with each other.
        for (IContributorRecord r : toSave) {
            // A null record fails the whole batch before any user id is looked at.
            if (r == null) {
                throw new IllegalArgumentException("Contributor record must not be null");
            }
            for (Object o : r.getUserIds()) {
                IContributorUserId uid = (IContributorUserId)o;
                String id = uid.getUserId();
                // In case-insensitive mode, "Bob" and "bob" fold to the same key and so collide,
                // whether they are on one record or on two.
                if (caseInsensitive) {
                    id = id.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
                }
                if (!userIds.add(id)) {
                    String pattern = Messages.getClientString(NLS_USER_ALREADY_EXISTS);
                    String message = NLS.bind(pattern, uid.getUserId());
                    LOGGER.warn(message);

                    // Log the records being saved.
                    LOGGER.warn("Debug for defect 303822 - Conflicting records below...");
                    // Before throwing, every record in the batch, with its user ids and
                    // identities, is logged at warn level.
                    for (int recordIndex = 0; recordIndex < toSave.length; recordIndex++) {
                        IContributorRecord x = toSave[recordIndex];
                        LOGGER.warn("--- Record [" + recordIndex + "] ---");
                        LOGGER.warn("IContributorRecord=" + x);
                        final List<IContributorUserId> userIdList = x.getUserIds();
                        for (int j = 0; j < userIdList.size(); j++) {
                            LOGGER.warn("IContributorUserId[" + j + "]="
                                    + userIdList.get(j));
                        }
                        final List<IContributorIdentity> identityList = x.getIdentities();
                        for (int j = 0; j < identityList.size(); j++) {
                            LOGGER.warn("IContributorIdentity[" + j + "]="
                                    + identityList.get(j));
                        }
                    }

                    StaleDataException e = new StaleDataException(message);
                    e.setData(r);
                    throw e;
                }

                // We don't need to do the cache check as that will be done during the save/delete processing.
            }
        }
    }

    /**
     * Deletes one contributor record.
     * <p>
     * Uses the final identities set and the final user id set to perform the right removals from the caches.
     * Identities and user ids that are still used by a saved record are not removed from the caches.
     *
     * @param contributorRecordHandle Handle of the record to delete
     * @param finalIdentities Final set of identities on the saved records
     * @param finalUserIds Final set of user IDs on the saved records
     * @param globallyRemovedOrArchivedIdentities This is an out parameter that will add all the removed identities
     *            present on the record prior to delete.
     * @throws StaleDataException If the caller doesn't have the current state of this item.
     * @throws TeamRepositoryException
     */
    private void doDeleteContributorRecord(IContributorRecordHandle contributorRecordHandle,
                                           HashSet<UUID> finalIdentities,
                                           HashSet<String> finalUserIds,
                                           HashSet<UUID> globallyRemovedOrArchivedIdentities) throws TeamRepositoryException

    {
        // Check that the caller has the current state.
        ContributorRecord contributor = (ContributorRecord)getRepositoryItemService().fetchItem(contributorRecordHandle,
                IRepositoryItemService.COMPLETE);
        // Deletion requires the caller's handle to carry the record's current state id; an older
        // state raises StaleDataException.
        if (!contributor.getStateId().equals(contributorRecordHandle.getStateId())) {
            throw new StaleDataException(contributorRecordHandle, contributor);
        }

        // Remove all of the identities.
        for (Object o : contributor.getIdentities()) {
            IContributorIdentity id = (IContributorIdentity)o;
            UUID ident = id.getId();
            // Identities that a saved record keeps are left in the cache. All other identities are
            // cleared and reported in the out set.
            if (!finalIdentities.contains(ident)) {
                globallyRemovedOrArchivedIdentities.add(ident);
                contributorCache.replace(ident, null, txnSvc);
            }
        }
        for (Object o : contributor.getUserIds()) {
            IContributorUserId id = (IContributorUserId)o;
            String userId = id.getUserId();
            // User ids are folded the same way as finalUserIds, so the membership test compares
            // like keys.
            if (caseInsensitive) {
                userId = userId.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
            }
            if (!finalUserIds.contains(userId)) {
                contributorCache.replace(userId, null, txnSvc);
            }
        }
        // The record is deleted first and then its details, if it has any.
        getRepositoryItemService().deleteItemInTxn(contributor);
        if (contributor.getDetails() != null) {
            getRepositoryItemService().deleteItemInTxn(contributor.getDetails());

        }

    }

    /**
     * Saves a single contributor record and updates the caches for its identities and user ids.
     *
     * @param contributorRecordWorkingCopy
     * @param predecessor The previous state of the record, or <code>null</code> for a new record
     * @param finalIdentities Final set of identities on the saved records
     * @param finalUserIds Final set of user IDs on the saved records
     * @param globallyRemovedOrArchivedIdentities This is an out parameter that will add the identities removed from
     *            the record, and all its identities when it is archived.
     * @throws IllegalArgumentException If the details reference another contributor record's details
     * @throws TeamRepositoryException
     */
    private IContributorRecord doSaveContributorRecord(IContributorRecord contributorRecordWorkingCopy,
                                                       IContributorRecord predecessor,
                                                       HashSet<UUID> finalIdentities,
                                                       HashSet<String> finalUserIds,
                                                       HashSet<UUID> globallyRemovedOrArchivedIdentities) throws TeamRepositoryException
    {

        // Create or validate the details
        if (contributorRecordWorkingCopy.getDetails() == null) {
            // Create new empty details
            IContributorDetails details = createEmptyContributorDetail();
            // New empty details are saved before the predecessor's details are deleted and before
            // the record is pointed at them.
            getRepositoryItemService().saveItemInTxn(details);
            if (predecessor != null) {
                IContributorDetailsHandle detailsHandle = predecessor.getDetails();
                if (detailsHandle != null) {
                    getRepositoryItemService().deleteItemInTxn(detailsHandle);
                }
            }
            contributorRecordWorkingCopy.setDetails((IContributorDetailsHandle)details.getItemHandle());
        } else {
            // Check the details do not belong to another contributor

            if (predecessor == null ||
                !contributorRecordWorkingCopy.getDetails().sameItemId(
                        predecessor.getDetails()))
            {
                // As in doSaveContributor, supplied details must be the predecessor's own details,
                // so a new record that arrives with details is rejected.
                throw new IllegalArgumentException(
                        "Contributor record references another contributor record's details");
            }
        }

        //Save contributor
        getRepositoryItemService().saveItemInTxn(contributorRecordWorkingCopy);

        // User ID's and identities existing prior to the update.
        // They are used later through the logic in this method to figure out what changed in the caches.
        HashSet<String> userIdsBefore = new HashSet<String>();
        // These sets start with the predecessor's values. Each value still on the record is
        // removed, so only the dropped ones remain.
        HashSet<UUID> identitiesBefore = new HashSet<UUID>();

        // Get the identities and user id's from the predecessor.
        if (predecessor != null) {
            for (Object o : predecessor.getIdentities()) {
                IContributorIdentity id = (IContributorIdentity)o;
                identitiesBefore.add(id.getId());
            }
            for (Object o : predecessor.getUserIds()) {
                IContributorUserId uid = (IContributorUserId)o;
                String userId = uid.getUserId();
                if (caseInsensitive) {
                    userId = userId.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
                }
                userIdsBefore.add(userId);
            }
        }

        // Every identity and user id now on the record is pointed at this item id.
        UUID itemId = contributorRecordWorkingCopy.getItemId();

        boolean isArchived = contributorRecordWorkingCopy.isArchived();

        for (Object o : contributorRecordWorkingCopy.getIdentities()) {
            IContributorIdentity id = (IContributorIdentity)o;
            UUID ident = id.getId();
            identitiesBefore.remove(ident);
            contributorCache.replace(ident, itemId, txnSvc);
            // Archived records report all their identities in the out set, even though their cache
            // entries still point to the record.
            if (isArchived) {
                globallyRemovedOrArchivedIdentities.add(ident);
            }
        }
        for (UUID ident : identitiesBefore) {
            // A dropped identity is cleared only if no saved record holds it. For example, if X
            // moves from R1 to R2 in one batch, R1's save must not clear X after R2 has mapped it.
            if (!finalIdentities.contains(ident)) {
                contributorCache.replace(ident, null, txnSvc);
                globallyRemovedOrArchivedIdentities.add(ident);
            }
        }

        for (Object o : contributorRecordWorkingCopy.getUserIds()) {
            IContributorUserId uid = (IContributorUserId)o;
            String userId = uid.getUserId();
            if (caseInsensitive) {
                // Like the other user id normalisations in this class, this one uses the root
                // locale, so the cache key matches the keys in finalUserIds and userIdsBefore.
                userId = userId.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
            }
            userIdsBefore.remove(userId);
            contributorCache.replace(userId, itemId, txnSvc);
        }
        // Dropped user ids follow the same rule: an id that another saved record holds is not
        // cleared.
        for (String userId : userIdsBefore) {
            if (!finalUserIds.contains(userId)) {
                contributorCache.replace(userId, null, txnSvc);
            }
        }
        // The working copy serves as the handle, so the latest stored state of the record is
        // returned.
        return (IContributorRecord)getRepositoryItemService().fetchItem(contributorRecordWorkingCopy,
                IRepositoryItemService.COMPLETE);
    }

    public IContributorDetails setContributorRecordDetails(
            final IContributorRecordHandle contributorRecordHandle,
            final IContributorDetails detailsWorkingCopy)
            throws TeamRepositoryException {
        // Null checks and the permission check against the record's item id run before the
        // transaction starts.
        if (contributorRecordHandle == null) {
            throw new IllegalArgumentException(
            "Contributor Record must not be null");
        }
        if (detailsWorkingCopy == null) {
            throw new IllegalArgumentException(
            "Contributor Details must not be null");
        }
        String operationDescription = Messages.getClientString(NLS_OPERATION_DESCRIPTION_SET_OTHER_CONTRIB_DETAILS);
        List<IContributorIdentity> authenticatedContributorIds = getAuthenticatedContributorIdentities();
        ContributorUtils.validatePermissions(contributorRecordHandle.getItemId(), authenticatedContributorIds,
                operationDescription, getPermissionService());

        // The context is set on the caller's details object before it is saved.
        setContext(detailsWorkingCopy);

        return getInternalTransactionService().runInTransaction(false,
            new IRepositoryRunnable<IContributorDetails>() {
                public IContributorDetails run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    return doSetContributorDetails(contributorRecordHandle, detailsWorkingCopy);
                }
            });
    }

    private IContributorDetails doSetContributorDetails(
            final IContributorRecordHandle contributorRecordHandle,
            final IContributorDetails detailsWorkingCopy) throws TeamRepositoryException
    {
        // The record is fetched directly from its handle, without the identity cache that the
        // contributor overload needs.
        IContributorRecord contributorRecord =
            (IContributorRecord)getRepositoryItemService().fetchItem(contributorRecordHandle, IRepositoryItemService.COMPLETE);
        IContributorDetailsHandle detailsHandle = contributorRecord.getDetails();

        // Existing details must be the record's own details; new details replace them.
        if (!detailsWorkingCopy.isNewItem() &&
            !detailsWorkingCopy.sameItemId(detailsHandle))
        {
            throw new IllegalArgumentException(
                    "Contributor record cannot reference another contributor record's details");
        }
        // Old details that differ from the ones being saved are deleted first.
        if (detailsHandle != null &&
            !detailsHandle.sameItemId(detailsWorkingCopy))
        {
            getRepositoryItemService().deleteItemInTxn(detailsHandle);
        }

        getRepositoryItemService().saveItemInTxn(detailsWorkingCopy);

        IContributorDetails details = (IContributorDetails)getRepositoryItemService().fetchItem(
                detailsWorkingCopy, IRepositoryItemService.COMPLETE);

        // A working copy of the record is pointed at the refetched details and saved in the same
        // transaction.
        contributorRecord = (IContributorRecord)contributorRecord.getWorkingCopy();
        contributorRecord.setDetails((IContributorDetailsHandle)details.getItemHandle());
        getRepositoryItemService().saveItemInTxn(contributorRecord);

        return details;
    }

    public UUID fetchContributorRecordItemIdByUserId(String id)
            throws TeamRepositoryException {
        // Unlike fetchContributorItemIdByUserId, this returns the record's item id as the cache
        // holds it, with no record fetch.
        id = checkUserIdArg(id);
        return getInfoFromCache(id);
    }

    /**
     * Saves an unmodified working copy through saveContributor, so it goes through the same
     * validation and cache updates as any save.
     */
    public void touchContributor(String userId){
        IContributorHandle handle = null;
        try {
        	handle = fetchContributorByUserId(userId);
        } catch (TeamRepositoryException e) {
			// A lookup failure is logged, not thrown, and leaves handle null, so the not-found
			// warning below is logged as well.
			LOGGER.error(e.getLocalizedMessage(), e);
		}

        if (handle != null) {
	        IContributor contributor = null;
	        try {
				contributor = (IContributor)getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		        IContributor workingCopy = (IContributor)contributor.getWorkingCopy();
		        saveContributor(workingCopy);
	        } catch (TeamRepositoryException e) {
	        	// A failed fetch or save is logged with the user id and is not rethrown, so
	        	// callers never see an exception from this method.
	        	LOGGER.error(String.format("Error occured retrieving and saving contributor: %s", userId), e);
	        }
        } else {
        	LOGGER.warn(String.format("The user: %s could not be found", userId));
        }
    }
}
