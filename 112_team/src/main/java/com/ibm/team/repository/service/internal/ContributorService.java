/*
 * Manages contributors and the records behind them on the server: saving, deleting and archiving
 * contributors, attaching detail items, and resolving user ids, identities and public URIs to
 * handles. Each contributor is backed by a ContributorRecord that holds a list of identities and a
 * list of user ids. A ContributorCache maps each user id and each identity UUID to the record's
 * item id; every write path both persists items and updates that cache through replace calls.
 * Public methods validate arguments and permissions, then run the work in runInTransaction, where
 * private do* helpers fetch the current record, compare state ids to detect concurrent changes,
 * persist, and adjust the cache. activate must run before any lookup because it builds the cache
 * and obtains the services the helpers use.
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
import com.ibm.team.repository.common.ILicenseAdminService;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fields set in activate are cleared in deactivate, so every method that reads txnSvc,
 * queryService or contributorCache relies on being called only while the component is active.
 */
public class ContributorService extends AbstractService implements IInternalDbContributorService {

    /**
     * Message key resolved through Messages.getClientString in every user-id collision error
     * raised below.
     */
    private static final String NLS_USER_ALREADY_EXISTS = "ContributorService.UserAlreadyExists"; //$NON-NLS-1$
    /**
     * Key for the line describing the incoming contributor in the multi-line collision message of
     * checkForUserIdCollision.
     */
    private static final String NLS_NEW_USER = "ContributorService.NewUser"; //$NON-NLS-1$
    /**
     * Key for the line naming the record already holding the user id in that same message.
     */
    private static final String NLS_EXISTING_USER = "ContributorService.ExistingUser"; //$NON-NLS-1$
    /**
     * Configuration property read in activate; when true, user ids are compared after folding
     * case.
     */
    private static final String PROPERTY_INSENSITIVE_USERIDS = "caseInsensitiveUserIds"; //$NON-NLS-1$
    /**
     * Trace output records lookup misses and hits; touchContributor logs its caught failures here
     * as well.
     */
    private Log LOGGER = LogFactory.getLog(ContributorService.class);
    /**
     * Passed to every cache get and replace so the cache can take part in the current transaction.
     */
    private IInternalTransactionService txnSvc;
    /**
     * Handed to the cache on lookups, which may need to query the repository for an entry.
     */
    private IServerQueryService queryService;
    /**
     * Given to the cache at construction and used here to fold user ids before they enter the
     * HashSets of the record batch paths.
     */
    private boolean caseInsensitive;

    /**
     * Maps user ids and identity UUIDs to record item ids; a replace with null removes an entry.
     */
    private ContributorCache contributorCache;

    /**
     * Reports the inverse of the configured property, so it is true unless caseInsensitiveUserIds
     * is set.
     */
    public boolean isCaseSensitiveLoginSupported() {
        return !caseInsensitive;
    }

    /**
     * Path segment between the server URI and the encoded user id; getURIForUserId and
     * getContributorForURI both use it, which lets a URI built by one be parsed by the other.
     */
    private static final String PUBLIC_CONTRIBUTOR_URI_SECTION = "users/"; //$NON-NLS-1$

    /**
     * Calls super first, then looks up services and reads the property, and only then builds the
     * cache, because the cache constructor needs the case flag and the distributed operation
     * service.
     */
    protected void activate() {
        super.activate();
        txnSvc=getInternalTransactionService();
        queryService=getServerQueryService();
        caseInsensitive=getBooleanConfigProperty(PROPERTY_INSENSITIVE_USERIDS);
        try{
        contributorCache = new ContributorCache(caseInsensitive,this.getClass().getName(),getDistributedOperationService());
        }catch(TeamRepositoryException e){
        	// The checked exception is wrapped so that a cache that cannot be built makes
        	// activation fail instead of leaving contributorCache null.
        	throw new RuntimeException(e);
        }
    }

    /**
     * Delegates to the permission service, which throws PermissionDeniedException when the current
     * user lacks the named role.
     */
    private void assertPermission(String roleName) throws PermissionDeniedException {
        final IPermissionService permissionService = getPermissionService();
        permissionService.assertPermission(roleName);
    }

    /**
     * Throws when newUserId already maps to a record other than the one holding the working copy's
     * identity. For a contributor whose identity is not in the cache, myItemId is null, so any
     * existing mapping of the user id fails the equals test and raises the exception.
     */
    private void checkForUserIdCollision(IContributor contributorWorkingCopy, String newUserId) throws TeamRepositoryException, StaleDataException {
        // check that there isn't a different contributor with the same user id
        UUID itemId = getInfoFromCache(newUserId);

        // An unmapped user id is free to take, so nothing further is checked.
        if (itemId == null) {
            // no current contributor with this user id, so we're good to go.
            return;
        }

        // Resolves the working copy's own identity to its record so the two record ids can be
        // compared.
        UUID myItemId = getItemIdFromCache(contributorWorkingCopy.getItemId());
        if (!itemId.equals(myItemId)) {
            // There is another contributor with this user id, and it's not us.
			StringBuilder buffer = new StringBuilder(90);
			// The message is three localized lines, each after the first preceded by a newline and
			// tab: the user id, the item id of the record that has it, and the working copy.
			String pattern = Messages.getClientString(NLS_USER_ALREADY_EXISTS);
            String message = NLS.bind(pattern, newUserId); 
			buffer.append(message);
			buffer.append('\n');
		    buffer.append('\t');
            pattern = Messages.getClientString(NLS_EXISTING_USER);
            message = NLS.bind(pattern, itemId); 
			buffer.append(message);
			buffer.append('\n');
		    buffer.append('\t');
            pattern = Messages.getClientString(NLS_NEW_USER);
            message = NLS.bind(pattern, contributorWorkingCopy); 
			buffer.append(message);
			String msg = buffer.toString();
            StaleDataException e = new StaleDataException(msg);
            // The rejected working copy rides on the exception so the caller can see which item
            // was refused.
            e.setData(contributorWorkingCopy);
            throw e;
        }
    }

    /**
     * Drops references before super.deactivate; a later activate rebuilds them all.
     */
    protected void deactivate() {
        contributorCache = null;
        txnSvc=null;
        queryService=null;
        super.deactivate();
    }

    /**
     * Shared null guard for the contributor-handle entry points.
     */
    private void assertContributorNotNull(IContributorHandle contrib) {
        if (contrib == null) {
            throw new IllegalArgumentException("Contributor must not be null"); //$NON-NLS-1$
        }
    }

    /**
     * The admin/guest refusal comes before the permission check, so these two contributors cannot
     * be deleted even by a JazzAdmins member.
     */
    @Override
    public void deleteContributor(final IContributorHandle contributorHandle) throws TeamRepositoryException {
        assertContributorNotNull(contributorHandle);
        if (isAdminOrGuest(contributorHandle)) {
            throw new IllegalArgumentException("Guest and Admin contributor cannot be deleted"); //$NON-NLS-1$
        }

        assertPermission("JazzAdmins"); //$NON-NLS-1$

        // The boolean argument is false on every writing path in this class and true only in
        // fetchContributorRecordsByIdentities.
        getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                doDeleteContributor(contributorHandle, txMediator);
                return null;
            }
        });
    }

    /**
     * Removes one identity from its record; the record itself, with its details, is deleted only
     * once it holds no identities and no user ids.
     */
    private void doDeleteContributor(IContributorHandle contributorHandle, IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        // get the contributor

        UUID identity =  contributorHandle.getItemId();

        // The cache maps the contributor's identity to its record; no entry means the contributor
        // is unknown.
        UUID itemId = getItemIdFromCache(identity);

        if (itemId == null) {
            throw new ItemNotFoundException(contributorHandle);
        }

        // get rid of the contributor's licenses
        getLicenseAdminService().unassignAllLicenses(contributorHandle);

        // A handle with a null state id is fetched in full and a working copy is taken, since the
        // record's lists are edited in place below.
        ContributorRecordHandle crh = (ContributorRecordHandle)IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
        ContributorRecord contributor = (ContributorRecord)getRepositoryItemService().fetchItem(crh, IRepositoryItemService.COMPLETE);
        contributor = (ContributorRecord)contributor.getWorkingCopy();

        // an archived contributor will not have any UserIds.  If there is
        // one there, then it must be the last one.
        if (!contributor.getUserIds().isEmpty()) {
            // Only the first user id is removed and its cache entry cleared; entries past index 0
            // stay on the record.
            String userId = ((ContributorUserId)contributor.getUserIds().remove(0)).getUserId();
            contributorCache.replace(userId, null, txnSvc);
        }

        // make sure that the identity is in the ContributorRecord (by checking for identity based ids above
        // then remove it, leaving any others in place.
        // throw StaleDataException if the identity is missing - concurrent deletion.
        boolean found = false;
        // Scans for the identity being deleted and removes it through the iterator so the list is
        // not changed under the loop.
        for (Iterator<?> it = contributor.getIdentities().iterator(); it.hasNext(); ) {
            ContributorIdentity cid = (ContributorIdentity)it.next();
            if (cid.getId().equals(identity)) {
                it.remove();
                found = true;
                break;
            }
        }
        if (!found) {
            // The cache pointed at this record, but the identity is gone from it, which means
            // another change removed it first.
            throw new StaleDataException(crh, crh);
        }
        // Clears the identity's mapping as part of the same transaction.
        contributorCache.replace(identity, null, txnSvc);
        // Example: a record with identities A and B and user id "u"; deleting A removes "u" and A,
        // B remains, so the record is saved rather than deleted.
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
     * Maps a contributor working copy onto its backing ContributorRecord, keeping the record's
     * user id list and the cache in step, and returns the freshly fetched contributor.
     */
    private IContributor doSaveContributor(IContributor contributorWorkingCopy, IRepositoryDataMediator txMediator)
            throws TeamRepositoryException {

		String newUserId = contributorWorkingCopy.getUserId();

        // The collision check runs before any other work so that a duplicate user id is refused
        // before details or records are touched.
        checkForUserIdCollision(contributorWorkingCopy, newUserId);
        ContributorRecord predecessor;
        // For an existing contributor, the record is resolved through the cache and the stored
        // state of this identity is checked against the working copy.
        if (!contributorWorkingCopy.isNewItem()) {
            // check that we're still in sync with the persistent copy

            UUID itemId = getItemIdFromCache(contributorWorkingCopy.getItemId());
            if (itemId == null) {
                throw new ItemNotFoundException(contributorWorkingCopy);
            }

            // Fetches the current record in full; it also serves as the predecessor for the
            // details check and the user id update below.
            ContributorRecordHandle ch = (ContributorRecordHandle)IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
            predecessor = (ContributorRecord)getRepositoryItemService().fetchItem(ch, IRepositoryItemService.COMPLETE);

            // find the comparable identity and get its currentVersionUuidId
            UUID state = null;
            // Each identity on the record stores a state id; the one matching the working copy's
            // item id is the state the working copy must be based on.
            UUID cItemId = contributorWorkingCopy.getItemId();
            for (Object o : predecessor.getIdentities()) {
                ContributorIdentity id = (ContributorIdentity)o;
                if (id.getId().equals(cItemId)) {
                    state = id.getStateId();
                    break;
                }
            }
            // If the identity is not on the record, state stays null and the comparison fails, so
            // that case is also reported as stale.
            if (!((Contributor)contributorWorkingCopy).getWorkingCopyPredecessor().equals(state)) {
                // we're out of sync - throw stale data exception
				IContributorHandle currentCH = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(cItemId, state);
                throw new StaleDataException(contributorWorkingCopy, currentCH);
            }
        } else {
            predecessor = null;
        }

        // check that the details are valid
        if (contributorWorkingCopy.getDetails() == null) {

            // Contributor has no valid details - give it some
            IContributorDetails details = createEmptyContributorDetail();
            // save the fresh details
            getRepositoryItemService().saveItem(details);

            // delete any now-obsolete details
            if (predecessor != null) {
                IContributorDetailsHandle detailsHandle = predecessor.getDetails();
                if (detailsHandle != null) {
                    getRepositoryItemService().deleteItemInTxn(detailsHandle);
                }
            }

            // The working copy now points at the new details, which the record copies below.
            contributorWorkingCopy.setDetails((IContributorDetailsHandle) details.getItemHandle());
        } else {
            // if this is a newcontributor or information already stored, then the details must point to the contributor's own details
            if ((predecessor == null) || (!contributorWorkingCopy.getDetails().sameItemId(predecessor.getDetails()))) {
                throw new IllegalArgumentException("Contributor references another contributor's details"); //$NON-NLS-1$
            }
        }

        // use the ContributorRecord as a stable shell
        final ContributorRecord cr;
        // An existing record is edited as a working copy; a new contributor gets a freshly created
        // record.
        if (predecessor != null) {
            cr = (ContributorRecord)predecessor.getWorkingCopy();
        } else {
            cr = (ContributorRecord)IContributorRecord.ITEM_TYPE.createItem();
        }

        // replace fields in ContributorRecord with values from contributorWorkingCopy
        cr.setArchived(contributorWorkingCopy.isArchived());
        cr.setContextId(contributorWorkingCopy.getContextId());
        cr.setDetails(contributorWorkingCopy.getDetails());
        cr.setEmailAddress(contributorWorkingCopy.getEmailAddress());
        cr.setName(contributorWorkingCopy.getName());

		// Only the most recent user ID is remembered. Check
		// if the record was previously for a different user
		String removedUserId;
		boolean userIdAdded;
		if (predecessor != null) {
			// the contributor being saved is already in the repository
			// base the decisions on where the user ID is in the current list of user IDs

			int idx = 0;
			// idx ends at the index of the matching user id, because break skips the increment, or
			// at the list size when nothing matches.
			for (Iterator<?> it = cr.getUserIds().iterator(); it.hasNext(); idx++) {
				ContributorUserId cuid = (ContributorUserId) it.next();
				if (cuid.getUserId().equals(newUserId)) {
					// the new ID matches one of the current IDs
					break;
				}
			}
			// Example: list ["old"] and new id "new" gives idx 1, equal to the size, so "old" is
			// removed from index 0 and "new" is inserted at index 0.
			if (idx == cr.getUserIds().size()) {
				// the new user ID is not included in the current list

				// if the current list of user IDs is non-empty,
				// remove the least-recent user ID (save off the name for later removal from the cache)
				if (idx != 0) {
					// The element at index 0 is removed and its id kept so its cache entry can be
					// cleared after the save.
					removedUserId = ((ContributorUserId) cr.getUserIds().remove(0)).getUserId();
				} else {
					removedUserId = null;
				}

				// add the new ID to the front of the list; update the cache later
				ContributorUserId cuid = RepositoryFactory.eINSTANCE.createContributorUserId();
				cuid.setUserId(contributorWorkingCopy.getUserId());
				cr.getUserIds().add(0, cuid);
				// The new id had no entry pointing at this record, so one is added after the save.
				userIdAdded = true;
			} else {
				// the new user ID matches one of the current list of IDs
				// move it to the front of the list and remove any additional user IDs

				if (idx != 0) {
					// the matching ID is currently not the first in the list.
					// remove the least-recent user ID (save off the name for later removal from the cache)
					removedUserId = ((ContributorUserId) cr.getUserIds().remove(0)).getUserId();

					// After index 0 is removed, the match sits at idx - 1. Example: ["a","b","c"]
					// with new id "c" gives idx 2; removing "a" leaves ["b","c"], removing index 1
					// leaves ["b"], then "c" is inserted giving ["c","b"]. With idx 1, ["a","b"]
					// simply becomes ["b"].
					if (idx != 1) {
						// the matching ID is not the (new) second element (and hence the current third element)
						cr.getUserIds().remove(idx - 1);

						// add the new ID to the front of the list; update the cache later
						ContributorUserId cuid = RepositoryFactory.eINSTANCE.createContributorUserId();
						cuid.setUserId(contributorWorkingCopy.getUserId());
						cr.getUserIds().add(0, cuid);
					}
				} else {
					// the matching ID is currently first in the list, i.e. leave the list unchanged
					removedUserId = null;
				}
				// The id was already on this record, so its cache entry is left as it is.
				userIdAdded = false;
			}
		} else {
			// this contributor is being saved for the first time

			// add the new ID to the list of identities
			ContributorIdentity cid = RepositoryFactory.eINSTANCE.createContributorIdentity();
			cid.setId(contributorWorkingCopy.getItemId());
			cr.getIdentities().add(cid);

			// add the new ID to the list of user IDs
			ContributorUserId cuid = RepositoryFactory.eINSTANCE.createContributorUserId();
			cuid.setUserId(contributorWorkingCopy.getUserId());
			cr.getUserIds().add(cuid);
			removedUserId = null;
			userIdAdded = true;
		}

        // save the updated ContributorRecord
        getRepositoryItemService().saveItem(cr);

		// if any user IDs were removed or added, update the cache
		if (removedUserId != null) {
            contributorCache.replace(removedUserId, null, txnSvc);
		}
		if (userIdAdded) {
            contributorCache.replace(newUserId, cr.getItemId(), txnSvc);
		}
		// Only a new contributor needs its identity mapped; an existing one already has that
		// entry.
		if (predecessor == null) {
            contributorCache.replace(contributorWorkingCopy.getItemId(), cr.getItemId(), txnSvc);
        } else if (cr.isArchived()) {

            // delete the licenses if contributor is being archived
            for (Object o : cr.getIdentities()) {
                IContributorIdentity id = (IContributorIdentity)o;
                final IContributorHandle ch = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(id.getId(), null);
                getLicenseAdminService().unassignAllLicenses(ch);
            }
        }

        // Fetch the current state of the contributor from the database.
        return (IContributor)getRepositoryItemService().fetchItem(contributorWorkingCopy, IRepositoryItemService.COMPLETE);
    }

    /**
     * Creates an empty details item in the public context, used wherever a contributor or record
     * lacks details.
     */
    private IContributorDetails createEmptyContributorDetail() {
        IContributorDetails details = (IContributorDetails)IContributorDetails.ITEM_TYPE.createItem();
        setContext(details);
        return details;
    }

    /**
     * Attaches details to the record behind a contributor handle, resolving the handle's identity
     * through the cache first.
     */
    private IContributorDetails doSetContributorDetails(final IContributorHandle contributorHandle, IContributorDetails detailsWorkingCopy, IRepositoryDataMediator txMediator)
            throws TeamRepositoryException {
        // fetch the ContributorRecord

        UUID itemId = getItemIdFromCache(contributorHandle.getItemId());
        if (itemId == null) {
            throw new ItemNotFoundException(contributorHandle);
        }

        ContributorRecordHandle crh = (ContributorRecordHandle)IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
        IContributorRecord contributor = (IContributorRecord)getRepositoryItemService().fetchItem(crh, IRepositoryItemService.COMPLETE);

        IContributorDetailsHandle detailsHandle = contributor.getDetails();
        // A new details item is allowed; an existing one must be the item this record already
        // references.
        if (!detailsWorkingCopy.isNewItem() && !detailsWorkingCopy.sameItemId(detailsHandle)) {
            throw new IllegalArgumentException("Contributor cannot reference another contributor's details"); //$NON-NLS-1$
        }

        // delete the existing details, if any tied to this user
        if ((detailsHandle != null) && (!detailsHandle.sameItemId(detailsWorkingCopy))) {
            getRepositoryItemService().deleteItemInTxn(detailsHandle);
        }

        // save the new details
        getRepositoryItemService().saveItem(detailsWorkingCopy);
        // Fetched after saving so the returned details and the handle stored on the record reflect
        // the saved state.
        IContributorDetails details = (IContributorDetails)getRepositoryItemService().fetchItem(detailsWorkingCopy, IRepositoryItemService.COMPLETE);

        // and record the new details in the ContributorRecord
        contributor = (IContributorRecord)contributor.getWorkingCopy();
        contributor.setDetails((IContributorDetailsHandle) details.getItemHandle());
        // this MUST step must succeed otherwise contributor details will have been deleted!
        getRepositoryItemService().saveItem(contributor);
        return details;
    }

    /**
     * Returns null instead of throwing when the user id has no contributor; the handle has a null
     * state id, so it names the item rather than a particular state.
     */
    @Override
	public IContributorHandle fetchContributorByUserId(String userId) throws TeamRepositoryException {
        UUID itemId=this.fetchContributorItemIdByUserId(userId);
        if(itemId==null){
        	LOGGER.trace("ContributorService#fetchContributorByUserId(): Unable to find a contributor for userId " + userId); //$NON-NLS-1$
        	return null;
        }
        IContributorHandle handle = (ContributorHandle) IContributor.ITEM_TYPE.createItemHandle(itemId, null);
        LOGGER.trace("ContributorService#fetchContributorByUserId() returning handle:"+ handle.getItemId() + " for userId " + userId); //$NON-NLS-1$
        return handle;
    }

	/**
	 * Trims the id, resolves it to a record, and answers with the record's first identity.
	 * Example: " jo " is looked up as "jo"; a record with no identities yields null.
	 */
	@Override
	public UUID fetchContributorItemIdByUserId (String userId) throws TeamRepositoryException {
	    userId = checkUserIdArg(userId);

	    UUID itemId = getInfoFromCache(userId);
	    if(itemId==null){
	    	LOGGER.trace("ContributorService#fetchContributorItemIdByUserId() Unable to find a user cache info for userId " + userId); //$NON-NLS-1$
	    	return null;
	    }
        IContributorRecordHandle crh = (IContributorRecordHandle) IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
        IContributorRecord record = (IContributorRecord) getRepositoryItemService().fetchItem(crh,IRepositoryItemService.COMPLETE);
        if(record.getIdentities().isEmpty()){
	    	LOGGER.trace("ContributorService#fetchContributorItemIdByUserId() Unable to find a identities for userId " + userId); //$NON-NLS-1$
	    	return null;
        }
        // A record holding several identities always answers with the one at index 0.
        UUID uuid=((ContributorIdentity)record.getIdentities().get(0)).getId();
        LOGGER.trace("ContributorService#fetchContributorItemIdByUserId() returning UUID: "+ uuid + " for userId " + userId); //$NON-NLS-1$

		return uuid;

	}

	/**
	 * Looks up a user id in the cache; an interrupted lookup is rethrown as
	 * InternalRepositoryException.
	 */
	private UUID getInfoFromCache(String userId) throws TeamRepositoryException,InternalRepositoryException {
	    UUID itemid = null;
		try {
			 itemid = contributorCache.get(userId, txnSvc,queryService);
		} catch (InterruptedException e) {
			throw new InternalRepositoryException(e);
		}
		return itemid;
	}

	/**
	 * Same as getInfoFromCache but keyed by an identity UUID, mapping it to the record's item id.
	 */
	private UUID getItemIdFromCache(UUID identity) throws TeamRepositoryException{
	    UUID itemid = null;
		try {
			 itemid = contributorCache.get(identity, txnSvc,queryService);
		} catch (InterruptedException e) {
			throw new InternalRepositoryException(e);
		}
		return itemid;
	}


	/**
	 * Rejects null, and returns the trimmed id so callers look up the trimmed form. Example: "  "
	 * trims to "" and is rejected.
	 */
	private String checkUserIdArg(String userId) {
        if (userId == null) {
            throw new IllegalArgumentException("Contributor userId must not be null."); //$NON-NLS-1$
        }

        userId = userId.trim();
        if (userId.length() == 0) {
            throw new IllegalArgumentException("Invalid Contributor User Id. Contributor userId must not be empty"); //$NON-NLS-1$
        }
		return userId;
	}

    /**
     * Unlike fetchContributorByUserId, an unknown user id here raises TeamRepositoryException
     * instead of returning null.
     */
    @Override
	public boolean fetchIsArchived(String userId) throws TeamRepositoryException {
		userId = checkUserIdArg(userId);

        // look up the contributor record with this user id
		UUID itemId = getInfoFromCache(userId);

        if (itemId == null) {
            // no contributor matches this user id
			String message = NLS.bind("Unknown user id: {0}", userId); //$NON-NLS-1$
			throw new TeamRepositoryException(message);
        }

        IContributorRecordHandle crh = (IContributorRecordHandle) IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
        IContributorRecord record = (IContributorRecord) getRepositoryItemService().fetchItem(crh, IRepositoryItemService.COMPLETE);
        return record.isArchived();
    }

    /**
     * True when the handle's item id is either the admin or the guest UUID.
     */
    private boolean isAdminOrGuest(IContributorHandle contributorHandle) {
		UUID itemId = contributorHandle.getItemId();
        if (!itemId.equals(Contributor.ADMIN_UUID) && !itemId.equals(Contributor.GUEST_UUID)) {
            //if not of those two
            return false;
        }
        return true;
    }

    /**
     * Compares against every identity of the authenticated user, so a match with any of them
     * counts; a null list means not the owner.
     */
    private boolean isOwner(IContributorHandle contributorToBeSaved) {
        // have to get the current contributor identity in case the contributor is
        // in the middle of changing their identity
        List<IContributorIdentity> authenticatedContributorIds = getAuthenticatedContributorIdentities();
        if (authenticatedContributorIds != null) {
            UUID toBeSavedId = contributorToBeSaved.getItemId();
            for (IContributorIdentity id : authenticatedContributorIds ) {
                if (id.getId().equals(toBeSavedId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The record variant compares item ids of the handle and the authenticated user's record.
     */
    private boolean isOwner(IContributorRecordHandle contributorToBeSaved) {
        return contributorToBeSaved.sameItemId(getAuthenticatedContributorRecord());
    }

    /**
     * The three setContext overloads each put an item in the public context; the one called is
     * chosen by the argument's static type.
     */
    private void setContext(IContributor contributor) {
        contributor.setContextId(IContext.PUBLIC);
    }

    private void setContext(IContributorDetails details) {
        details.setContextId(IContext.PUBLIC);
    }

    private void setContext(IContributorRecord contributorRecord) {
        contributorRecord.setContextId(IContext.PUBLIC);
    }

    /**
     * Validation, predecessor fetch, permission check and save all run inside one transaction, so
     * they see the same stored data.
     */
    public IContributor saveContributor(final IContributor contributorWorkingCopy) throws TeamRepositoryException {
        return getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable<IContributor>() {
            @Override
            public IContributor run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                ContributorUtils.validateAndNormalizeContributor(contributorWorkingCopy);

                // fetch predecessor
                IContributor predecessor;
                // A working copy with no predecessor state is treated as new, and permissions are
                // checked against a null predecessor.
                UUID predecessorStateId = ((Contributor)contributorWorkingCopy).getWorkingCopyPredecessor();
                if (predecessorStateId == null) {
                    predecessor = null;
                } else {
                    final IContributorHandle ch = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(contributorWorkingCopy.getItemId(), predecessorStateId);
                    // fetchState loads the exact state the working copy was taken from, so
                    // permissions are judged against what the caller saw.
                    predecessor = (IContributor)getRepositoryItemService().fetchState(ch, IRepositoryItemService.COMPLETE);
                }

                ContributorUtils.validatePermissions(contributorWorkingCopy, predecessor, getAuthenticatedContributorIdentities(), getPermissionService());

                setContext(contributorWorkingCopy);
                return doSaveContributor(contributorWorkingCopy, txMediator);
            }
        });
    }

    /**
     * Checks run before the transaction: a caller editing their own details needs no role, anyone
     * else needs JazzAdmins.
     */
    public IContributorDetails setContributorDetails(final IContributorHandle contributorHandle, final IContributorDetails detailsWorkingCopy) throws TeamRepositoryException {
        assertContributorNotNull(contributorHandle);
        if (detailsWorkingCopy == null) {
            throw new IllegalArgumentException("Contributor Details must not be null"); //$NON-NLS-1$
        }

        if (!isOwner(contributorHandle)) {
            // check permissions
            assertPermission("JazzAdmins"); //$NON-NLS-1$
        }

        // The context is set on the caller's object before it is saved.
        setContext(detailsWorkingCopy);

        Object finalResult = getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doSetContributorDetails(contributorHandle, detailsWorkingCopy, txMediator);
            }
        });
        return (IContributorDetails)finalResult;
    }

    /**
     * The record update and the details update are two separate calls, each running its own
     * runInTransaction, followed by a fetch of the record.
     */
    public IContributorRecord saveContributorRecordAndDetails(IContributorRecord contributorRecordWorkingCopy, IContributorDetails detailsWorkingCopy)
            throws TeamRepositoryException {
        // The handle is taken before the update so the details call and final fetch refer to the
        // same item.
        IContributorRecordHandle contribHandle = (IContributorRecordHandle) contributorRecordWorkingCopy.getItemHandle();
        // An empty array, not null, is passed for deletions, so no deletion check or permission
        // check on deletions is triggered.
        updateContributorRecords(new IContributorRecord[]{contributorRecordWorkingCopy}, new IContributorRecordHandle[]{});
        setContributorRecordDetails(contribHandle, detailsWorkingCopy);
        return (IContributorRecord) getRepositoryItemService().fetchItem(contribHandle, IRepositoryItemService.COMPLETE);
    }

    /**
     * Only the id property is fetched, which is enough to read the user id for building the URI.
     */
    public String getURIForContributor(IContributorHandle contributorHandle) throws TeamRepositoryException {
        if (contributorHandle == null) {
            throw new IllegalArgumentException("contributorHandle must not be null"); //$NON-NLS-1$
        }
        String[] properties= {((ItemType)contributorHandle.getItemType()).idPropertyName()};  //only need userId from Contributor
        IContributor contrib=(IContributor)getRepositoryItemService().fetchItem(contributorHandle, properties);
        return getURIForUserId(contrib.getUserId());
    }

    /**
     * Builds the server URI followed by "users/" and the URI-encoded user id.
     */
    public String getURIForUserId(String userId) {
        if (userId == null) {
            throw new IllegalArgumentException("contributorHandle must not be null"); //$NON-NLS-1$
        }
        return getServerDescriptionService().getJazzTeamServerURI() + PUBLIC_CONTRIBUTOR_URI_SECTION + UriUtil.encode(userId);
    }

    /**
     * Reverses getURIForUserId: returns null when the URI does not start with this server's user
     * prefix, otherwise decodes the remainder and looks it up.
     */
    public IContributorHandle getContributorForURI(String uri) throws TeamRepositoryException {
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
        }
        String expectedUriBase = getServerDescriptionService().getJazzTeamServerURI() + PUBLIC_CONTRIBUTOR_URI_SECTION;
        if (!uri.startsWith(expectedUriBase)) {
            return null;
        }
        // Everything after the prefix is treated as the encoded user id, including any further
        // slashes.
        String userId = uri.substring(expectedUriBase.length());
        userId = UriUtil.decode(userId);
        return fetchContributorByUserId(userId);
    }

    /**
     * Each of these accessors asks for the service on every call rather than keeping it in a
     * field.
     */
    private IDistributedOperationService getDistributedOperationService() {
        return getService(IDistributedOperationService.class);
    }
    
    private IInternalTransactionService getInternalTransactionService() {
        return getService(IInternalTransactionService.class);
    }

    private ILicenseAdminService getLicenseAdminService() {
        return getService(ILicenseAdminService.class);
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

    /**
     * Resolves identities to record handles, returning each record only once. Example: identities
     * A and B both belonging to record R give one handle for R; identities with no cache entry are
     * skipped.
     */
    public IContributorRecordHandle[] fetchContributorRecordsByIdentities(final IContributorIdentity[] identities)
            throws TeamRepositoryException {
        if (identities == null) {
            throw new IllegalArgumentException("identities is null"); //$NON-NLS-1$
        }
        // Run with true, unlike the writing paths, since it only reads the cache.
        return getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<IContributorRecordHandle[]>() {
            @Override
            public IContributorRecordHandle[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // One set holds both identity ids already seen and record ids already returned,
                // which removes duplicates of either kind.
                HashSet<UUID> fetched = new HashSet<UUID>();
                ArrayList<IContributorRecordHandle> result = new ArrayList<IContributorRecordHandle>();
                for (IContributorIdentity ident : identities) {
                    if (ident == null) {
                        throw new IllegalArgumentException("identity is null");//$NON-NLS-1$
                    }
                    UUID id = ident.getId();
                    if (id == null) {
                        throw new IllegalArgumentException("identity is null");//$NON-NLS-1$
                    }
                    if (fetched.add(id)) {
                        UUID itemId = getItemIdFromCache(id);
                        if (itemId != null) {
                            if (fetched.add(itemId)) {
                                result.add((IContributorRecordHandle)IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null));
                            }
                        }
                    }
                }
                return result.toArray(new IContributorRecordHandle[result.size()]);
            }
        });
    }

    /**
     * Single-identity form of the batch lookup; returns null when the identity has no cache entry.
     */
    public IContributorRecordHandle fetchContributorRecordByIdentity(final IContributorIdentity identity)
            throws TeamRepositoryException {
        if (identity == null) {
            throw new IllegalArgumentException("identity is null");//$NON-NLS-1$
        }
        UUID id = identity.getId();
        if (id == null) {
            throw new IllegalArgumentException("identity is null");//$NON-NLS-1$
        }
       UUID itemId = getItemIdFromCache(id);
        if (itemId == null) {
            return null;
        }
        return (IContributorRecordHandle)IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
    }

    /**
     * Goes through the user id string, which is trimmed and checked before the cache lookup.
     */
    public IContributorRecordHandle fetchContributorRecordByUserId(final IContributorUserId userId)
            throws TeamRepositoryException {
        if (userId == null) {
            throw new IllegalArgumentException("userId is null");//$NON-NLS-1$
        }
        UUID itemId = fetchContributorRecordItemIdByUserId(userId.getUserId());
        if (itemId == null) {
            return null;
        }
        return (IContributorRecordHandle)IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
    }

    /**
     * Saves and deletes a batch of records. Duplicates within the batch are refused before the
     * transaction starts; inside it, collisions with records outside the batch are checked,
     * deletions run, and then each save, with results returned in input order.
     */
    public IContributorRecord[] updateContributorRecords(final IContributorRecord[] contributorRecordWorkingCopiesToSave,
            final IContributorRecordHandle[] contributorRecordsToDelete) throws TeamRepositoryException {

        // check passed records for user ids that aren't unique, and user ids/identities that are
        // being deleted or changed.
        if (contributorRecordWorkingCopiesToSave != null) {
            // Skipped when there is nothing to save; deletions alone need no check between saved
            // items.
            checkForUserIdCollisionsBetweenItemsToSave(contributorRecordWorkingCopiesToSave);
        }

        // use IInternalTransactionService to ensure consistency between checks for valid contributor
        // records and saving them.
        return getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable<IContributorRecord[]>() {

            @Override
            public IContributorRecord[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {


                // Filled with every folded user id of the records being saved, so deletions and
                // saves can tell which cache entries are still wanted.
                final HashSet<String> finalUserIds = new HashSet<String>();
                checkForUserIdCollisionsOutsideItemsToSave(contributorRecordWorkingCopiesToSave,
                        contributorRecordsToDelete, finalUserIds);

                // Identities that some saved record will hold; deletions and saves leave their
                // cache entries in place.
                final HashSet<UUID> finalIdentities = computeFinalIdentities(contributorRecordWorkingCopiesToSave);
                final HashSet<UUID> removedOrArchivedIdentities = new HashSet<UUID>();
                // Deletions run before saves, so cache entries cleared by a deletion can be set
                // again by a save in the same batch.
                if (contributorRecordsToDelete != null) {
                    for (IContributorRecordHandle r : contributorRecordsToDelete) {
                        doDeleteContributorRecord(r,
                                finalIdentities, finalUserIds, removedOrArchivedIdentities, txMediator);
                    }
                }
                // save copies of each contributor record
                int rSize = contributorRecordWorkingCopiesToSave == null ? 0 : contributorRecordWorkingCopiesToSave.length;
                IContributorRecord[] result = new IContributorRecord[rSize];
                if (contributorRecordWorkingCopiesToSave != null) {
                    int i = 0;
                    for (IContributorRecord r : contributorRecordWorkingCopiesToSave) {
                        final IContributorRecord predecessor;
                        // A working copy without a predecessor state is treated as a new record.
                        UUID predecessorStateId = ((ContributorRecord)r).getWorkingCopyPredecessor();
                        if (predecessorStateId == null) {
                            predecessor = null;
                        } else {
                            final IContributorRecordHandle crh = (IContributorRecordHandle)IContributorRecord.ITEM_TYPE.createItemHandle(r.getItemId(), predecessorStateId);
                            predecessor = (IContributorRecord)getRepositoryItemService().fetchState(crh, IRepositoryItemService.COMPLETE);
                        }

                        // Validates each record against its predecessor state and the
                        // authenticated user's record, identities and permissions.
                        ContributorUtils.validateAndNormalizeContributor(r, predecessor, getAuthenticatedContributorRecord(), getAuthenticatedContributorIdentities(), getPermissionService());

                        setContext(r);

                        // Results line up with the input array by index.
                        result[i++] = doSaveContributorRecord(r, predecessor,
                                finalIdentities, finalUserIds, removedOrArchivedIdentities, txMediator);
                    }
                    return result;
                }
                return result;
            }

        });
    }

    /**
     * Union of all identity ids across the records to save; empty when toSave is null.
     */
    private HashSet<UUID> computeFinalIdentities(IContributorRecord[] toSave) {
        HashSet<UUID> result = new HashSet<UUID>();
        if (toSave != null) {
            for (IContributorRecord r : toSave) {
                for (Object o : r.getIdentities()) {
                    IContributorIdentity id = (IContributorIdentity)o;
                    result.add(id.getId());
                }
            }
        }
        return result;
    }



    /**
     * Checks every handle to delete and every record to save, and refuses a user id already held
     * by a record outside this batch. Deletions need JazzAdmins and must be non-null, unique,
     * carry a state id, and not be the guest or admin record.
     */
    private void checkForUserIdCollisionsOutsideItemsToSave(final IContributorRecord[] toSave, final IContributorRecordHandle[] toDelete, final HashSet<String> finalUserIds)
            throws TeamRepositoryException {
        // do these in one pass through the toSave and toDelete arrays
        final int toSaveCnt = toSave == null ? 0 : toSave.length;
        final int toDeleteCnt = toDelete == null ? 0 : toDelete.length;
        // Capacity sized so the expected count of ids fits without rehashing at the default load
        // factor.
        final HashSet<UUID> affectedIds = new HashSet<UUID>((toSaveCnt + toDeleteCnt) * 4 / 3);
        if (toDelete != null && toDelete.length != 0) {
            assertPermission("JazzAdmins"); //$NON-NLS-1$
            for (IContributorRecordHandle r : toDelete) {
                if (r == null) {
                    throw new IllegalArgumentException("Contributor record handle must not be null"); //$NON-NLS-1$
                }

                UUID contribId = r.getItemId();

                // Saved and deleted records share this set, so the same record in both lists is
                // also refused.
                if (!affectedIds.add(contribId)) {
                    throw new IllegalArgumentException("Cannot specify the same contributor record twice"); //$NON-NLS-1$
                }
                if (r.getStateId() == null) {
                    throw new IllegalArgumentException("State id cannot be null"); //$NON-NLS-1$
                }
                if (contribId.equals(ContributorRecord.GUEST_UUID)) {
                    throw new IllegalArgumentException("Guest contributor cannot be deleted"); //$NON-NLS-1$
                }
                if (contribId.equals(ContributorRecord.ADMIN_UUID)) {
                    throw new IllegalArgumentException("Admin contributor cannot be deleted"); //$NON-NLS-1$
                }
            }
        }
        if (toSave != null) {
            for (IContributorRecord r : toSave) {
                // Each record to save must appear once, and not also in the deletion list.
                if (!affectedIds.add(r.getItemId())) {
                    throw new IllegalArgumentException("Cannot specify the same contributor record twice"); //$NON-NLS-1$
                }
            }
            for (IContributorRecord r : toSave) {
                for (Object o : r.getUserIds()) {
                    IContributorUserId uid = (IContributorUserId)o;
                    String userId = uid.getUserId();
                    // User ids are folded by upper- then lower-casing everywhere this file builds
                    // these sets, so every comparison uses the same form.
                    if (caseInsensitive) {
                        finalUserIds.add(userId.toUpperCase().toLowerCase());
                    } else {
                        finalUserIds.add(userId);
                    }
                    // check that there isn't a different contributor with the same user id
                    UUID itemId = getInfoFromCache(userId);

                    // Example: saving a record with "jo" while "jo" maps to record S fails unless
                    // S is also being saved or deleted in this call.
                    if (itemId != null) {
                        if(!affectedIds.contains(itemId)){
                            // There is another contributor with this user id which is not being deleted or saved
                            String pattern = Messages.getClientString(NLS_USER_ALREADY_EXISTS);
                            String message = NLS.bind(pattern, userId); //  localized message
                            StaleDataException e = new StaleDataException(message);
                            e.setData(r);
                            throw e;
                        }
                    }
                }
            }
        }
    }

    /**
     * Refuses the batch when two records to save share a user id, comparing folded ids when
     * case-insensitive. Example: "Jo" on one record and "jo" on another collide in that mode. A
     * null record is refused here too.
     */
    private void checkForUserIdCollisionsBetweenItemsToSave(final IContributorRecord[] toSave)
            throws StaleDataException {
        final HashSet<String> userIds = new HashSet<String>(toSave.length * 4 / 3);
        for (IContributorRecord r : toSave) {
            if (r == null) {
                throw new IllegalArgumentException("Contributor record must not be null"); //$NON-NLS-1$
            }
            for (Object o : r.getUserIds()) {
                IContributorUserId uid = (IContributorUserId)o;
                String id = uid.getUserId();
                if (caseInsensitive) {
                    id = id.toUpperCase().toLowerCase();
                }
                if (!userIds.add(id)) {
                    String pattern = Messages.getClientString(NLS_USER_ALREADY_EXISTS);
                    String message = NLS.bind(pattern, uid.getUserId()); //  localized message
                    StaleDataException e = new StaleDataException(message);
                    e.setData(r);
                    throw e;
                }
            }
        }
    }

    /**
     * Deletes one record after checking its state, clearing cache entries only for identities and
     * user ids no saved record keeps.
     */
    private void doDeleteContributorRecord(IContributorRecordHandle contributorRecordHandle,
            final HashSet<UUID> finalIdentities,
            final HashSet<String> finalUserIds, HashSet<UUID> globallyRemovedOrArchivedIdentities, IRepositoryDataMediator txMediator) throws TeamRepositoryException {

        ContributorRecord contributor = (ContributorRecord)getRepositoryItemService().fetchItem(contributorRecordHandle, IRepositoryItemService.COMPLETE);
        // The stored state must match the handle's, so a record changed since the caller read it
        // is not deleted.
        if (!contributor.getStateId().equals(contributorRecordHandle.getStateId())) {
           throw new StaleDataException(contributorRecordHandle, contributor);
        }
        // if the identity is kept by a record saved in this operation, don't clear it
        // from the cache
        for (Object o : contributor.getIdentities()) {
            IContributorIdentity id = (IContributorIdentity)o;
            UUID ident = id.getId();
            // Identities that leave the repository with this record are also added to the shared
            // removed set.
            if (!finalIdentities.contains(ident)) {
                globallyRemovedOrArchivedIdentities.add(ident);
                contributorCache.replace(ident, null, txnSvc);
            }
        }
        // remove user ids from the cache
        // only if the caller wouldn't add them to some other record in this operation
        for (Object o : contributor.getUserIds()) {
            IContributorUserId id = (IContributorUserId)o;
            String userId = id.getUserId();
            if (caseInsensitive) {
                userId = userId.toUpperCase().toLowerCase();
            }
            // Uses the folded form, matching how finalUserIds was filled.
            if (!finalUserIds.contains(userId)) {
                contributorCache.replace(userId, null, txnSvc);
            }
        }

        // The details item goes with the record, as in doDeleteContributor.
        getRepositoryItemService().deleteItemInTxn(contributor);
        if (contributor.getDetails() != null) {
            getRepositoryItemService().deleteItemInTxn(contributor.getDetails());
        }
    }

    /**
     * Save a single contributor record.  Modify caches and deletion sets as needed.
     */
    private IContributorRecord doSaveContributorRecord(IContributorRecord contributorRecordWorkingCopy, IContributorRecord predecessor,
            final HashSet<UUID> finalIdentities, HashSet<String> finalUserIds,
            HashSet<UUID> globallyRemovedOrArchivedIdentities, IRepositoryDataMediator txMediator)
            throws TeamRepositoryException {
        // Same details rule as doSaveContributor, but the fresh details are saved with
        // saveItemInTxn.
        if (contributorRecordWorkingCopy.getDetails() == null) {

            // Contributor has no valid details - give it some
            IContributorDetails details = createEmptyContributorDetail();
            // save the fresh details
            getRepositoryItemService().saveItemInTxn(details);

            // delete any now-obsolete details
            if (predecessor != null) {
                IContributorDetailsHandle detailsHandle = predecessor.getDetails();
                if (detailsHandle != null) {
                    getRepositoryItemService().deleteItemInTxn(detailsHandle);
                }
            }

            contributorRecordWorkingCopy.setDetails((IContributorDetailsHandle) details.getItemHandle());
        } else {
            // if this is a new contributor record or information already stored, then the details must point to the record's own details
            if ((predecessor == null) || (!contributorRecordWorkingCopy.getDetails().sameItemId(predecessor.getDetails()))) {
                throw new IllegalArgumentException("Contributor record references another contributor record's details"); //$NON-NLS-1$
            }
        }
        // The record is stored before the cache is updated so cache entries point only at saved
        // records.
        getRepositoryItemService().saveItemInTxn(contributorRecordWorkingCopy);

        // Before-sets start with the predecessor's ids; ids still present are removed below,
        // leaving only the ones this save drops.
        HashSet<String> userIdsBefore = new HashSet<String>();
        HashSet<UUID> identitiesBefore = new HashSet<UUID>();
        if (predecessor != null) {
            // remove obsolete ids and userIds
            for (Object o : predecessor.getIdentities()) {
                IContributorIdentity id = (IContributorIdentity)o;
                identitiesBefore.add(id.getId());
            }
            for (Object o : predecessor.getUserIds()) {
                IContributorUserId uid = (IContributorUserId)o;
                String userId = uid.getUserId();
                if (caseInsensitive) {
                    userId = userId.toUpperCase().toLowerCase();
                }
                userIdsBefore.add(userId);
            }
        }

        // fill caches with new userIds and identities
        UUID itemId = contributorRecordWorkingCopy.getItemId();

        final boolean isArchived = contributorRecordWorkingCopy.isArchived();
        // Every current identity is mapped to this record, whether or not it was new.
        for (Object o : contributorRecordWorkingCopy.getIdentities()) {
            IContributorIdentity id = (IContributorIdentity)o;
            UUID ident = id.getId();
            identitiesBefore.remove(ident);
            contributorCache.replace(ident, itemId, txnSvc);
            // Identities of an archived record are added to the removed set while still mapped to
            // the record.
            if (isArchived) {
                globallyRemovedOrArchivedIdentities.add(ident);
            }
        }


        // clear the cache entries of removed identities that no record
        // saved in this operation keeps
        for (UUID ident : identitiesBefore) {
            if (!finalIdentities.contains(ident)) {
                contributorCache.replace(ident, null,txnSvc);
                globallyRemovedOrArchivedIdentities.add(ident);
            }
        }

        // Current user ids are mapped in folded form and taken out of the before-set.
        for (Object o : contributorRecordWorkingCopy.getUserIds()) {
            IContributorUserId uid = (IContributorUserId)o;
            String userId = uid.getUserId();
            if (caseInsensitive) {
                userId = userId.toUpperCase().toLowerCase();
            }
            userIdsBefore.remove(userId);
            contributorCache.replace(userId, itemId, txnSvc);
        }
        // clear the cache entries of removed userIds that no record
        // saved in this operation keeps
        for (String userId : userIdsBefore) {
            // A dropped user id loses its entry only if no record saved in this batch lists it.
            if (!finalUserIds.contains(userId)) {
                contributorCache.replace(userId, null, txnSvc);
            }
        }

        // Re-fetched so the caller receives the stored state.
        return (IContributorRecord)getRepositoryItemService().fetchItem(contributorRecordWorkingCopy, IRepositoryItemService.COMPLETE);
    }

    /**
     * Record-handle form of setContributorDetails; ownership is decided by the authenticated
     * user's record rather than identities.
     */
    public IContributorDetails setContributorRecordDetails(final IContributorRecordHandle contributorRecordHandle, final IContributorDetails detailsWorkingCopy)
            throws TeamRepositoryException {
        if (contributorRecordHandle == null) {
            throw new IllegalArgumentException("Contributor Record must not be null"); //$NON-NLS-1$
        }
        if (detailsWorkingCopy == null) {
            throw new IllegalArgumentException("Contributor Details must not be null"); //$NON-NLS-1$
        }

        // Non-owners need JazzAdmins; the owner may change their own details.
        if (!isOwner(contributorRecordHandle)) {
            // check permissions
            assertPermission("JazzAdmins"); //$NON-NLS-1$
        }

        setContext(detailsWorkingCopy);

        return getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable<IContributorDetails>() {
            @Override
            public IContributorDetails run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return doSetContributorDetails(contributorRecordHandle, detailsWorkingCopy, txMediator);
            }
        });
    }

    /**
     * Unlike the contributor-handle variant, this fetches the record directly by its handle with
     * no cache lookup, and writes with saveItemInTxn.
     */
    private IContributorDetails doSetContributorDetails(final IContributorRecordHandle contributorRecordHandle, IContributorDetails detailsWorkingCopy,
            IRepositoryDataMediator txMediator) throws TeamRepositoryException {

        // fetch the ContributorRecord
        IContributorRecord contributorRecord = (IContributorRecord)getRepositoryItemService().fetchItem(contributorRecordHandle, IRepositoryItemService.COMPLETE);

        IContributorDetailsHandle detailsHandle = contributorRecord.getDetails();
        // A new details item is allowed; an existing one must be the one this record already
        // references.
        if (!detailsWorkingCopy.isNewItem() && !detailsWorkingCopy.sameItemId(detailsHandle)) {
            throw new IllegalArgumentException("Contributor record cannot reference another contributor record's details"); //$NON-NLS-1$
        }

        // delete the existing details, if any tied to this user
        if ((detailsHandle != null) && (!detailsHandle.sameItemId(detailsWorkingCopy))) {
            getRepositoryItemService().deleteItemInTxn(detailsHandle);
        }

        // save the new details
        getRepositoryItemService().saveItemInTxn(detailsWorkingCopy);
        // Re-fetched so the handle stored on the record and the returned details match the saved
        // state.
        IContributorDetails details = (IContributorDetails)getRepositoryItemService().fetchItem(detailsWorkingCopy, IRepositoryItemService.COMPLETE);

        // and record the new details in the ContributorRecord
        contributorRecord = (IContributorRecord)contributorRecord.getWorkingCopy();
        contributorRecord.setDetails((IContributorDetailsHandle) details.getItemHandle());
        // this MUST step must succeed otherwise contributor record details will have been deleted!
        getRepositoryItemService().saveItemInTxn(contributorRecord);
        return details;
    }

    /**
     * Returns the record's item id, whereas fetchContributorItemIdByUserId returns the record's
     * first identity.
     */
    @Override
    public UUID fetchContributorRecordItemIdByUserId(String id) throws TeamRepositoryException {
        id = checkUserIdArg(id);
        return getInfoFromCache(id);
    }

    /**
     * Saves an unchanged working copy of the contributor, going through saveContributor with its
     * validation and permission checks. Repository failures are logged, not thrown, but a null or
     * blank user id still raises IllegalArgumentException from checkUserIdArg.
     */
    @Override
    public void touchContributor(String userId) {
        IContributorHandle handle = null;
        try {
            handle = this.fetchContributorByUserId(userId);
        } catch (TeamRepositoryException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
        }

        // A failed lookup leaves handle null, so that case ends up in the warning branch as well.
        if (handle != null) {
            // fetch the handle's contributor, make it maintain its content but updates
            // Update Time with the current time, then save.
            IContributor contributor = null;
            try {
                contributor = (IContributor) this.getRepositoryItemService().fetchItem(handle,
                        IRepositoryItemService.COMPLETE);
                // The working copy comes from a fetched item, so it has a predecessor state and
                // takes the existing-contributor path in doSaveContributor.
                IContributor workingCopy = (IContributor) contributor.getWorkingCopy();
                this.saveContributor(workingCopy);
            } catch (TeamRepositoryException e) {
                LOGGER.error(String.format("Error occured retrieving and saving contributor: %s", userId), e); //$NON-NLS-1$
            }

        } else {
            LOGGER.warn(String.format("The user: %s could not be found", userId)); //$NON-NLS-1$
        }
    }

}
