/*
 * Resolves a request's user id to a full contributor record using two repository services. The
 * internal contributor service maps the user id to the record's item id, and the item service then
 * fetches the record from a handle built on that id. An unknown user id yields null rather than an
 * error.
 */
package com.ibm.team.repository.servlet;

import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ContributorRecordHandle;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalContributorService;

/**
 * The team server's servlet: the dispatch of {@link AbstractTeamServerServlet}, with the
 * contributor record of the request's user looked up in the repository (a request without a user
 * gets the guest's record).
 */
public class TeamServerServlet extends AbstractTeamServerServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected ContributorRecord getContributorRecord(ITeamServiceContext teamServiceContext, String userId) throws TeamRepositoryException {
        IInternalContributorService contributorService;
        IRepositoryItemService itemService;
        // Both services are looked up on every call. A registry failure is rethrown as a
        // TeamRepositoryException with the registry exception as its cause, so the override keeps
        // its declared throws clause.
        try {
            contributorService = getInternalContributorService();
            itemService = getItemService();
        } catch (TeamServiceRegistryException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        }
        UUID recordId;
        // An empty user id is treated the same as null.
        if (userId == null || userId.length() == 0) {
            recordId = ContributorRecord.GUEST_UUID;
        } else {
            recordId = contributorService.fetchContributorRecordItemIdByUserId(userId);
            // Callers must handle a null result for an unknown user; no exception is thrown.
            if (recordId == null) {
                return null;
            }
        }
        // The handle carries only the item id. The COMPLETE profile asks the item service for the
        // record with all its properties.
        ContributorRecordHandle handle = (ContributorRecordHandle) IContributorRecord.ITEM_TYPE.createItemHandle(recordId, null);
        return (ContributorRecord) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
    }
}
