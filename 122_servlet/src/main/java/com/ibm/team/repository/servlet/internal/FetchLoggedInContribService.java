package com.ibm.team.repository.servlet.internal;

import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ContributorRecordHandle;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.service.internal.IServletConfigurationService;
import com.ibm.team.repository.service.internal.auth.TeamServletUtil;
import com.ibm.team.repository.servlet.Messages;

import javax.servlet.http.HttpServletRequest;

/**
 * Fetches the contributor record of the signed-in user of a request and checks that the user may
 * be served: a user without a record or without identities, an archived user and the ADMIN user
 * while admin access is not allowed are refused; a request that does not require authentication
 * is served as the guest instead.
 */
public class FetchLoggedInContribService extends AbstractService implements IFetchLoggedInContribService {

    /**
     * The user of the request may not be served; the message says why.
     */
    public static class InvalidContributorException extends TeamRepositoryException {

        private static final long serialVersionUID = 1L;

        public InvalidContributorException(String message) {
            super(message);
        }
    }

    @Override
    public ContributorRecord fetchLoggedInContributorCheckingValidity(String userId, HttpServletRequest request) throws TeamRepositoryException {
        ContributorRecord record = fetchContributorRecord(userId);
        // The configuration service is asked only when the record is the ADMIN user's.
        boolean disabledAdmin = record != null && ContributorRecord.ADMIN_UUID.equals(record.getItemId())
                && !getService(IServletConfigurationService.class).isAdminAccessAllowed();
        // The record is refused when it is missing, has no identities, is ADMIN while admin access
        // is off, or is archived.
        boolean invalid = record == null || record.getIdentities().isEmpty() || disabledAdmin || record.isArchived();
        if (!invalid) {
            return record;
        }
        // Only a request that needs no authentication falls back to the guest. The guest must have
        // identities too; otherwise the original user is refused.
        if (!TeamServletUtil.requiresAuthentication(request)) {
            ContributorRecord guest = fetchContributorRecord(null);
            if (guest != null && !guest.getIdentities().isEmpty()) {
                return guest;
            }
        }
        String key;
        // The order of the checks picks the message. A missing record or empty identities comes
        // first. An archived ADMIN while admin access is off is reported as ADMIN disabled, not as
        // archived.
        if (record == null || record.getIdentities().isEmpty()) {
            key = "AbstractTeamServerServlet.UserNotInRepository"; //$NON-NLS-1$
        } else if (disabledAdmin) {
            key = "AbstractTeamServerServlet.ADMINDisabled"; //$NON-NLS-1$
        } else {
            key = "AbstractTeamServerServlet.ArchivedUser"; //$NON-NLS-1$
        }
        // The refused user id is bound into the message.
        throw new InvalidContributorException(NLS.bind(Messages.getServerString(key), userId, new Object[0]));
    }

    /**
     * @return the record of the user (the guest's for a null or empty user id), or null when the
     *         user has none
     */
    private ContributorRecord fetchContributorRecord(String userId) throws TeamRepositoryException {
        UUID itemId;
        // Same lookup as the servlet's: a null or empty id means the guest, and an unknown id
        // gives null.
        if (userId == null || userId.length() == 0) {
            itemId = ContributorRecord.GUEST_UUID;
        } else {
            itemId = getService(IInternalContributorService.class).fetchContributorRecordItemIdByUserId(userId);
            if (itemId == null) {
                return null;
            }
        }
        ContributorRecordHandle handle = (ContributorRecordHandle) IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
        return (ContributorRecord) getService(IRepositoryItemService.class).fetchItem(handle, IRepositoryItemService.COMPLETE);
    }
}
