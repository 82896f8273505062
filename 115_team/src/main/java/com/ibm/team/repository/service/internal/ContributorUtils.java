/*
 * Validates and normalizes contributor working copies and contributor records before they are
 * stored, checks that the caller owns the item or holds the JazzAdmins role, and looks up a
 * contributor's email address. For a contributor, validateContributorInitialChecks makes
 * structural checks that need no permission service, and
 * validateAndNormalizeContributorFinalChecks then checks permission, redaction and field contents
 * and trims the fields. A contributor record is handled in one call,
 * validateAndNormalizeContributor. Field failures are rethrown as IllegalArgumentException with a
 * localized message that keeps the original as its cause. The only shared state is the compiled
 * name pattern and a logger created on first use.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.InvalidContributorNameException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ContributorUserId;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class to validate and normalize contributor information.  
 */
public class ContributorUtils {

    /**
     * Matches a single '<' or '>'; find() is used, so one anywhere in the name rejects it, e.g.
     * "Ann <x>".
     */
    private static Pattern INVALID_USER_NAME_PATTERN = Pattern.compile("[<>]"); //$NON-NLS-1$

    private static final String EMPTY_EMAIL_ADDRESS = ""; //$NON-NLS-1$

    /**
     * Stays null until getLog first runs; it is only used for debug messages from the email
     * lookup.
     */
    private static Log LOGGER = null;

    private static Log getLog() {
        if (LOGGER == null) {
            LOGGER = LogFactory.getLog(ContributorUtils.class);
        }

        return LOGGER;
    }

    private ContributorUtils() {
        // no instances allowed.
    }


    /**
     * The null check must come first because every later check dereferences the argument. An
     * archived working copy whose item id is the Admin or Guest contributor is rejected here,
     * before any permission check is made.
     */
    public static void validateContributorInitialChecks(final IContributor contributorWorkingCopy) {
        if (contributorWorkingCopy == null) {
            throw new IllegalArgumentException("Contributor must not be null");
        }

        if (!contributorWorkingCopy.isWorkingCopy()) {
            throw new IllegalArgumentException("Contributor must be a working copy");
        }

        if (!contributorWorkingCopy.isComplete()) {
            throw new IllegalArgumentException("Contributor must be complete");
        }

        if (isArchivingAdminOrGuest(contributorWorkingCopy)) {
            throw new IllegalArgumentException("Admin and Guest users cannot be archived.");
        }
    }

    /**
     * Permission is checked first, so a caller without rights gets PermissionDeniedException
     * before any field message. Name, user id and email are all checked before any trimming, so a
     * call that fails leaves the working copy's fields unchanged.
     */
    public static void validateAndNormalizeContributorFinalChecks(final IContributor contributorWorkingCopy,
            final IContributor predecessor, List<IContributorIdentity> authenticatedContributorIds,
            IPermissionService permissionService)
    throws InvalidContributorNameException, PermissionDeniedException {

        /* Make sure callers of Set or Check
         * requests are either the contributor
         * himself or an Admin. 
         */
        validatePermissions(contributorWorkingCopy, predecessor, authenticatedContributorIds, permissionService);
        /* Check that the contributor object to be set is not 
         * a redacted copy of an existing contributor object
         */
        if (contributorWorkingCopy.isRedactedCopy()) {
            throw new IllegalArgumentException("Contributor must not have been redacted");
        }

        try {
            validateContributorName(contributorWorkingCopy.getName(),
                    contributorWorkingCopy.getUserId());
            // The trimmed value returned here is not kept; the trimming is done by the normalize
            // step below.
            checkUserIdArg(contributorWorkingCopy.getUserId());
            validateContributorEmail(contributorWorkingCopy.getEmailAddress());

            normalizeContributorNameUserIdAndEmail(contributorWorkingCopy);
        }
        catch(IllegalArgumentException nfe) {
            // The rebuilt message carries the user id, the name and the original message, and the
            // original exception is kept as the cause.
            String message = NLS.bind(Messages.getServerString("ContributorUtils.ValidationFailedForContributor"), //$NON-NLS-1$
                    contributorWorkingCopy.getUserId(),
                    new Object[] { contributorWorkingCopy.getName(), nfe.getMessage() });
            throw new IllegalArgumentException(message, nfe);
        }
    }


    /**
     * The caller counts as owner when the working copy's item id appears among the authenticated
     * identity ids. An owner still needs JazzAdmins to change the user id, e.g. "jdoe" to "jdoe2".
     * With no predecessor, as for a new contributor, only ownership is considered.
     */
    public static void validatePermissions(final IContributor contributorWorkingCopy, 
            final IContributor predecessor,
            List<IContributorIdentity> authenticatedContributorIds, 
            IPermissionService permissionService)
    throws PermissionDeniedException {
      boolean needAdminPerm = !isOwner(contributorWorkingCopy.getItemId(), authenticatedContributorIds);

      /* if the userId doesn't match the current userId on the server we need to check that admin permission is held 
       */
      if(predecessor != null
              && !contributorWorkingCopy.getUserId().equals(predecessor.getUserId())) {
          needAdminPerm = true;
      }

      if(needAdminPerm) {
          assertPermission("JazzAdmins", permissionService);
      }
    }
    
    
    /**
     * Variant for operations that only know the contributor's UUID; the description is passed to
     * the permission service for its denial message.
     */
    public static void validatePermissions(final UUID contributorUUID,
            List<IContributorIdentity> authenticatedContributorIds,
            String operationDescription,
            IPermissionService permissionService)
    throws PermissionDeniedException {

        if (!isOwner(contributorUUID, authenticatedContributorIds)) {
            permissionService.assertPermissionWithMessage("JazzAdmins", operationDescription); //$NON-NLS-1$
        }
    }

    /**
     * Admin permission is needed when the record is not the caller's own record, when it carries
     * an identity that neither the predecessor nor the caller has, or when its set of user ids
     * differs from the predecessor's. After that come the redaction check, the Admin and Guest
     * identity rules, the name and email checks, and the trimming.
     */
    public static void validateAndNormalizeContributor(
            final IContributorRecord contributorRecordWorkingCopy,
            final IContributorRecord predecessor,
            final IContributorRecordHandle authenticatedContributorRecord,
            List<IContributorIdentity> authenticatedContributorIds,
            IPermissionService permissionService)
    throws PermissionDeniedException, InvalidContributorNameException {
        if (contributorRecordWorkingCopy == null) {
            throw new IllegalArgumentException("Contributor Record must not be null");
        }

        if (!contributorRecordWorkingCopy.isWorkingCopy()) {
            throw new IllegalArgumentException("Contributor Record must be a working copy");
        }

        if (!contributorRecordWorkingCopy.isComplete()) {
            throw new IllegalArgumentException("Contributor Record must be complete");
        }

        // Union of the predecessor's and the caller's identity ids. Example: predecessor {A} and
        // caller {B}; a working copy with {A, B} needs no admin, while one with {A, C} does.
        HashSet<UUID> allowedIdentities = new HashSet<UUID>();
        if (predecessor != null) {
            for (Object o: predecessor.getIdentities()) {
                IContributorIdentity id = (IContributorIdentity)o;
                allowedIdentities.add(id.getId());
            }
        }
        if (authenticatedContributorIds != null) {
        	for (IContributorIdentity id : authenticatedContributorIds) {
        		allowedIdentities.add(id.getId());
        	}
        }

        boolean foundGuest = false;
        boolean foundAdmin = false;
        boolean needAdminPerm = 
            !contributorRecordWorkingCopy.sameItemId(authenticatedContributorRecord);
            // The same pass records whether the Guest or Admin identity is present, for the rules
            // checked after the permission assertion.
            for (Object o: contributorRecordWorkingCopy.getIdentities()) {
                IContributorIdentity id = (IContributorIdentity)o;
                UUID ident = id.getId();
                if (ident.equals(Contributor.GUEST_UUID)) {
                    foundGuest = true;
                }
                else if (ident.equals(Contributor.ADMIN_UUID)) {
                    foundAdmin = true;
                }
                
                if (!allowedIdentities.contains(ident)) {
                    needAdminPerm = true;
                }
            }

            /* if the user ids don't match the current user ids on the server we need to check that admin permission is held 
             */
            HashSet<String> contributorIds = new HashSet<String>();
            for (Object o: contributorRecordWorkingCopy.getUserIds()) {
                ContributorUserId uid = (ContributorUserId)o;
                // User ids are trimmed in place on the working copy before they are compared, so "
                // jdoe " matches "jdoe". A null or blank id throws here, before the permission
                // check and outside the wrapping try below, so its message is not rewrapped.
                uid.setUserId(checkUserIdArg(uid.getUserId()));
                contributorIds.add(uid.getUserId());
            }
            if (predecessor != null ) {
                // Null predecessor ids are skipped. The sets are compared by size and then by
                // membership. Example: {a, b} against {a, c} has equal sizes, but c is missing, so
                // admin is needed. Duplicates collapse, so ["a", "a"] matches ["a"].
                HashSet<String> predecessorIds = new HashSet<String>();
                List<IContributorUserId> predecessorContributorUserIds = predecessor.getUserIds();
                for(IContributorUserId predecessorContributorUserId: predecessorContributorUserIds){
                    String id = predecessorContributorUserId.getUserId();
                    if(id != null) {
                        predecessorIds.add(id); 
                    }
                }
                if ( predecessorIds.size() != contributorIds.size()) {
                    needAdminPerm = true;
                }
                else {
                    for (String contributorId: contributorIds) {
                        if (!predecessorIds.contains(contributorId)) {
                            needAdminPerm = true;
                            break;
                        }
                    }
                }
            }

            allowedIdentities = null;

            // The assertion is made once, after every reason for needing admin has been collected.
            if (needAdminPerm) {
                assertPermission("JazzAdmins", permissionService);
            }

            /* Check that the contributor object to be set is not 
             * a redacted copy of an existing contributor object
             */
            if (contributorRecordWorkingCopy.isRedactedCopy()) {
                throw new IllegalArgumentException("Contributor Record must not have been redacted");
            }

            // The Guest record must not be archived, must hold the Guest identity and must not
            // hold the Admin one. The Admin branch below mirrors this rule, and every other record
            // may hold neither identity.
            if (contributorRecordWorkingCopy.getItemId().equals(ContributorRecord.GUEST_UUID)) {
                if (!contributorRecordWorkingCopy.isArchived()) {
                    if (foundAdmin) {
                        throw new IllegalArgumentException("Only the Admin contributor record can have the Admin identity");
                    }
                    if (!foundGuest) {
                        throw new IllegalArgumentException("Guest contributor record must have the Guest identity.");
                    }
                }
                else {
                    throw new IllegalArgumentException("Guest user cannot be archived.");
                }
            }
            else if (contributorRecordWorkingCopy.getItemId().equals(ContributorRecord.ADMIN_UUID)) {
                if (!contributorRecordWorkingCopy.isArchived()) {
                    if (!foundAdmin) {
                        throw new IllegalArgumentException("Admin contributor record must have the Admin identity.");
                    }
                    if (foundGuest) {
                        throw new IllegalArgumentException("Only the Guest contributor record can have the Guest identity");
                    }
                }
                else
                {
                    throw new IllegalArgumentException("Admin user cannot be archived.");
                }
            }
            else {
                if (foundAdmin) {
                    throw new IllegalArgumentException("Only the Admin contributor record can have the Admin identity");
                }
                if (foundGuest) {
                    throw new IllegalArgumentException("Only the Guest contributor record can have the Guest identity");
                }
            }

            try {
                // Only the first user id, or null when there are none, is used, and only to label
                // an InvalidContributorNameException.
                String userId = contributorRecordWorkingCopy.getUserIds().isEmpty() ? null : contributorRecordWorkingCopy.getUserIds().get(0).getUserId();
                validateContributorName(contributorRecordWorkingCopy.getName(), userId);
                validateContributorEmail(contributorRecordWorkingCopy.getEmailAddress());

                normalizeContributorRecordNameAndEmail(contributorRecordWorkingCopy);
            }
            catch(IllegalArgumentException nfe) {
                // Unlike the contributor variant, the message binds only the name; the original
                // exception stays as the cause.
                String message = NLS.bind(Messages.getServerString("ContributorUtils.ValidationFailedForContributorNamed"), //$NON-NLS-1$
                        contributorRecordWorkingCopy.getName(), new Object[] {});
                throw new IllegalArgumentException(message, nfe);
            }
    }

    private static boolean isArchivingAdminOrGuest(final IContributor contributor) {
        // True only when both hold: the item is the Admin or Guest contributor and it is archived.
        if (contributor.getItemId().equals(Contributor.ADMIN_UUID) || contributor.getItemId().equals(Contributor.GUEST_UUID)) {
            if (contributor.isArchived()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or whitespace-only name, e.g. "   ", raises IllegalArgumentException, which the
     * callers wrap. A name containing '<' or '>' raises InvalidContributorNameException instead,
     * carrying the user id.
     */
    private static void validateContributorName(String name, String userId) throws InvalidContributorNameException {
        if (name == null) {
            throw new IllegalArgumentException(Messages.getServerString("ContributorUtils.NameIsNull")); //$NON-NLS-1$
        }

        if (name.trim().length() == 0) {
            throw new IllegalArgumentException(Messages.getServerString("ContributorUtils.NameIsEmpty")); //$NON-NLS-1$
        }

        if (INVALID_USER_NAME_PATTERN.matcher(name).find()) {
            String message = NLS.bind(Messages.getServerString("ContributorUtils.UserNameHasInvalidCharacters"), name, new Object[0]); //$NON-NLS-1$
            throw new InvalidContributorNameException(message, userId);
        }
    }
    
    /**
     * Returns the trimmed id, e.g. " jdoe " becomes "jdoe"; an id of only spaces fails the empty
     * check after trimming.
     */
    private static String checkUserIdArg(String userId) {
        if (userId == null) {
            throw new IllegalArgumentException(Messages.getServerString("ContributorUtils.IdIsNull")); //$NON-NLS-1$
        }
        userId = userId.trim();
        if (userId.length() == 0) {
            throw new IllegalArgumentException(Messages.getServerString("ContributorUtils.IdIsEmpty")); //$NON-NLS-1$
        }
        return userId;
    }

    /**
     * Only presence is checked; the address format is not validated.
     */
    private static void validateContributorEmail(String email) {
        if (email == null) {
            throw new IllegalArgumentException(Messages.getServerString("ContributorUtils.EmailIsNull")); //$NON-NLS-1$
        }

        if (email.trim().length() == 0) {
            throw new IllegalArgumentException(Messages.getServerString("ContributorUtils.EmailIsEmpty")); //$NON-NLS-1$
        }
    }

    /**
     * A null list yields false, which makes the callers require admin permission.
     */
    private static boolean isOwner(UUID identity, List<IContributorIdentity> authenticatedContributorIds) {
        if (authenticatedContributorIds != null) {
            for (IContributorIdentity id : authenticatedContributorIds) {
                if (id.getId().equals(identity)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void assertPermission(String roleName, IPermissionService permissionService) throws PermissionDeniedException {
        permissionService.assertPermission(roleName);
    }

    /**
     * getName, getUserId and getEmailAddress are non-null here only because the validation steps
     * before this call have already passed.
     */
    private static void normalizeContributorNameUserIdAndEmail(IContributor contributor) {
        contributor.setName(contributor.getName().trim());
        contributor.setUserId(contributor.getUserId().trim());
        contributor.setEmailAddress(contributor.getEmailAddress().trim());
    }

    private static void normalizeContributorRecordNameAndEmail(IContributorRecord contributor) {
        contributor.setName(contributor.getName().trim());
        contributor.setEmailAddress(contributor.getEmailAddress().trim());
    }
    
    /*
     * Looks up the email address of the given contributor. If the contributor
     * item has no email address, it is queried by the contributor's user id.
     */
    public static String contributorToEmailAddress(final IContributorHandle toContributor, AbstractService requestingService) {
        // Returned when the handle is null or when a fetch or query fails. The result can still be
        // null when the contributor's address is null and it has no user id, because the fallback
        // query is then skipped.
        String toAddress = EMPTY_EMAIL_ADDRESS;
        IContributor contrib = null;
        if (toContributor != null) {
    
            if (toContributor.hasFullState()) {
                // A handle with full state is already the contributor item, so it is cast rather
                // than fetched.
                contrib = (IContributor)toContributor;
                toAddress = contrib.getEmailAddress();
            }
            else {
                // get the contributor identity
                IRepositoryItemService ris = requestingService.getService(IRepositoryItemService.class);
    
                try {
                    // If the fetch fails, contrib stays null, so the user-id query below is also
                    // skipped and the empty address is returned.
                    contrib = (IContributor)ris.fetchItem(toContributor, IRepositoryItemService.COMPLETE);
                    toAddress = contrib.getEmailAddress();
                } catch (TeamRepositoryException tre) {
                    // can't hardly find the contributor for the to address...
                    toAddress = EMPTY_EMAIL_ADDRESS;
                    getLog().debug("ContributorUtils#contributorToEmailAddress(...): Unable to fetch contributor from repository item service.", tre); //$NON-NLS-1$
                }
            }
            if (toAddress == null || toAddress.isEmpty()) {
                /*
                 * The userId is there but the email address is not, so
                 * use the server query service to fetch it.
                 */
                if (contrib != null && 
                        contrib.getUserId() != null && !contrib.getUserId().isEmpty()) {
                    // Selects emailAddress for contributors whose userId equals the single string
                    // argument. NO_REDACT keeps the address from being redacted in the result, and
                    // only the first matching row is used.
                    IDataQuery q = IDataQuery.FACTORY.newInstance(BaseContributorQueryModel.ContributorQueryModel.ROOT);
                    q.setRedactionRule(IDataQuery.RedactionRule.NO_REDACT);
                    q.select(BaseContributorQueryModel.ContributorQueryModel.ROOT.emailAddress());
                    q.filter(BaseContributorQueryModel.ContributorQueryModel.ROOT.userId()._eq(q.newStringArg()));
        
                    IServerQueryService sqs = requestingService.getService(IServerQueryService.class);
        
                    try {
                        IDataQueryResult dqr = sqs.queryData(q, new Object[] { contrib.getUserId() });
                        try {
                            if (dqr.hasNext()) {
                                IDataRow dr = dqr.nextDataRow();
                                toAddress = dr.getString(0);
                            }
                            else {
                                toAddress = EMPTY_EMAIL_ADDRESS;
                            }
                        }
                        finally {
                            // The result is closed in finally, so it is released even when reading
                            // the row throws.
                            dqr.close();
                        }
                    } catch (TeamRepositoryException tre) {
                        // can't hardly find the contributor for the to address...
                        toAddress = EMPTY_EMAIL_ADDRESS;
                        getLog().debug("ContributorUtils#contributorToEmailAddress(...): Unable to query contributor email address from server query service.", tre); //$NON-NLS-1$
                    }
                }
            }
        }
        return toAddress;
    }
}
